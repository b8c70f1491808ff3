/*
 * Events an exposure monitor receives: its params, image display and video play.
 */
package com.tapsdk.tapad.internal.z;

public interface ExposureListener {
    void onVideoPlay();

    void bindParams(ExposureParams params);

    void onImageDisplay();
}
