/* Stand-in: a library internal that SttSessionFunction, SttCallback and SttFunctionAdapter call; no served package has it under this name.
 * Only the members that file calls; no job reaches it. */
package heartbeat;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import prefs.MutablePrefs;
import prefs.PrefKey;

public class HeartbeatStorage {
    public static final PrefKey COUNT_KEY = new PrefKey("count");
    public static final PrefKey LAST_VALUE_KEY = new PrefKey("last");

    public String formatDate(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(millis));
    }

    public PrefKey keyFor(MutablePrefs prefs, String value) {
        return null;
    }

    public void removeKey(MutablePrefs prefs, String value) {}

    public void recordValue(MutablePrefs prefs, String value) {}
}
