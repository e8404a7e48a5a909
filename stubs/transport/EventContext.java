/* Stand-in: a library internal that NetworkRetryTask and SttCallbackTask call; no served package has it under this name.
 * Only the members that file calls; no job reaches it. */
package transport;

public class EventContext {
    public String backendName;
}
