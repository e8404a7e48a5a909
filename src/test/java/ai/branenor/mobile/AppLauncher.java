package ai.branenor.mobile;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app: MainActivity in Robolectric, which stands in for the device. Each line of the file named
 * by -Dcalls is one message the page posts to window.androidBridge; every reply and event is printed as it
 * comes back, and the run ends once the last line has been answered. Run it as the README says.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    @Test
    public void run() throws Exception {
        PageBridge page = PageBridge.open();
        System.out.println("started " + page.bridge.getWebView().getUrl() + " with " + page.bridge.getPlugin("Stt").getId()
            + ", " + page.bridge.getPlugin("Tts").getId() + ", " + page.bridge.getPlugin("AppUpdater").getId());
        int shown = 0;
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            if (line.isBlank()) continue;
            JSONObject message = new JSONObject(line);
            System.out.println("> " + line);
            page.send(line);
            if (!"addListener".equals(message.optString("methodName"))
                && page.reply(message.getString("callbackId")) == null) {
                System.out.println("no answer for callback " + message.getString("callbackId"));
            }
            List<JSONObject> received = PageBridge.received;
            while (shown < received.size()) System.out.println("< " + received.get(shown++));
        }
        page.close();
    }
}
