/*
 * Checks that calls made before the SDK reports ready get no answer while it starts. Once it is
 * ready they are answered in the order they were made, a failing load included.
 */
package cordova.plugins.ads;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cordova.plugins.ads.example.Page;

/** Starts before the SDK is ready, as every test class starts in its own JVM. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void calls_made_before_the_SDK_is_ready_are_answered_in_order_once_it_is() throws Exception {
        Page page = new Page(new Intent());
        String first = page.exec("preloadVideo", "[\"video1\"]");
        String second = page.exec("preloadInterstitialAd", "[{\"adUnitId\": \"\"}]");
        // 100 ms is short of the 500 ms INIT_DELAY_MS, so both calls are still held.
        page.idle(100);
        assertEquals(Collections.emptyList(), page.answered());

        page.idle(1000);
        // answered lists ids by first answer, so this shows both were answered and in call order.
        assertEquals(Arrays.asList(first, second), page.answered());
        // The held interstitial call still fails with error 100 on the empty unit.
        assertEquals("error 100", page.answer(second));
    }
}
