/* Stand-in: a library internal that R8 merged into coroutine.internal.g_2 and ai.onnxruntime.a_2; no served package has it under this name.
 * Only the members that file calls; no job reaches it. */
package coroutine.internal;

public final class f_2 {
    public final Object a;
    public final Object b;
    public final Object c;
    public final int d;

    public f_2(Object a, Object b, Object c, int d) {
        this.a = a;
        this.b = b;
        this.c = c;
        this.d = d;
    }
}
