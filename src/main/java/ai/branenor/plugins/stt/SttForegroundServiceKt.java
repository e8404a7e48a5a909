/*
 * Holds private constants for a notification channel ID and a notification ID.
 */
package ai.branenor.plugins.stt;

public final class SttForegroundServiceKt {
    private static final String CHANNEL_ID = "stt_listening";
    private static final int NOTIFICATION_ID = 4711;
}
