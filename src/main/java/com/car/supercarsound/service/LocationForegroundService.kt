/*
 * Runs as a foreground service with an ongoing low-importance notification, so the app keeps
 * location access during a drive when it is not in front. Callers use the companion start and
 * stop. start sends the start intent, onStartCommand then promotes the service to the foreground,
 * and stop ends it.
 */
package com.car.supercarsound.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.car.supercarsound.R

/**
 * Keeps the app in the foreground, with an ongoing notification, so location updates go on
 * during a GPS drive while the screen is off or another app is in front.
 */
class LocationForegroundService : Service() {

    companion object {
        private const val CHANNEL_ID = "drive_location"
        private const val NOTIFICATION_ID = 1

        /**
         * On Android O and later this start requires the service to call startForeground soon
         * after, which onStartCommand does on every start.
         */
        fun start(context: Context) {
            ContextCompat.startForegroundService(context, Intent(context, LocationForegroundService::class.java))
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, LocationForegroundService::class.java))
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Runs on each start; creating a channel that already exists with the same values
            // changes nothing.
            getSystemService(NotificationManager::class.java).createNotificationChannel(
                NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW)
            )
        }
        val notification: Notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setContentTitle(getString(R.string.app_name))
            .setContentText("GPS")
            .setOngoing(true)
            .build()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // From Q on, the service declares the location type so it can keep receiving location
            // updates in the foreground.
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
        // If the system kills the service, it is restarted with a null intent, which
        // onStartCommand does not read.
        return START_STICKY
    }

    /**
     * Not bindable; the service is only started and stopped.
     */
    override fun onBind(intent: Intent?): IBinder? = null
}
