package ai.branenor.plugins.stt;

import com.getcapacitor.PluginCall;

/// Runs a [SttPlugin] action for a call and a String; `kind` selects which one.
public final class SttPluginCallStringTask implements Runnable {

    public final int kind;
    public final String value;
    public final PluginCall call;

    public SttPluginCallStringTask(String value, PluginCall call, int kind) {
        this.kind = kind;
        this.value = value;
        this.call = call;
    }

    @Override
    public final void run() {
        // Only kind 0 renews ownership and resolves; any other kind stops the VAD session. Both
        // use the same call and string.
        switch (kind) {
            case 0:
                SttPlugin.renewOwnershipAndResolve(call, value);
                return;
            default:
                SttPlugin.stopVadSession(call, value);
                return;
        }
    }
}
