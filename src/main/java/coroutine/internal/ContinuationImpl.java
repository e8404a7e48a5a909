/*
 * Coroutine continuation base that stores its context and tracks its intercepted continuation.
 * releaseIntercepted spins until the intercepted continuation's shared state leaves a marker
 * value, calls p on a g_2 state, and then marks the continuation completed.
 */
package coroutine.internal;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.ContinuationInterceptor;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.jvm.internal.BaseContinuationImpl;
import kotlin.coroutines.jvm.internal.CompletedContinuation;
import kotlin.jvm.internal.Intrinsics;

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

public abstract class ContinuationImpl extends BaseContinuationImpl {
    public transient Continuation intercepted;
    public final CoroutineContext context;

    public ContinuationImpl(Continuation completion, CoroutineContext context) {
        super(completion);
        this.context = context;
    }

    public ContinuationImpl(Continuation completion) {
        // A null completion leaves context null, and getContext then passes that null to
        // Intrinsics.checkNotNull.
        this(completion, completion != null ? completion.getContext() : null);
    }

    @Override
    public CoroutineContext getContext() {
        CoroutineContext context = this.context;
        // Throws if the context is null.
        Intrinsics.checkNotNull(context);
        return context;
    }

    @Override
    public void releaseIntercepted() {
        Continuation interceptedCopy = this.intercepted;
        // Nothing is released when no interception happened or when the continuation intercepted
        // itself.
        if (interceptedCopy != null && interceptedCopy != this) {
            CoroutineContext.Element element = getContext().get(ContinuationInterceptor.Key);
            // Fails fast if the context has no ContinuationInterceptor.
            Intrinsics.checkNotNull(element);
            // The cast requires the intercepted continuation to be a u4.f_2, otherwise
            // ClassCastException.
            u4.f_2 dispatched = (u4.f_2) interceptedCopy;
            AtomicReferenceFieldUpdater updater = u4.f_2.i;
            // Busy-wait while the shared state still holds the marker value.
            while (updater.get(dispatched) == u4.a_2.c) {}
            // The state is read again after the spin, so the check sees the value that replaced
            // the marker.
            Object state = updater.get(dispatched);
            if (state instanceof p4.g_2) {
                ((p4.g_2) state).p();
            }
        }
        // Set even when nothing was released, so a later call finds the completed marker and skips
        // the release.
        this.intercepted = CompletedContinuation.INSTANCE;
    }
}
