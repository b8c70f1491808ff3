/*
 * Returning false keeps the message out of the dispatcher's pending messages, as the test's
 * refused appId shows.
 */
package com.tapsdk.tapad.internal.tds.tracker.sample;

import com.tapsdk.tapad.internal.tracker.experiment.entities.ExpTrackMessage;

/**
 * Decides whether a message of an appId is kept; the library's caller supplies the conditions.
 */
public interface SampleCondition {
    boolean matches(ExpTrackMessage message);
}
