/* Stand-in: a library internal that R8 merged into SttCallbackTask; no served package has it under this name.
 * Only the members that file calls; no job reaches it. */
package work;

import scheduling.EventScheduler;
import transport.EventContext;
import transport.PendingEvent;

public final class ScheduledTask implements Runnable {
    public final EventScheduler scheduler;
    public final EventContext context;
    public final PendingEvent event;
    public final int kind;

    public ScheduledTask(EventScheduler scheduler, EventContext context, PendingEvent event, int kind) {
        this.scheduler = scheduler;
        this.context = context;
        this.event = event;
        this.kind = kind;
    }

    @Override
    public void run() {}
}
