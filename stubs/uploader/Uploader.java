/* Stand-in: a library internal that NetworkRetryTask calls; no served package has it under this name.
 * Only the members that file calls; no job reaches it. */
package uploader;

import android.content.Context;
import retry.RetryScheduler;
import store.EventRecords;
import sync.SyncGuard;
import transport.EventContext;

public class Uploader {
    public Context context;
    public SyncGuard guard;
    public EventRecords records;
    public RetryScheduler retryScheduler;

    public void upload(EventContext event, int attempt) {}
}
