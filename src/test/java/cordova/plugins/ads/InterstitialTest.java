/*
 * Checks interstitial answers from a page whose SDK is ready. A preload answers ok, or error 100
 * for an empty unit, and preloading an ad already loaded answers ok. interstitialAd answers only
 * when the ad ends: ok if the ad was clicked before Close, -4 if it was just closed. A failed load
 * is answered and leaves later units working.
 */
package cordova.plugins.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

public class InterstitialTest extends ReadyPageTest {
    @Test
    public void preloadInterstitialAd_answers_ok_or_the_load_error() throws Exception {
        assertLoadAnswers("preloadInterstitialAd", "[{\"adUnitId\": \"interstitial1\"}]", "[{\"adUnitId\": \"\"}]", "error 100");
    }

    @Test
    public void preloadInterstitialAd_on_a_loaded_ad_answers_ok() throws Exception {
        page.exec("preloadInterstitialAd", "[{\"adUnitId\": \"interstitial1\"}]");
        // Lets the first load finish, so the second preload meets a loaded ad.
        page.idle(0);
        String again = page.exec("preloadInterstitialAd", "[{\"adUnitId\": \"interstitial1\"}]");
        // No idle before reading, so an ad already loaded is answered ok within the exec itself.
        assertEquals("ok", page.answer(again));
    }

    @Test
    public void interstitialAd_is_ok_closed_after_a_click_and_minus_4_on_a_plain_close() throws Exception {
        String clicked = page.exec("interstitialAd", "[{\"adUnitId\": \"interstitial1\"}]");
        // Runs the posted load, after which the ad is shown full screen.
        page.idle(0);
        // The tap on the ad view is a click, which makes the close that follows answer ok.
        page.tap("interstitial1");
        page.tap("Close");
        assertEquals("ok", page.answer(clicked));

        String closed = page.exec("interstitialAd", "[{\"adUnitId\": \"interstitial1\"}]");
        page.idle(0);
        page.tap("Close");
        // Closed with no click, so -4.
        assertEquals("error -4", page.answer(closed));
    }

    @Test
    public void interstitialAd_failing_its_load_is_answered_and_a_good_unit_still_shows() throws Exception {
        // An empty adUnitId fails the load with error 100.
        String failed = page.exec("interstitialAd", "[{\"adUnitId\": \"\"}]");
        page.idle(0);
        assertEquals("error 100", page.answer(failed));

        page.exec("interstitialAd", "[{\"adUnitId\": \"interstitial1\"}]");
        page.idle(0);
        // The earlier failure does not stop this unit from showing.
        assertNotNull(page.shown("interstitial1"));
    }
}
