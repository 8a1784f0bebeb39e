/*
 * Checks when a splash appears on resume, given a unit and interval from updateSplashUnitID. A
 * time away longer than the interval brings one up, but not within 10 s of the last splash
 * closing, and not once the unit id is empty. The first resume of a new activity shows one even
 * with a long interval. splashAfterAway pauses, sleeps real time, resumes and looks for splash1.
 */
package cordova.plugins.ads;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;

import cordova.plugins.ads.example.Page;

public class SplashTest extends ReadyPageTest {
    private TextView splashAfterAway(long ms) throws Exception {
        page.controller.pause();
        // Real time is slept; the looper clock is not moved until idle(0) after resume.
        Thread.sleep(ms);
        page.controller.resume();
        page.idle(0);
        return page.shown("splash1");
    }

    @Test
    public void a_resume_past_the_interval_shows_a_splash_but_none_within_10_s_of_one_closing() throws Exception {
        page.exec("updateSplashUnitID", "[\"splash1\", 1]");
        assertNotNull(splashAfterAway(2100));
        page.tap("Close");
        // Same 2.1 s away, but a splash closed just before, so none is shown.
        assertNull(splashAfterAway(2100));
    }

    @Test
    public void a_hidden_banner_leaves_the_splash_on_screen() throws Exception {
        page.exec("updateSplashUnitID", "[\"splash1\", 1]");
        page.exec("showBanner", "[{\"adUnitId\": \"banner1\"}]");
        // Hiding a banner does not stop the next splash from showing.
        page.exec("hideBanner", "[]");
        assertNotNull(splashAfterAway(2100));
    }

    @Test
    public void an_empty_unit_id_turns_splashes_off() throws Exception {
        page.exec("updateSplashUnitID", "[\"splash1\", 1]");
        // An empty unit id replaces splash1 and turns splashes off.
        page.exec("updateSplashUnitID", "[\"\", 1]");
        assertNull(splashAfterAway(2100));
    }

    @Test
    public void the_first_resume_after_the_activity_was_destroyed_shows_a_splash() throws Exception {
        // An interval of 300 is far longer than any wait here, so the splash below comes from the
        // first-resume rule.
        page.exec("updateSplashUnitID", "[\"splash1\", 300]");
        page.controller.pause().stop().destroy();
        // The new Page builds a new activity, and setup's resume is its first; no idle is needed
        // for the splash to be on screen.
        assertNotNull(new Page(new Intent()).shown("splash1"));
    }
}
