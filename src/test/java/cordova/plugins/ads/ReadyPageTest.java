/*
 * Gives each subclass a new Page before every test, with the looper moved past the SDK init so
 * calls are handled at once. assertLoadAnswers is shared by the load actions of each ad kind,
 * which differ only in arguments and error text.
 */
package cordova.plugins.ads;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cordova.plugins.ads.example.Page;

/** Tests that start on the example page once the stand-in SDK is ready. */
@RunWith(RobolectricTestRunner.class)
public abstract class ReadyPageTest {
    protected Page page;

    @Before
    public void start() {
        page = new Page(new Intent());
        // 1000 ms is past the 500 ms INIT_DELAY_MS.
        page.idle(1000);
    }

    /** The load action answers ok for a good placement and the load's error for an empty one. */
    protected void assertLoadAnswers(String action, String goodArgs, String emptyArgs, String error) throws Exception {
        String loaded = page.exec(action, goodArgs);
        // Both calls go out before idle(0), so both posted loads run in the same turn.
        String failed = page.exec(action, emptyArgs);
        page.idle(0);
        assertEquals("ok", page.answer(loaded));
        assertEquals(error, page.answer(failed));
    }
}
