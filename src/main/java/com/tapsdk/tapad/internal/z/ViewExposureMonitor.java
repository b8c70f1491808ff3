/*
 * Watches one ad view and decides when it counts as a valid exposure under the rules in its
 * ExposureParams. The first layout or scroll callback after registration records the origin
 * exposure and queues a delayed check on a single-thread executor. That check sleeps off its delay
 * on the worker, then measures the visible rectangle on the main thread and tests each condition
 * in turn. A failed check reports why and schedules another; a passing one records the click-count
 * URLs, calls the callback and releases everything. Image and video start events arrive through
 * ExposureListener, and a detach releases all until the view is attached again.
 */
package com.tapsdk.tapad.internal.z;

import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewTreeObserver;

import com.tapsdk.tapad.internal.utils.ScreenUtils;
import com.tapsdk.tapad.internal.utils.TapADLogger;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ViewExposureMonitor implements ViewTreeObserver.OnGlobalLayoutListener,
        ViewTreeObserver.OnScrollChangedListener, View.OnAttachStateChangeListener,
        ExposureListener {
    /**
     * Held weakly so the monitor never keeps a removed view alive, which is why every use checks
     * for null.
     */
    private final WeakReference<View> viewRef;
    private final ExposureCallback callback;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private ExposureParams params;
    /**
     * Created only once params are bound with newViewMonitor on and the view is attached; release
     * shuts it down and the next registration makes a new one.
     */
    private ExecutorService executor;
    /**
     * Set by the first layout or scroll callback; delayed checks do nothing until it is true.
     */
    boolean originExposed = false;
    boolean exposed = false;
    private boolean attached = false;
    /**
     * Visible area and width in pixels from the latest updateExposure, after clipping to the
     * screen.
     */
    private int exposedArea = 0;
    private int exposedWidth = 0;

    public ViewExposureMonitor(View view, ExposureCallback callback) {
        viewRef = new WeakReference<>(view);
        this.callback = callback;
        if (view == null) {
            return;
        }
        // Nothing else registers yet, because registerListeners returns early while params is
        // still null.
        view.addOnAttachStateChangeListener(this);
        attached = view.isAttachedToWindow();
        registerListeners();
    }

    private synchronized void scheduleCheck(long delay) {
        try {
            // Stops rescheduling once exposed or detached; any exception, for example from an
            // executor not yet created, is swallowed.
            if (exposed || !attached || !originExposed || viewRef.get() == null) {
                return;
            }
            executor.execute(new DelayedCheck(delay));
        } catch (Exception ignored) {
        }
    }

    private synchronized boolean checkExposure() {
        View view = viewRef.get();
        if (view == null) {
            return false;
        }
        long now = System.currentTimeMillis();
        HashMap<String, String> param = new HashMap<>();
        // Conditions run in a fixed order and the first failure returns, so each check reports
        // only one reason.
        if (params.checkScreenArea) {
            int screenArea = ScreenUtils.getScreenArea(view.getContext());
            // A zero screen area counts as fully visible; if getScreenArea returns 2592000 and
            // 648000 is visible, that is 25 percent, which fails a 50 percent rule and reports
            // screen_area_percent=25.
            int currentPercent = screenArea != 0 ? exposedArea * 100 / screenArea : 100;
            if (currentPercent < params.screenAreaPercent) {
                param.put("screen_area_percent", String.valueOf(currentPercent));
                params.reportExposure(param);
                return false;
            }
        }
        if (params.checkAdArea) {
            // Uses the view's laid-out size, so a 1080x600 ad with 1080x300 visible is 50 percent.
            int adArea = view.getWidth() * view.getHeight();
            int exposedPercent = adArea != 0 ? exposedArea * 100 / adArea : 100;
            if (exposedPercent < params.adAreaPercent) {
                param.put("ad_area_percent", String.valueOf(exposedPercent));
                params.reportExposure(param);
                return false;
            }
        }

        if (params.checkAdWidth) {
            if (exposedWidth < params.adWidthPixel) {
                param.put("ad_width_pixel", String.valueOf(exposedWidth));
                params.reportExposure(param);
                return false;
            }
        }
        if (params.checkImageDisplay) {
            long duration = now - params.imageDisplayStart;
            // An image that never reported display sends -1 as its duration and fails the check.
            if (params.imageDisplayStart == 0 || duration < params.imageDisplayMillis) {
                param.put("image_display_milliseconds",
                        String.valueOf(params.imageDisplayStart == 0 ? -1 : duration));
                params.reportExposure(param);
                return false;
            }
        }
        if (params.checkVideoPlay) {
            long duration = now - params.videoPlayStart;
            if (params.videoPlayStart == 0 || duration < params.videoPlayMillis) {
                param.put("video_play_milliseconds",
                        String.valueOf(params.videoPlayStart == 0 ? -1 : duration));
                params.reportExposure(param);
                return false;
            }
        }
        if (params.checkAdDisplay) {
            long duration = now - params.adDisplayStart;
            long target = params.adDisplayMillis;
            // Instead of waiting for the next layout, schedules one check for exactly the
            // remaining time; a 1000 ms rule started 400 ms ago schedules one in 600 ms.
            if (duration < target) {
                //未达到广告时长， 进行延时监控
                scheduleCheck(target - duration);
                param.put("ad_display_milliseconds", String.valueOf(duration));
                params.reportExposure(param);
                return false;
            }
        }

        //判定为有效曝光
        if (!exposed) {
            TapADLogger.i("exposure v2: valid exposure");
            // On the first pass that meets every condition, recordClick sends the click-count URLs
            // and sets clicked, which later keeps reportClickSupplement silent.
            params.recordClick(view);
        }

        exposed = true;
        return true;
    }

    private synchronized void updateExposure(Rect rect) {
        View view = viewRef.get();
        if (view == null) {
            return;
        }

        if (!attached) {
            return;
        }

        // getGlobalVisibleRect returns false when no part of the view is visible; exposure state
        // then stays unchanged and nothing is scheduled.
        if (!view.getGlobalVisibleRect(rect)) {
            return;
        }
        Rect screenRect = new Rect();
        // When the screen rect is available, intersect clips rect to it in place; no overlap means
        // nothing is visible on screen.
        if (ScreenUtils.getScreenRect(view.getContext(), screenRect)) {
            if (!rect.intersect(screenRect)) {
                return;
            }
        }
        exposedArea = rect.width() * rect.height();
        exposedWidth = rect.width();
        if (!checkExposure()) {
            // A failed check retries after delayMillis; the ad display rule may already have
            // queued its own retry, and the executor's one-slot queue drops any extra task without
            // error.
            scheduleCheck(params.delayMillis);
        } else {
            if (callback != null) {
                callback.onExposed();
            }
            // Stops the executor and removes every listener, including the attach listener, so
            // this monitor runs no further checks.
            release();
        }
    }

    private void handleLayoutChange() {
        // Once exposed, layout and scroll callbacks are ignored.
        if (originExposed && exposed) {
            return;
        }
        if (!originExposed) {
            originExposed = true;
            params.recordOriginExposure(viewRef.get());
            TapADLogger.i("exposure v2: origin exposure");
        }
        if (originExposed && !exposed) {
            // Starts the ad display time at the origin exposure, and again after a detach reset it.
            params.markAdDisplayStart();
            // 布局变化时，需要重新检查曝光是否达到要求
            scheduleCheck(params.delayMillis);
        }
    }

    private synchronized void registerListeners() {
        // Needs params with newViewMonitor on, an attached view and a live reference; it is called
        // from bindParams and from attach, so whichever of those comes last does the registering.
        if (params == null || !params.newViewMonitor) {
            return;
        }
        if (!attached) {
            return;
        }
        View view = viewRef.get();
        if (view == null) {
            return;
        }
        view.getViewTreeObserver().addOnGlobalLayoutListener(this);
        view.getViewTreeObserver().addOnScrollChangedListener(this);
        if (executor == null || executor.isShutdown()) {
            // One worker with a one-slot queue and DiscardPolicy: at most one check sleeps and one
            // waits, and any further checks are dropped silently.
            executor = new ThreadPoolExecutor(1, 1, 1000, TimeUnit.MILLISECONDS,
                    new ArrayBlockingQueue<Runnable>(1), new ThreadPoolExecutor.DiscardPolicy());
        }
    }

    /**
     * 视频播放
     */
    @Override
    public void onVideoPlay() {
        if (params == null) {
            return;
        }
        if (!params.newViewMonitor) {
            return;
        }
        // markVideoPlayStart is true only for the first play since the last reset and only when
        // the video rule is on, so repeated play events schedule nothing.
        if (!params.markVideoPlayStart()) {
            return;
        }
        if (params.videoPlayMillis == 0) {
            scheduleCheck(params.delayMillis);
        }
        scheduleCheck(params.videoPlayMillis);
    }

    @Override
    public void bindParams(ExposureParams params) {
        // Assigned before the null check, so passing null clears params and later events return
        // early.
        this.params = params;
        if (params == null) {
            return;
        }
        registerListeners();
    }

    /**
     * 图片展示
     */
    @Override
    public void onImageDisplay() {
        if (params == null) {
            return;
        }
        if (!params.newViewMonitor) {
            return;
        }
        if (!params.markImageDisplayStart()) {
            return;
        }
        if (params.imageDisplayMillis == 0) {
            scheduleCheck(params.delayMillis);
        }
        scheduleCheck(this.params.imageDisplayMillis);
    }

    public void reset() {
        release();
    }

    public synchronized void release() {
        if (executor != null && !executor.isShutdown()) {
            // shutdownNow interrupts a DelayedCheck that is sleeping on the worker, and its catch
            // block then skips posting to the main thread.
            executor.shutdownNow();
        }
        View view = viewRef.get();
        if (view != null) {
            view.removeOnAttachStateChangeListener(this);
            view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            view.getViewTreeObserver().removeOnScrollChangedListener(this);
        }
        if (params != null) {
            // With the timers at zero, the ad display clock starts again from the next layout
            // after reattachment.
            params.resetTimers();
        }
    }

    @Override
    public void onGlobalLayout() {
        handleLayoutChange();
    }

    @Override
    public void onScrollChanged() {
        handleLayoutChange();
    }

    @Override
    public void onViewAttachedToWindow(View v) {
        // Re-registers the layout and scroll listeners and recreates the executor that release
        // shut down.
        attached = true;
        registerListeners();
    }

    @Override
    public void onViewDetachedFromWindow(View v) {
        attached = false;
        release();
        // Keep listening, so that monitoring starts again when the view is reattached.
        v.addOnAttachStateChangeListener(this);
    }

    public interface ExposureCallback {
        void onExposed();
    }

    public class DelayedCheck implements Runnable {
        private final long delay;

        public DelayedCheck(long delay) {
            this.delay = delay;
        }

        @Override
        public void run() {
            try {
                Thread.sleep(delay);
                // Checked again after sleeping, on the worker thread, before any main-thread work
                // is posted.
                if (!originExposed) {
                    return;
                }

                // View geometry, the callback and listener removal belong on the main thread.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Another check may have succeeded while this one slept, so exposure is
                        // tested again on the main thread before measuring.
                        if (!exposed) {
                            updateExposure(new Rect());
                        }
                    }
                });
            } catch (Exception ignored) {
            }
        }
    }
}
