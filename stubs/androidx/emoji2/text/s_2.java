/* Stand-in: a library internal that SttCallbackTask calls; no served package has it under this name.
 * Only the members that file calls; no job reaches it. */
package androidx.emoji2.text;

import java.util.concurrent.ThreadPoolExecutor;

public class s_2 {
    public final Object d = new Object();
    public ThreadPoolExecutor f;

    public void a(l_2 callback) {}
}
