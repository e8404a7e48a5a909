/* Stand-in: a library internal that SttCallbackTask calls; no served package has it under this name.
 * Only the members that file calls; no job reaches it. */
package work;

import android.content.Intent;

public interface IntentProcessor {
    void process(Intent intent);
}
