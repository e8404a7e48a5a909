/* Stand-in: a library internal that coroutine.internal.ContinuationImpl calls; no served package has it under this name.
 * Only the members that file calls; no job reaches it. */
package u4;

public final class a_2 {
    public static final Object c = new Object();
}
