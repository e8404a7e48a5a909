/* Stand-in: a library internal that SttCallbackTask calls; no served package has it under this name.
 * Only the members that file calls; no job reaches it. */
package tasks;

public class TaskCompletion {
    public void setResult(Object result) {}
}
