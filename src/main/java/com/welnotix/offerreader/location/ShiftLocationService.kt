/*
 * Runs a foreground service that turns location fixes into distance added to the shift's GPS total
 * while the repository reports an ACTIVE shift, and keeps an ongoing notification showing elapsed
 * time and kilometres. onStartCommand checks local app access and shift status, enters the
 * foreground, requests location updates and starts a five-second ticker. Each fix is compared with
 * lastValidLocation and filtered by accuracy, step size and speed before
 * ShiftRepository.addGpsDistanceMeters is called. The ticker re-reads access and shift state and
 * stops the service when either ends it, and onDestroy cancels the ticker and the updates.
 */
package com.welnotix.offerreader.location

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import com.welnotix.offerreader.data.ShiftMetricsCalculator
import com.welnotix.offerreader.data.ShiftRepository
import com.welnotix.offerreader.data.ShiftStatus
import com.welnotix.offerreader.sync.CloudSyncPreferences

class ShiftLocationService : Service(), LocationListener {

    private var locationManager: LocationManager? = null
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Last accepted fix and the origin of the next step. It is cleared while the shift is not
     * ACTIVE or is PAUSED, so the gap across a pause is never counted as distance.
     */
    private var lastValidLocation: Location? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // An intent carrying ACTION_STOP ends the service at once, before any foreground call.
        if (intent?.action == ACTION_STOP) {
            stopSelf()
            return START_NOT_STICKY
        }

        // Checks run in this order so a stop request, a revoked access or an OFF shift all end the
        // service before location updates start. Started by startForegroundService, it must still
        // enter the foreground before it stops, or the system ends the app.
        val prefs = CloudSyncPreferences(this)
        if (!prefs.isAppAccessAllowedLocally()) {
            runCatching { startForeground(NOTIFICATION_ID, buildNotification(ShiftStatus.OFF, 0L, 0.0)) }
            stopSelf()
            return START_NOT_STICKY
        }

        val active = ShiftRepository.getActiveState(this)
        if (active.status == ShiftStatus.OFF) {
            runCatching { startForeground(NOTIFICATION_ID, buildNotification(active.status, 0L, 0.0)) }
            stopSelf()
            return START_NOT_STICKY
        }

        try {
            // The location foreground type is passed only from API Q on. Earlier releases get 0.
            val type = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION
            } else {
                0
            }

            ServiceCompat.startForeground(
                this,
                NOTIFICATION_ID,
                buildNotification(active.status, active.currentElapsedMs(), active.gpsDistanceKm),
                type
            )

            // Without location permission this returns early, and the service keeps running as a
            // timer-only notification.
            startLocationUpdates()
            // Atualiza notificação a cada 5 segundos
            mainHandler.removeCallbacks(notificationTicker)
            // Removing the callback first means a repeated start command restarts the ticker
            // rather than running two of them.
            mainHandler.postDelayed(notificationTicker, 5_000L)
            return START_STICKY
        } catch (error: Throwable) {
            Log.e("WelnoTixShiftGPS", "Falha ao iniciar servico GPS do turno", error)
            stopSelf()
            return START_NOT_STICKY
        }
    }

    private fun startLocationUpdates() {
        val fine = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
        val coarse = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
        if (!fine && !coarse) {
            Log.w("WelnoTixShiftGPS", "Permissao de localizacao nao concedida; turno rodara apenas com cronometro.")
            return
        }
        locationManager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val manager = locationManager ?: return
        try {
            // GPS is requested only with fine permission, while the network provider also works
            // with coarse alone. Both feed this same listener, so their fixes interleave against
            // one shared origin.
            if (fine && manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                // GPS updates arrive at most every 3 s or 5 m. Network updates arrive at most
                // every 6 s or 10 m.
                manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 3_000L, 5f, this, Looper.getMainLooper())
            }
            if (manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                manager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 6_000L, 10f, this, Looper.getMainLooper())
            }
        } catch (security: SecurityException) {
            Log.e("WelnoTixShiftGPS", "SecurityException ao iniciar GPS", security)
        }
    }

    override fun onLocationChanged(location: Location) {
        val shift = ShiftRepository.getActiveState(applicationContext)
        if (shift.status != ShiftStatus.ACTIVE) {
            lastValidLocation = null
            return
        }

        // Fixes that report no accuracy pass this check. Fixes reporting worse than 35 m are
        // dropped and do not move the origin.
        if (location.hasAccuracy() && location.accuracy > MAX_ACCURACY_METERS) {
            return
        }

        val previous = lastValidLocation
        // The fix becomes the new origin before the step checks run, so a step rejected below
        // still moves the origin and its distance is never added later. The first fix after a
        // reset only seeds the origin.
        lastValidLocation = location
        if (previous == null) return

        val distanceMeters = previous.distanceTo(location).toDouble()
        // The time gap is floored at one second. For example, fixes 60 m apart and 500 ms apart
        // count as 1 s, giving 60 m/s, which is above 50 m/s and is rejected.
        val elapsedSeconds = ((location.time - previous.time).coerceAtLeast(1_000L) / 1_000.0)
        val speedMps = distanceMeters / elapsedSeconds

        if (distanceMeters < MIN_STEP_METERS) return
        if (speedMps > MAX_PLAUSIBLE_SPEED_MS) return

        ShiftRepository.addGpsDistanceMeters(applicationContext, distanceMeters)
    }

    private val notificationTicker: Runnable = object : Runnable {
        override fun run() {
            // The ticker reposts itself only on the normal path. Each stopSelf branch returns
            // without rescheduling.
            val prefs = CloudSyncPreferences(applicationContext)
            if (!prefs.isAppAccessAllowedLocally()) {
                stopSelf()
                return
            }
            val active = ShiftRepository.getActiveState(applicationContext)
            if (active.status == ShiftStatus.OFF) {
                stopSelf()
                return
            }
            if (active.status == ShiftStatus.PAUSED) {
                lastValidLocation = null
            }
            val notification = buildNotification(active.status, active.currentElapsedMs(), active.gpsDistanceKm)
            val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            manager.notify(NOTIFICATION_ID, notification)
            mainHandler.postDelayed(this, 5_000L)
        }
    }

    private fun buildNotification(status: ShiftStatus, elapsedMs: Long, km: Double): Notification {
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The channel is created again on every build. The call is repeated with the same id each
        // time.
        val channel = NotificationChannel(CHANNEL_ID, "WelnoTix — Turno e GPS", NotificationManager.IMPORTANCE_LOW)
        manager.createNotificationChannel(channel)
        val title = if (status == ShiftStatus.PAUSED) "Turno pausado" else "Turno ativo"
        val time = ShiftMetricsCalculator.formatChronometer(elapsedMs)
        // Formatting uses the default locale, and any dot becomes a comma. For example, 3.5
        // becomes "3,50 km".
        val distance = String.format("%.2f km", km).replace('.', ',')
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("WelnoTix — $title")
            .setContentText("$time • $distance rodados (GPS)")
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setOngoing(true)
            .build()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        mainHandler.removeCallbacks(notificationTicker)
        // locationManager stays null when permission was missing, so the ?. call skips removal in
        // that case.
        runCatching { locationManager?.removeUpdates(this) }
        lastValidLocation = null
        super.onDestroy()
    }

    companion object {
        private const val TAG = "WelnoTixShiftGPS"
        private const val CHANNEL_ID = "welnotix_shift_gps_channel"
        private const val NOTIFICATION_ID = 4105
        private const val ACTION_STOP = "com.welnotix.offerreader.location.STOP"
        /**
         * Thresholds for onLocationChanged: accuracy worse than 35 m is ignored, steps under 4 m
         * are dropped, and speeds above 50 m/s (180 km/h) are treated as implausible.
         */
        private const val MAX_ACCURACY_METERS = 35f
        private const val MIN_STEP_METERS = 4.0
        private const val MAX_PLAUSIBLE_SPEED_MS = 50.0

        fun hasLocationPermission(context: Context): Boolean {
            val fine = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
            val coarse = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
            return fine || coarse
        }

        /**
         * Returns false without starting when neither location permission is granted. This keeps a
         * location-type foreground service from being launched without permission, and the caller
         * learns that nothing runs.
         */
        fun start(context: Context): Boolean {
            if (!hasLocationPermission(context)) {
                Log.w(TAG, "Permissao de localizacao ainda nao concedida; evitando startForegroundService(location).")
                return false
            }
            context.startForegroundService(Intent(context, ShiftLocationService::class.java))
            return true
        }

        fun stop(context: Context) {
            // When the service is running, stopService leads to onDestroy, which cancels the
            // ticker and the location updates.
            runCatching { context.stopService(Intent(context, ShiftLocationService::class.java)) }
        }
    }
}
