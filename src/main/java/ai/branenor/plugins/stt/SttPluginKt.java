package ai.branenor.plugins.stt;

public final class SttPluginKt {
    private static final String TAG = "SttPlugin";

    /**
     * These match the literal delays and retry limit used in SttPlugin.
     */
    private static final long RESTART_DELAY_MS = 300L; // pause between auto-restart turns when continuous
    private static final long BUSY_BACKOFF_MS = 1000L;  // longer backoff when the recognizer is busy
    private static final int MAX_BUSY_RETRIES = 3;

    // Permission aliases as declared in the @Permission annotation on SttPlugin.
    private static final String PERM_ALIAS_MIC = "microphone";
    private static final String PERM_ALIAS_NOTIFICATIONS = "notifications";
}
