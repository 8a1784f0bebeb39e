/*
 * Checks that an action the plugin does not handle is answered at once with an error naming the
 * action.
 */
package cordova.plugins.ads;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class UnknownActionTest extends ReadyPageTest {
    @Test
    public void an_unknown_action_is_answered_as_not_supported() throws Exception {
        assertEquals("error action [fly] not supported", page.answer(page.exec("fly", "[]")));
    }
}
