/*
 * Holds an SttPlugin, a PluginCall and a kind so either plugin action can be posted as a Runnable.
 */
package ai.branenor.plugins.stt;

import com.getcapacitor.PluginCall;

/// Runs a [SttPlugin] action for a call; `kind` selects which one.
public final class SttPluginCallTask implements Runnable {

    public final int kind;
    public final SttPlugin instance;
    public final PluginCall call;

    public SttPluginCallTask(SttPlugin plugin, PluginCall call, int kind) {
        this.kind = kind;
        instance = plugin;
        this.call = call;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                SttPlugin.startFromCall(instance, call);
                return;
            // Any kind other than 0, not only 1, stops the plugin and resolves the call.
            default:
                SttPlugin.stopAndResolve(instance, call);
                return;
        }
    }
}
