/* Stand-in: a library internal that coroutine.internal.ContinuationImpl calls; no served package has it under this name.
 * Only the members that file calls; no job reaches it. */
package p4;

public class g_2 {
    public void p() {}
}
