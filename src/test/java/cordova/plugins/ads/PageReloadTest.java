/*
 * Checks what reloading the page does to plugin state, with Page.load standing for the reload and
 * looper steps deciding how far init has gone. Calls still held for the SDK are dropped, including
 * calls made just before a reload that comes while the held calls are being replayed. A banner on
 * screen is taken off by the reload.
 */
package cordova.plugins.ads;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cordova.plugins.ads.example.Page;

@RunWith(RobolectricTestRunner.class)
public class PageReloadTest {
    @Test
    public void a_page_reload_drops_queued_calls_and_hides_the_banner() throws Exception {
        Page page = new Page(new Intent());
        String dropped = page.exec("preloadVideo", "[\"video1\"]");
        // Reloads while the SDK is still starting, so the first preload is still held.
        page.load();
        page.exec("preloadVideo", "[\"video1\"]");
        String droppedInReplay = page.exec("preloadVideo", "[\"video2\"]");
        // Nothing is due yet, as init is still ahead on the clock; runOneTask below moves to it
        // and runs only that task.
        page.idle(0);
        shadowOf(Looper.getMainLooper()).runOneTask(); // the SDK is ready and the replay has begun
        // The second reload comes while the replay is under way; the test expects video2's call,
        // made before it, never to be answered.
        page.load();
        page.idle(1000);
        // Even after 1000 ms more, neither dropped call has an answer.
        assertNull(page.answer(dropped));
        assertNull(page.answer(droppedInReplay));

        page.exec("showBanner", "[{\"adUnitId\": \"banner1\"}]");
        page.idle(0);
        assertNotNull(page.shown("banner1"));
        // A reload with banner1 on screen; after it the banner is no longer shown.
        page.load();
        page.idle(0);
        assertNull(page.shown("banner1"));
    }
}
