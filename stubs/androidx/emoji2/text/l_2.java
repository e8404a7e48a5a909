/* Stand-in: a library internal that SttCallbackTask calls; no served package has it under this name.
 * Only the members that file calls; no job reaches it. */
package androidx.emoji2.text;

import java.util.concurrent.ThreadPoolExecutor;
import loader.LoaderCallback;

public final class l_2 {
    public l_2(LoaderCallback a, ThreadPoolExecutor b) {}
}
