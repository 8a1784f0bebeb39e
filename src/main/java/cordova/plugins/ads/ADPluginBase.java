/*
 * Bridges Cordova JavaScript calls to ad SDK adapters that subclasses supply. execute queues every
 * call until OnInitSuccess marks the SDK ready, then dispatches each action, most of them onto the
 * UI thread. Interstitial, rewarded video, banner and native ads are kept per placement id in
 * cache items. The events handlers of those items drive a load, optional show and close cycle and
 * answer the waiting Cordova callbacks. A full-screen overlay layout, created on first use, hosts
 * splash ads and a bottom banner container. Splash ads show once after initialization and again on
 * resume after a long enough pause, with the unit id and interval kept in shared preferences.
 */
package cordova.plugins.ads;

import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.ArrayMap;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.LOG;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class ADPluginBase extends CordovaPlugin {
    /**
     * Negative codes sent through callbackContext.error. The close paths treat code 0 as success,
     * so any nonzero code, whether one of these or one passed up from an adapter, is reported as
     * an error.
     */
    static final int AD_ERROR_CODE_QUOTA_LIMIT = -2;
    static final int AD_ERROR_CODE_USER_CANCELED = -4;
    public static final int AD_ERROR_CODE_NOT_AVAILABLE_YET = -1;
    public static final int AD_ERROR_CODE_ERROR = -3;

    /**
     * Values of the showBanner bannerType argument and of getBannerADType. BannerADEventsHandler
     * handles only SHOW and VIEW and throws UnsupportedOperationException for any other type when
     * showing or hiding.
     */
    public static final int BANNER_AD_NOT_SUPPORTED = 0;
    public static final int BANNER_AD_TYPE_SHOW = 1;    //call banner Show() when showing banner
    public static final int BANNER_AD_TYPE_VIEW = 2;    //call getBannerView,then add it to the container
    public static final int BANNER_AD_TYPE_DATA = 3;
    /**
     * Banner cache lifetime in seconds, counted from a successful load; ShowBanner disposes and
     * reloads a banner asked to show after this has passed.
     */
    public static final int BANNER_AD_DEFAULT_EXPIRE_TIME = 60;
    private static final String TAG = "ADPluginBase";
    /**
     * Default seconds the app must stay in the background before onResume shows a splash ad again;
     * updateSplashUnitID can store a different value per plugin name.
     */
    private static final int ADS_SPLASH_BG_SHOW_SPLASH_INTERVAL = 300;
    /**
     * Static, so it is shared by every plugin subclass in the process: once any of them calls
     * OnInitSuccess, execute stops queuing for all of them.
     */
    private static boolean sSDKInitialized = false;

    /**
     * Created lazily by GetADContainer and GetBannerContainer and then kept for the life of the
     * plugin instance.
     */
    private LinearLayout mADContainer = null;
    private LinearLayout mBannerContainer = null;
    /**
     * Set on each pause. While it is null, onResume treats the time in the background as zero
     * seconds.
     */
    private Date mPauseTime = null;
    /**
     * Wall-clock milliseconds of the last splash or rewarded video close. It stays 0 until then,
     * which makes the gap computed in onResume far larger than 10 seconds, so it never suppresses
     * the splash.
     */
    private long mPopADCloseTime = 0;
    /**
     * Static, so it outlives the instance whose onDestroy sets it. The next onResume that runs
     * with the SDK initialized consumes it and forces a splash however short the pause was.
     */
    private static boolean mRestarted = false;

    /**
     * Last placement passed to ShowBanner; the hideBanner action and onReset hide only this one.
     */
    private String mBannerPlacementID;

    /**
     * Per-placement state, created on first request and reused. The close paths reset an item's
     * fields instead of removing it, while mNativeCache just keeps the last successfully loaded
     * native ad for each placement.
     */
    private Map<String,InterstitialCacheItem> mInterstitialCache = new ArrayMap<String,InterstitialCacheItem>();
    private Map<String,BannerCacheItem> mBannerCache = new ArrayMap<String,BannerCacheItem>();
    private Map<String,VideoCacheItem> mVideoCache = new ArrayMap<String,VideoCacheItem>();
    private Map<String,NativeADBase> mNativeCache = new ArrayMap<String,NativeADBase>();

    /**
     * Each factory returns a fresh adapter or null when the SDK lacks that format. Callers check
     * for null: video, interstitial and native treat it as a load failure, splash as an immediate
     * close, and ShowBanner simply stops.
     */
    protected abstract BannerADBase createBanner();
    protected abstract InterstitialADBase createInterstitial();
    protected abstract RewardedVideoADBase createVideo();
    protected abstract SplashADBase createSplash();
    protected abstract NativeADBase createNative();

    /**
     * getPluginName suffixes the shared-preference keys so each plugin keeps its own splash
     * settings; getBannerADType picks how BannerADEventsHandler shows and hides banners.
     */
    protected abstract String getPluginName();
    protected abstract int getBannerADType();

    //exec,请求项队列
    class ExecQueueItem{
        /**
         * One deferred execute call, replayed with the same arguments and callback by
         * InvokeNextQueuedExecItem.
         */
        String action;
        JSONArray args;
        CallbackContext callbackContext;
    };
    /**
     * Created by the first call made before initialization and set back to null once drained or on
     * reset. As a FIFO queue it replays calls in arrival order.
     */
    private Queue<ExecQueueItem> mExecQueue = null;

    /**
     * Before initialization every action, even an unknown one, is queued and reported handled,
     * with its callback left pending. Afterwards most actions parse their arguments on the calling
     * thread, so a missing or mistyped argument throws JSONException before any work is scheduled.
     * The ad work itself runs on the UI thread.
     */
    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
        if (!sSDKInitialized) {
            //稍后再执行
            if (mExecQueue==null){
                mExecQueue = new ArrayDeque<ExecQueueItem>();
            }
            ExecQueueItem item = new ExecQueueItem();
            item.action = action;
            item.args = args;
            item.callbackContext = callbackContext;
            mExecQueue.add(item);
            return true;
        }

        switch(action) {
            case "preloadVideo":{
                final String placementID = args.getString(0);
                cordova.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Load only: the callback is a load callback, answered once the video is
                        // loaded, and nothing is shown.
                        PreloadVideo(placementID, callbackContext, null,0);
                    }
                });
            }
            return true;

            case "playAD":{
                final String placementID = args.getString(0);
                JSONObject options = args.optJSONObject(1);
                // The timeout option is in seconds: {"timeout":5} gives 5000 ms, and missing
                // options or a missing key give 12000 ms. It bounds how long ShowVideo waits for
                // loading before failing with AD_ERROR_CODE_NOT_AVAILABLE_YET.
                final long timeout_ms = options != null ? options.optLong("timeout", 12) * 1000 : 12000;
                cordova.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ADPluginBase.this.ShowVideo(placementID, callbackContext, timeout_ms);
                    }
                });
            }
            return true;

            case "showBanner":{
                // Only the SHOW and VIEW banner types lead to any work; any other bannerType is
                // accepted and ignored. Banner callbacks are never answered.
                JSONObject param = args.getJSONObject(0);
                final String placementID = param.getString("adUnitId");
                final int cacheTTL = param.optInt("cacheTTL", BANNER_AD_DEFAULT_EXPIRE_TIME);
                final int bannerType = param.optInt("bannerType", BANNER_AD_TYPE_SHOW);
                final String uiName = param.optString("uiName", null);
                cordova.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (BANNER_AD_TYPE_SHOW==bannerType){
                            ShowBanner(placementID, cacheTTL, uiName);
                        }else if(BANNER_AD_TYPE_VIEW==bannerType){
                            // The VIEW path goes through the native ad loader, not the banner
                            // cache. It neither sets mBannerPlacementID nor can be hidden by
                            // hideBanner.
                            ShowNativeBanner(placementID, uiName);
                        }
                    }
                });
            }
            return true;

            case "hideBanner":{
                cordova.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Reads the field when the task runs on the UI thread, so it hides
                        // whichever banner ShowBanner last targeted by then.
                        ADPluginBase.this.HideBanner(mBannerPlacementID);
                    }
                });
            }
            return true;

            // Load and show: the callback becomes the complete callback, answered only when the ad
            // closes or fails.
            case "interstitialAd":{
                JSONObject param = args.getJSONObject(0);
                final String placementID = param.getString("adUnitId");
                cordova.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        PreloadInterstitialAd(placementID, null, callbackContext);
                    }
                });
            }
            return true;

            // Load only. The callback is answered when the interstitial is loaded, or at once if
            // it already is.
            case "preloadInterstitialAd":{
                JSONObject param = args.getJSONObject(0);
                final String placementID = param.getString("adUnitId");
                cordova.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        PreloadInterstitialAd(placementID, callbackContext, null);
                    }
                });
            }
            return true;

            // Runs on the calling thread and answers no callback. The stored values take effect on
            // the next splash attempt.
            case "updateSplashUnitID":
                String unit_id = args.getString(0);
                int show_interval = args.optInt(1, ADS_SPLASH_BG_SHOW_SPLASH_INTERVAL);
                updateSplashUnitID(unit_id, show_interval);
                return true;

            case "loadNativeAD":{
                final String placementID = args.getString(0);
                cordova.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        loadNativeAD(placementID, callbackContext);
                    }
                });
            }
            return true;

            // Events forwarded to the cached native ad for the placement in args[0]. No callback
            // is answered.
            case "onNativeClick":
            case "onNativeShow":
                onNativeEvent(action, args);
                return true;

            // Only reached after initialization; before it, an unknown action is queued and fails
            // here when it is replayed.
            default:
                callbackContext.error("action ["+action+"] not supported");
                return false;
        }
    }

    /**
     * Caches the ad so onNativeClick and onNativeShow can reach it, replacing any earlier ad for
     * the placement. On failure the callback gets only the message, not the code.
     */
    private void loadNativeAD(final String placementID, final CallbackContext callbackContext){
        loadNativeAD(placementID, null, new INativeADLoadedEvents() {
            @Override
            public void onLoadSuccess(NativeADBase ad) {
                mNativeCache.put(placementID, ad);
                callbackContext.success();
            }

            @Override
            public void onLoadFailed(String errmsg) {
                callbackContext.error(errmsg);
            }
        });
    }

    private void onNativeEvent(String eventName, JSONArray args){
        // A placement with no loaded native ad is passed over.
        NativeADBase ad = mNativeCache.get(args.optString(0));
        if (ad == null) {
            return;
        }
        if ("onNativeClick".equals(eventName)) {
            ad.notifyADClick();
        } else {
            ad.notifyADShow();
        }
    }

    /**
     * Loads a native ad with a UI name for the adapter. The result is neither cached nor reported,
     * so no caller learns of success or failure.
     */
    private void ShowNativeBanner(String placementID, String uiName) {
        loadNativeAD(placementID, uiName, new INativeADLoadedEvents() {
            @Override
            public void onLoadSuccess(NativeADBase ad) {
            }

            @Override
            public void onLoadFailed(String errmsg) {
            }
        });
    }

    /**
     * Shared by both native paths. It creates an adapter and passes only its load events through
     * to the caller; show, click and close events do nothing. A null adapter fails synchronously
     * before Load is called.
     */
    private void loadNativeAD(String placementID, String uiName, final INativeADLoadedEvents callback) {
        final NativeADBase ad = createNative();
        if (ad==null){
            callback.onLoadFailed("native ad not supported");
            return;
        }
        ad.setParameters(this, placementID, uiName, new IADEventsHandler() {
            @Override
            public void onLoadSuccess() {
                callback.onLoadSuccess(ad);
            }

            @Override
            public void onLoadFailed(int errcode, String errmsg) {
                callback.onLoadFailed(errmsg);
            }

            @Override
            public void onShow() {

            }

            @Override
            public void onShowFailed(int errcode, String errmsg) {

            }

            @Override
            public void onClose(boolean reward) {

            }

            @Override
            public void onClose() {

            }

            @Override
            public void onClick() {

            }
        });
        ad.Load();
    }

    //更新启动画面广告位
    private void updateSplashUnitID(String unitID, int interval) {
        // Both keys are suffixed with the plugin name. An empty or null unit id is written as
        // null, which SharedPreferences.Editor treats as removing the key, so TryShowSplashAD then
        // reads null and shows nothing. apply updates the in-memory preferences at once.
        String unit_id_key = "ads_splash_unit_id_"+getPluginName();
        String show_interval_key = "ads_splash_bg_interval_"+getPluginName();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(cordova.getContext());
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(unit_id_key, (unitID==null || unitID.isEmpty()) ? null : unitID)
                .putInt(show_interval_key, interval)
                .apply();
    }

    //App退到后台，记录时刻，当回到前台时，如果时间太久，显示启动画面广告
    @Override
    public void onPause(boolean multitasking) {
        super.onPause(multitasking);

        // Wall-clock time, compared with the resume time in onResume.
        mPauseTime = new Date();
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Makes the next resume in this process show a splash even after a short pause.
        mRestarted = true;
    }
    //回到前台时调用
    @Override
    public void onResume(boolean multitasking) {
        super.onResume(multitasking);
        if (sSDKInitialized){
            // min_seconds_to_show is the time in the background, in whole seconds. For example, a
            // pause at t and a resume at t+400 s give 400, which exceeds the default 300 and shows
            // a splash. With no recorded pause it stays 0, so only mRestarted can trigger a
            // splash.
            int min_seconds_to_show = 0;
            Date now = new Date();
            if (mPauseTime!=null){
                min_seconds_to_show = (int) ((now.getTime() - mPauseTime.getTime()) / 1000);
                // Skips resumes that come less than 10 seconds after a splash or rewarded video
                // closed, so closing one full-screen ad does not lead straight into a splash; a
                // close 4 s ago returns here. This check applies only once a pause has been
                // recorded.
                int min_seconds_after_popAD_close = (int) ((now.getTime() - mPopADCloseTime) / 1000);
                if (min_seconds_after_popAD_close < 10) {
                    return;
                }
            }

            String show_interval_key = "ads_splash_bg_interval_"+getPluginName();
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(cordova.getContext());

            int show_interval = prefs.getInt(show_interval_key, ADS_SPLASH_BG_SHOW_SPLASH_INTERVAL);
            // mRestarted is cleared before showing, so only one resume consumes it. The close
            // callback is empty because nothing waits on this splash.
            if (mRestarted || min_seconds_to_show > show_interval){
                mRestarted = false;
                TryShowSplashAD(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            }
        }
    }

    /**
     * Shows a splash ad in the shared overlay. closeCallback runs when the splash closes or fails,
     * or at once when no unit id is stored or no splash adapter exists.
     */
    private void TryShowSplashAD(final Runnable closeCallback) {
        // Reads the unit id that updateSplashUnitID stored under this plugin's key.
        String unit_id_key = "ads_splash_unit_id_"+getPluginName();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(cordova.getContext());
        String unitID = prefs.getString(unit_id_key, null);
        if (unitID==null){
            closeCallback.run();
            return;
        }

        //显示启动画面广告
        final SplashADBase splash = createSplash();
        if (splash==null){
            closeCallback.run();
            return;
        }
        // Each terminal event runs closeCallback and disposes the adapter. Only a close records
        // mPopADCloseTime, which makes onResume wait 10 s before another splash. The click flag is
        // kept local to this handler and passed to onClose, whose body ignores it.
        splash.setParameters(this, unitID, null, new IADEventsHandler() {
            @Override
            public void onLoadSuccess() {
            }

            @Override
            public void onLoadFailed(int errcode, String errmsg) {
                closeCallback.run();
                splash.Dispose();
            }

            @Override
            public void onShow() {
            }

            @Override
            public void onShowFailed(int errcode,String errmsg) {
                closeCallback.run();
                splash.Dispose();
            }

            boolean mClicked = false;
            @Override
            public void onClose(boolean reward) {
                closeCallback.run();
                splash.Dispose();
                mPopADCloseTime = new Date().getTime();
            }
            @Override
            public void onClose() {
                onClose(mClicked);
            }

            @Override
            public void onClick() {
                mClicked = true;
            }

        });
        // If Show throws, closeCallback still runs, so OnInitSuccess goes on to drain the exec
        // queue.
        try{
            splash.Show(GetADContainer());
        }catch (Exception ex){
            LOG.e(TAG, ex.getLocalizedMessage());
            closeCallback.run();
        }
    }

    /**
     * Serves both interstitial actions: callbackContext is a load callback, and completeCallback
     * asks for playback once loaded and is answered at close. A new adapter is created only when
     * the item has none. Otherwise this call either shows an already loaded ad or waits for the
     * pending load. Example: preload and then interstitialAd on the same id finds loaded true,
     * shown false and playAfterLoaded now true, so the ad shows at once.
     */
    private void PreloadInterstitialAd(String placementID, CallbackContext callbackContext, CallbackContext completeCallback) {
        InterstitialCacheItem item = mInterstitialCache.get(placementID);
        if (item == null) {
            item = new InterstitialCacheItem();
            item.placementID = placementID;
            item.loaded = item.playAfterLoaded = item.shown = item.rewarded = false;
            item.Interstitial = null;
            mInterstitialCache.put(placementID, item);
        }

        if (callbackContext != null) {
            // Several load callbacks can wait on the same load. An ad already loaded answers at once.
            if (item.loaded) {
                callbackContext.success();
            } else {
                item.loadCallbacks.add(callbackContext);
            }
        }
        if (completeCallback != null) {
            item.playAfterLoaded = true;
            item.completeCallback = completeCallback;
        }


        // shown keeps a repeated request from calling Show twice on the same loaded ad; only the
        // close path resets it.
        if (item.Interstitial != null) {
            //已经劢载过了
            if (item.loaded && !item.shown && item.playAfterLoaded) {
                item.shown = true;
                item.Interstitial.Show();
            }
            return;
        }


        // Created before the adapter so that a null adapter is reported through the same failure
        // path, which answers the callbacks and resets the item.
        item.eventsHandler = new InterstitialADEventsHandler(item);

        //开始加载广告
        item.Interstitial = createInterstitial();
        if (item.Interstitial==null){
            item.eventsHandler.onLoadFailed(AD_ERROR_CODE_ERROR, "createInterstitial failed");
            return;
        }

        item.Interstitial.setParameters(this, placementID, null, item.eventsHandler);
        item.Interstitial.Load();
    }

    /**
     * Ties one interstitial adapter to its cache item. After a close the handler is invalidated,
     * so late events from the disposed adapter are logged and dropped instead of touching an item
     * that may already host a new load.
     */
    private static class InterstitialADEventsHandler implements IADEventsHandler {
        private static final String TAG = "InterstitialADEventsHandler";
        private boolean mInvalided = false;
        private InterstitialCacheItem mItem;
        public InterstitialADEventsHandler(InterstitialCacheItem item) {
            mItem = item;
        }
        public void invalidate(){
            mInvalided = true;
        }

        //广告加载成功
        @Override
        public void onLoadSuccess() {
            if (mInvalided){
                LOG.w(TAG, "onLoadSuccess invoked after invalidated!");
                return;
            }

            // A repeated success would answer callbacks and show the ad again, so it is logged and
            // ignored.
            if (mItem.loaded) {
                LOG.e(TAG, "onLoadSuccess invoked more than once!");
                return;
            }

            mItem.loaded = true;

            //通知等待中的客户端
            if (!mItem.loadCallbacks.isEmpty()) {
                // The list is swapped for an empty one before the callbacks are answered, so each
                // waiting callback is answered once.
                List<CallbackContext> callbacks = mItem.loadCallbacks;
                mItem.loadCallbacks = new ArrayList<CallbackContext>();
                for (CallbackContext callback : callbacks) {
                    callback.success();
                }
            }

            // Set by a pending interstitialAd request. shown records the show so the request path
            // does not show the ad again.
            if (mItem.playAfterLoaded) {
                mItem.shown = true;
                mItem.Interstitial.Show();
            }
        }

        //广告加载失败
        @Override
        public void onLoadFailed(int errcode, String errmsg) {
            if (mInvalided) {
                LOG.w(TAG,"onLoadFailed invoked after invalidated!");
                return;
            }

            CloseADWithError(errcode, errmsg);
        }

        //广告显示成功
        @Override
        public void onShow() {
            if (mInvalided) {
                LOG.w(TAG,"onShow invoked after invalidated!");
                return;
            }
        }

        //广告显示失败
        @Override
        public void onShowFailed(int errcode, String errmsg) {
            if (mInvalided) {
                LOG.w(TAG, "onShowFailed invoked after invalidated!");
                return;
            }

            CloseADWithError(errcode, errmsg);
        }

        /**
         * Set on any click. onClose(), which carries no reward flag, treats a clicked ad as
         * completed.
         */
        protected boolean mClicked = false;
        @Override
        public void onClick() {
            mClicked = true;
        }

        //广告关闭时调用
        @Override
        public void onClose(boolean reward) {
            LOG.d(TAG,"onClose");
            if (mInvalided) {
                LOG.w(TAG,"onClose invoked after invalidated!");
                return;
            }

            // Example: onClose(true) answers the complete callback with success, while
            // onClose(false) sends error -4 to it.
            if (reward) {
                CloseADWithError(0, null);
            }else {
                CloseADWithError(AD_ERROR_CODE_USER_CANCELED, "user canceled");
            }
        }
        @Override
        public void onClose() {
            onClose(mClicked);
        }

        /**
         * Posts the cleanup to the looper of the calling thread, so it runs after the current
         * adapter callback returns instead of inside it. new Handler() needs that thread to have a
         * looper.
         */
        private void CloseADWithError(final int errcode, final String errmsg) {
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    CloseADWithError_posted(errcode, errmsg);
                }
            });
        }
        private void CloseADWithError_posted(int errcode, String errmsg) {
            // The complete callback is answered on every close, a failed load included. Load
            // callbacks only when loading never succeeded, because onLoadSuccess resolved them.
            if (mItem.completeCallback != null) { //播放完成,关闭后才调用回调
                if (errcode == 0) {
                    mItem.completeCallback.success();
                } else {
                    mItem.completeCallback.error(errcode);
                }
            }
            if (!mItem.loaded && !mItem.loadCallbacks.isEmpty()) {
                List<CallbackContext> callbacks = mItem.loadCallbacks;
                mItem.loadCallbacks = new ArrayList<CallbackContext>();
                for (CallbackContext callback : callbacks) {
                    if (errcode == 0) {
                        callback.success();
                    } else {
                        callback.error(errcode);
                    }
                }
            }

            if (mItem.Interstitial != null) {
                mItem.Interstitial.Dispose();
            }

            // Invalidate before dropping the handler so any later events from this adapter are
            // ignored. The item stays in the cache with every flag false, so the next request
            // starts a fresh load.
            mItem.eventsHandler.invalidate();
            mItem.eventsHandler = null;
            mItem.loaded = mItem.playAfterLoaded = mItem.shown = mItem.rewarded = false;
            mItem.Interstitial = null;
            mItem.completeCallback = null;
            mItem.loadCallbacks.clear();
        }
    }

    /**
     * Serves preloadVideo, with a load callback only, and playAD, with a complete callback and a
     * timeout. A second play request for a placement whose earlier play is still pending fails at
     * once with AD_ERROR_CODE_ERROR and leaves the first request untouched.
     */
    private void PreloadVideo(String placementID, CallbackContext callbackContext, CallbackContext completeCallback, long timeout_ms) {
        VideoCacheItem item = mVideoCache.get(placementID);
        if (item != null && (completeCallback != null && item.completeCallback != null)) {
            completeCallback.error(AD_ERROR_CODE_ERROR);
            return;
        }

        if (item == null) {
            item = new VideoCacheItem();
            item.placementID = placementID;
            item.loaded = item.playAfterLoaded = item.shown = item.rewarded = false;
            item.videoAD = null;
            mVideoCache.put(placementID, item);
        }

        if (callbackContext != null) {
            if (item.loaded) {
                callbackContext.success();
            } else {
                item.loadCallbacks.add(callbackContext);
            }
        }
        if (completeCallback != null) {
            item.playAfterLoaded = true;
            item.completeCallback = completeCallback;
            // The timer bounds only the wait for loading; an already loaded video is shown below
            // without one.
            if (!item.loaded){
                SetupLoadTimer(item, timeout_ms);
            }
        }

        // An existing adapter means a load is pending or done. Only a loaded, unshown ad with a
        // play request is shown here.
        if (item.videoAD != null) {
            //已经劢载好了,直接播放
            if (item.loaded && !item.shown && item.playAfterLoaded) {
                item.shown = true;
                item.videoAD.Show();
            }
            return;
        }

        // Set before createVideo so that a null adapter goes through onLoadFailed. That call also
        // cancels the load timer set above and answers the play request with AD_ERROR_CODE_ERROR.
        item.eventsHandler = new VideoADEventsHandler(item);

        //开始加载广告
        item.videoAD = createVideo();
        if (item.videoAD==null){
            //广告不支持
            item.eventsHandler.onLoadFailed(AD_ERROR_CODE_ERROR, "video ad not supported");
            return;
        }
        item.videoAD.setParameters(this, placementID, null, item.eventsHandler);
        item.videoAD.Load();
    }
    /**
     * Follows the same lifecycle as InterstitialADEventsHandler with two differences. It cancels
     * the load timer when loading resolves, and its close path runs synchronously and records the
     * close time on the plugin.
     */
    private static class VideoADEventsHandler implements IADEventsHandler {
        private static final String TAG = "VideoADEventsHandler";
        private boolean mInvalided = false;
        private VideoCacheItem mItem;

        public VideoADEventsHandler(VideoCacheItem item) {
            mItem = item;
        }
        public void invalidate(){
            mInvalided = true;
        }

        /**
         * Cancelling stops the timeout from failing a request whose load has already resolved.
         */
        private void CancelShowTimer(){
            if (mItem.showTimeoutTimer!=null){
                mItem.showTimeoutTimer.cancel();
                mItem.showTimeoutTimer = null;
            }
        }

        //广告加载成功
        @Override
        public void onLoadSuccess() {
            if (mInvalided){
                LOG.w(TAG, "onLoadSuccess invoked after invalidated!");
                return;
            }

            if (mItem.loaded) {
                LOG.e(TAG, "onLoadSuccess invoked more than once!");
                return;
            }

            // If the timer already fired, it cleared playAfterLoaded and answered the play
            // request. In that case the video is kept loaded for a later play instead of being
            // shown.
            CancelShowTimer();

            mItem.loaded = true;

            //通知等待中的客户端
            if (!mItem.loadCallbacks.isEmpty()) {
                List<CallbackContext> callbacks = mItem.loadCallbacks;
                mItem.loadCallbacks = new ArrayList<CallbackContext>();
                for (CallbackContext callback : callbacks) {
                    callback.success();
                }
            }

            if (mItem.playAfterLoaded) {
                mItem.shown = true;
                mItem.videoAD.Show();
            }
        }

        //广告加载失败
        @Override
        public void onLoadFailed(int errcode, String errmsg) {
            if (mInvalided) {
                LOG.w(TAG,"onLoadFailed invoked after invalidated!");
                return;
            }

            CancelShowTimer();
            CloseADWithError(errcode, errmsg);
        }

        //广告显示成功
        @Override
        public void onShow() {
            if (mInvalided) {
                LOG.w(TAG,"onShow invoked after invalidated!");
                return;
            }
        }

        //广告显示失败
        @Override
        public void onShowFailed(int errcode, String errmsg) {
            if (mInvalided) {
                LOG.w(TAG, "onShowFailed invoked after invalidated!");
                return;
            }

            CloseADWithError(errcode, errmsg);
        }

        private boolean mClicked = false;
        @Override
        public void onClick() {
            mClicked = true;
        }

        //广告关闭时调用
        @Override
        public void onClose(boolean reward) {
            LOG.d(TAG,"onClose");
            if (mInvalided) {
                LOG.w(TAG,"onClose invoked after invalidated!");
                return;
            }

            if (reward) {
                CloseADWithError(0, null);
            }else {
                CloseADWithError(AD_ERROR_CODE_USER_CANCELED, "user canceled");
            }
        }
        @Override
        public void onClose() {
            onClose(mClicked);
        }

        /**
         * Records the close time through the adapter's plugin reference, so onResume skips the
         * splash for 10 seconds after any close or failure that has an adapter. Unlike the
         * interstitial path, load callbacks are answered before the complete callback.
         */
        private void CloseADWithError(int errcode, String errmsg) {
            if (mItem.videoAD != null) {
                mItem.videoAD.plugin.mPopADCloseTime = new Date().getTime();
            }

            if (!mItem.loaded && !mItem.loadCallbacks.isEmpty()){
                List<CallbackContext> callbacks = mItem.loadCallbacks;
                mItem.loadCallbacks = new ArrayList<CallbackContext>();
                for (CallbackContext callback : callbacks) {
                    if (errcode == 0) {
                        callback.success();
                    } else {
                        callback.error(errcode);
                    }
                }
            }

            if (mItem.completeCallback != null) {
                if (errcode == 0) {
                    mItem.completeCallback.success();
                } else {
                    mItem.completeCallback.error(errcode);
                }
            }

            if (mItem.videoAD != null) {
                mItem.videoAD.Dispose();
            }

            // Same reset order as the interstitial path: invalidate first, then clear the fields
            // so the next request reloads.
            mItem.eventsHandler.invalidate();
            mItem.eventsHandler = null;
            mItem.loaded = mItem.playAfterLoaded = mItem.shown = mItem.rewarded = false;
            mItem.videoAD = null;
            mItem.completeCallback = null;
            mItem.loadCallbacks.clear();
        }

    }
    /**
     * The task runs on the Timer's own background thread after timeout_ms. Example: playAD with
     * default options and no load within 12000 ms sends AD_ERROR_CODE_NOT_AVAILABLE_YET to the
     * play callback. The load carries on and still answers any load callbacks.
     */
    private void SetupLoadTimer(final VideoCacheItem item, long timeout_ms){
        final Timer timer = item.showTimeoutTimer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Ends the Timer's thread, which has no other task.
                timer.cancel();
                item.showTimeoutTimer = null;
                // Acts only while the play request is still waiting. A resolved load cancels the
                // timer, and shown means playback has already begun.
                if (item.playAfterLoaded && !item.loaded && !item.shown) {
                    item.playAfterLoaded = false;
                    CallbackContext callback = item.completeCallback;
                    item.completeCallback = null;
                    callback.error(AD_ERROR_CODE_NOT_AVAILABLE_YET);
                }
            }
        }, timeout_ms);
    }

    /**
     * Play request: the callback is answered when the video closes, fails or times out.
     */
    void ShowVideo(String placementID, CallbackContext callbackContext, long timeout_ms) {
        PreloadVideo(placementID, null, callbackContext, timeout_ms);
    }

    /**
     * Banner state for one placement. visible records what the caller asked for, loaded whether
     * the adapter holds an ad, and expireTime when the loaded ad stops being reused.
     */
    static private class BannerCacheItem {
        String placementID;
        int cacheTTL;
        BannerADBase banner;
        BannerADEventsHandler eventsHandler;
        boolean loaded;
        boolean shown;
        boolean visible;
        boolean clicked;
        Date expireTime;
        CallbackContext completeCallback;
        BannerCacheItem() {
            cacheTTL = BANNER_AD_DEFAULT_EXPIRE_TIME;
            banner = null;
            eventsHandler = null;
            loaded = shown = visible = clicked = false;
            expireTime = null;
            completeCallback = null;
        }
    }

    /**
     * Drives one banner adapter for a cache item. Depending on mBannerShowMethod, it either
     * reveals the banner container and calls the adapter's Show or adds the adapter's view to a
     * container.
     */
    static private class BannerADEventsHandler implements IADEventsHandler {
        CordovaInterface cordova;
        BannerCacheItem item;
        int mBannerShowMethod;
        View mBannerView;
        LinearLayout mBannerContainer;
        boolean mClicked;
        public BannerADEventsHandler(CordovaInterface cordova, BannerCacheItem item, LinearLayout container, int bannerShowMethod) {
            this.mClicked = false;
            this.cordova = cordova;
            this.item = item;
            this.mBannerShowMethod = bannerShowMethod;
            this.mBannerContainer = container;
        }
        @Override
        public void onLoadSuccess() {
            // Example: cacheTTL 60, loaded at time t, expires at t + 60000 ms. ShowBanner reloads
            // only when it is asked to show after that time.
            item.loaded = true;
            item.expireTime = new Date();

            //有效时间,秒
            item.expireTime.setTime(item.expireTime.getTime() + item.cacheTTL * 1000);

            // Shows only if the banner is still wanted. A HideBanner during loading cleared
            // visible, so the ad stays loaded but hidden.
            if (item.visible) {
                showBanner(mBannerContainer);
            }
        }

        @Override
        public void onLoadFailed(int errcode,String errmsg) {
            // Drops the adapter and resets the item so the next ShowBanner creates a new one.
            disposeBanner();
        }

        @Override
        public void onShow() {
            item.shown = true;
        }

        @Override
        public void onShowFailed(int errcode,String errmsg) {

        }

        @Override
        public void onClick() {
            mClicked=true;
        }

        @Override
        public void onClose() {
            onClose(mClicked);
        }

        @Override
        public void onClose(boolean reward) {
        }

        /**
         * Posted to the calling thread's looper; both the container and the adapter are made
         * visible. An adapter without its own show event gets an onShow call here, so shown is
         * still set.
         */
        private void ShowBanner_Show() {
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    if (item.banner != null) {
                        try {
                            mBannerContainer.setVisibility(LinearLayout.VISIBLE);
                            item.banner.Show();
                        }catch (Exception ex){
                            ex.printStackTrace();
                        }
                        if (!item.banner.hasOnShowEvent()) {
                            item.eventsHandler.onShow();
                        }
                    }
                }
            });
        }
        /**
         * The given container replaces the handler's stored one, and hideBanner_view later removes
         * the view from it. ShowBanner passes the overlay while onLoadSuccess passes the banner
         * container. A null view leaves the banner unshown and raises no event.
         */
        private void ShowBanner_View(LinearLayout container) {
            mBannerView = item.banner.getBannerView();
            if (mBannerView==null) {
                Log.e(TAG,"banner view is null when invoke showBanner");
                return;
            }

            mBannerContainer = container;
            cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;

                    mBannerView.setVisibility(LinearLayout.VISIBLE);
                    mBannerContainer.addView(mBannerView, params);

                    if (!item.banner.hasOnShowEvent()) {
                        item.eventsHandler.onShow();
                    }
                }
            });
        }
        public void showBanner(LinearLayout container) {
            switch (mBannerShowMethod){
                case BANNER_AD_TYPE_SHOW:
                    ShowBanner_Show();
                    break;

                case BANNER_AD_TYPE_VIEW:
                    ShowBanner_View(container);
                    break;

                default:
                    throw new UnsupportedOperationException("banner type not supported,check ");
            }

        }

        public void hideBanner() {
            switch (mBannerShowMethod){
                case BANNER_AD_TYPE_SHOW:{
                    hideBanner_show();
                }break;

                case BANNER_AD_TYPE_VIEW:{
                    hideBanner_view();
                }break;

                default:
                    throw new UnsupportedOperationException("banner type not supported,check ");
            }
        }

        /**
         * Removes the view from the container it was added to and forgets both, so a second hide
         * does nothing.
         */
        private void hideBanner_view() {
            cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mBannerView !=null && mBannerContainer!=null) {
                        mBannerContainer.removeView(mBannerView);
                        mBannerContainer = null;
                        mBannerView = null;
                    }
                }
            });
        }
        /**
         * Hides the whole banner container without removing anything, so the adapter keeps its ad
         * for a later show.
         */
        private void hideBanner_show() {
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    mBannerContainer.setVisibility(LinearLayout.GONE);
                }
            });
        }

        /**
         * The banner is hidden before it is disposed. The item's fields are reset so ShowBanner
         * starts a fresh load.
         */
        void disposeBanner() {
            if (item.banner != null) {
                hideBanner();
                item.banner.Dispose();
                item.banner = null;
            }

            item.loaded = item.shown = item.visible = false;
            item.expireTime = null;
        }

    }

    /**
     * Marks the placement visible and then does one of three things: shows a loaded, unexpired
     * banner; waits for a load already running, which onLoadSuccess will show; or starts a new
     * load. A placement that is already visible is left as it is.
     */
    void ShowBanner(String placementID, int cacheTTL, String uiName) {
        BannerCacheItem item = mBannerCache.get(placementID);

        if (item == null) {
            item = new BannerCacheItem();
            item.placementID = placementID;
            // cacheTTL is taken only when the item is first created; later calls keep the first
            // value.
            item.cacheTTL = cacheTTL;
            mBannerCache.put(placementID, item);
        }

        mBannerPlacementID = placementID;

        if (item.visible) {
            //现在已经显示了
        } else {
            // Expiry is checked only when the banner is not visible, so a banner on screen is
            // never swapped out. An expired one is disposed here and reloaded below.
            if (item.expireTime != null) { // 过期判断
                Date now = new Date();
                if (now.getTime() >= item.expireTime.getTime()) {
                    item.eventsHandler.disposeBanner();
                    Log.d(TAG, "banner expired,dispose old one");
                }
            }
            item.visible = true;

            if (item.banner == null) {
                //重新加载banner广告
                // The banner container, not the whole overlay, is what hiding a banner hides.
                item.eventsHandler = new BannerADEventsHandler(cordova, item, (LinearLayout) GetBannerContainer(), getBannerADType());
                try{
                    BannerADBase banner = createBanner();
                    if (banner==null){
                        return;
                    }

                    // The adapter can read the banner container through its GetBannerContainer.
                    banner.mBannerContainer = GetBannerContainer();

                    item.banner = banner;
                    item.banner.setParameters(this, placementID, uiName, item.eventsHandler);
                    item.banner.Load();

                    Log.d(TAG, "load new banner");
                }catch (Exception ex){
                    // Goes through the load failure, so the next ShowBanner starts a new load.
                    item.eventsHandler.onLoadFailed(AD_ERROR_CODE_ERROR, ex.getMessage());
                    return;
                }
            } else {
                //直接显示广告
                if (item.loaded) {
                    // Without loaded, a load is still running and onLoadSuccess will show the
                    // banner.
                    item.eventsHandler.showBanner(GetADContainer());
                }
            }
        }
    }

    /**
     * Clears visible before hiding so a load that finishes later does not show the banner. The
     * adapter is kept for reuse.
     */
    void HideBanner(String placementID) {
        if (placementID==null){
            return;
        }

        BannerCacheItem item = mBannerCache.get(placementID);
        if (item == null) {
            return;
        }
        if (!item.visible) {
            return;
        }

        item.visible = false;
        item.eventsHandler.hideBanner();
    }

    /**
     * Created once per plugin instance as a full-screen layout laid over the activity content with
     * addContentView. Splash ads and the banner container live in it.
     */
    private LinearLayout GetADContainer() {
        if (mADContainer != null) {
            return mADContainer;
        }

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        LinearLayout container = new LinearLayout(cordova.getContext());
        params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        mADContainer = container;
        cordova.getActivity().addContentView(container, params);
        return mADContainer;
    }
    /**
     * A wrap-content child of the overlay, centered at the bottom. SHOW-type banners are hidden by
     * hiding this container.
     */
    private ViewGroup GetBannerContainer() {
        LinearLayout container = mBannerContainer;
        if (container != null) {
            return container;
        }
        LinearLayout parent = GetADContainer();

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        container = new LinearLayout(cordova.getContext());
        params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        parent.addView(container, params);
        return mBannerContainer = container;
    }

    /**
     * Common adapter state that setParameters sets before Load or Show. Adapters report SDK events
     * through mCallback, which is either a cache item's events handler or a local handler.
     */
    private static class SDKADAdapterBase {
        protected CordovaInterface cordova;
        protected ADPluginBase plugin;
        protected IADEventsHandler mCallback;
        protected  String mUIName;
        protected String mPlacementID;
        public void setParameters(ADPluginBase plugin, String placementID, String uiname, IADEventsHandler callback) {
            this.plugin = plugin;
            this.cordova = plugin.cordova;
            mPlacementID = placementID;
            mCallback = callback;
            mUIName = uiname;
        }
    }

    /**
     * mBannerContainer is private, but ShowBanner assigns it, which Java allows within the
     * enclosing class.
     */
    public abstract static class BannerADBase extends SDKADAdapterBase{
        private ViewGroup mBannerContainer;

        protected abstract void Load();
        protected abstract void Show();
        protected abstract View getBannerView();
        /**
         * When hasOnShowEvent returns false, the handler calls onShow itself after showing.
         */
        protected abstract boolean hasOnShowEvent();
        protected abstract void Dispose();

        protected ViewGroup GetBannerContainer() {
            return mBannerContainer;
        }
    }
    public abstract static class InterstitialADBase extends SDKADAdapterBase
    {
        protected abstract void Load();
        protected abstract void Show();
        protected abstract void Dispose();
    }
    public abstract static class RewardedVideoADBase extends SDKADAdapterBase
    {
        protected abstract void Load();
        protected abstract void Show();
        protected abstract void Dispose();
    }
    /**
     * Has no Load; Show receives the overlay container from GetADContainer.
     */
    public abstract static class SplashADBase extends SDKADAdapterBase
    {
        protected abstract void Show(ViewGroup container);
        protected abstract void Dispose();
    }
    /**
     * Unlike the other adapter bases, this is an inner class, so each instance needs an enclosing
     * plugin, which createNative provides.
     */
    public abstract class NativeADBase extends SDKADAdapterBase
    {
        protected abstract void Load();
        protected abstract void notifyADShow();
        protected abstract void notifyADClick();
        protected abstract void notifyADClose();
    }

    /**
     * Interstitial state per placement. loadCallbacks wait on the current load and
     * completeCallback on the current play. playAfterLoaded means a play was requested, and shown
     * that Show has been called.
     */
    private static class InterstitialCacheItem
    {
        String placementID;
        List<CallbackContext> loadCallbacks=new ArrayList<CallbackContext>();
        boolean loaded;
        boolean playAfterLoaded;
        boolean shown;
        boolean rewarded;
        InterstitialADBase Interstitial;
        InterstitialADEventsHandler eventsHandler;
        CallbackContext completeCallback;
    }
    /**
     * The same fields as InterstitialCacheItem plus the play timeout timer, which is non-null only
     * while a play request waits for loading.
     */
    private static class VideoCacheItem
    {
        String placementID;
        List<CallbackContext> loadCallbacks=new ArrayList<CallbackContext>();
        boolean loaded;
        boolean playAfterLoaded;
        boolean shown;
        boolean rewarded;
        RewardedVideoADBase videoAD;
        VideoADEventsHandler eventsHandler;
        CallbackContext completeCallback;
        Timer showTimeoutTimer;
    }

    /**
     * Events that adapters report back. The interstitial, video, banner and splash handlers map
     * onClose() onto onClose with whether the ad was clicked.
     */
    public interface IADEventsHandler {

        void onLoadSuccess();
        void onLoadFailed(int errcode,String errmsg);

        void onShow();
        void onShowFailed(int errcode,String errmsg);

        //普通广告，视频广告
        void onClose(boolean reward);
        void onClick();

        //开屏广告
        void onClose();
    }

    private interface INativeADLoadedEvents{
        void onLoadSuccess(NativeADBase ad);
        void onLoadFailed(String errmsg);
    }

    /**
     * Drops queued calls without answering them and hides the last banner shown.
     */
    @Override
    public void onReset() {

        super.onReset();
        mExecQueue = null;
        HideBanner(mBannerPlacementID);
    }

    /**
     * Subclasses call this once their SDK is ready. Only the first call in the process acts: it
     * shows the startup splash and replays queued calls one at a time, but only after that splash
     * closes or fails.
     */
    protected final void OnInitSuccess(){
        if (sSDKInitialized){
            return;
        }
        sSDKInitialized = true;
        TryShowSplashAD(new Runnable() {
            @Override
            public void run() {
                if (mExecQueue!=null) {
                    InvokeNextQueuedExecItem();
                }
            }
        });

    }

    private void InvokeNextQueuedExecItem() {
        // onReset may have dropped the queue while this step was posted.
        final ExecQueueItem item = mExecQueue != null ? mExecQueue.poll() : null;
        if (item==null){
            mExecQueue = null;
            return;
        }

        // Each call is posted separately, and the next item is taken only after it returns, which
        // keeps arrival order.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                try {
                    // sSDKInitialized is already true, so the call runs instead of being queued
                    // again. Bad arguments are answered as Cordova answers them; other exceptions
                    // are ignored so the rest of the queue still runs.
                    ADPluginBase.this.execute(item.action, item.args, item.callbackContext);
                } catch (JSONException ex) {
                    item.callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.JSON_EXCEPTION));
                } catch (Exception ex) {
                }
                InvokeNextQueuedExecItem();
            }
        });
    }

    //报告广告收入
    protected final void reportRevenue(String placementID, String currency, String ad_source, String ad_format, double revenue){
    }
}
