package coroutine.internal;

public abstract class g_2 {
    /**
     * Shared instance built from null arguments and zero; b is a mutable static.
     */
    public static final f_2 a = new f_2(null, null, null, 0);
    public static f_2 b;
}
