/*
 * Queues tracking log entries per app id on this handler's looper thread, saves them to disk as
 * LZ4-compressed parcel files, and uploads them as signed, compressed protobuf batches over HTTPS.
 * Callers post work through attachApplication and submitLog, and handleMessage runs four kinds of
 * message in order on one thread: init (reload stored topics, then flush), enqueue (sample filter,
 * append, request a save), a debounced save, and a retry flush. Saved state is split between a
 * PreferenceStore, which holds the topic name set, per-app counts and raw sizes, and
 * TopicFileStore files keyed by topic name. The raw size must be kept because reload needs it to
 * decompress the file. A 4xx or 5xx response sets a flag that no shown code clears, and that flag
 * stops later appends and retries.
 */
package com.tapsdk.tapad.internal.tracker.dispatch;

import android.annotation.SuppressLint;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.tapsdk.tapad.internal.network.HttpClient;
import com.tapsdk.tapad.internal.preference.PreferenceStore;
import com.tapsdk.tapad.internal.tds.tracker.sample.SampleCondition;
import com.tapsdk.tapad.internal.tds.tracker.util.DeviceUtil;
import com.tapsdk.tapad.internal.tds.tracker.util.ListUtil;
import com.tapsdk.tapad.internal.tds.tracker.util.Lz4Codec;
import com.tapsdk.tapad.internal.tds.tracker.util.Md5Util;
import com.tapsdk.tapad.internal.tds.tracker.util.ParcelCodec;
import com.tapsdk.tapad.internal.tracker.experiment.entities.ExpTrackMessage;
import com.tapsdk.tapad.internal.tracker.experiment.entities.ExpTrackMessageList;
import com.tapsdk.tapad.internal.tracker.experiment.entities.Pair;
import com.tapsdk.tapad.internal.tracker.experiment.entities.TrackEvent;
import com.tapsdk.tapad.internal.tracker.experiment.entities.proto.LogContent;
import com.tapsdk.tapad.internal.tracker.experiment.entities.proto.LogGroup;
import com.tapsdk.tapad.internal.tracker.experiment.entities.proto.LogRecord;
import com.tapsdk.tapad.internal.utils.DeviceInfo;
import com.tapsdk.tapad.internal.utils.TapADLogger;
import com.tapsdk.tapad.internal.utils.TopicFileStore;
import com.tapsdk.tapad.internal.utils.UserAgentProvider;

import io.reactivex.subjects.PublishSubject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.OkHttpClient;

/**
 * A Handler whose message codes are the four private MSG_ constants, so pendingMessages and the
 * error flags are changed only from handleMessage's thread, except where public methods called
 * from elsewhere touch them directly.
 */
public class ExpTrackDispatcher extends Handler {


    public static final String TAG = "ExpTdsTrackerHandler";
    /**
     * Preference key for the set of topic names that have a file on disk; loadPersistedTopics
     * walks this set on init.
     */
    private static final String TOPIC_PREFERENCE_NAME = "topic_preference";
    /**
     * Appended to an app id to form the key for that app's pending message count.
     */
    private static final String TOPIC_COUNT_KEY_SUFFIX= "_topic_count_preference";
    /**
     * Appended to an app id to form the key for the uncompressed parcel length, which
     * Lz4Codec.decompress needs on reload.
     */
    private static final String TOPIC_DATA_SIZE_KEY_SUFFIX = "_topic_data_size_preference";
    //标记是否因为发生了5xx异常
    private boolean serverErrorFlag = false;
    //标记是否因为发生了4xx异常
    private boolean clientErrorFlag = false;

    /**
     * Set only once, by the first non-null application, so MSG_INIT is posted at most once per
     * instance.
     */
    private Application mApplication;

    public static final String ACTION_UPDATE_UNSENT_SIZE = "updateUnsentMessageSize";
    public static final String ACTION_GENERATED_AMOUNT = "generatedAmount";
    public static final String KEY_AMOUNT = "amount";


    //是否已经加载过存储的数据
    private boolean loaded;

    /**
     * Uptime in ms of the last real save; -1 means there has been none, so the first MSG_SEND
     * saves at once.
     */
    private long lastSendTime = -1;

    /**
     * Debounce window for saves: after a save at uptime 1000, a MSG_SEND handled at 1300 (300 ≤
     * 500) is pushed back 500 ms, while one at 1800 (800 > 500) saves straight away.
     */
    private static final long MERGE_DELAY_MS = 500;

    /**
     * Delay before a MSG_RETRY runs flushAll again.
     */
    public static final int RETRY_DELAY_MS = 5000;
    /**
     * Hard cap per app list, separate from the per-config upload batchSize: at 2000 pending
     * messages handleBatchFull drops the whole list and its file instead of growing it.
     */
    public static final int BATCH_SIZE = 2000;

    private static final int MSG_INIT = 0;
    private static final int MSG_ENQUEUE = 1;
    private static final int MSG_RETRY = 2;
    private static final int MSG_SEND = 3;

    /**
     * Static, so it is shared by every instance; it gains the topic name of each message that
     * passes sampling.
     */
    private static final Set<String> SENT_TOPIC_NAMES = new HashSet<>();

    /**
     * Receives ACTION_UPDATE_UNSENT_SIZE and ACTION_GENERATED_AMOUNT events; it stays null until
     * setEventSubject, so every emit checks it first.
     */
    private PublishSubject<TrackEvent> eventSubject;

    /**
     * Must be set through setSampleConditions before any MSG_ENQUEUE is handled, because the
     * enqueue branch calls containsKey on it and the catch in handleMessage would drop that
     * message.
     */
    private Map<String, SampleCondition> sampleConditions = null;

    // 待发送的日志
    Map<String, CopyOnWriteArrayList<ExpTrackMessage>> pendingMessages = new ConcurrentHashMap<>();

    /**
     * Built with an empty base URL; uploadBatch always passes a full https URL.
     */
    HttpClient httpClient;
    /**
     * 本地存储
     */
    private final PreferenceStore preferenceStore;

    /**
     * The looper decides the thread that handleMessage runs on; the preference store is named
     * after TAG.
     */
    public ExpTrackDispatcher(Looper looper) {
        super(looper);

        OkHttpClient okHttpClient = new OkHttpClient().newBuilder()
                .build();
        httpClient = new HttpClient.Builder()
                .baseUrl("")
                .okHttpClient(okHttpClient)
                .build();
        preferenceStore = PreferenceStore.getInstance(TAG);
    }

    /**
     * Later calls, or calls with null, do nothing, so stored topics are reloaded only once.
     */
    public void attachApplication(Application application) {
        if (mApplication == null && application != null) {
            mApplication = application;

            // Send create command
            sendInitMessage();
        }
    }


    private void sendInitMessage() {
        sendMessage(Message.obtain(this, MSG_INIT));
    }

    /**
     * Time and common params are captured on the caller's thread at submit time, so each message
     * keeps its own creation second and t_log_id however long it waits in the queue.
     */
    public void submitLog(TdsTrackerConfig tdsTrackerConfig, Map<String, String> contentMapper) {
        long time = currentTimeSeconds();
        sendMessage(Message.obtain(this, MSG_ENQUEUE,
                new ExpTrackMessage(tdsTrackerConfig, contentMapper, time,
                        buildCommonParams(tdsTrackerConfig))));
    }

    @SuppressLint("DefaultLocale")
    public void appendToTopic(ExpTrackMessage message) {
        TdsTrackerConfig tdsTrackerConfig = message.tdsTrackerConfig;
        CopyOnWriteArrayList<ExpTrackMessage> messagesInTopic;
        if (pendingMessages.containsKey(tdsTrackerConfig.appId)) {
            messagesInTopic = pendingMessages.get(tdsTrackerConfig.appId);
        } else {
            messagesInTopic = new CopyOnWriteArrayList<>();
            pendingMessages.put(tdsTrackerConfig.appId, messagesInTopic);
        }
        if (messagesInTopic == null) {
            return;
        }

        // When the cap is hit the incoming message is discarded too, since the return comes before
        // the add.
        if (handleBatchFull(messagesInTopic)) return;

        messagesInTopic.add(message);

        // 待发送日志数量回调
        Map<String, Object> eventExtra = new HashMap<>();
        eventExtra.put(KEY_AMOUNT, String.valueOf(messagesInTopic.size()));
        if (eventSubject != null) {
            TrackEvent trackEvent = new TrackEvent(
                    tdsTrackerConfig.appId, ACTION_UPDATE_UNSENT_SIZE, eventExtra);
            eventSubject.onNext(trackEvent);
        }

        if (preferenceStore != null) {
            preferenceStore.putInt(tdsTrackerConfig.appId + TOPIC_COUNT_KEY_SUFFIX, messagesInTopic.size());
        }
        // A non-200 result ends the loop and leaves the batch queued; unlike flushAll, this path
        // does not set either error flag.
        while (messagesInTopic.size() >= (tdsTrackerConfig.batchSize)) {
            List<ExpTrackMessage> subList = messagesInTopic.subList(0, tdsTrackerConfig.batchSize);
            int statusCode = uploadBatch(subList);
            if (statusCode == 200) {
                messagesInTopic.removeAll(subList);
                persistTopic(tdsTrackerConfig);
                Map<String, Object> resultMap = new HashMap<>();
                resultMap.put(KEY_AMOUNT, String.valueOf(messagesInTopic.size()));
                if (eventSubject != null) {
                    TrackEvent trackEvent = new TrackEvent(
                            tdsTrackerConfig.appId, ACTION_UPDATE_UNSENT_SIZE, resultMap);
                    eventSubject.onNext(trackEvent);
                }
            } else {
                break;
            }
        }
        // Any leftover, even a partial batch below batchSize, gets a retry within 5 s; flushAll
        // then sends min(size, batchSize), so small remainders still go out.
        if (canFlushPending()) {
            // 仍有待发送日志时延迟重试上传
            scheduleRetry();
        }

    }

    /**
     * True only when neither error flag is set and at least one app list is non-empty.
     */
    private boolean canFlushPending() {
        return !serverErrorFlag && !clientErrorFlag && hasPendingMessages();
    }

    /**
     * Returns true after wiping a list of at least BATCH_SIZE messages; once the list is cleared,
     * persistTopic sees no data and removes the topic entry, zeroes both counters and deletes the
     * file, and deleteTopicFile then deletes it a second time.
     */
    private boolean handleBatchFull(List<ExpTrackMessage> messagesInTopic) {
        if (messagesInTopic != null && messagesInTopic.size() >= BATCH_SIZE) {
            TdsTrackerConfig tdsTrackerConfig = messagesInTopic.get(0).tdsTrackerConfig;
            messagesInTopic.clear();
            persistTopic(tdsTrackerConfig);
            deleteTopicFile(tdsTrackerConfig);
            Map<String, Object> resultMap = new HashMap<>();
            // Here the amount is an Integer, while appendToTopic sends a String, so subscribers
            // get both types under KEY_AMOUNT.
            resultMap.put(KEY_AMOUNT, 0);
            if (eventSubject != null) {
                TrackEvent trackEvent = new TrackEvent(
                        tdsTrackerConfig.appId, ACTION_UPDATE_UNSENT_SIZE, resultMap);
                eventSubject.onNext(trackEvent);
            }
            return true;
        }
        return false;
    }

    private void deleteTopicFile(TdsTrackerConfig tdsTrackerConfig) {
        TopicFileStore.delete(tdsTrackerConfig.topicName);
    }

    /**
     * Every exception is caught and printed, so a failure drops only the message being handled and
     * the looper keeps running.
     */
    @Override
    public void handleMessage(Message msg) {

        try {
            switch (msg.what) {
                case MSG_INIT:
                    // Guards against a second init reloading the same files and queuing duplicate
                    // messages.
                    if (!loaded) {
                        loadPersistedTopics();
                        loaded = true;
                    }
                    break;
                case MSG_RETRY:
                    flushAll();
                    break;
                case MSG_SEND:
                    //延迟一段时间批量存储数据
                    long now = SystemClock.uptimeMillis();
                    // Within the merge window the save is pushed back rather than done, so bursts
                    // of enqueues produce one write instead of one per message.
                    if (lastSendTime != -1 && now - lastSendTime <= MERGE_DELAY_MS) {
                        scheduleTopicPersist((TdsTrackerConfig) msg.obj, MERGE_DELAY_MS);
                    } else {
                        TdsTrackerConfig config = (TdsTrackerConfig) msg.obj;
                        persistTopic(config);
                        lastSendTime = now;
                    }
                    break;
                case MSG_ENQUEUE:

                    Object messageObj = msg.obj;
                    // A wrong payload type ends handling of this message without a save.
                    if (!(messageObj instanceof ExpTrackMessage)) {
                        return;
                    }
                    ExpTrackMessage trackMessageFromClient =
                            (ExpTrackMessage) messageObj;
                    // Defaults to true, so an app with a missing or null condition is still
                    // recorded; the case is only logged.
                    boolean pass = true;
                    if (sampleConditions.containsKey(trackMessageFromClient.tdsTrackerConfig.appId)) {
                        SampleCondition condition = sampleConditions.get(trackMessageFromClient.tdsTrackerConfig.appId);
                        if (condition != null) {
                            pass = condition.matches(trackMessageFromClient);
                        } else {
                            TapADLogger.e("ExpTdsTrackerHandler handleMessage logSampleCondition config error");
                        }
                    } else {
                        TapADLogger.e("ExpTdsTrackerHandler handleMessage logSampleCondition not config");
                    }
                    if (pass) {

                        Map<String, Object> eventExtra = new HashMap<>();
                        // The amount field of this event carries the message's tds_user_id content
                        // value.
                        eventExtra.put(KEY_AMOUNT, trackMessageFromClient.logContentsMap.get("tds_user_id"));
                        if (eventSubject != null) {
                            TrackEvent eventMessage = new TrackEvent(
                                    trackMessageFromClient.tdsTrackerConfig.appId, ACTION_GENERATED_AMOUNT, eventExtra);
                            eventSubject.onNext(eventMessage);
                        }

                        SENT_TOPIC_NAMES.add(trackMessageFromClient.tdsTrackerConfig.topicName);
                        //进入待发送队列
                        if (!serverErrorFlag && !clientErrorFlag) {
                            // Even when the error flags block appending, the save below still runs
                            // and rewrites the file from the current in-memory list.
                            appendToTopic(trackMessageFromClient);
                        }
                        requestTopicPersist(trackMessageFromClient.tdsTrackerConfig);
                    }
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * removeMessages keeps at most one pending persist per config, so a persist for another app is
     * not cancelled.
     */
    private void scheduleTopicPersist(TdsTrackerConfig tdsTrackerConfig, long delay) {
        removeMessages(MSG_SEND, tdsTrackerConfig);
        Message msg = Message.obtain(this, MSG_SEND);
        msg.obj = tdsTrackerConfig;
        // The delayed message goes through the MSG_SEND debounce check again when it fires.
        sendMessageDelayed(msg, delay);
    }

    /**
     * Posts an immediate MSG_SEND and drops any delayed one for the same config; the MSG_SEND
     * handler then decides whether to save now or defer.
     */
    private void requestTopicPersist(TdsTrackerConfig tdsTrackerConfig) {
        removeMessages(MSG_SEND, tdsTrackerConfig);
        Message msg = Message.obtain(this, MSG_SEND);
        msg.obj = tdsTrackerConfig;
        sendMessage(msg);
    }

    /**
     * Writes a snapshot of the app's whole pending list: it parcels the list, compresses it and
     * writes it under the topic name, and stores the uncompressed length and count under app-id
     * keys. An empty or unserializable list instead removes the topic and file. On reload, the app
     * id is taken from the topic name's last path segment.
     */
    private void persistTopic(TdsTrackerConfig tdsTrackerConfig) {
        if(preferenceStore == null) {
            return;
        }
        String topic = tdsTrackerConfig.topicName;
        //数据序列化
        Pair<Integer, byte[]> res = loadUnsentBytes(tdsTrackerConfig.appId);
        int amount = res.first;
        byte[] logData = res.second;
        // The set is read, changed and written back whole at the end, whichever branch runs.
        Set<String> topicSet = preferenceStore.getStringSet(TOPIC_PREFERENCE_NAME, new HashSet<String>());
        if (logData == null) {
            topicSet.remove(tdsTrackerConfig.topicName);
            preferenceStore.putInt(tdsTrackerConfig.appId + TOPIC_DATA_SIZE_KEY_SUFFIX, 0);
            preferenceStore.putInt(tdsTrackerConfig.appId + TOPIC_COUNT_KEY_SUFFIX, 0);
            TopicFileStore.delete(topic);
        } else {
            //将序列化数据压缩存储为文件
            int dataLen = logData.length;
            preferenceStore.putInt(tdsTrackerConfig.appId +  TOPIC_DATA_SIZE_KEY_SUFFIX, dataLen);
            preferenceStore.putInt(tdsTrackerConfig.appId + TOPIC_COUNT_KEY_SUFFIX, amount);
            topicSet.add(tdsTrackerConfig.topicName);
            byte[] compressLogData = Lz4Codec.compress(logData);
            TopicFileStore.write(compressLogData, topic);
        }
        preferenceStore.putStringSet(TOPIC_PREFERENCE_NAME, topicSet);

    }

    /**
     * Used by canFlushPending to decide whether a retry or startup flush has anything to send.
     */
    private boolean hasPendingMessages() {
        for (Map.Entry<String, CopyOnWriteArrayList<ExpTrackMessage>> group : pendingMessages.entrySet()) {
            if (group.getValue().size() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sends each app's list front to back in chunks of min(size, batchSize); 120 messages with
     * batchSize 50 go out as 50, 50 and 20. On 200 the chunk is removed and saved. A 4xx sets
     * clientErrorFlag and deletes the file but keeps the list in memory; a 5xx sets
     * serverErrorFlag; any other code, including -1, schedules a retry. Each of these returns ends
     * the whole walk, so later apps wait.
     */
    private void flushAll() {
        for (Map.Entry<String, CopyOnWriteArrayList<ExpTrackMessage>> group : pendingMessages.entrySet()) {
            if (group.getValue() == null) {
                continue;
            }
            List<ExpTrackMessage> messagesInTopic = group.getValue();
            while (messagesInTopic.size() > 0) {
                TdsTrackerConfig topicConfig = messagesInTopic.get(0).tdsTrackerConfig;
                int batchSize = Math.min(messagesInTopic.size(), topicConfig.batchSize);
                try {
                    // Inside the try, so an exception from the cap check or the upload goes to the
                    // retry path.
                    if (handleBatchFull(messagesInTopic)) return;
                    List<ExpTrackMessage> subList = messagesInTopic.subList(
                            0, batchSize);
                    int statusCode = uploadBatch(subList);
                    if (statusCode == 200) {
                        messagesInTopic.removeAll(subList);
                        persistTopic(topicConfig);
                        Map<String, Object> resultMap = new HashMap<>();
                        resultMap.put(KEY_AMOUNT, messagesInTopic.size());
                        if (eventSubject != null) {
                            TrackEvent trackEvent = new TrackEvent(
                                    topicConfig.appId, ACTION_UPDATE_UNSENT_SIZE, resultMap);
                            eventSubject.onNext(trackEvent);
                        }
                    } else if (statusCode >= 400 && statusCode < 500) {
                        clientErrorFlag = true;
                        deleteTopicFile(topicConfig);
                        return;
                    } else if (statusCode >= 500 && statusCode < 600) {
                        serverErrorFlag = true;
                        return;
                    } else {
                        scheduleRetry();
                        return;
                    }
                } catch (Exception e) {
                    scheduleRetry();
                    e.printStackTrace();
                    return;
                }
            }
        }
    }


    @SuppressLint("DefaultLocale")
    private int uploadBatch(List<ExpTrackMessage> messages) {
        // -1 falls in no status range, so flushAll schedules a retry and appendToTopic stops its
        // loop.
        if (serverErrorFlag) {
            return -1;
        }
        TdsTrackerConfig topicConfig = messages.get(0).tdsTrackerConfig;
        try {
            byte[] logGroupData = serializeBatch(messages);

            byte[] lz4Data = Lz4Codec.compress(logGroupData);
            Map<String, String> headers = new HashMap<>();

            // Uppercase hex MD5 of the compressed body, used both as Content-MD5 and inside the
            // signed text.
            String md5 = Md5Util.md5Hex(lz4Data).toUpperCase();
            String timeStamp = currentTimeSecondsString();


            String canonicalizedResource = String.format("/putrecords/%s/%s", topicConfig.project,topicConfig.logStore);
            // bodyrawsize is the uncompressed protobuf length, while Content-Length below is the
            // compressed length. These header lines, in this order, must match the header values
            // put into the map below, so changing one side means changing the other.
            String canonicalizedLOGHeaders = String.format("x-log-apiversion:0.6.0\nx-log-bodyrawsize:%d\n" +
                            "x-log-compresstype:lz4\n" +
                            "x-log-signaturemethod:hmac-sha1\n" +
                            "x-log-timestamp:%s",
                    logGroupData.length, timeStamp);
            // Text to sign: method, body MD5, content type, the canonical headers and the resource
            // path, each joined by a newline.
            String signPlainText = String.format("POST\n%s\napplication/x-protobuf\n%s\n%s",
                    md5,
                    canonicalizedLOGHeaders, canonicalizedResource);
            // If HMAC setup fails, the request is still sent with an empty signature after the
            // colon.
            String sign = "";
            try {
                sign = hmacSha1Base64(signPlainText, topicConfig.accessKeySecret);
            } catch (NoSuchAlgorithmException | InvalidKeyException e) {
                e.printStackTrace();
            }
            String authorization = String.format("LOG %s:%s", topicConfig.accessKeyId, sign);

            headers.put("x-log-timestamp", timeStamp);
            headers.put("Content-MD5", md5);
            headers.put("Content-Length", String.valueOf(lz4Data.length));
            headers.put("x-log-bodyrawsize", String.valueOf(logGroupData.length));
            headers.put("Authorization", authorization);
            headers.put("Content-Type", "application/x-protobuf");
            headers.put("x-log-apiversion", "0.6.0");
            headers.put("x-log-compresstype", "lz4");
            headers.put("x-log-signaturemethod", "hmac-sha1");
            headers.put("Host", topicConfig.endpoint);
            headers.put("accept", "*/*");
            headers.put("Accept-Encoding", "identity");
            String userAgent = UserAgentProvider.getInstance().getUserAgent(topicConfig.endpoint);
            if (!TextUtils.isEmpty(userAgent)) {
                headers.put("user-agent", userAgent);
            }

            ExpTrackMessage debugMessage = messages.get(0);

            if (debugMessage.logContentsMap.containsKey("is_sdk_debug")) {
                headers.put("is_sdk_debug", debugMessage.logContentsMap.get("is_sdk_debug"));
            }
            // The URL path repeats canonicalizedResource, so both must stay in step.
            String url = "https://" + topicConfig.endpoint + "/putrecords/" + topicConfig.project + "/" + topicConfig.logStore;
            // The returned int is treated as the HTTP status code by both callers.
            return httpClient.post(
                    url
                    , null
                    , headers
                    , lz4Data);
        } catch (Throwable t) {
            // Any throwable, including one from serialization or compression, becomes -1.
            return -1;
        }

    }

    private byte[] serializeBatch(List<ExpTrackMessage> messages) {
        LogGroup logGroup = buildLogGroup(messages);
        return logGroup.toByteArray();
    }


    /**
     * Whole seconds since the epoch; buildLogRecords narrows this value to int for the LogRecord
     * time.
     */
    private long currentTimeSeconds() {
        return new Date().getTime() / 1000;
    }


    /**
     * Removing first keeps at most one retry pending, and each call pushes it back a full 5 s.
     */
    private void scheduleRetry() {
        removeMessages(MSG_RETRY);
        sendMessageDelayed(Message.obtain(this, MSG_RETRY), RETRY_DELAY_MS);
    }

    /**
     * The group topic is the first message's app id, which matches because each list holds one
     * app's messages.
     */
    private LogGroup buildLogGroup(List<ExpTrackMessage> messages) {

        LogGroup.Builder logGroupBuilder = LogGroup.newBuilder()
                .setTopic(messages.get(0).tdsTrackerConfig.appId);
        logGroupBuilder.addAllLogs(buildLogRecords(messages));

        return logGroupBuilder.build();
    }


    private List<LogRecord> buildLogRecords(List<ExpTrackMessage> messages) {
        List<LogRecord> logRecords = new ArrayList<>();
        for (ExpTrackMessage message : messages) {
            Log.d("trackerData", "contents:" + message.logContentsMap + "\n" + " common params" + message.logCommonParams + "\n");
            logRecords.add(LogRecord.newBuilder()
                    .setTime((int) message.createTime)
                    .addAllContents(buildLogContents(message.logContentsMap, message.logCommonParams))
                    .build());
        }
        return logRecords;
    }

    /**
     * Content entries come first, then common params; a key present in both maps is added twice,
     * not merged.
     */
    private List<LogContent> buildLogContents(Map<String, String> contentMapper, Map<String, String> commonParamsMapper) {
        List<LogContent> logContents = new ArrayList<>();
        for (Map.Entry<String, String> entry:contentMapper.entrySet()) {
            logContents.add(LogContent.newBuilder().setKey(entry.getKey()).setValue(entry.getValue()).build());
        }
        for (Map.Entry<String, String> entry:commonParamsMapper.entrySet()) {
            logContents.add(LogContent.newBuilder().setKey(entry.getKey()).setValue(entry.getValue()).build());
        }
        return logContents;

    }

    /**
     * Built once per submitted message; t_log_id is a fresh random UUID each time, so each record
     * carries its own id.
     */
    private Map<String, String> buildCommonParams(TdsTrackerConfig trackerConfig) {
        Map<String, String> commonParams = new HashMap<>();
        commonParams.put("sdk_version", String.valueOf(trackerConfig.sdkVersion));
        commonParams.put("sdk_version_name", String.valueOf(trackerConfig.sdkVersionName));
        commonParams.put("device_id", DeviceInfo.INSTANCE.getDeviceId());
        commonParams.put("t_log_id", UUID.randomUUID().toString());
        commonParams.put("version", "1.0.2");
        commonParams.put("dv", DeviceUtil.getDeviceVersion());
        commonParams.put("md", DeviceUtil.getModel());
        commonParams.put("cpu", DeviceUtil.getCpu());
        commonParams.put("app_package_name", trackerConfig.appPackageName);
        commonParams.put("app_version", trackerConfig.appVersion);
        commonParams.put("ram",trackerConfig.ram);
        commonParams.put("rom",trackerConfig.rom);
        commonParams.put("network_type", trackerConfig.networkType);
        commonParams.put("mobile_type",trackerConfig.mobileType);
        commonParams.put("os", DeviceUtil.getOs());
        commonParams.put("sv", DeviceUtil.getSystemVersion());
        return commonParams;
    }
    /**
     * The key bytes use the platform default charset while the text is UTF-8; NO_WRAP keeps the
     * Base64 result on one line so it can go in the Authorization header.
     */
    private String hmacSha1Base64(String plainText, String secretKey)
            throws NoSuchAlgorithmException, InvalidKeyException {
        Mac hmacSha1 = Mac.getInstance("HmacSHA1");
        SecretKeySpec secKey = new SecretKeySpec(secretKey.getBytes(), "HmacSHA1");
        hmacSha1.init(secKey);
        byte[] sign = hmacSha1.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
        return new String(Base64.encode(sign, Base64.NO_WRAP), StandardCharsets.UTF_8);
    }

    private String currentTimeSecondsString() {
        return String.valueOf(currentTimeSeconds());
    }

    /**
     * Returns the list size and the parcel bytes; the bytes are null when the list is missing or
     * empty or when serialization throws, and persistTopic takes null to mean nothing should be
     * stored.
     */
    private Pair<Integer, byte[]> loadUnsentBytes(String appId) {
        Log.i(TAG,"-------getUnSendByteData-------start");

        byte[] result = null;
        CopyOnWriteArrayList<ExpTrackMessage> messagesInTopic = pendingMessages.get(appId);
        int amount = 0;
        if (messagesInTopic != null && messagesInTopic.size() > 0) {
            try {
                ExpTrackMessageList list =  new ExpTrackMessageList(messagesInTopic);
                result = ParcelCodec.serialize(list);
            } catch (Exception e) {
               e.printStackTrace();
            }
        }
        if (messagesInTopic != null) {
            amount = messagesInTopic.size();
        }
        Log.i(TAG,"-------getUnSendByteData-------end");

        return new Pair<>(amount, result);
    }

    /**
     * For each stored topic it reads the file, decompresses it using the saved raw size, unparcels
     * it and appends each valid message to the list of that message's own app id, then reports the
     * count and flushes if allowed. An IOException skips only that topic; other exceptions reach
     * handleMessage's catch and end the whole reload.
     */
    private void loadPersistedTopics() {
        if (preferenceStore == null) {
            return;
        }
        Set<String> topics = preferenceStore.getStringSet(TOPIC_PREFERENCE_NAME, new HashSet<String>());
        for (String topic : topics) {
            try {
                //appId
                String appId = topic.substring(topic.lastIndexOf("/")).substring(1);
                int dataSize = preferenceStore.getInt(appId + TOPIC_DATA_SIZE_KEY_SUFFIX, 0);
                byte[] compressed = TopicFileStore.read(topic);
                byte[] decompressed = Lz4Codec.decompress(compressed, dataSize);
                ExpTrackMessageList storedList = ParcelCodec.deserialize(decompressed, ExpTrackMessageList.CREATOR);
                List<ExpTrackMessage> trackMessageList = storedList.trackMessageList;

                if (ListUtil.isEmpty(trackMessageList)) {
                    trackMessageList = new ArrayList<>();
                }
                for (ExpTrackMessage trackMessage : trackMessageList) {
                    if (trackMessage == null) {
                        continue;
                    }

                    if (trackMessage.tdsTrackerConfig == null || TextUtils.isEmpty(trackMessage.tdsTrackerConfig.appId)) {
                        continue;
                    }
                    CopyOnWriteArrayList<ExpTrackMessage> topicMessages = pendingMessages.get(trackMessage.tdsTrackerConfig.appId);
                    if (topicMessages == null) {
                        topicMessages = new CopyOnWriteArrayList<>();
                        pendingMessages.put(trackMessage.tdsTrackerConfig.appId, topicMessages);
                    }
                    topicMessages.add(trackMessage);
                }
                // 回显到外面进行展示
                Map<String, Object> resultMap = new HashMap<>();
                // Counts every decoded entry, including those skipped above for a null message or
                // an empty app id.
                resultMap.put(KEY_AMOUNT, trackMessageList.size());
                if (eventSubject != null) {
                    TrackEvent trackEvent = new TrackEvent(
                            appId, ACTION_UPDATE_UNSENT_SIZE, resultMap);
                    eventSubject.onNext(trackEvent);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (canFlushPending()) {
            flushAll();
        }
    }

    /**
     * Only the first non-null subject is kept; later calls are ignored.
     */
    public void setEventSubject(PublishSubject<TrackEvent> eventSubject) {
        if (this.eventSubject == null && eventSubject != null) {
            this.eventSubject = eventSubject;
        }
    }

    /**
     * Needs setSampleConditions to have supplied a mutable map first.
     */
    public void putSampleCondition(String appId, SampleCondition condition) {
        sampleConditions.put(appId, condition);
    }

    /**
     * Stores the caller's map reference, so later changes the caller makes to that map affect
     * sampling.
     */
    public void setSampleConditions(Map<String, SampleCondition> sampleConditions) {
        this.sampleConditions = sampleConditions;
    }
}
