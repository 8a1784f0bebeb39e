/*
 * Makes every plugin action once from the page's side and prints each answer as Page reads it off
 * the bridge. All calls share one Page, made first in run. call sends the exec, gives the main
 * looper 100 ms so answers that come at once arrive, and prints the result. Where an answer only
 * comes later, after the SDK is ready, a video has played or an ad has closed, run idles longer or
 * taps a view, then prints that call's answer again.
 */
package cordova.plugins.ads.example;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The example: the app starts with the stand-in ad plugin, and its page makes each call and
 * prints the answer that came back. Run it with: mvn test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    private Page page;

    private String call(String action, String args) throws Exception {
        String callbackId = page.exec(action, args);
        // 100 ms of looper clock is short of StandInADPlugin.INIT_DELAY_MS, so the first
        // preloadVideo prints no answer here and is printed again after the longer idle.
        page.idle(100);
        System.out.println(action + " " + args + " -> " + answer(callbackId));
        return callbackId;
    }

    private String answer(String callbackId) throws Exception {
        String answer = page.answer(callbackId);
        return answer == null ? "(no answer yet)" : answer;
    }

    private void answer(String what, String callbackId) throws Exception {
        System.out.println("  " + what + " -> " + answer(callbackId));
    }

    @Test
    public void run() throws Exception {
        page = new Page(new Intent());
        // Sent before the SDK is ready, so the call is held until init runs.
        String early = call("preloadVideo", "[\"video-early\"]");
        page.idle(1000);
        answer("once the SDK is ready", early);

        call("showBanner", "[{\"adUnitId\": \"banner1\", \"cacheTTL\": 60, \"bannerType\": 1}]");
        // shown gives null once the banner is hidden, so this line and the one after hideBanner
        // print true, then false.
        System.out.println("  banner1 on screen: " + (page.shown("banner1") != null));
        call("hideBanner", "[]");
        System.out.println("  banner1 on screen: " + (page.shown("banner1") != null));

        call("updateSplashUnitID", "[\"splash1\", 1]");
        page.controller.pause();
        // The time away is real time slept between pause and resume. 2100 ms is past the interval
        // of 1 given to updateSplashUnitID, so a splash is expected on resume.
        Thread.sleep(2100);
        page.controller.resume();
        page.idle(0);
        System.out.println("  back after 2 s away, splash1 on screen: " + (page.shown("splash1") != null));
        page.tap("Close");

        call("preloadVideo", "[\"video1\"]");
        String play = call("playAD", "[\"video1\", {\"timeout\": 5}]");
        // 3000 ms of looper clock runs the posted load and reaches VIDEO_PLAY_MS after the video
        // showed, so the Close tap counts as played and the answer is ok.
        page.idle(3000);
        page.tap("Close");
        answer("closed after the video played", play);

        String interstitial = call("interstitialAd", "[{\"adUnitId\": \"interstitial1\"}]");
        // Tapping the ad view is a click, which InterstitialTest expects to turn the later close
        // into ok rather than -4.
        page.tap("interstitial1");
        page.tap("Close");
        answer("closed after a click", interstitial);

        // An action the plugin does not handle, answered with an error naming it.
        call("fly", "[]");
    }
}
