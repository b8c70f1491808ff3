/*
 * Runs the shared TrackerManager instance against a local MockWebServer and checks which request
 * paths arrive, and in what order. The two static helpers are reused by ViewExposureMonitorTest.
 * One starts a server that answers everything with 200. The other asserts the next request paths
 * in sequence.
 */
package com.tapsdk.tapad.internal.z;

import static org.junit.Assert.assertEquals;

import com.tapsdk.tapad.model.entities.InteractionInfo;
import com.tapsdk.tapad.model.entities.TrackEntity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.QueueDispatcher;

@RunWith(RobolectricTestRunner.class)
public class TrackerManagerTest {
    private final MockWebServer server = new MockWebServer();

    @Before
    public void setUp() throws Exception {
        startAnsweringOk(server);
    }

    /** Starts the server, answering every request with 200. */
    static void startAnsweringOk(MockWebServer server) throws Exception {
        QueueDispatcher dispatcher = new QueueDispatcher();
        // With no queued responses, the fail-fast response is what every request gets, so any
        // number of tracking calls is answered without enqueuing.
        dispatcher.setFailFast(new MockResponse());
        server.setDispatcher(dispatcher);
        server.start();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /** The paths that the server receives next, in order. */
    static void assertPaths(MockWebServer server, String... paths) throws InterruptedException {
        for (String path : paths) {
            // takeRequest returns null after 5 seconds without a request, so a request that never
            // arrives fails here instead of hanging.
            assertEquals(path, server.takeRequest(5, TimeUnit.SECONDS).getPath());
        }
    }

    @Test
    public void sendsUrlsWithParamsAndMacrosAndLimitsInteractions() throws Exception {
        TrackerManager manager = TrackerManager.getInstance();
        // The map {a=1} is sent as a query parameter, giving /view?a=1.
        manager.sendList(Collections.singletonList(server.url("/view").toString()),
                Collections.singletonMap("a", "1"));
        // Worked example: the entity replaces __REQ_ID__ with r7 and the extra map replaces
        // __SPACE_WIDTH__ with 320, so the path is /e/r7?w=320.
        manager.sendWithEntitiesAndExtra(server.url("/e/__REQ_ID__").toString() + "?w=__SPACE_WIDTH__", null,
                Collections.singletonList(new TrackEntity("__REQ_ID__", "r7")),
                Collections.singletonMap("__SPACE_WIDTH__", "320"));
        List<String> urls = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            urls.add(server.url("/i" + i).toString());
        }
        // Across these two calls the same four URLs are passed twice, yet only /i0, /i1 and /i2
        // arrive before /end.
        manager.trackInteraction(urls, null, null);
        manager.trackInteraction(urls, new InteractionInfo(), null);
        manager.send(server.url("/end").toString());

        // Every send arrives in call order, and /end comes straight after /i2, which shows no
        // other interaction URL was sent.
        assertPaths(server, "/view?a=1", "/e/r7?w=320", "/i0", "/i1", "/i2", "/end");
    }
}
