/* Stand-in: a library internal that R8 merged into NetworkRetryTask; no served package has it under this name.
 * Only the members that file calls; no job reaches it. */
package uploader;

import transport.EventContext;

public final class DeferredUpload implements Runnable {
    public final Uploader uploader;
    public final EventContext event;
    public final int attempt;

    public DeferredUpload(Uploader uploader, EventContext event, int attempt) {
        this.uploader = uploader;
        this.event = event;
        this.attempt = attempt;
    }

    @Override
    public void run() {}
}
