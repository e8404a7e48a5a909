package com.branenor.plugins.appupdater;

import java.util.concurrent.ThreadFactory;

/** Thread factory for the plugin's worker pools. */
public final class PluginThreadFactory implements ThreadFactory {
    @Override
    public Thread newThread(Runnable task) {
        return AppUpdaterPlugin.newDaemonThread(task);
    }
}
