package com.branenor.plugins.appupdater;

/** Resource identifiers used by this plugin. */
public final class R {
    private R() {}

    public static final class xml {
        private xml() {}

        public static int app_updater_provider_paths = 0x7f110000;
    }
}
