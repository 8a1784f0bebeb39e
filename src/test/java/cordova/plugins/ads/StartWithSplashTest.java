/*
 * Checks that a splash unit already saved in the default shared preferences is shown as soon as
 * the SDK is ready. The test expects calls held from before that point to wait until the splash
 * closes and only then be answered.
 */
package cordova.plugins.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cordova.plugins.ads.example.Page;

@RunWith(RobolectricTestRunner.class)
public class StartWithSplashTest {
    @Test
    public void a_splash_unit_stored_by_an_earlier_run_shows_at_SDK_init_before_queued_calls() throws Exception {
        // The key joins a prefix with the plugin's name, StandInAD; commit writes it before the
        // activity starts.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("ads_splash_unit_id_StandInAD", "splash1").commit();
        Page page = new Page(new Intent());
        String queued = page.exec("preloadVideo", "[\"video1\"]");
        page.idle(1000);
        assertNotNull(page.shown("splash1"));
        // The held preload waits while the splash is up.
        assertNull(page.answer(queued));

        page.tap("Close");
        assertNull(page.shown("splash1"));
        // Closing the splash lets the held call through, and it answers ok.
        assertEquals("ok", page.answer(queued));
    }
}
