/*
 * Holds a TtsPlugin, a PluginCall and a mode so playing audio, stopping or speaking can be posted
 * as a Runnable.
 */
package ai.branenor.plugins.tts;

import com.getcapacitor.PluginCall;

/// Runs a [TtsPlugin] action for a call; `mode` selects which one.
public final class TtsPluginCallTask implements Runnable {

    public final int mode;
    public final TtsPlugin instance;
    public final PluginCall call;

    public TtsPluginCallTask(TtsPlugin plugin, PluginCall call, int mode) {
        this.mode = mode;
        instance = plugin;
        this.call = call;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                TtsPlugin.runPlayAudio(instance, call);
                return;
            case 1:
                TtsPlugin.runStop(instance, call);
                return;
            // Any mode other than 0 or 1 speaks, so mode 2 and every higher value reach runSpeak.
            default:
                TtsPlugin.runSpeak(instance, call);
                return;
        }
    }
}
