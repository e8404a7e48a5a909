/*
 * Runnable that carries a plugin, a call and a file to a worker thread and then calls one of two
 * static install methods on AppUpdaterPlugin. The constructor argument order picks the method:
 * (plugin, file, call) leads to runInstallApkWhenVisible, and (plugin, call, file) leads to
 * runInstallApk.
 */
package com.branenor.plugins.appupdater;

import com.getcapacitor.PluginCall;

import java.io.File;

/** Runs file-based install work for the plugin. */
public final class PluginFileTask implements Runnable {
    /**
     * Set only by which constructor is used: 0 for the file-before-call order, 1 for
     * call-before-file.
     */
    private final int variant;

    private final AppUpdaterPlugin plugin;

    private final PluginCall call;

    private final File file;

    public PluginFileTask(AppUpdaterPlugin plugin, File file, PluginCall call) {
        this.variant = 0;
        this.plugin = plugin;
        this.file = file;
        this.call = call;
    }

    public PluginFileTask(AppUpdaterPlugin plugin, PluginCall call, File file) {
        this.variant = 1;
        this.plugin = plugin;
        this.call = call;
        this.file = file;
    }

    @Override
    public final void run() {
        switch (variant) {
            case 0:
                AppUpdaterPlugin.runInstallApkWhenVisible(plugin, call, file);
                break;
            // Any variant other than 0 runs the direct install path.
            default:
                AppUpdaterPlugin.runInstallApk(plugin, call, file);
                break;
        }
    }
}
