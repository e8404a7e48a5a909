/* Stand-in: a library internal that coroutine.internal.g_2 and ai.onnxruntime.a_2 call; no served package has it under this name.
 * Only the members that file calls; no job reaches it. */
package coroutine.internal;

public final class f_2 {
    public f_2(Object a, Object b, Object c, int d) {}
}
