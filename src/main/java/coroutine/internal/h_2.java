/*
 * Continuation that also reports a fixed arity, e, through FunctionBase.
 */
package coroutine.internal;

public abstract class h_2 extends ContinuationImpl implements kotlin.jvm.internal.FunctionBase {
    public final int e;

    public h_2(int e, kotlin.coroutines.Continuation completion) {
        super(completion);
        this.e = e;
    }

    @Override
    public final int getArity() {
        return this.e;
    }

    @Override
    public final String toString() {
        // With a completion, the normal continuation text is used instead.
        if (getCompletion() != null) {
            return super.toString();
        }
        // For example, "kotlin.jvm.functions.Function2<A, B, C>" becomes "Function2<A, B, C>". A
        // class with no generic interfaces throws here.
        String rendered = getClass().getGenericInterfaces()[0].toString();
        // Drop the "kotlin.jvm.functions." prefix, so only the remaining type name is kept.
        String prefix = "kotlin.jvm.functions.";
        if (rendered.startsWith(prefix)) {
            rendered = rendered.substring(prefix.length());
        }
        return rendered;
    }
}
