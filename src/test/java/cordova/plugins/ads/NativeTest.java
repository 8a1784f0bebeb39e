/*
 * Checks the native actions from a ready page. loadNativeAD answers ok, or the load's error
 * message for an empty placement. onNativeShow and onNativeClick reach only the loaded ad of the
 * placement they name, which the test sees through the lines StandInADPlugin.Native logs under its
 * tag.
 */
package cordova.plugins.ads;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class NativeTest extends ReadyPageTest {
    @Test
    public void loadNativeAD_answers_ok_or_the_load_error() throws Exception {
        // Unlike the other loads, the error carries the load's message rather than its code.
        assertLoadAnswers("loadNativeAD", "[\"native1\"]", "[\"\"]", "error invalid placement id");
    }

    @Test
    public void onNativeShow_and_onNativeClick_reach_the_loaded_ad_of_their_placement() throws Exception {
        page.exec("loadNativeAD", "[\"native1\"]");
        page.idle(0);
        page.exec("onNativeShow", "[\"native1\"]");
        page.exec("onNativeClick", "[\"native1\"]");
        // native2 was never loaded, so this click must leave no log line.
        page.exec("onNativeClick", "[\"native2\"]");

        List<String> log = new ArrayList<String>();
        // ShadowLog keeps every Log call in memory, listed here by StandInADPlugin.TAG.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("StandInAD")) {
            log.add(item.msg);
        }
        assertEquals(Arrays.asList("impression native1", "click native1"), log);
    }
}
