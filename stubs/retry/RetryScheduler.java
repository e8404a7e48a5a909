/* Stand-in: a library internal that NetworkRetryTask calls; no served package has it under this name.
 * Only the members that file calls; no job reaches it. */
package retry;

import transport.EventContext;

public class RetryScheduler {
    public void schedule(EventContext event, int attempt, boolean force) {}
}
