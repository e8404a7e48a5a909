/* Stand-in: a library internal that SttSessionFunction, SttCallback and SttFunctionAdapter call; no served package has it under this name.
 * Only the members that file calls; no job reaches it. */
package prefs;

import java.util.HashMap;
import java.util.Map;

public class MutablePrefs {
    private final Map<PrefKey, Object> values = new HashMap<>();

    public Map asMap() {
        return new HashMap<>(values);
    }

    public Object get(PrefKey key, Object fallback) {
        return values.getOrDefault(key, fallback);
    }

    public void set(PrefKey key, Object value) {
        values.put(key, value);
    }

    public void remove(PrefKey key) {
        values.remove(key);
    }
}
