/*
 * Checks rewarded video answers from a ready page. Preload answers ok, or error 100 for an empty
 * id. playAD answers ok when closed at least VIDEO_PLAY_MS after the video shows and -4 when
 * closed sooner. It answers -3 to a second play while one waits, and -1 once its timeout passes
 * with the load unfinished.
 */
package cordova.plugins.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class VideoTest extends ReadyPageTest {
    @Test
    public void preloadVideo_answers_ok_or_the_load_error() throws Exception {
        assertLoadAnswers("preloadVideo", "[\"video1\"]", "[\"\"]", "error 100");
    }

    @Test
    public void preloadVideo_on_a_loaded_video_answers_ok() throws Exception {
        page.exec("preloadVideo", "[\"video1\"]");
        page.idle(0);
        String again = page.exec("preloadVideo", "[\"video1\"]");
        assertEquals("ok", page.answer(again));
    }

    @Test
    public void playAD_is_ok_closed_after_playing_and_minus_4_closed_before() throws Exception {
        // No preload was done for video1 in this test.
        String played = page.exec("playAD", "[\"video1\", {\"timeout\": 5}]");
        // 3000 ms of looper clock runs the load, shows the video and reaches VIDEO_PLAY_MS, so
        // Close counts as played.
        page.idle(3000);
        page.tap("Close");
        assertEquals("ok", page.answer(played));

        page.exec("preloadVideo", "[\"video2\"]");
        page.idle(0);
        // video2 is loaded, so playAD shows it within exec; the Close right after comes at 0 ms of
        // play.
        String closed = page.exec("playAD", "[\"video2\"]");
        page.tap("Close");
        assertEquals("error -4", page.answer(closed));
    }

    @Test
    public void playAD_answers_minus_3_to_a_second_play_and_minus_1_past_the_timeout() throws Exception {
        String waiting = page.exec("playAD", "[\"video1\", {\"timeout\": 1}]");
        // A second playAD while the first still waits for its load is answered -3 at once.
        assertEquals("error -3", page.answer(page.exec("playAD", "[\"video1\"]")));
        assertNull(page.answer(waiting));

        Thread.sleep(1500); // the main looper is not run, so the load has not ended
        // The 1 s timeout passes in the 1500 ms of real time slept, with the load still pending.
        assertEquals("error -1", page.answer(waiting));
    }
}
