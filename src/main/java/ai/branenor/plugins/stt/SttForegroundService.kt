/*
 * Runs as a foreground service whose only work is posting an ongoing, low-importance "Listening"
 * notification, switched on and off through the companion's start and stop. Because start uses
 * startForegroundService, onStartCommand must promote the service to the foreground shortly
 * afterwards, and it does so on every start.
 */
package ai.branenor.plugins.stt

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat

/** Foreground service that keeps voice listening alive behind an ongoing
 *  "Listening" notification. */
class SttForegroundService : Service() {
  companion object {
    private const val NOTIF_ID = 4711
    private const val CHANNEL = "stt_listening"

    fun start(context: Context) {
      context.startForegroundService(Intent(context, SttForegroundService::class.java))
    }

    fun stop(context: Context) {
      context.stopService(Intent(context, SttForegroundService::class.java))
    }
  }

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    nm.createNotificationChannel(NotificationChannel(CHANNEL, "Voice listening", NotificationManager.IMPORTANCE_LOW))
    val built: Notification = NotificationCompat.Builder(this, CHANNEL)
      .setContentTitle("Listening")
      .setSmallIcon(android.R.drawable.ic_btn_speak_now)
      .setPriority(NotificationCompat.PRIORITY_LOW)
      .setOngoing(true)
      .build()
    // From Android Q the foreground call goes through PlatformCompat; older versions use the
    // two-argument startForeground with NOTIF_ID.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      PlatformCompat.startSttForeground(this, built)
    } else {
      startForeground(NOTIF_ID, built)
    }
    // START_STICKY has the system recreate a killed service, which reruns onStartCommand with a
    // null intent and reposts the notification.
    return START_STICKY
  }
}
