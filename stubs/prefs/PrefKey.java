/* Stand-in: a library internal that SttSessionFunction, SttCallback and SttFunctionAdapter call; no served package has it under this name.
 * Only the members that file calls; no job reaches it. */
package prefs;

public final class PrefKey {
    public final String name;

    public PrefKey(String name) {
        this.name = name;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof PrefKey && ((PrefKey) other).name.equals(name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }
}
