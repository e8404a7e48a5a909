/* Stand-in: a library internal that coroutine.internal.ContinuationImpl calls; no served package has it under this name.
 * Only the members that file calls; no job reaches it. */
package u4;

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

public class f_2 {
    public volatile Object state;
    public static final AtomicReferenceFieldUpdater<f_2, Object> i =
            AtomicReferenceFieldUpdater.newUpdater(f_2.class, Object.class, "state");
}
