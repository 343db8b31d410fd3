/*
 * Creates the AppManager in onCreate, with the service as both context and lifecycle owner, and
 * finalises it in onDestroy. Binding state decides foreground status: on unbind it asks AppManager
 * whether monitoring goes on, then either shows the ongoing notification or removes it. On rebind
 * the notification is removed, since the activity is back.
 */
package net.lanveria.headsupa

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.os.Binder
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.lifecycle.LifecycleService

// Holds the process's one AppManager. MainActivity starts and binds it; once the activity unbinds,
// it stays in the foreground while AppManager keeps monitoring.
class HeadsUpService : LifecycleService() {

    companion object {
        private const val TAG = "HeadsUpService"
        private const val CHANNEL_ID = "monitoring"
        private const val NOTIFICATION_ID = 1
    }

    inner class LocalBinder : Binder() {
        fun getService(): HeadsUpService = this@HeadsUpService
    }

    private val binder = LocalBinder()

    lateinit var appManager: AppManager
        private set

    override fun onCreate() {
        super.onCreate()
        Log.d(TAG, "onCreate")
        appManager = AppManager(this, this)
    }

    override fun onBind(intent: Intent): IBinder {
        // LifecycleService needs the super call to move its lifecycle on.
        super.onBind(intent)
        return binder
    }

    override fun onRebind(intent: Intent?) {
        super.onRebind(intent)
        stopForeground(STOP_FOREGROUND_REMOVE)
    }

    override fun onUnbind(intent: Intent?): Boolean {
        // updateMonitoringState may stop local recording itself when running in the background is
        // off.
        if (appManager.updateMonitoringState()) {
            Log.d(TAG, "Monitoring in the foreground")
            startForeground(NOTIFICATION_ID, monitoringNotification())
        } else {
            stopForeground(STOP_FOREGROUND_REMOVE)
        }
        // Asks for onRebind when the activity comes back.
        return true
    }

    override fun onDestroy() {
        Log.d(TAG, "onDestroy")
        appManager.finalise()
        super.onDestroy()
    }

    private fun monitoringNotification() = NotificationCompat.Builder(this, CHANNEL_ID).run {
        // Notification channels exist from API 26; creating one that already exists leaves it
        // unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(CHANNEL_ID, "Monitoring", NotificationManager.IMPORTANCE_LOW)
            getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
        }
        setSmallIcon(R.drawable.ic_alert)
        setContentTitle(getString(R.string.app_name))
        setContentText("Listening for alerts")
        setOngoing(true)
        build()
    }
}
