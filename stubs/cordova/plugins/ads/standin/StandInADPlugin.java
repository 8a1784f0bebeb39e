/*
 * STAND-IN: not a real ad network. A plain concrete ADPluginBase with the five adapters, so that
 * every job of the base class runs in a Cordova activity. Each ad is a plain view showing its
 * placement id: tapping it is a click, and full-screen ads carry a "Close" button. An empty
 * placement id fails the load, as a real network refuses an invalid unit.
 */
package cordova.plugins.ads.standin;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import cordova.plugins.ads.ADPluginBase;

public class StandInADPlugin extends ADPluginBase {
    public static final String TAG = "StandInAD";
    public static final int LOAD_ERROR_INVALID_PLACEMENT = 100;
    /** The SDK reports ready this long after the plugin starts. */
    public static final long INIT_DELAY_MS = 500;
    /** A video closed at least this long after it started playing earns its reward. */
    public static final long VIDEO_PLAY_MS = 3000;
    /** A splash closes itself after this long. */
    public static final long SPLASH_SHOW_MS = 3000;

    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());

    @Override
    protected void pluginInitialize() {
        sMainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                OnInitSuccess();
            }
        }, INIT_DELAY_MS);
    }

    @Override
    protected String getPluginName() {
        return TAG;
    }

    @Override
    protected int getBannerADType() {
        return preferences.getInteger("BannerADType", BANNER_AD_TYPE_SHOW);
    }

    @Override
    protected BannerADBase createBanner() {
        return new Banner();
    }

    @Override
    protected InterstitialADBase createInterstitial() {
        return new Interstitial();
    }

    @Override
    protected RewardedVideoADBase createVideo() {
        return new Video();
    }

    @Override
    protected SplashADBase createSplash() {
        return new Splash();
    }

    @Override
    protected NativeADBase createNative() {
        return new Native();
    }

    private static void load(String placementID, IADEventsHandler callback) {
        load(placementID, callback, null);
    }

    /** Posts the load's result, as an SDK answers later on the main thread; onLoaded runs first. */
    private static void load(final String placementID, final IADEventsHandler callback, final Runnable onLoaded) {
        sMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (placementID == null || placementID.isEmpty()) {
                    callback.onLoadFailed(LOAD_ERROR_INVALID_PLACEMENT, "invalid placement id");
                } else {
                    if (onLoaded != null) {
                        onLoaded.run();
                    }
                    callback.onLoadSuccess();
                }
            }
        });
    }

    /** The ad itself: a coloured label with the placement id, a tap on it being a click. */
    private static TextView adView(Context context, String placementID, int colour,
                                   final IADEventsHandler callback) {
        TextView view = new TextView(context);
        view.setText(placementID);
        view.setTextColor(Color.WHITE);
        view.setBackgroundColor(colour);
        view.setGravity(Gravity.CENTER);
        view.setMinHeight(150);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.onClick();
            }
        });
        return view;
    }

    /** A full-screen ad: the ad view above a "Close" button, which runs onClose. */
    private static LinearLayout fullScreen(Context context, String placementID, int colour,
                                           IADEventsHandler callback, final Runnable onClose) {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(Color.BLACK);
        layout.addView(adView(context, placementID, colour, callback),
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        Button close = new Button(context);
        close.setText("Close");
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClose.run();
            }
        });
        layout.addView(close);
        return layout;
    }

    /** Shows a full-screen ad over the activity's content. */
    private static View showFullScreen(Activity activity, String placementID, int colour,
                                       IADEventsHandler callback, Runnable onClose) {
        View view = fullScreen(activity, placementID, colour, callback, onClose);
        activity.addContentView(view, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        callback.onShow();
        return view;
    }

    private static void remove(View view) {
        if (view != null && view.getParent() != null) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    static class Banner extends BannerADBase {
        private View mView;

        @Override
        protected void Load() {
            load(mPlacementID, mCallback);
        }

        @Override
        protected void Show() {
            View view = getBannerView();
            if (view.getParent() == null) {
                GetBannerContainer().addView(view);
            }
        }

        @Override
        protected View getBannerView() {
            if (mView == null) {
                mView = adView(cordova.getActivity(), mPlacementID, Color.rgb(0, 90, 160), mCallback);
            }
            return mView;
        }

        @Override
        protected boolean hasOnShowEvent() {
            return false;
        }

        @Override
        protected void Dispose() {
            remove(mView);
            mView = null;
        }
    }

    static class Interstitial extends InterstitialADBase {
        private View mView;

        @Override
        protected void Load() {
            load(mPlacementID, mCallback);
        }

        @Override
        protected void Show() {
            mView = showFullScreen(cordova.getActivity(), mPlacementID, Color.rgb(120, 40, 140), mCallback,
                    new Runnable() {
                        @Override
                        public void run() {
                            mCallback.onClose();
                        }
                    });
        }

        @Override
        protected void Dispose() {
            remove(mView);
        }
    }

    static class Video extends RewardedVideoADBase {
        private View mView;
        private long mStartedAt;

        @Override
        protected void Load() {
            load(mPlacementID, mCallback);
        }

        @Override
        protected void Show() {
            mStartedAt = SystemClock.uptimeMillis();
            mView = showFullScreen(cordova.getActivity(), mPlacementID, Color.rgb(0, 120, 60), mCallback,
                    new Runnable() {
                        @Override
                        public void run() {
                            if (SystemClock.uptimeMillis() - mStartedAt >= VIDEO_PLAY_MS) {
                                mCallback.onClose(true);
                            } else {
                                mCallback.onClose();
                            }
                        }
                    });
        }

        @Override
        protected void Dispose() {
            remove(mView);
        }
    }

    static class Splash extends SplashADBase {
        private View mView;
        private final Runnable mClose = new Runnable() {
            @Override
            public void run() {
                sMainHandler.removeCallbacks(mClose);
                mCallback.onClose();
            }
        };

        @Override
        protected void Show(ViewGroup container) {
            mView = fullScreen(cordova.getActivity(), mPlacementID, Color.rgb(180, 90, 0), mCallback, mClose);
            container.addView(mView, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            mCallback.onShow();
            sMainHandler.postDelayed(mClose, SPLASH_SHOW_MS);
        }

        @Override
        protected void Dispose() {
            sMainHandler.removeCallbacks(mClose);
            remove(mView);
        }
    }

    class Native extends NativeADBase {
        private View mView;

        @Override
        protected void Load() {
            // Given a uiName, the ad draws itself at the bottom; else the page draws it.
            load(mPlacementID, mCallback, mUIName == null ? null : new Runnable() {
                @Override
                public void run() {
                    mView = adView(cordova.getActivity(), mPlacementID + " (" + mUIName + ")",
                            Color.rgb(150, 30, 30), mCallback);
                    cordova.getActivity().addContentView(mView, new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                            Gravity.BOTTOM));
                }
            });
        }

        @Override
        protected void notifyADShow() {
            Log.i(TAG, "impression " + mPlacementID);
            mCallback.onShow();
        }

        @Override
        protected void notifyADClick() {
            Log.i(TAG, "click " + mPlacementID);
            mCallback.onClick();
        }

        @Override
        protected void notifyADClose() {
            remove(mView);
            mCallback.onClose();
        }
    }
}
