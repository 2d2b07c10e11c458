/*
 * Robolectric tests of VmaxBannerWrapperNoAPI inside a fresh Activity's content frame, using the
 * stub VmaxAdView and a network that can be switched off. init appends a backdrop and an offline
 * image to the frame, which the helper finds by position, while the ad view is read from the
 * wrapper's static field. Several tests cover a repeating scheduler in the wrapper that re-applies
 * visibility and gravity: they disturb a view and then wait with MainThread.runUntil until the
 * scheduler puts it back.
 */
package com.zenlavex.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.zenlavex.example.GameNative;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"com.zenlavex.library", "com.zenlavex.wrapper"},
        shadows = {GameNative.class, ShadowCreativeWrapper.class})
public class VmaxBannerWrapperNoAPITest {

    private Activity activity;
    private ViewGroup content;
    private View backdrop, offline;

    @Before
    public void setUp() {
        ShadowCreativeWrapper.online = true;
        // The field is static, so it is cleared so that no ad view from an earlier test's Activity
        // carries into this one.
        VmaxBannerWrapperNoAPI.vmaxBannerAdViewNoApi = null;
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        content = activity.findViewById(android.R.id.content);
    }

    private void init(String adspotKey) {
        VmaxBannerWrapperNoAPI.init(activity, adspotKey, android.R.color.holo_blue_dark, "com.example.game", Gravity.BOTTOM);
        // Hiding right after init gives every test a known hidden starting point before it calls
        // showBanner.
        VmaxBannerWrapperNoAPI.hideBanner();
        // This relies on init adding the backdrop and then the offline image as the last two
        // children of the content frame.
        backdrop = content.getChildAt(content.getChildCount() - 2);
        offline = content.getChildAt(content.getChildCount() - 1);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View ad() {
        return VmaxBannerWrapperNoAPI.vmaxBannerAdViewNoApi;
    }

    @Test
    public void initAddsTheBackdropAndTheOfflineImageHidden() {
        int before = content.getChildCount();
        // An empty adspot key makes the stub ad fail, so the offline image is what showBanner can
        // show.
        init("");
        assertEquals(before + 2, content.getChildCount());
        assertEquals(View.GONE, backdrop.getVisibility());
        assertEquals(View.GONE, offline.getVisibility());
    }

    @Test
    public void withoutAnAdTheOfflineImageShowsAt11PercentOfTheScreenIn728x90() {
        init("");
        VmaxBannerWrapperNoAPI.showBanner();
        idle();

        assertEquals(View.GONE, ad().getVisibility());
        assertEquals(View.VISIBLE, offline.getVisibility());
        assertEquals(View.VISIBLE, backdrop.getVisibility());
        // The division is done first: for a height of 850 pixels, 850 / 100 = 8, so the height is
        // 88 and not 93. The width is then 728 * (88 / 90f) = 711.8, truncated to 711.
        int height = activity.getResources().getDisplayMetrics().heightPixels / 100 * 11;
        assertEquals(height, offline.getLayoutParams().height);
        assertEquals((int) (728 * (height / 90f)), offline.getLayoutParams().width);
        assertEquals(height, backdrop.getLayoutParams().height);
    }

    @Test
    public void aReadyAdReplacesTheOfflineImageAndTheBackdropTakesItsHeight() throws Exception {
        init("adspot");
        VmaxBannerWrapperNoAPI.showBanner();
        // Right after showBanner, before idle runs the ad's ready answer, the offline image is
        // shown in its place.
        assertEquals(View.VISIBLE, offline.getVisibility());
        idle();

        assertEquals(View.VISIBLE, ad().getVisibility());
        assertEquals(View.GONE, offline.getVisibility());
        // The ad gets a non-zero height only after layout, and the backdrop copies it later, so
        // this polls instead of checking once.
        MainThread.runUntil("backdrop behind the ad", () -> backdrop.getVisibility() == View.VISIBLE
                && ad().getHeight() > 0 && backdrop.getLayoutParams().height == ad().getHeight());
    }

    @Test
    public void aRecreatedActivityGetsItsOwnAdView() throws Exception {
        init("adspot");
        VmaxBannerWrapperNoAPI.showBanner();
        idle(); // the online ad shows in the first window

        activity = Robolectric.buildActivity(Activity.class).setup().get();
        content = activity.findViewById(android.R.id.content);
        VmaxBannerWrapperNoAPI.init(activity, "adspot", android.R.color.holo_blue_dark, "com.example.game", Gravity.BOTTOM);
        backdrop = content.getChildAt(content.getChildCount() - 2);
        FrameLayout.LayoutParams backdropParams = (FrameLayout.LayoutParams) backdrop.getLayoutParams();
        // Gravity is set to a value the wrapper does not use, so seeing it change proves that the
        // scheduler has run for the new window.
        backdropParams.gravity = Gravity.NO_GRAVITY;
        MainThread.runUntil("a scheduler run", () -> backdropParams.gravity != Gravity.NO_GRAVITY);
        assertEquals(View.GONE, backdrop.getVisibility()); // nothing shown in the new window yet

        VmaxBannerWrapperNoAPI.showBanner();
        idle();
        // assertSame shows that the static ad view has moved into the second Activity's frame.
        assertSame(content, ad().getParent());
        assertEquals(View.VISIBLE, ad().getVisibility());
    }

    @Test
    public void hideBannerHidesAllAndTheSchedulerHidesALateAd() throws Exception {
        init("adspot");
        VmaxBannerWrapperNoAPI.showBanner();
        idle();
        VmaxBannerWrapperNoAPI.hideBanner();
        assertEquals(View.GONE, ad().getVisibility());
        assertEquals(View.GONE, offline.getVisibility());
        assertEquals(View.GONE, backdrop.getVisibility());

        // Making the ad visible after hiding acts like an ad that appears late, which the
        // scheduler must hide again.
        ad().setVisibility(View.VISIBLE);
        MainThread.runUntil("late ad hidden", () -> ad().getVisibility() == View.GONE);
    }

    @Test
    public void theSchedulerKeepsTheOfflineImageOnlyWithoutNetwork() throws Exception {
        init("");
        VmaxBannerWrapperNoAPI.showBanner();
        idle();

        ad().setVisibility(View.VISIBLE); // an ad that shows over the offline image
        // While online, the scheduler hides the offline image in favour of the visible ad.
        MainThread.runUntil("online ad kept", () -> offline.getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, ad().getVisibility());

        ShadowCreativeWrapper.online = false;
        // When offline, both views are visible, and the scheduler must hide the ad and keep the
        // offline image.
        offline.setVisibility(View.VISIBLE);
        MainThread.runUntil("offline image kept", () -> ad().getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, offline.getVisibility());
    }

    @Test
    public void theBannerMovesToAnEdgeAndStaysThere() throws Exception {
        init("adspot");
        VmaxBannerWrapperNoAPI.showBanner();
        idle();

        VmaxBannerWrapperNoAPI.changeBannerToTop();
        for (View view : new View[] {backdrop, offline, ad()}) {
            // All three views must carry the edge, and CENTER_HORIZONTAL is added by the wrapper.
            assertEquals(Gravity.TOP | Gravity.CENTER_HORIZONTAL, ((FrameLayout.LayoutParams) view.getLayoutParams()).gravity);
        }
        FrameLayout.LayoutParams adParams = (FrameLayout.LayoutParams) ad().getLayoutParams();
        // Moving the ad back to the bottom checks that the scheduler re-applies the chosen edge.
        adParams.gravity = Gravity.BOTTOM;
        MainThread.runUntil("edge kept", () -> adParams.gravity == (Gravity.TOP | Gravity.CENTER_HORIZONTAL));

        VmaxBannerWrapperNoAPI.changeBannerToBottom();
        for (View view : new View[] {backdrop, offline, ad()}) {
            assertEquals(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, ((FrameLayout.LayoutParams) view.getLayoutParams()).gravity);
        }
    }

    @Test
    public void tappingTheOfflineImageOpensTheStore() {
        init("");
        // With checkActivities on, startActivity throws for an intent that nothing resolves, so
        // only the intents registered below can start.
        shadowOf(activity.getApplication()).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.example.game"));
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(web, new ResolveInfo());
        // Only the web link resolves at this point, so the tap opens it.
        offline.performClick();
        assertEquals(web.getData(), shadowOf(activity).getNextStartedActivity().getData());

        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.example.game"));
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(market, new ResolveInfo());
        offline.performClick();
        assertEquals(market.getData(), shadowOf(activity).getNextStartedActivity().getData());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
