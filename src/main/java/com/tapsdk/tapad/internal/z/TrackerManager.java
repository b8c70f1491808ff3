/*
 * Singleton front end that routes tracking URLs to one background TrackerThread. It picks the
 * thread call according to which of head params, entities and extra params are present. Null or
 * empty URLs are dropped before they reach the thread. List methods fan out to the single-URL
 * methods, so every entry is routed the same way.
 */
package com.tapsdk.tapad.internal.z;

import com.tapsdk.tapad.internal.utils.ListUtils;
import com.tapsdk.tapad.model.entities.InteractionInfo;
import com.tapsdk.tapad.model.entities.TrackEntity;

import java.util.List;
import java.util.Map;

public class TrackerManager {

    /**
     * Created and started when the class is first loaded, so a single thread serves every caller.
     */
    static TrackerThread thread = new TrackerThread("TapADTracker_Thread");

    static {
        thread.start();
    }

    private TrackerManager() {
    }

    private static class Holder {
        /**
         * The holder class delays creating the instance until getInstance is first called, and
         * class initialization guarantees it is created once.
         */
        private static TrackerManager instance = new TrackerManager();
    }

    public static TrackerManager getInstance() {
        return Holder.instance;
    }

    private void sendWithParams(String url, Map<String, String> headParams) {

        if (url == null || url.length() == 0) {
            return;
        }

        // Without head params the URL falls back to the plain track call.
        if (headParams == null || headParams.size() == 0) {
            send(url);
            return;
        }
        thread.trackWithParams(url, headParams);
    }

    private void sendAll(List<String> urls) {
        if (urls == null || urls.isEmpty()) {
            return;
        }
        for (String url : urls) {
            send(url);
        }
    }

    /**
     * 发送单条记录
     */
    public void send(String url) {
        if (url == null || url.length() == 0) {
            return;
        }
        thread.track(url);
    }

    /**
     * 带实体列表发送
     */
    public void sendWithEntities(String url, Map<String, String> headParams, List<TrackEntity> entities) {
        if (url == null || url.length() == 0) {
            return;
        }
        // With no entities the URL still goes out with headParams, which may be null here.
        if (entities == null || entities.size() == 0) {
            thread.trackWithParams(url, headParams);
            return;
        }
        thread.trackWithEntities(url, headParams, entities);
    }

    /**
     * 追加的参数
     *
     * @param url          链接
     * @param headParams   固定参数
     * @param entities     实体列表
     * @param extraParams  额外的参数
     */
    public void sendWithEntitiesAndExtra(String url, Map<String, String> headParams, List<TrackEntity> entities, Map<String, String> extraParams) {

        if (url == null || url.length() == 0) {
            return;
        }

        // Null or empty extra params fall back to trackWithEntities, which gets the entities as
        // given, even when they are empty.
        if (extraParams == null || extraParams.size() == 0) {
            thread.trackWithEntities(url, headParams, entities);
            return;
        }

        thread.trackWithExtra(url, headParams, entities, extraParams);
    }

    public void trackInteraction(List<String> urls, InteractionInfo info, List<TrackEntity> entities) {

        // A null info drops the whole interaction; info is only used as this gate and is never
        // sent.
        if (!isValidInfo(info)) {
            return;
        }

        // The list returned by ListUtils.limit with a cap of 3 is what gets sent, and entities
        // decide between plain sends and entity sends.
        List<String> limitUrls = ListUtils.limit(urls, 3);
        if (entities == null || entities.size() == 0) {
            sendAll(limitUrls);
            return;
        }
        sendListWithEntities(limitUrls, null, entities);
    }

    /**
     * 发送链接列表
     *
     * @param headParams 追加的参数，可为空
     */
    public void sendList(List<String> urls, Map<String, String> headParams) {
        if (urls == null || urls.isEmpty()) {
            return;
        }
        for (String url : urls) {
            // Each URL is routed on its own, so a null or empty entry is skipped without stopping
            // the rest.
            sendWithParams(url, headParams);
        }
    }

    public void sendListWithEntities(List<String> urls, Map<String, String> headParams, List<TrackEntity> entities) {
        // Empty entities send the whole list through sendList, where empty head params reduce each
        // send to a plain track.
        if (entities == null || entities.size() == 0) {
            sendList(urls, headParams);
            return;
        }

        for (String url : urls) {
            sendWithEntities(url, headParams, entities);
        }

    }

    public void sendListWithExtra(List<String> urls, Map<String, String> headParams, List<TrackEntity> entities, Map<String, String> extraParams) {

        // Without extra params the list falls back to entity routing, which can itself fall back
        // to plain lists.
        if (extraParams == null || extraParams.size() == 0) {
            sendListWithEntities(urls, headParams, entities);
            return;
        }

        for (String url : urls) {
            sendWithEntitiesAndExtra(url, headParams, entities, extraParams);
        }
    }

    public boolean isValidInfo(InteractionInfo info) {
        if (info == null) {
            return false;
        }
        return true;
    }

}
