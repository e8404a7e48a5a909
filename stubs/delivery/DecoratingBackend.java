/* Stand-in: a library internal that SttCallbackTask calls; no served package has it under this name.
 * Only the members that file calls; no job reaches it. */
package delivery;

import backends.Backend;
import transport.PendingEvent;

public interface DecoratingBackend extends Backend {
    PendingEvent decorate(PendingEvent event);
}
