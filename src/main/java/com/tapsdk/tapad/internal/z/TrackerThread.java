/*
 * A single worker thread that owns a FIFO queue of URLs and one OkHttpClient, so requests go out
 * strictly in queue order. Callers on any thread add URLs through the track methods, while run
 * blocks on the queue until interrupted. The caller must start the thread, or URLs pile up in the
 * queue unsent.
 */
package com.tapsdk.tapad.internal.z;

import com.tapsdk.tapad.internal.utils.TapADLogger;
import com.tapsdk.tapad.model.entities.TrackEntity;

import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Sends queued tracking URLs with HTTP GET, one after another. Macros in a URL are replaced by
 * their values and params are appended to its query before it is queued.
 */
public class TrackerThread extends Thread {
    private final BlockingQueue<String> queue = new LinkedBlockingQueue<>();
    private final OkHttpClient client = new OkHttpClient();

    public TrackerThread(String name) {
        super(name);
    }

    public void track(String url) {
        queue.add(url);
    }

    public void trackWithParams(String url, Map<String, String> params) {
        trackWithExtra(url, params, null, null);
    }

    public void trackWithEntities(String url, Map<String, String> params, List<TrackEntity> entities) {
        trackWithExtra(url, params, entities, null);
    }

    public void trackWithExtra(String url, Map<String, String> params, List<TrackEntity> entities,
                               Map<String, String> extra) {
        if (entities != null) {
            for (TrackEntity entity : entities) {
                // A null key or value makes replace throw.
                url = url.replace(entity.key, entity.value);
            }
        }
        if (extra != null) {
            for (Map.Entry<String, String> entry : extra.entrySet()) {
                url = url.replace(entry.getKey(), entry.getValue());
            }
        }
        HttpUrl httpUrl = HttpUrl.parse(url);
        // A URL that cannot be parsed is logged and dropped, not queued.
        if (httpUrl == null) {
            TapADLogger.e("TrackerThread invalid url: " + url);
            return;
        }
        HttpUrl.Builder builder = httpUrl.newBuilder();
        if (params != null) {
            for (Map.Entry<String, String> param : params.entrySet()) {
                builder.addQueryParameter(param.getKey(), param.getValue());
            }
        }
        track(builder.build().toString());
    }

    @Override
    public void run() {
        while (true) {
            String url;
            try {
                url = queue.take();
            } catch (InterruptedException e) {
                // Interrupting the thread ends the loop and leaves any remaining URLs unsent.
                return;
            }
            // Failures are logged and the loop moves on, so each URL is tried only once;
            // try-with-resources closes the response.
            try (Response ignored = client.newCall(new Request.Builder().url(url).get().build()).execute()) {
                TapADLogger.i("TrackerThread sent " + url);
            } catch (Exception e) {
                TapADLogger.e("TrackerThread " + url + " failed: " + e);
            }
        }
    }
}
