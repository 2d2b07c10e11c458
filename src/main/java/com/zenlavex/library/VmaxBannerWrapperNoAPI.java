/*
 * Shows one banner at a time over an activity's content view. It uses a cached VmaxAdView when its
 * ad is ready or started; otherwise it shows a local image on a dark backdrop, and tapping the
 * image opens a store page for a given package. All state is static and shared, so init must run
 * first to supply the activity, ad key, image resource and gravity. showBanner creates the ad view
 * on first use and then picks online or offline; hideBanner clears the isBannerShouldShow flag and
 * hides all three views. A one-second timer started by init re-applies gravity, sizes the backdrop
 * and stops the two banners from overlapping, posting its work through runOnUiThread.
 */
package com.zenlavex.library;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.zenlavex.wrapper.CreativeWrapper;
import com.vmax.android.ads.api.VmaxAdView;
import com.vmax.android.ads.common.VmaxAdListener;
import com.vmax.android.ads.exception.VmaxAdError;

import java.util.Timer;
import java.util.TimerTask;

public class VmaxBannerWrapperNoAPI {
    /**
     * Host activity from the last init; while it is null, showBanner, hideBanner and the view
     * updates in changeBannerToTop and changeBannerToBottom do nothing.
     */
    private static Activity activity;
    /**
     * Null until createBanner runs, and set back to null when init gets a different activity, so
     * the next showBanner builds a view inside the new activity's content.
     */
    public static VmaxAdView vmaxBannerAdViewNoApi = null;
    /**
     * Kept as fields so quickFixScheduler and the gravity setters can change gravity on the same
     * params objects the views were added with.
     */
    private static FrameLayout.LayoutParams bannerBackdropParams, bannerOfflineParams, bannerOnlineParams;
    private static ImageButton bannerBackdrop, bannerOffline;

    /**
     * Read only when a VmaxAdView is constructed, so a new key has no effect on an ad view that
     * already exists.
     */
    private static String BANNER_KEY = "";
    /**
     * Vertical gravity combined with CENTER for every banner view; set by init and by the two
     * gravity setters.
     */
    private static int BANNER_GRAVITY = Gravity.TOP;
    public static int BANNER_OFFLINE;

    /**
     * The caller's wish to see a banner. showOfflineBannerAds sets it and hideBannerAds clears it,
     * and the ad listener, checkBackdrop and the scheduler check it before acting.
     */
    public static boolean isBannerShouldShow = false;
    /**
     * True once showOnlineBannerAds displays the ad. While it is set, the scheduler keeps the
     * offline image hidden and onAdReady does not switch banners again.
     */
    private static boolean isShowingOnlineAds = false;
    private static boolean isUsed = false;

    public static int offlineEN;
    public static int offlineID;
    /**
     * Only one repeating scheduler runs at a time, because init cancels the previous timer before
     * it makes a new one.
     */
    private static Timer timer;


    /**
     * Must run before anything else, because every other method depends on activity and the params
     * set here. Each call adds a new backdrop and image to the content view and replaces the
     * repeating timer. A new activity also gets its own ad view on the next showBanner.
     */
    public static void init(final Activity act, String bannerKey, final int bannerOfflineID, final String offlinePackageName, final int bannerGravity) {
        // The old ad view lives in the previous activity's content, so it is dropped and the
        // online flag is reset.
        if (act != activity) {
            vmaxBannerAdViewNoApi = null;
            isShowingOnlineAds = false;
        }
        activity = act;
        BANNER_KEY = bannerKey;
        BANNER_GRAVITY = bannerGravity;
        offlineID = bannerOfflineID;

        BANNER_OFFLINE = offlineID;

        bannerOfflineParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL);
        bannerBackdropParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL);

        // ORing with CENTER keeps the vertical choice and adds horizontal centering. TOP (0x30) |
        // CENTER (0x11) gives 0x31, which is TOP | CENTER_HORIZONTAL, because CENTER_VERTICAL's
        // bit is already part of TOP and BOTTOM.
        bannerOfflineParams.gravity = bannerGravity | Gravity.CENTER;
        bannerBackdropParams.gravity = bannerGravity | Gravity.CENTER;


        bannerBackdrop = new ImageButton(activity);
        // A half-transparent black strip (alpha 150 of 255) across the full width, shown behind
        // the banner.
        bannerBackdrop.setBackgroundColor(Color.argb(150, 0, 0, 0));
        bannerBackdrop.setVisibility(View.GONE);
        bannerBackdrop.invalidate();

        // The backdrop is added before the image and the ad view, so those later children of the
        // content frame draw on top of it.
        activity.addContentView(bannerBackdrop, bannerBackdropParams);

        bannerOffline = new ImageButton(activity);
        bannerOffline.setBackgroundResource(BANNER_OFFLINE);
        bannerOffline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // offlinePackageName is captured here, so each init's image opens the package
                // given to that call.
                openOtherApp(offlinePackageName);
            }
        });
        activity.addContentView(bannerOffline, bannerOfflineParams);
        bannerOffline.setVisibility(View.GONE);
        TimerTask ttask = new TimerTask() {
            @Override
            public void run() {

                quickFixScheduler();
            }
        };
        if (timer != null)
            timer.cancel();
        timer = new Timer();
        // First tick one second after init, then one every second.
        timer.schedule(ttask, 1000, 1000);
    }


    /**
     * runOnUiThread runs its Runnable at once when called on the UI thread. When showBanner calls
     * this method, the view therefore exists before showBannerAds checks it. Its ad has not been
     * cached yet, so that first show falls back to the offline image.
     */
    private static void createBanner() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                vmaxBannerAdViewNoApi = new VmaxAdView(activity, BANNER_KEY, VmaxAdView.UX_BANNER);
                FrameLayout.LayoutParams bannerAdLayout = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                bannerAdLayout.gravity = BANNER_GRAVITY | Gravity.CENTER;
                // Added after the offline views, so the ad draws above them.
                activity.addContentView(vmaxBannerAdViewNoApi, bannerAdLayout);
                vmaxBannerAdViewNoApi.setVisibility(View.GONE);
                vmaxBannerAdViewNoApi.setAdListener(new VmaxAdListener() {
                    @Override
                    public void onAdClose() {

                    }

                    @Override
                    public void onAdError(VmaxAdError error) {
                        // A failed load leaves the ad view not ready, so this call shows the
                        // offline image as long as a banner is still wanted.
                        if (isBannerShouldShow)
                            showOfflineBannerAds();
                    }

                    @Override
                    public void onAdMediaEnd(boolean isClicked, long duration) {

                    }

                    @Override
                    public void onAdRefresh() {
                        super.onAdRefresh();
                    }

                    @Override
                    public void onAdView(int nowPosition) {
                        super.onAdView(nowPosition);
                        if (isBannerShouldShow && !isShowingOnlineAds) {
                        }
                    }


                    @Override
                    public void onAdReady(VmaxAdView ad) {
                        // Switches from the offline image to the newly ready ad. hideBanner clears
                        // the flags and hides every view. showBanner then sets isBannerShouldShow
                        // again through showOfflineBannerAds, and because the ad is now ready it
                        // takes the online path.
                        if (isBannerShouldShow && !isShowingOnlineAds) {
                            hideBanner();
                            showBanner();
                        }
                    }
                });
                // Starts loading in the background; the outcome arrives through onAdReady or
                // onAdError.
                vmaxBannerAdViewNoApi.cacheAd();
                isUsed = false;
            }
        });
    }

    /**
     * Despite its name, this method makes the online-or-offline choice. The flag is set on the
     * calling thread before the UI work is posted.
     */
    private static void showOfflineBannerAds() {
        isBannerShouldShow = true;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (vmaxBannerAdViewNoApi != null && (vmaxBannerAdViewNoApi.getAdState() == VmaxAdView.AdState.STATE_AD_READY
                        || vmaxBannerAdViewNoApi.getAdState() == VmaxAdView.AdState.STATE_AD_STARTED)) {

                    hideOfflineBannerAds();
                    showOnlineBannerAds();
                } else {
                    isShowingOnlineAds = false;
                    if (bannerOffline != null) {
                        bannerOffline.setBackgroundResource(BANNER_OFFLINE);
                        bannerOffline.setVisibility(View.VISIBLE);
                    }
                    if (bannerBackdrop != null) {
                        // Sizes the offline image to a 728x90 shape at 11% of screen height. The
                        // integer division runs first: with a height of 1920, onePercent = 19,
                        // bannerHeight = 209, scale ≈ 2.322 and the width is 1690. Any height from
                        // 1900 to 1999 gives the same result.
                        int nw = 728;
                        int nh = 90;
                        DisplayMetrics dm = new DisplayMetrics();
                        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
                        int height = dm.heightPixels;
                        float onePercent = (height / 100);
                        float bannerHeight = onePercent*11;
                        float scale = bannerHeight / nh;
                        float bannerWidth = nw * scale;
                        // The backdrop keeps its full width and takes the image's height, so the
                        // image sits on a dark strip.
                        bannerBackdrop.setVisibility(View.VISIBLE);
                        ViewGroup.LayoutParams params = bannerBackdrop.getLayoutParams();
                        params.height = (int) bannerHeight;

                        bannerBackdrop.setLayoutParams(params);
                        bannerBackdrop.invalidate();
                        bannerOffline.getLayoutParams().height = (int) bannerHeight;
                        bannerOffline.getLayoutParams().width = (int) bannerWidth;



                    }
                }
            }
        });
    }


    /**
     * Does anything only when the view exists, is not yet visible and holds a ready or started ad.
     * Calling it again while the ad is showing does nothing.
     */
    private static void showOnlineBannerAds() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (vmaxBannerAdViewNoApi != null &&
                        vmaxBannerAdViewNoApi.getVisibility() != View.VISIBLE) {
                    if (vmaxBannerAdViewNoApi.getAdState() == VmaxAdView.AdState.STATE_AD_READY
                            || vmaxBannerAdViewNoApi.getAdState() == VmaxAdView.AdState.STATE_AD_STARTED) {
                        isShowingOnlineAds = true;
                        isUsed = true;
                        vmaxBannerAdViewNoApi.showAd();
                        vmaxBannerAdViewNoApi.setVisibility(View.VISIBLE);
                        // This also hides the backdrop; checkBackdrop shows it again later at the
                        // ad's height.
                        hideOfflineBannerAds();
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (bannerBackdrop != null) {
                                    // A one-shot local timer that cancels itself inside its task,
                                    // so its thread ends after the single run.
                                    final Timer timer = new Timer();
                                    TimerTask ttask = new TimerTask() {
                                        @Override
                                        public void run() {
                                            checkBackdrop();
                                            timer.cancel();
                                        }
                                    };
                                    // getHeight returns 0 until the ad view has been laid out, so
                                    // the height is read after a delay instead of right after it
                                    // is made visible.
                                    timer.schedule(ttask, 1500);
                                }
                            }
                        });

                    }

                }
            }
        });

    }

    /**
     * Runs only while a banner is wanted, so a hideBanner during the delay keeps the backdrop
     * hidden. When there is no ad view, the backdrop keeps its previous height.
     */
    private static void checkBackdrop() {
        if (isBannerShouldShow) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (bannerBackdrop != null) {
                        bannerBackdrop.setVisibility(View.GONE);
                        bannerBackdrop.setVisibility(View.VISIBLE);
                        ViewGroup.LayoutParams params = bannerBackdrop.getLayoutParams();
                        if (vmaxBannerAdViewNoApi != null)
                            params.height = vmaxBannerAdViewNoApi.getHeight();
                        bannerBackdrop.setLayoutParams(params);
                        bannerBackdrop.invalidate();
                        bannerBackdrop.setVisibility(View.GONE);
                        bannerBackdrop.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }

    // Runs every second: re-applies gravity and keeps the online and offline banners from overlapping.
    private static void quickFixScheduler() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (bannerOffline != null) {
                    // Gravity is changed on the params object in place without setLayoutParams, so
                    // the change shows at the view's next layout pass.
                    bannerOfflineParams.gravity = BANNER_GRAVITY | Gravity.CENTER;
                }
                if (bannerBackdrop != null) {
                    bannerBackdropParams.gravity = BANNER_GRAVITY | Gravity.CENTER;
                }
                if (vmaxBannerAdViewNoApi != null) {
                    // The cast holds because createBanner added this view with
                    // FrameLayout.LayoutParams.
                    FrameLayout.LayoutParams bannerAdLayout = (FrameLayout.LayoutParams) vmaxBannerAdViewNoApi.getLayoutParams();
                    bannerAdLayout.gravity = BANNER_GRAVITY | Gravity.CENTER;
                }
                // Each tick while the ad is shown, the offline image is kept hidden and the
                // backdrop is resized to the ad view's current height.
                if (isShowingOnlineAds) {
                    if (bannerOffline != null) {
                        bannerOffline.setVisibility(View.GONE);
                    }
                    if (bannerBackdrop != null) {
                        bannerBackdrop.setVisibility(View.GONE);
                        bannerBackdrop.setVisibility(View.VISIBLE);
                        ViewGroup.LayoutParams params = bannerBackdrop.getLayoutParams();
                        if (vmaxBannerAdViewNoApi != null)
                            params.height = vmaxBannerAdViewNoApi.getHeight();
                        bannerBackdrop.setLayoutParams(params);
                        bannerBackdrop.invalidate();
                        bannerBackdrop.setVisibility(View.GONE);
                        bannerBackdrop.setVisibility(View.VISIBLE);
                    }
                }

                // Catches an ad that became visible after the caller hid the banner, for example
                // through onAdReady, and hides everything again.
                if (!isBannerShouldShow)
                    if (vmaxBannerAdViewNoApi != null && vmaxBannerAdViewNoApi.getVisibility() == View.VISIBLE) {
                        isShowingOnlineAds = false;
                        hideBannerAds();
                    }
                // When both banners are visible, only one is kept: the ad is hidden if
                // CreativeWrapper.hasInternetAccess() returns false, and the offline image is
                // hidden otherwise.
                if (vmaxBannerAdViewNoApi != null && bannerOffline != null && vmaxBannerAdViewNoApi.getVisibility() == View.VISIBLE && bannerOffline.getVisibility() == View.VISIBLE) {
                    if (!CreativeWrapper.hasInternetAccess())
                        vmaxBannerAdViewNoApi.setVisibility(View.GONE);
                    else bannerOffline.setVisibility(View.GONE);
                }
            }
        });

    }

    private static void showBannerAds() {
        if (activity != null) {
            showOfflineBannerAds();
        }
    }


    /**
     * Hides only the offline views and leaves both flags unchanged.
     */
    private static void hideOfflineBannerAds() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (bannerOffline != null)
                    bannerOffline.setVisibility(View.GONE);
                if (bannerBackdrop != null)
                    bannerBackdrop.setVisibility(View.GONE);
            }
        });
    }

    private static void hideBannerAds() {
        if (activity != null) {
            // The flags are cleared on the calling thread before the hide is posted, so the
            // listener and the scheduler see the hidden state at once. The ad view is kept for the
            // next showBanner to reuse.
            isBannerShouldShow = false;
            isShowingOnlineAds = false;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (vmaxBannerAdViewNoApi != null)
                        vmaxBannerAdViewNoApi.setVisibility(View.GONE);
                    if (bannerOffline != null)
                        bannerOffline.setVisibility(View.GONE);
                    if (bannerBackdrop != null)
                        bannerBackdrop.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Tries the store app's market scheme first. If no activity handles it, startActivity throws
     * ActivityNotFoundException and the same package page is opened as a web address instead.
     */
    private static void openOtherApp(String appPackageName) {
        if (activity != null) {
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
            } catch (ActivityNotFoundException anfe) {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
            }
        }
    }

    public static void setDataEN(int dataEN) {
        offlineEN = dataEN;
    }


    /**
     * Requires init. The ad view is created only when none exists, so repeated calls reuse the
     * cached view.
     */
    public static void showBanner() {
        if (activity != null) {

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    if (vmaxBannerAdViewNoApi == null) {
                        createBanner();
                    }
                    showBannerAds();
                }
            });
        }
    }

    public static void hideBanner() {
        if (activity != null) {

            hideBannerAds();
        }
    }

    /**
     * BANNER_GRAVITY is updated even without an activity, but a later init overwrites it with its
     * own gravity argument. TOP | CENTER_HORIZONTAL equals the 0x31 the scheduler writes, so the
     * scheduler's next tick keeps this placement.
     */
    public static void changeBannerToTop() {
        BANNER_GRAVITY = Gravity.TOP;
        if (activity != null) {

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (bannerOfflineParams != null && bannerBackdropParams != null) {
                        bannerOfflineParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
                        bannerBackdropParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
                        // setLayoutParams asks for a new layout, so the move shows at once instead
                        // of waiting for the scheduler.
                        bannerOffline.setLayoutParams(bannerOfflineParams);
                        bannerOffline.invalidate();
                        bannerBackdrop.setLayoutParams(bannerBackdropParams);
                        bannerBackdrop.invalidate();
                    }
                    if (vmaxBannerAdViewNoApi != null) {
                        FrameLayout.LayoutParams bannerAdLayout = (FrameLayout.LayoutParams) vmaxBannerAdViewNoApi.getLayoutParams();
                        bannerAdLayout.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;

                        vmaxBannerAdViewNoApi.setLayoutParams(bannerAdLayout);
                        vmaxBannerAdViewNoApi.invalidate();
                    }
                }
            });
        }
    }

    /**
     * Mirrors changeBannerToTop with BOTTOM: 0x50 | CENTER_HORIZONTAL, the same value BOTTOM |
     * CENTER gives in the scheduler.
     */
    public static void changeBannerToBottom() {
        BANNER_GRAVITY = Gravity.BOTTOM;
        if (activity != null) {

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (bannerOfflineParams != null && bannerBackdropParams != null) {
                        bannerOfflineParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                        bannerBackdropParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                        bannerOffline.setLayoutParams(bannerOfflineParams);
                        bannerOffline.invalidate();
                        bannerBackdrop.setLayoutParams(bannerBackdropParams);
                        bannerBackdrop.invalidate();
                    }
                    if (vmaxBannerAdViewNoApi != null) {
                        FrameLayout.LayoutParams bannerAdLayout = (FrameLayout.LayoutParams) vmaxBannerAdViewNoApi.getLayoutParams();
                        bannerAdLayout.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;

                        vmaxBannerAdViewNoApi.setLayoutParams(bannerAdLayout);
                        vmaxBannerAdViewNoApi.invalidate();
                    }
                }
            });
        }
    }


}
