/* Stand-in: a library internal that SttCallbackTask calls; no served package has it under this name.
 * Only the members that file calls; no job reaches it. */
package scheduling;

import backends.Backend;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;
import sync.SyncGuard;

public class EventScheduler {
    public static final Logger LOGGER = Logger.getLogger("EventScheduler");
    public final Map<String, Backend> backendRegistry = new HashMap<>();
    public SyncGuard guard;
}
