/* Stand-in: a library internal that SttCallbackTask calls; no served package has it under this name.
 * Only the members that file calls; no job reaches it. */
package fontprovider;

import androidx.emoji2.text.t_2;

public final class FontProviderLookup {
    private FontProviderLookup() {}

    public static t_2 find(Object request) {
        return null;
    }
}
