package sg.elvinix.counter.edge

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager

import androidx.lifecycle.LifecycleService

/**
 * Foreground service that keeps the local console server running for as long as the service lives.
 */
class LocalManagementService : LifecycleService() {
    private var server: LocalManagementHttpServer? = null

    override fun onCreate() {
        super.onCreate()
        val settings = DeviceSettings(this)
        // The notification shows the port and only the masked form of the token.
        startForeground(
            1002,
            notification(
                port = settings.localManagementPort(),
                maskedToken = settings.maskedLocalManagementToken()
            )
        )
        server = LocalManagementHttpServer(this, settings.localManagementPort()).also { it.start() }
    }

    override fun onDestroy() {
        // Stops the listener and its handler threads before the service is torn down.
        server?.stop()
        server = null
        super.onDestroy()
    }

    /**
     * Creating the channel on every call is harmless, because re-creating an existing channel id
     * does not add a second channel.
     */
    private fun notification(port: Int, maskedToken: String) =
        NotificationChannel(
            "sozo-local-management",
            "SOZO Local Console",
            NotificationManager.IMPORTANCE_LOW
        ).let { channel ->
            getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
            Notification.Builder(this, channel.id)
                .setContentTitle("SOZO local console")
                .setContentText("Port $port token $maskedToken")
                .setSmallIcon(android.R.drawable.presence_online)
                .setOngoing(true)
                .build()
        }
}
