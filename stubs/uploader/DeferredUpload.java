/* Stand-in: a library internal that NetworkRetryTask calls; no served package has it under this name.
 * Only the members that file calls; no job reaches it. */
package uploader;

import transport.EventContext;

public final class DeferredUpload implements Runnable {
    public DeferredUpload(Uploader uploader, EventContext event, int attempt) {}

    @Override
    public void run() {}
}
