/* Stand-in: a library internal that NetworkRetryTask and SttCallbackTask call; no served package has it under this name.
 * Only the members that file calls; no job reaches it. */
package store;

import sync.SyncGuard;

public class EventDatabase implements SyncGuard {
    public void runCriticalSection(Runnable section) {
        section.run();
    }
}
