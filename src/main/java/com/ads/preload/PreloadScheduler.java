/*
 * Keeps ad placements preloaded in the background and reports readiness, shows, clicks, closes and
 * errors to the most recently registered AdCallback. resetLoaded gathers the preload-enabled
 * placement ids from AppConfig and starts a Handler loop: message 10001 fires after 1 s and then
 * every 10 s. Each run preloads every placement that is neither queued nor in flight. Placements
 * AdManager already reports as loaded, and ids delivered to AdListener.onAdLoaded, go into a queue
 * sorted by id. Entries leave the queue when their ad is no longer loaded, 40 s after being shown,
 * or, once shown, on failure or close. Listeners form a stack, and only the top one is notified.
 */
package com.ads.preload;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;

import com.adkit.sdk.AdError;
import com.adkit.sdk.AdManager;
import com.adkit.sdk.callback.AdCallback;
import com.adkit.sdk.callback.AdCallbackAdapter;
import com.adkit.sdk.config.AppConfig;
import com.adkit.sdk.config.PlacementConfig;
import com.adkit.sdk.feature.FeatureGate;
import com.adkit.sdk.log.AdLogger;
import com.adkit.sdk.store.ConfigStore;
import com.adkit.sdk.util.DeviceUtil;
import com.appub.ads.codec.StringDecoder;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

/** Preload Scheduler **/
public class PreloadScheduler implements Handler.Callback  {


    private static PreloadScheduler instance;
    private Context appContext;
    private Handler handler;
    /**
     * Each resetLoaded call appends to this list without clearing it.
     */
    private List<String> placementIds = new ArrayList<String>();
    /**
     * Ids with a preload in flight; added before preloadAd, removed by AdListener callbacks using
     * the request id they receive.
     */
    private Set<String> loadingIds = new HashSet<String>();
    /**
     * Ready or shown ads, kept sorted by id; its size after pruning is compared against
     * maxConcurrent.
     */
    private List<QueueEntry> queue = new ArrayList<QueueEntry>();
    /**
     * Once two entries remain after pruning, tryPreloadNext returns without requesting anything.
     */
    private int maxConcurrent = 2;

    /**
     * One AdListener per placement id, reused across successive preloads of that id.
     */
    private Map<String, AdListener> listeners = new HashMap<String, AdListener>();
    /**
     * Weak, so a finished Activity can still be collected; replaced whenever getInstance receives
     * an Activity.
     */
    private WeakReference<Activity> activityRef = null;
    /**
     * Every notify method sends only to the top of this stack.
     */
    private Stack<AdCallback> listenerStack;


    /**
     * Creates the instance on the first call; every call records the context as the current
     * Activity if it is one.
     */
    public static PreloadScheduler getInstance(Context context) {
        synchronized (PreloadScheduler.class) {
            if (instance == null) {
                createInstance(context);
            }
        }
        if (instance != null) {
            instance.updateActivity(context);
        }
        return instance;
    }

    private static void createInstance(Context context) {
        synchronized (PreloadScheduler.class) {
            if (instance == null) {
                instance = new PreloadScheduler(context);
            }
        }
    }

    private PreloadScheduler(Context context) {
        this.appContext = context.getApplicationContext();
        // Handler(Callback) binds to the calling thread's Looper, so the first getInstance must
        // run on a Looper thread, and checks run on that thread.
        this.handler = new Handler(this);
        this.listenerStack = new Stack<AdCallback>();
    }

    /** Public API methods **/

    public void addListener(AdCallback listener) {
        // The pushed listener receives all notifications until it is removed or another is pushed.
        listenerStack.push(listener);
    }

    public void removeListener(AdCallback listener) {
        // Removes the listener from anywhere in the stack; if it was on top, the one below becomes
        // active.
        listenerStack.remove(listener);
    }

    public void resetLoaded() {
        loadPlacementIds();
        // The first check comes 1 s later, unless a check is already pending.
        scheduleCheck(true);
    }

    /**
     * Only non-null placements with preloading enabled are added; a null config or a null or empty
     * placement list adds nothing.
     */
    private void loadPlacementIds() {
        AppConfig config = ConfigStore.getInstance(appContext).getAppConfig();
        if (config != null
                && config.getPlacements() != null
                && !config.getPlacements().isEmpty()) {
            for (PlacementConfig placement : config.getPlacements()) {
                if (placement != null && placement.isPreloadEnabled()) {
                    placementIds.add(placement.getPlacementId());
                }
            }
        }
    }

    /** Handler implementation **/

    @Override
    public boolean handleMessage(Message msg) {
        boolean handled = false;
        if (msg != null && msg.what == 10001) {
            tryPreloadNext();
            // Rescheduling at 10 s keeps the loop running while placementIds is non-empty.
            scheduleCheck(false);
            notifyQueueChanged();
            handled = true;
        }
        // Returning false for any other message lets the Handler fall back to its own
        // handleMessage.
        return handled;
    }

    /**
     * 更新当前的 Activity
     * @param context
     */
    private void updateActivity(Context context) {
        if (context instanceof Activity) {
            activityRef = new WeakReference<Activity>((Activity) context);
        }
    }

    /**
     * 一段时间后发送消息
     * @param immediate  true 1s后发送  false  10s后发送
     */
    private void scheduleCheck(boolean immediate) {
        // The hasMessages check keeps at most one check pending, so repeated calls do not stack
        // timers; resetLoaded uses 1000 ms and each handled message uses 10000 ms.
        if (placementIds != null
                && !placementIds.isEmpty()
                && handler != null
                && !handler.hasMessages(10001)) {
            handler.sendEmptyMessageDelayed(10001, immediate ? 1000 : 10000);
        }
    }

    private void tryPreloadNext() {
        // The whole pass is skipped when there is no listener, the feature gate is off, the device
        // is busy, there is no network, or the pruned queue has reached maxConcurrent.
        if (!hasListeners()
                || !FeatureGate.getInstance(appContext).isEnabled()
                || DeviceUtil.isDeviceBusy(appContext)
                || !DeviceUtil.isNetworkAvailable(appContext)
                || !belowConcurrencyLimit()) {
            return;
        }
        synchronized (placementIds) {
            if (placementIds != null && !placementIds.isEmpty()) {
                for (String placementId : placementIds) {
                    if (isQueued(placementId) || isLoading(placementId)) {
                        continue;
                    }
                    // A placement AdManager already holds is queued instead of requested again.
                    if (!AdManager.getInstance(appContext).isLoaded(placementId)) {
                        // Marked before the request so the next pass skips it while it is in
                        // flight.
                        markLoading(placementId);
                        // Uses the live Activity as context when one is held and not finishing,
                        // otherwise the application context.
                        if (activityRef != null && activityRef.get() != null && !activityRef.get().isFinishing()) {
                            AdManager.getInstance(activityRef.get()).preloadAd(placementId, getListener(placementId));
                        } else {
                            AdManager.getInstance(appContext).preloadAd(placementId, getListener(placementId));
                        }
                    } else {
                        enqueue(placementId);
                    }
                }
            }
        }

    }

    /**
     * Returns null for an empty id. Otherwise it reuses or creates the listener for that id and
     * clears its shown flag, so onAdClosed sends close notifications only after this load's ad has
     * been shown.
     */
    private AdListener getListener(String placementId) {
        AdListener listener = null;
        if (!TextUtils.isEmpty(placementId)) {
            if (listeners == null) {
                listeners = new HashMap<String, AdListener>();
            }
            if (listeners.containsKey(placementId)) {
                listener = listeners.get(placementId);
            }
            if (listener == null) {
                listener = new AdListener();
                listeners.put(placementId, listener);
            }
            listener.resetShown();
        }
        return listener;
    }

    private boolean isQueued(String placementId) {
        synchronized (queue) {
            if (queue != null && !queue.isEmpty()) {
                for (QueueEntry entry : queue) {
                    if (entry != null && TextUtils.equals(entry.placementId, placementId)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private void markLoading(String placementId) {
        synchronized (loadingIds) {
            loadingIds.add(placementId);
        }
    }

    private boolean isLoading(String placementId) {
        synchronized (loadingIds) {
            return loadingIds.contains(placementId);
        }
    }

    private void unmarkLoading(String placementId) {
        synchronized (loadingIds) {
            if (loadingIds.contains(placementId)) {
                loadingIds.remove(placementId);
            }
        }
    }

    /**
     * countQueued prunes first, so stale entries free a slot before the comparison.
     */
    private boolean belowConcurrencyLimit() {
        return countQueued() < maxConcurrent;
    }

    private boolean hasListeners() {
        return listenerStack != null && !listenerStack.isEmpty();
    }

    /**
     * 按从a 到z 的顺序排序
     * @param placementId
     */
    private void enqueue(String placementId) {
        // Adds the id once, then re-sorts the whole queue ascending with String.compareTo, so ids
        // "b","a" end up "a","b". The comparator returns 0 when the first entry, its id or the
        // second entry is null.
        if (queue != null) {
            synchronized (queue) {
                boolean exists = false;
                for (QueueEntry entry : queue) {
                    if (entry != null && TextUtils.equals(entry.placementId, placementId)) {
                        exists = true;
                    }
                }
                if (!exists) {
                    queue.add(new QueueEntry(placementId, false));
                }
                Collections.sort(queue, new Comparator<QueueEntry>() {
                    @Override
                    public int compare(QueueEntry first, QueueEntry second) {
                        int result  = 0;
                        if (first != null && first.placementId != null && second != null) {
                            result = first.placementId.compareTo(second.placementId);
                        }
                        return result;
                    }
                });
            }
        }
    }

    /**
     * Updates every entry with this id. Setting shown stamps elapsedRealtime, which isTimedOut
     * measures from; clearing it keeps the old stamp.
     */
    private void setShown(String placementId, boolean shown) {
        synchronized (queue) {
            if (queue != null && !queue.isEmpty()) {
                for (QueueEntry entry : queue) {
                    if (entry != null && TextUtils.equals(entry.placementId, placementId)) {
                        entry.shown = shown;
                        if (shown) {
                            entry.timestamp = SystemClock.elapsedRealtime();
                        }
                    }
                }
            }
        }
    }

    private void removeShown(String placementId) {
        synchronized (queue) {
            if (queue != null && !queue.isEmpty()) {
                // Walking backwards means a removal does not shift an entry that has not been
                // checked yet; only entries already marked shown are removed.
                for (int i = queue.size() - 1; i >= 0; i--) {
                    QueueEntry entry = queue.get(i);
                    if (entry != null
                            && TextUtils.equals(entry.placementId, placementId)
                            && queue.contains(entry)
                            && entry.shown) {
                        queue.remove(entry);
                    }
                }
            }
        }
    }

    private void pruneQueue() {
        synchronized (queue) {
            if (queue != null) {
                for (int i = queue.size() - 1; i >= 0; i--) {
                    QueueEntry entry = queue.get(i);
                    // Drops unshown entries whose ad AdManager no longer holds, and shown entries
                    // older than 40 s.
                    if (entry != null && (isUnavailable(entry) || isTimedOut(entry))) {
                        queue.remove(entry);
                    }
                }
            }
        }
    }

    private boolean isUnavailable(QueueEntry entry) {
        return entry != null
                && !entry.shown
                && !AdManager.getInstance(appContext).isLoaded(entry.placementId);
    }

    /**
     * Example: shown at elapsedRealtime 100000 ms, timed out once the clock passes 140000 ms.
     * elapsedRealtime is monotonic, so wall-clock changes have no effect.
     */
    private boolean isTimedOut(QueueEntry entry) {
        return entry != null
                && entry.shown
                && SystemClock.elapsedRealtime() - entry.timestamp > 40000L;
    }

    /**
     * Returns 0 without pruning when no placement ids are loaded; otherwise prunes, then counts.
     */
    private int countQueued() {
        int count = 0;
        if (placementIds != null && !placementIds.isEmpty()) {
            synchronized (queue) {
                pruneQueue();
                if (queue != null) {
                    count = queue.size();
                }
            }
        }
        return count;
    }

    /**
     * Also prunes the queue as a side effect of counting.
     */
    public boolean hasPending() {
        return countQueued() > 0;
    }

    private void notifyNextAd() {
        AdLogger.debug(StringDecoder.decode(""), "");
        if (listenerStack != null) {
            try {
                // peek throws EmptyStackException when the stack is empty; the catch swallows that
                // and any exception from the listener. The other notify methods follow the same
                // pattern.
                AdCallback listener = listenerStack.peek();
                listener.onNextAd();
            } catch (Exception e) {
            }
        }
    }

    private void notifyQueueChanged() {
        if (listenerStack != null) {
            try {
                AdCallback listener = listenerStack.peek();
                // Tells the top listener whether anything remains queued after pruning.
                listener.onPendingChanged(hasPending());
            } catch (Exception e) {
            }
        }
    }

    private void notifyAdError() {
        AdLogger.debug(StringDecoder.decode(""), "");
        if (listenerStack != null) {
            try {
                AdCallback listener = listenerStack.peek();
                listener.onAdError();
            } catch (Exception e) {
            }
        }
    }

    private void notifyAdClicked() {
        AdLogger.debug(StringDecoder.decode(""), "");
        if (listenerStack != null) {
            try {
                AdCallback listener = listenerStack.peek();
                listener.onClick();
            } catch (Exception e) {
            }
        }
    }

    private void notifyAdShown() {
        AdLogger.debug(StringDecoder.decode(""), "");
        if (listenerStack != null) {
            try {
                AdCallback listener = listenerStack.peek();
                listener.onAdShown();
            } catch (Exception e) {
            }
        }
    }

    private void notifyAdClosed() {
        AdLogger.debug(StringDecoder.decode(""), "");
        if (listenerStack != null) {
            try {
                AdCallback listener = listenerStack.peek();
                listener.onAdClosed();
            } catch (Exception e) {
            }
        }
    }

    /** Listener class **/

    private class AdListener extends AdCallbackAdapter {

        /**
         * Set by onAdShown and cleared by getListener before each preload.
         */
        private boolean shown = false;

        public void resetShown() {
            shown = false;
        }

        @Override
        public void onAdLoaded(String requestId, String placementId, String status) {
            // Moves the id from in-flight to the ready queue; the new entry starts unshown with
            // timestamp 0.
            PreloadScheduler.this.unmarkLoading(requestId);
            PreloadScheduler.this.enqueue(requestId);
            PreloadScheduler.this.notifyQueueChanged();
        }

        @Override
        public void onClick(String requestId, String placementId, String status) {
            PreloadScheduler.this.notifyAdClicked();
            PreloadScheduler.this.notifyQueueChanged();
        }

        @Override
        public void onAdFailed(String requestId, String placementId, String error) {
            AdLogger.debug(StringDecoder.decode(""), StringDecoder.decode("") + placementId);
            // Clears the in-flight mark, drops the id's entry only if it was shown, then reports
            // an error.
            PreloadScheduler.this.unmarkLoading(requestId);
            PreloadScheduler.this.removeShown(requestId);
            PreloadScheduler.this.notifyQueueChanged();
            PreloadScheduler.this.notifyAdError();
        }

        @Override
        public void onAdShowFailed(String requestId, String placementId, String error) {
            AdLogger.debug(StringDecoder.decode(""), StringDecoder.decode("") + placementId);
            // Only refreshes pending state; the queue entry stays counted until pruned.
            PreloadScheduler.this.notifyQueueChanged();
        }

        @Override
        public void onAdClosed(String requestId, String placementId, String status) {
            AdLogger.error(StringDecoder.decode(""), StringDecoder.decode("") + placementId);
            // Close and next-ad notifications go out only if this listener saw onAdShown since its
            // last reset; the in-flight mark is cleared either way.
            if (shown) {
                PreloadScheduler.this.removeShown(requestId);
                PreloadScheduler.this.notifyAdClosed();
                PreloadScheduler.this.notifyNextAd();
            }
            PreloadScheduler.this.unmarkLoading(requestId);
            PreloadScheduler.this.notifyQueueChanged();
        }

        @Override
        public void onAdShown(String requestId, String placementId, String status) {
            shown = true;
            // Starts the 40 s timeout; onAdClosed, onAdFailed or pruning later removes the entry.
            PreloadScheduler.this.setShown(requestId, true);
            PreloadScheduler.this.notifyQueueChanged();
            PreloadScheduler.this.notifyAdShown();
        }

        @Override
        public void onAdError(String requestId, String placementId, String error, AdError adError) {
            AdLogger.debug(StringDecoder.decode(""), StringDecoder.decode("") + placementId);
            // Asks the top listener for the next ad without touching the queue or in-flight set.
            PreloadScheduler.this.notifyNextAd();
            PreloadScheduler.this.notifyQueueChanged();
        }

    }

    /** Data class **/

    private class QueueEntry {
        public String placementId;
        /**
         * Meaningful only once shown is set true; stays 0 before that.
         */
        public long timestamp;
        public boolean shown;

        public QueueEntry(String placementId, boolean shown) {
            this.placementId = placementId;
            this.shown = shown;
        }
    }

}
