/*
 * Runnable that carries a plugin, a string value and a call to a worker thread. A caller-chosen
 * number picks the static AppUpdaterPlugin method to run: 0 runs the immediate update, 1 runs the
 * download, and any other value runs the update check.
 */
package com.branenor.plugins.appupdater;

import com.getcapacitor.PluginCall;

/** Runs string-based update work for the plugin. */
public final class PluginStringTask implements Runnable {
    /**
     * Supplied by the caller and never checked, so out-of-range values, negatives included, fall
     * to the default case.
     */
    private final int variant;

    private final AppUpdaterPlugin plugin;

    private final String value;

    private final PluginCall call;

    public PluginStringTask(AppUpdaterPlugin plugin, String value, PluginCall call, int variant) {
        this.variant = variant;
        this.plugin = plugin;
        this.value = value;
        this.call = call;
    }

    @Override
    public final void run() {
        switch (variant) {
            case 0:
                AppUpdaterPlugin.runPerformImmediateUpdate(plugin, value, call);
                break;
            case 1:
                AppUpdaterPlugin.runDownloadUpdate(plugin, value, call);
                break;
            // Every variant except 0 and 1 ends here.
            default:
                AppUpdaterPlugin.runCheckForUpdate(plugin, value, call);
                break;
        }
    }
}
