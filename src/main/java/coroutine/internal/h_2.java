package coroutine.internal;

public abstract class h_2 extends ContinuationImpl implements i4.g_2 {
    public final int e;

    public h_2(int e, y3.Continuation completion) {
        super(completion);
        this.e = e;
    }

    @Override
    public final int b() {
        return this.e;
    }

    @Override
    public final String toString() {
        if (this.b != null) {
            return super.toString();
        }
        // Throws if the runtime class does not directly implement any interface.
        String rendered = getClass().getGenericInterfaces()[0].toString();
        // Drop the "kotlin.jvm.functions." prefix.
        if (rendered.startsWith("kotlin.jvm.functions.")) {
            // 21 is the length of the prefix, so only the remaining type name is kept.
            rendered = rendered.substring(21);
        }
        return rendered;
    }
}
