/*
 * Holds one ad's viewability rules and tracking URLs, each URL with a remaining send count, and
 * sends them through TrackerManager as exposure events happen. The public constructor copies the
 * track policy limits into the count maps, and turns the viewability condition list into check
 * flags and thresholds. ViewExposureMonitor then reads those fields, stamps start times through
 * the mark methods and calls the record and report methods. Every send decrements its URL's count,
 * so repeated events stop firing once a limit is spent. Start times, clicked and newViewMonitor
 * are not parceled, so a restored copy starts with zeroed timers, clicked false and a freshly read
 * flag.
 */
package com.tapsdk.tapad.internal.z;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.View;

import com.tapsdk.tapad.internal.o.ConfigStore;
import com.tapsdk.tapad.model.entities.AdProtos;
import com.tapsdk.tapad.model.entities.TrackEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ExposureParams implements Parcelable {
    public static final Creator<ExposureParams> CREATOR = new Creator<ExposureParams>() {
        @Override
        public ExposureParams createFromParcel(Parcel in) {
            return new ExposureParams(in);
        }

        @Override
        public ExposureParams[] newArray(int size) {
            return new ExposureParams[size];
        }
    };
    /**
     * Read from ConfigStore each time an instance is built, including from a parcel, with 1 passed
     * as the default; only a value of 1 turns the newer monitoring path on.
     */
    public final boolean newViewMonitor =
            ConfigStore.getInstance().get("event_flag_is_new_view_monitor", Integer.class, 1) == 1;
    /**
     * Maps a click URL to how many more times it may be sent, where Integer.MAX_VALUE is
     * effectively unlimited; ConcurrentHashMap lets reportUrls rewrite counts while it iterates.
     */
    final ConcurrentHashMap<String, Integer> clickCounts = new ConcurrentHashMap<>();
    final ConcurrentHashMap<String, Integer> exposureCounts = new ConcurrentHashMap<>();
    final ConcurrentHashMap<String, Integer> viewCounts = new ConcurrentHashMap<>();
    /**
     * Sent as a whole by reportExposure, with no counts, and only when reportEnabled is true.
     */
    final List<String> exposureUrls = new ArrayList<>();
    final List<TrackEntity> entities = new ArrayList<>();
    final List<String> clickHosts = new ArrayList<>();
    boolean checkScreenArea = false;
    boolean checkAdArea = false;
    boolean checkAdWidth = false;
    boolean checkImageDisplay = false;
    boolean checkAdDisplay = false;
    boolean checkVideoPlay = false;
    boolean reportEnabled = false;
    int screenAreaPercent = 0;
    int adAreaPercent = 0;
    int adWidthPixel = 0;
    int imageDisplayMillis = 0;
    int adDisplayMillis = 0;
    int videoPlayMillis = 0;
    /**
     * Start times in epoch milliseconds, where 0 means not started; the mark methods test for 0,
     * so each clock is set once until resetTimers.
     */
    long adDisplayStart = 0;
    long imageDisplayStart = 0;
    long videoPlayStart = 0;
    long delayMillis;
    /**
     * Set by recordClick or reportClickSupplement, so the supplement fires at most once per
     * instance.
     */
    boolean clicked = false;

    /**
     * Reads fields in exactly the order writeToParcel writes them, so changing one side without
     * the other shifts every later read; each map comes as a size followed by that many key/value
     * pairs.
     */
    protected ExposureParams(Parcel in) {
        checkScreenArea = in.readByte() != 0;
        checkAdArea = in.readByte() != 0;
        checkAdWidth = in.readByte() != 0;
        checkImageDisplay = in.readByte() != 0;
        checkAdDisplay = in.readByte() != 0;
        checkVideoPlay = in.readByte() != 0;
        screenAreaPercent = in.readInt();
        adAreaPercent = in.readInt();
        adWidthPixel = in.readInt();
        imageDisplayMillis = in.readInt();
        adDisplayMillis = in.readInt();
        videoPlayMillis = in.readInt();
        in.readTypedList(entities, TrackEntity.CREATOR);
        in.readStringList(exposureUrls);
        reportEnabled = in.readByte() != 0;
        in.readStringList(clickHosts);
        int clickCountMapSize = in.readInt();
        for (int i = 0; i < clickCountMapSize; i++) {
            clickCounts.put(in.readString(), in.readInt());
        }
        int exposureCountMapSize = in.readInt();
        for (int i = 0; i < exposureCountMapSize; i++) {
            exposureCounts.put(in.readString(), in.readInt());
        }
        int viewCountMapSize = in.readInt();
        for (int i = 0; i < viewCountMapSize; i++) {
            viewCounts.put(in.readString(), in.readInt());
        }
        delayMillis = in.readLong();
    }

    public ExposureParams(AdProtos.ViewabilityConfig config, List<String> viewUrls, List<String> exposeUrls,
                          List<String> clickUrls, List<String> exposeReportUrls, AdProtos.TrackPolicy policy,
                          List<String> clickHosts, List<TrackEntity> entities, boolean reportEnabled,
                          long delayMillis) {
        // putUrls runs once per map with that map's own policy limit; for example, a view limit of
        // 2 lets reportViewEvent send a URL outside clickHosts twice.
        putUrls(viewCounts, viewUrls, clickHosts, policy.getViewLimit());
        putUrls(exposureCounts, exposeUrls, clickHosts, policy.getExposeLimit());
        putUrls(clickCounts, clickUrls, clickHosts, policy.getClickLimit());
        // Conditions missing from config keep their check flag false and their threshold 0, so
        // ViewExposureMonitor skips them.
        parseConfig(config);
        this.entities.addAll(entities);
        this.exposureUrls.addAll(exposeReportUrls);
        this.reportEnabled = reportEnabled;
        this.clickHosts.addAll(clickHosts);
        this.delayMillis = delayMillis;
    }

    /**
     * A null view yields an empty map, which TrackerManager treats as no extra params.
     */
    private HashMap<String, String> buildSpaceSizeMap(View view) {
        HashMap<String, String> params = new HashMap<>();
        if (view == null) {
            return params;
        }
        // Uses the measured size from the last layout, not the on-screen size; for example, a
        // 1080x600 view gives __SPACE_WIDTH__=1080 and __SPACE_HEIGHT__=600.
        params.put("__SPACE_WIDTH__", view.getMeasuredWidth() + "");
        params.put("__SPACE_HEIGHT__", view.getMeasuredHeight() + "");
        return params;
    }

    private void parseConfig(AdProtos.ViewabilityConfig config) {
        List<AdProtos.ViewabilityCondition> types = config.getConditionsList();
        for (AdProtos.ViewabilityCondition type : types) {
            // A condition listed twice just rewrites the same flag and threshold.
            switch (type) {
                case SCREEN_AREA_PERCENT:
                    checkScreenArea = true;
                    screenAreaPercent = config.getScreenAreaPercent();
                    break;
                case AD_AREA_PERCENT:
                    checkAdArea = true;
                    adAreaPercent = config.getAdAreaPercent();
                    break;
                case AD_WIDTH_PIXEL:
                    checkAdWidth = true;
                    adWidthPixel = config.getAdWidthPixel();
                    break;
                case IMAGE_DISPLAY_MILLISECONDS:
                    checkImageDisplay = true;
                    imageDisplayMillis = config.getImageDisplayMilliseconds();
                    break;
                case AD_DISPLAY_MILLISECONDS:
                    checkAdDisplay = true;
                    adDisplayMillis = config.getAdDisplayMilliseconds();
                    break;
                case VIDEO_PLAY_MILLISECONDS:
                    checkVideoPlay = true;
                    videoPlayMillis = config.getVideoPlayMilliseconds();
                    break;
            }
        }
    }

    private void putUrls(Map<String, Integer> map, List<String> urls, List<String> clickHost, int count) {
        // A policy limit of 0 is read as no limit.
        if (count == 0) {
            count = Integer.MAX_VALUE;
        }
        for (String url : urls) {
            // A URL whose host is in clickHost always gets Integer.MAX_VALUE, ignoring the policy
            // limit.
            if (clickHost.contains(Uri.parse(url).getHost())) {
                map.put(url, Integer.MAX_VALUE);
            } else {
                map.put(url, count);
            }
        }
    }

    private void reportUrls(Map<String, Integer> map, Map<String, String> pathParams, Map<String, String> queryParams) {
        for (Map.Entry<String, Integer> entry : map.entrySet()) {
            // Empty keys and spent counts are skipped, and each send lowers the count by one; a
            // limit of 3 therefore allows three sends across all calls, while MAX_VALUE
            // effectively never runs out.
            if (!TextUtils.isEmpty(entry.getKey()) && entry.getValue() > 0) {
                // pathParams and entities go to TrackerManager as head params and entities, and
                // queryParams goes as extra params.
                TrackerManager.getInstance().sendWithEntitiesAndExtra(entry.getKey(), pathParams, entities, queryParams);
                map.put(entry.getKey(), entry.getValue() - 1);
            }
        }
    }

    void reportExposure(Map<String, String> queryParams) {
        if (reportEnabled) {
            TrackerManager.getInstance().sendList(exposureUrls, queryParams);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    boolean markAdDisplayStart() {
        // True only on the first call after construction or resetTimers while the ad display
        // condition is on, which tells the caller the clock has just started.
        boolean shouldTimer = checkAdDisplay && adDisplayStart == 0;
        if (shouldTimer) {
            adDisplayStart = System.currentTimeMillis();
        }
        return shouldTimer;
    }

    void recordOriginExposure(View view) {
        // Sends the exposure-count URLs with the view's measured size as extra params.
        reportUrls(exposureCounts, null, buildSpaceSizeMap(view));
    }

    public void reportViewEvent(Map<String, String> pathParams) {
        // Sends the view-count URLs with the caller's path params and no extra params.
        reportUrls(viewCounts, pathParams, null);
    }

    boolean markImageDisplayStart() {
        boolean shouldTimer = checkImageDisplay && imageDisplayStart == 0;
        if (shouldTimer) {
            imageDisplayStart = System.currentTimeMillis();
        }
        return shouldTimer;
    }

    void recordClick(View view) {
        clicked = true;
        // Also called by ViewExposureMonitor when an exposure first meets every condition; setting
        // clicked first keeps reportClickSupplement from sending these URLs again.
        reportUrls(clickCounts, null, buildSpaceSizeMap(view));
    }

    boolean markVideoPlayStart() {
        boolean shouldTimer = checkVideoPlay && videoPlayStart == 0;
        if (shouldTimer) {
            videoPlayStart = System.currentTimeMillis();
        }
        return shouldTimer;
    }

    /**
     * Clears all three start times so the next mark call restarts its clock; clicked and the send
     * counts stay as they are.
     */
    void resetTimers() {
        adDisplayStart = 0;
        imageDisplayStart = 0;
        videoPlayStart = 0;
    }

    void reportClickSupplement() {
        // Runs only when neither a click nor a valid exposure has been recorded on this instance
        // yet.
        if (clicked) {
            return;
        }
        clicked = true;
        Map<String, String> pathParams = new HashMap<>();
        pathParams.put("is_click_supplement", "1");
        // Click URLs are split by host so that only those whose host is in clickHosts carry
        // is_click_supplement=1; the rest are sent with no params.
        Map<String, Integer> clickTapadHost = new HashMap<>();
        Map<String, Integer> clickOtherHost = new HashMap<>();
        for (Map.Entry<String, Integer> entry : clickCounts.entrySet()) {
            Uri uri = Uri.parse(entry.getKey());
            if (clickHosts.contains(uri.getHost())) {
                clickTapadHost.put(entry.getKey(), entry.getValue());
            } else {
                clickOtherHost.put(entry.getKey(), entry.getValue());
            }
        }
        reportUrls(clickTapadHost, pathParams, null);
        reportUrls(clickOtherHost, null, null);
        // reportUrls decremented the counts in the two copies, so writing them back keeps
        // clickCounts in step; for example, a limit of 1 leaves the URL at 0 and blocks later
        // click sends.
        clickCounts.putAll(clickTapadHost);
        clickCounts.putAll(clickOtherHost);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must mirror the Parcel constructor field for field.
        dest.writeByte((byte) (checkScreenArea ? 1 : 0));
        dest.writeByte((byte) (checkAdArea ? 1 : 0));
        dest.writeByte((byte) (checkAdWidth ? 1 : 0));
        dest.writeByte((byte) (checkImageDisplay ? 1 : 0));
        dest.writeByte((byte) (checkAdDisplay ? 1 : 0));
        dest.writeByte((byte) (checkVideoPlay ? 1 : 0));
        dest.writeInt(screenAreaPercent);
        dest.writeInt(adAreaPercent);
        dest.writeInt(adWidthPixel);
        dest.writeInt(imageDisplayMillis);
        dest.writeInt(adDisplayMillis);
        dest.writeInt(videoPlayMillis);
        dest.writeTypedList(entities);
        dest.writeStringList(exposureUrls);
        dest.writeByte((byte) (reportEnabled ? 1 : 0));
        dest.writeStringList(clickHosts);
        dest.writeInt(clickCounts.size());
        for (Map.Entry<String, Integer> entry : clickCounts.entrySet()) {
            dest.writeString(entry.getKey());
            dest.writeInt(entry.getValue());
        }
        dest.writeInt(exposureCounts.size());
        for (Map.Entry<String, Integer> entry : exposureCounts.entrySet()) {
            dest.writeString(entry.getKey());
            dest.writeInt(entry.getValue());
        }
        dest.writeInt(viewCounts.size());
        for (Map.Entry<String, Integer> entry : viewCounts.entrySet()) {
            dest.writeString(entry.getKey());
            dest.writeInt(entry.getValue());
        }
        // delayMillis comes last on both sides of the parcel.
        dest.writeLong(delayMillis);
    }
}
