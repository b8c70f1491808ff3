/*
 * Immutable notice that carries an appId, an action name and an extra map.
 */
package com.tapsdk.tapad.internal.tracker.experiment.entities;

import java.util.Map;

/**
 * What the dispatcher tells its event subject, such as the count of unsent messages of an appId.
 */
public class TrackEvent {
    public final String appId;
    public final String action;
    /**
     * Values may be strings even for numbers: the test reads the unsent amount as "1".
     */
    public final Map<String, Object> extra;

    public TrackEvent(String appId, String action, Map<String, Object> extra) {
        this.appId = appId;
        this.action = action;
        this.extra = extra;
    }
}
