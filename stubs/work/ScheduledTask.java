/* Stand-in: a library internal that SttCallbackTask calls; no served package has it under this name.
 * Only the members that file calls; no job reaches it. */
package work;

import scheduling.EventScheduler;
import transport.EventContext;
import transport.PendingEvent;

public final class ScheduledTask implements Runnable {
    public ScheduledTask(EventScheduler scheduler, EventContext context, PendingEvent event, int kind) {}

    @Override
    public void run() {}
}
