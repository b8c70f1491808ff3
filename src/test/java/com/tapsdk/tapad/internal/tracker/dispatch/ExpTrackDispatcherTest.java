/*
 * Robolectric tests for ExpTrackDispatcher that drive its looper by hand and check its uploads
 * against a local HTTPS MockWebServer. Each test builds dispatchers through newDispatcher, which
 * mirrors a caller's setup and shares one condition map, one event subject and one server, so
 * state carries across dispatchers within a test. takeUpload recomputes the expected Content-MD5
 * and Authorization signature from the request and decodes the LZ4-compressed protobuf LogGroup.
 * Topic files live in the app's real files folder, so a second dispatcher sees what the first one
 * left behind.
 */
package com.tapsdk.tapad.internal.tracker.dispatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.HandlerThread;

import com.tapsdk.tapad.internal.network.HttpClient;
import com.tapsdk.tapad.internal.preference.PreferenceStore;
import com.tapsdk.tapad.internal.tds.tracker.sample.SampleCondition;
import com.tapsdk.tapad.internal.tracker.experiment.entities.ExpTrackMessage;
import com.tapsdk.tapad.internal.tracker.experiment.entities.TrackEvent;
import com.tapsdk.tapad.internal.tracker.experiment.entities.proto.LogContent;
import com.tapsdk.tapad.internal.tracker.experiment.entities.proto.LogGroup;
import com.tapsdk.tapad.internal.tracker.experiment.entities.proto.LogRecord;
import com.tapsdk.tapad.internal.utils.TopicFileStore;

import net.jpountz.lz4.LZ4Factory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import io.reactivex.observers.TestObserver;
import io.reactivex.subjects.PublishSubject;
import okhttp3.OkHttpClient;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.ByteString;

@RunWith(RobolectricTestRunner.class)
public class ExpTrackDispatcherTest {
    private final MockWebServer server = new MockWebServer();
    /**
     * Every looper thread that newDispatcher starts; tearDown quits them all so that no thread
     * outlives its test.
     */
    private final List<HandlerThread> threads = new ArrayList<>();
    private final Map<String, SampleCondition> conditions = new HashMap<>();
    private final PublishSubject<TrackEvent> events = PublishSubject.create();
    private Application app;
    private OkHttpClient client;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Both stores keep static state, so they are pointed at the test application before any
        // dispatcher is built.
        PreferenceStore.init(app);
        TopicFileStore.init(app);
        // A certificate for localhost lets the server speak TLS, and the client trusts only that
        // certificate, so TLS connections to the server succeed.
        HeldCertificate localhost = new HeldCertificate.Builder().addSubjectAlternativeName("localhost").build();
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(localhost).build().sslSocketFactory(), false);
        server.start();
        HandshakeCertificates trusted = new HandshakeCertificates.Builder()
                .addTrustedCertificate(localhost.certificate()).build();
        client = new OkHttpClient.Builder()
                .sslSocketFactory(trusted.sslSocketFactory(), trusted.trustManager()).build();
    }

    @After
    public void tearDown() throws Exception {
        for (HandlerThread thread : threads) {
            thread.quit();
        }
        server.shutdown();
    }

    /** A dispatcher set up as a caller does, on its own looper, posting to the test server. */
    private ExpTrackDispatcher newDispatcher() {
        HandlerThread thread = new HandlerThread("tracker");
        thread.start();
        threads.add(thread);
        ExpTrackDispatcher dispatcher = new ExpTrackDispatcher(thread.getLooper());
        // Replaces the HttpClient before attachApplication, so an upload triggered while stored
        // topics load already uses the test client.
        dispatcher.httpClient = new HttpClient.Builder().baseUrl("").okHttpClient(client).build();
        dispatcher.setSampleConditions(conditions);
        dispatcher.setEventSubject(events);
        dispatcher.attachApplication(app);
        // Runs whatever attachApplication posted, which includes uploading messages loaded from
        // stored topic files.
        idle(dispatcher, 0);
        return dispatcher;
    }

    private static void idle(ExpTrackDispatcher dispatcher, long millis) {
        // Robolectric's paused looper runs only the tasks due within the given virtual time, so
        // delays such as RETRY_DELAY_MS pass instantly.
        shadowOf(dispatcher.getLooper()).idleFor(Duration.ofMillis(millis));
    }

    private TdsTrackerConfig config(String appId, int batchSize) {
        TdsTrackerConfig config = new TdsTrackerConfig();
        config.appId = appId;
        // The topic name ends in /appId, so files land at exp_topic/<appId> under the files
        // folder.
        config.topicName = "exp_topic/" + appId;
        config.project = "proj";
        config.logStore = "store";
        config.accessKeyId = "key-id";
        config.accessKeySecret = "key-secret";
        // Sends uploads to the mock server's port.
        config.endpoint = "localhost:" + server.getPort();
        config.sdkVersionName = "3.16";
        config.appPackageName = "com.example.game";
        config.appVersion = "1.0";
        config.ram = "4096";
        config.rom = "65536";
        config.networkType = "wifi";
        config.mobileType = "phone";
        config.batchSize = batchSize;
        config.sdkVersion = 316;
        return config;
    }

    private static Map<String, String> contents(String event) {
        return Collections.singletonMap("event", event);
    }

    private File topicFile(TdsTrackerConfig config) {
        return new File(app.getFilesDir(), config.topicName);
    }

    /** Takes the next upload and returns its records, after checking its path, checksum and signature. */
    private List<LogRecord> takeUpload() throws Exception {
        RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
        // The path comes from the config's project and logStore.
        assertEquals("/putrecords/proj/store", request.getPath());
        byte[] body = request.getBody().readByteArray();
        String md5 = ByteString.of(body).md5().hex().toUpperCase();
        assertEquals(md5, request.getHeader("Content-MD5"));
        String rawSize = request.getHeader("x-log-bodyrawsize");
        // The string to sign is the method, the upper-case MD5, the content type, the x-log
        // headers in sorted order, and then the path.
        String signed = "POST\n" + md5 + "\napplication/x-protobuf\nx-log-apiversion:0.6.0\nx-log-bodyrawsize:"
                + rawSize + "\nx-log-compresstype:lz4\nx-log-signaturemethod:hmac-sha1\nx-log-timestamp:"
                + request.getHeader("x-log-timestamp") + "\n/putrecords/proj/store";
        assertEquals("LOG key-id:" + ByteString.encodeUtf8(signed).hmacSha1(ByteString.encodeUtf8("key-secret")).base64(),
                request.getHeader("Authorization"));
        // The raw size header is required because LZ4 blocks do not record their uncompressed
        // length.
        byte[] raw = LZ4Factory.fastestInstance().fastDecompressor().decompress(body, Integer.parseInt(rawSize));
        LogGroup group = LogGroup.parseFrom(raw);
        // Every upload in these tests comes from app1, so the LogGroup topic must equal that
        // appId.
        assertEquals("app1", group.getTopic());
        return group.getLogsList();
    }

    private static Map<String, String> contentsOf(LogRecord record) {
        Map<String, String> map = new HashMap<>();
        for (LogContent content : record.getContentsList()) {
            map.put(content.getKey(), content.getValue());
        }
        return map;
    }

    @Test
    public void fullBatchIsUploadedSignedAndCompressed() throws Exception {
        ExpTrackDispatcher dispatcher = newDispatcher();
        TdsTrackerConfig config = config("app1", 2);
        // One queued response for the one expected upload.
        server.enqueue(new MockResponse());
        dispatcher.submitLog(config, contents("show"));
        dispatcher.submitLog(config, contents("click"));
        // The second message reaches batchSize 2, so the upload happens without any delay.
        idle(dispatcher, 0);

        List<LogRecord> records = takeUpload();
        assertEquals(2, records.size());
        Map<String, String> first = contentsOf(records.get(0));
        assertEquals("show", first.get("event"));
        assertEquals("click", contentsOf(records.get(1)).get("event"));
        // The dispatcher adds common params such as sdk_version and device_id alongside the
        // submitted contents.
        assertEquals("316", first.get("sdk_version"));
        assertEquals("com.example.game", first.get("app_package_name"));
        assertFalse(first.get("device_id").isEmpty());
        // Record time is in seconds and must fall within a minute of now.
        assertTrue(Math.abs(records.get(0).getTime() - System.currentTimeMillis() / 1000) < 60);
    }

    @Test
    public void unsentMessagesArePersistedAndFlushedByRetryAndInANewProcess() throws Exception {
        TdsTrackerConfig config = config("app1", 5);
        ExpTrackDispatcher first = newDispatcher();
        first.submitLog(config, contents("a"));
        first.submitLog(config, contents("b"));
        // Two seconds of looper time with batchSize 5 writes the topic file but sends nothing.
        idle(first, 2000);
        assertTrue(topicFile(config).exists());
        // Quitting the looper stops the first dispatcher, so only the second one handles the
        // stored file.
        first.getLooper().quit();
        assertEquals(0, server.getRequestCount());

        server.enqueue(new MockResponse());
        server.enqueue(new MockResponse());
        ExpTrackDispatcher second = newDispatcher();
        // During attach, the new dispatcher uploads the stored messages in their original order.
        List<LogRecord> loaded = takeUpload();
        assertEquals(2, loaded.size());
        assertEquals("b", contentsOf(loaded.get(1)).get("event"));
        // A successful upload deletes the topic file.
        assertFalse(topicFile(config).exists());

        second.submitLog(config, contents("c"));
        idle(second, 0);
        // A single new message below batchSize is not sent at once, so the request count is still
        // 1.
        assertEquals(1, server.getRequestCount());
        // After RETRY_DELAY_MS the pending message goes out and uses the second queued response.
        idle(second, ExpTrackDispatcher.RETRY_DELAY_MS);
        assertEquals("c", contentsOf(takeUpload().get(0)).get("event"));
    }

    @Test
    public void errorsAndRefusedMessagesStopUploadsAndCountsReachTheSubject() throws Exception {
        TestObserver<TrackEvent> observer = events.test();
        TdsTrackerConfig config = config("app1", 5);
        // A condition that never matches, registered under the appId refused.
        conditions.put("refused", new SampleCondition() {
            @Override
            public boolean matches(ExpTrackMessage message) {
                return false;
            }
        });
        ExpTrackDispatcher clientError = newDispatcher();
        clientError.submitLog(config("refused", 5), contents("x"));
        clientError.submitLog(config, contents("a"));
        idle(clientError, 0);
        // Rejected messages are dropped before they reach pendingMessages, while app1's message
        // stays pending.
        assertFalse(clientError.pendingMessages.containsKey("refused"));
        // Two events arrive; the second reports one unsent app1 message as the string "1".
        assertEquals(2, observer.valueCount());
        TrackEvent unsent = observer.values().get(1);
        assertEquals("app1", unsent.appId);
        assertEquals(ExpTrackDispatcher.ACTION_UPDATE_UNSENT_SIZE, unsent.action);
        assertEquals("1", unsent.extra.get(ExpTrackDispatcher.KEY_AMOUNT));
        assertTrue(topicFile(config).exists());

        // A 400 answers the retry upload.
        server.enqueue(new MockResponse().setResponseCode(400));
        idle(clientError, ExpTrackDispatcher.RETRY_DELAY_MS);
        takeUpload();
        // The topic file is removed even after a client error.
        assertFalse(topicFile(config).exists());
        clientError.submitLog(config, contents("b"));
        idle(clientError, ExpTrackDispatcher.RETRY_DELAY_MS);
        // After the 400, a later retry delay sends nothing more, so the client error stops this
        // dispatcher's uploads.
        assertEquals(1, server.getRequestCount());
        clientError.getLooper().quit();

        // The refused batch stays in memory and its file was written again, so a new dispatcher loads it.
        server.enqueue(new MockResponse().setResponseCode(503));
        // The 503 answers the upload made during attach.
        ExpTrackDispatcher serverError = newDispatcher();
        takeUpload();
        for (int i = 0; i < 5; i++) {
            serverError.submitLog(config, contents("c" + i));
        }
        idle(serverError, ExpTrackDispatcher.RETRY_DELAY_MS);
        // There are still only two requests in all: after the 503, even a full batch of five is
        // not sent within the retry delay.
        assertEquals(2, server.getRequestCount());
    }
}
