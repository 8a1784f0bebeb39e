/*
 * Checks how showBanner and hideBanner treat the banner view under both BannerADType preferences,
 * and how bannerType 2 with a uiName draws. Each test starts a Page with the type in the intent
 * and idles past the SDK init. It then compares the TextView shown for banner1 across show, hide
 * and show again: the same object means the banner was reused without a load, a different one
 * means it was loaded again.
 */
package cordova.plugins.ads;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cordova.plugins.ads.example.Page;

@RunWith(RobolectricTestRunner.class)
public class BannerTest {
    private Page start(int bannerADType) {
        Page page = new Page(new Intent().putExtra("BannerADType", bannerADType));
        // 1000 ms is past INIT_DELAY_MS, so later calls are handled at once rather than held.
        page.idle(1000);
        return page;
    }

    private static TextView show(Page page, String banner) throws Exception {
        page.exec("showBanner", "[{\"adUnitId\": \"banner1\", " + banner + "}]");
        // Runs the posted load result, after which the banner is in its container.
        page.idle(0);
        return page.shown("banner1");
    }

    private static void showHideShow(Page page) throws Exception {
        TextView banner = show(page, "\"bannerType\": 1");
        assertNotNull(banner);
        page.exec("hideBanner", "[]");
        page.idle(0);
        assertNull(page.shown("banner1"));
        // assertSame: a show within cacheTTL gives back the very view the first show made.
        assertSame(banner, show(page, "\"bannerType\": 1"));
    }

    @Test
    public void a_SHOW_banner_is_hidden_and_shown_again_without_a_load() throws Exception {
        showHideShow(start(ADPluginBase.BANNER_AD_TYPE_SHOW));
    }

    @Test
    public void a_VIEW_banner_is_hidden_and_shown_again_without_a_load() throws Exception {
        showHideShow(start(ADPluginBase.BANNER_AD_TYPE_VIEW));
    }

    @Test
    public void a_banner_past_its_cacheTTL_is_reloaded_on_the_next_show() throws Exception {
        Page page = start(ADPluginBase.BANNER_AD_TYPE_SHOW);
        // cacheTTL 1 is one second; this is the view from the first load.
        TextView banner = show(page, "\"cacheTTL\": 1");
        page.exec("hideBanner", "[]");
        // 1100 ms of real time passes the 1 s cacheTTL; the looper clock is not moved.
        Thread.sleep(1100);
        TextView reloaded = show(page, "\"cacheTTL\": 1");
        assertNotNull(reloaded);
        // A different view object shows that the banner was loaded again.
        assertNotSame(banner, reloaded);
    }

    @Test
    public void bannerType_2_loads_a_native_ad_that_draws_itself() throws Exception {
        Page page = start(ADPluginBase.BANNER_AD_TYPE_SHOW);
        page.exec("showBanner", "[{\"adUnitId\": \"native1\", \"bannerType\": 2, \"uiName\": \"card\"}]");
        page.idle(0);
        // The native view's text is the placement id followed by the uiName in brackets.
        assertNotNull(page.shown("native1 (card)"));
    }
}
