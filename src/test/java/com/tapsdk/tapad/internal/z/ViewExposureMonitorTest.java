/*
 * Watches a 200 x 100 ad view, shown in a Robolectric Activity, with ViewExposureMonitor and
 * checks which tracking URLs reach a MockWebServer. The origin exposure URL comes first. Report
 * URLs carry the measured value of each condition, and the valid exposure URL follows once every
 * condition holds. onExposed counts only when it runs on the main looper, so the latch shows where
 * the exposure was reported. Other cases cover the preference flag, reattaching the view,
 * view-event limits with click hosts exempted, and click reports from an ExposureRecord, including
 * one read back from a Parcel.
 */
package com.tapsdk.tapad.internal.z;

import static com.tapsdk.tapad.internal.z.TrackerManagerTest.assertPaths;
import static com.tapsdk.tapad.internal.z.TrackerManagerTest.startAnsweringOk;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;

import com.tapsdk.tapad.internal.preference.PreferenceStore;
import com.tapsdk.tapad.model.entities.AdProtos;
import com.tapsdk.tapad.model.entities.AdProtos.ViewabilityCondition;
import com.tapsdk.tapad.model.entities.TrackEntity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
public class ViewExposureMonitorTest {
    /**
     * Every URL with __REQ_ID__ gets r1 from this entity, as in /valid/r1.
     */
    private static final List<TrackEntity> ENTITIES = Collections.singletonList(new TrackEntity("__REQ_ID__", "r1"));
    private final MockWebServer server = new MockWebServer();
    /**
     * Reaches zero only when onExposed runs on the main looper.
     */
    private final CountDownLatch exposed = new CountDownLatch(1);
    private ViewExposureMonitor monitor;

    @Before
    public void setUp() throws Exception {
        // The flag test writes to PreferenceStore.getInstance("config"), so the store is set up
        // with the application before each test.
        PreferenceStore.init(RuntimeEnvironment.getApplication());
        startAnsweringOk(server);
    }

    @After
    public void tearDown() throws Exception {
        if (monitor != null) {
            monitor.release();
        }
        server.shutdown();
    }

    private String url(String path) {
        return server.url(path).toString();
    }

    private ExposureParams params(AdProtos.ViewabilityConfig config, AdProtos.TrackPolicy policy, List<String> viewUrls,
                                  List<String> clickHosts) {
        // The exposure URL's __SPACE_WIDTH__ shows up as 200, the ad view's width, and the valid
        // URL's __REQ_ID__ shows up as r1.
        return new ExposureParams(config, viewUrls, Collections.singletonList(url("/expose") + "?w=__SPACE_WIDTH__"),
                Collections.singletonList(url("/valid/__REQ_ID__")), Collections.singletonList(url("/report")),
                policy, clickHosts, ENTITIES, true, 20);
    }

    private ExposureParams params(AdProtos.ViewabilityConfig config) {
        return params(config, AdProtos.TrackPolicy.getDefaultInstance(), Collections.<String>emptyList(),
                Collections.<String>emptyList());
    }

    /** Shows a 200 x 100 ad view in an Activity, watches it with the params and lays it out. */
    private View monitor(ExposureParams params) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View ad = new View(activity);
        activity.setContentView(ad, new ViewGroup.LayoutParams(200, 100));
        // Runs pending main-thread work so the Activity lays out the view before the monitor is
        // created.
        shadowOf(Looper.getMainLooper()).idle();
        monitor = new ViewExposureMonitor(ad, new ViewExposureMonitor.ExposureCallback() {
            @Override
            public void onExposed() {
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    exposed.countDown();
                }
            }
        });
        monitor.bindParams(params);
        // Params are bound before this layout pass, and the idle that follows runs it.
        ad.requestLayout();
        shadowOf(Looper.getMainLooper()).idle();
        return ad;
    }

    /** Runs the main looper, where the checks end, until the exposure is reported or the time is up. */
    private void runMainLooper(long millis) throws InterruptedException {
        // Sleeping lets real time pass between idles. The loop ends at the deadline or as soon as
        // the latch reaches zero, whichever comes first.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end && exposed.getCount() > 0; ) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void originThenValidExposureAreReportedWhenConditionsHold() throws Exception {
        monitor(params(AdProtos.ViewabilityConfig.newBuilder()
                .addAllConditions(Arrays.asList(ViewabilityCondition.SCREEN_AREA_PERCENT,
                        ViewabilityCondition.AD_AREA_PERCENT, ViewabilityCondition.AD_WIDTH_PIXEL,
                        ViewabilityCondition.AD_DISPLAY_MILLISECONDS))
                .setScreenAreaPercent(5).setAdAreaPercent(50).setAdWidthPixel(200).setAdDisplayMilliseconds(150)
                .build()));

        // The origin exposure is sent before any condition is checked.
        assertPaths(server, "/expose?w=200");
        runMainLooper(5000);
        assertEquals(0, exposed.getCount());
        String path;
        // Any report that comes before the valid exposure may only be a display-time report.
        while (!"/valid/r1".equals(path = server.takeRequest(5, TimeUnit.SECONDS).getPath())) {
            assertTrue(path, path.startsWith("/report?ad_display_milliseconds="));
        }
    }

    @Test
    public void flagZeroTurnsMonitoringOffAndAnUnmetConditionIsReported() throws Exception {
        // With the flag at 0 the monitor sends nothing: /end is the first path the server sees.
        PreferenceStore.getInstance("config").putInt("event_flag_is_new_view_monitor", 0);
        monitor(params(AdProtos.ViewabilityConfig.getDefaultInstance()));
        TrackerManager.getInstance().send(url("/end"));
        assertPaths(server, "/end");

        PreferenceStore.getInstance("config").putInt("event_flag_is_new_view_monitor", 1);
        // The view is 200 pixels wide, so a 300-pixel width condition never holds.
        monitor(params(AdProtos.ViewabilityConfig.newBuilder()
                .addConditions(ViewabilityCondition.AD_WIDTH_PIXEL).setAdWidthPixel(300).build()));
        runMainLooper(300);
        // Both reports carry the measured width, 200. The latch stays at 1 because no valid
        // exposure happened.
        assertPaths(server, "/expose?w=200", "/report?ad_width_pixel=200", "/report?ad_width_pixel=200");
        assertEquals(1, exposed.getCount());
    }

    @Test
    public void monitoringStartsAgainWhenTheViewIsReattached() throws Exception {
        View ad = monitor(params(AdProtos.ViewabilityConfig.newBuilder()
                .addConditions(ViewabilityCondition.AD_DISPLAY_MILLISECONDS).setAdDisplayMilliseconds(100).build()));
        ViewGroup parent = (ViewGroup) ad.getParent();
        // Detaching and then reattaching the view must not stop the 100 ms display condition from
        // finally being reported.
        parent.removeView(ad);
        parent.addView(ad);
        runMainLooper(5000);
        assertEquals(0, exposed.getCount());
    }

    @Test
    public void viewEventsKeepToThePolicyLimitExceptOnClickHosts() throws Exception {
        String unlimited = "http://127.0.0.1:" + server.getPort() + "/view2";
        ExposureParams params = params(AdProtos.ViewabilityConfig.getDefaultInstance(),
                AdProtos.TrackPolicy.newBuilder().setViewLimit(1).build(),
                Arrays.asList(url("/view1"), unlimited), Collections.singletonList("127.0.0.1"));
        params.reportViewEvent(null);
        params.reportViewEvent(null);
        TrackerManager.getInstance().send(url("/end"));
        // The count is 4: /view1 once under viewLimit 1, /view2 for both calls, and /end.
        assertEquals(4, countUntilEnd());
    }

    private int countUntilEnd() throws InterruptedException {
        // Starts at 1 so the /end request itself is counted.
        int count = 1;
        while (!"/end".equals(server.takeRequest(5, TimeUnit.SECONDS).getPath())) {
            count++;
        }
        return count;
    }

    private ExposureRecord clickRecord() {
        ExposureParams params = params(AdProtos.ViewabilityConfig.getDefaultInstance(),
                AdProtos.TrackPolicy.getDefaultInstance(), Collections.<String>emptyList(),
                Collections.singletonList(server.getHostName()));
        return new ExposureRecord(params,
                new ExposureReporter(Collections.singletonList(url("/click/__REQ_ID__") + "?x=__X__"), ENTITIES));
    }

    private void assertClickReports(ExposureRecord record) throws InterruptedException {
        // The first report sends the missing valid exposure, flagged is_click_supplement=1. It
        // then sends the click URL with __X__ replaced by 5 and click_pos=2 appended.
        record.report(2, Collections.singletonMap("__X__", "5"));
        // A null macro map leaves __X__ as it stands, and no second supplement is sent.
        record.report(3, null);
        assertPaths(server, "/valid/r1?is_click_supplement=1", "/click/r1?x=5&click_pos=2",
                "/click/r1?x=__X__&click_pos=3");
    }

    @Test
    public void clickReportSendsTheMissingValidExposureFirst() throws Exception {
        assertClickReports(clickRecord());
    }

    @Test
    public void recordReadBackFromAParcelReportsTheSame() throws Exception {
        Parcel parcel = Parcel.obtain();
        clickRecord().writeToParcel(parcel, 0);
        // Rewinds to the start so createFromParcel reads what writeToParcel wrote.
        parcel.setDataPosition(0);
        assertClickReports(ExposureRecord.CREATOR.createFromParcel(parcel));
        parcel.recycle();
    }
}
