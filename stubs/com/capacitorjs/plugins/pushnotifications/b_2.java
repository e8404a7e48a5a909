/* Stand-in: a library internal that NetworkRetryTask calls; no served package has it under this name.
 * Only the members that file calls; no job reaches it. */
package com.capacitorjs.plugins.pushnotifications;

public final class b_2 implements Runnable {
    public b_2(int a, Object b) {}

    @Override
    public void run() {}
}
