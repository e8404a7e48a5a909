/*
 * Lets a recognizer stop or restart on SttPlugin be posted as a Runnable.
 */
package ai.branenor.plugins.stt;

/// Runs a recognizer action on [SttPlugin]; `kind` selects which one.
public final class SttPluginTask implements Runnable {

    public final int kind;
    public final SttPlugin instance;

    public SttPluginTask(SttPlugin plugin, int kind) {
        this.kind = kind;
        instance = plugin;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                SttPlugin.stopRecognizerListening(instance);
                return;
            // Any kind other than 0 restarts the recognizer.
            default:
                SttPlugin.restartRecognizer(instance);
                return;
        }
    }
}
