/* Stand-in: a library internal that NetworkRetryTask calls; no served package has it under this name.
 * Only the members that file calls; no job reaches it. */
package sync;

public class SyncException extends RuntimeException {
    public SyncException(String message) {
        super(message);
    }
}
