/*
 * Opens MainActivity through PageBridge, checks that it loads the local page and registers the
 * three plugins, then makes one Tts voices call through the bridge and expects an empty list.
 */
package ai.branenor.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startLoadsThePageAndRegistersThePlugins() throws Exception {
        PageBridge page = PageBridge.open();
        assertEquals("https://localhost", page.bridge.getWebView().getUrl());
        assertNotNull(page.bridge.getPlugin("Stt"));
        assertNotNull(page.bridge.getPlugin("Tts"));
        assertNotNull(page.bridge.getPlugin("AppUpdater"));
        // The call waits up to 10 s for the reply; if none comes it returns null, and the next
        // line throws.
        JSONObject reply = page.call("Tts", "voices", "{}");
        assertEquals(reply.toString(), 0, reply.getJSONObject("data").getJSONArray("voices").length());
        page.close();
    }
}
