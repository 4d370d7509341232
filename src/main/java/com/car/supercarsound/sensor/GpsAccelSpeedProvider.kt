/*
 * Turns location fixes and linear-acceleration sensor events into a stream of SpeedData samples
 * that carry speed plus gas and brake values. start() clears all state and registers both sources.
 * Each fix sets the interpolation endpoints, resets the integrated speed and feeds
 * SensorFusionEngine. Each accelerometer event integrates speed, asks the engine for pedal values
 * and emits at most once per 20 ms. Speed comes from interpolation between fixes while the last
 * fix is under 3 s old, otherwise from integration.
 */
package com.car.supercarsound.sensor

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.location.Location
import android.os.Looper
import android.util.Log
import androidx.core.content.ContextCompat
import com.car.supercarsound.model.SpeedData
import com.car.supercarsound.model.SpeedSource
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

/**
 * GPS 主 + 加速度计辅助的速度提供者。
 *
 * 架构设计：
 * - GPS (1Hz) 提供绝对速度 → 作为"真相"基准
 * - 加速度计积分 → 本地速度
 * - 输出：油门/刹车踏板值（~50Hz）
 */
class GpsAccelSpeedProvider(
    private val context: Context
) {
    /**
     * replay = 1 hands late collectors the latest sample; the 64-slot buffer lets tryEmit succeed
     * while collectors lag, and once it is full tryEmit drops the sample.
     */
    private val _speedFlow = MutableSharedFlow<SpeedData>(replay = 1, extraBufferCapacity = 64)
    val speedFlow: SharedFlow<SpeedData> = _speedFlow

    private val fusionEngine = SensorFusionEngine()

    // GPS
    private var fusedClient: FusedLocationProviderClient? = null
    @Volatile var gpsSpeedKmh = 0f
        private set
    @Volatile var gpsAccuracy = 0f
        private set
    @Volatile var gpsAvailable = false
        private set
    private var lastGpsTime = 0L

    // 加速度计
    private var sensorManager: SensorManager? = null
    /**
     * Also checked in the sensor listener, so events delivered after stop() are ignored.
     */
    private var running = false
    private var lastAccelTime = 0L
    private var integratedSpeedMs = 0f  // 实时积分的速度（m/s）
    private var interpSpeedStart = 0f   // GPS 插值起始（km/h）
    private var interpSpeedEnd = 0f     // GPS 插值目标（km/h）
    private var interpStartTime = 0L    // 插值开始时间

    private val locationCallback = object : LocationCallback() {
        override fun onLocationResult(result: LocationResult) {
            val location = result.lastLocation ?: return
            handleGpsLocation(location)
        }
    }

    private val accelListener = object : SensorEventListener {
        override fun onSensorChanged(event: SensorEvent) {
            if (!running) return
            handleAccelerometer(event)
        }
        override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
    }

    fun start() {
        // Repeated calls are no-ops. State is zeroed before listeners register so the first
        // callbacks start clean, and lastEmitTime = 0 lets the first event emit at once.
        if (running) return
        running = true
        fusionEngine.reset()
        integratedSpeedMs = 0f
        lastAccelTime = 0L
        lastGpsTime = 0L
        lastEmitTime = 0L
        interpSpeedStart = 0f
        interpSpeedEnd = 0f
        interpStartTime = 0L

        startGps()
        startAccelerometer()

        Log.i(TAG, "Started")
    }

    fun stop() {
        if (!running) return
        running = false
        stopGps()
        stopAccelerometer()
        Log.i(TAG, "Stopped")
    }

    // ---- GPS ----

    private fun startGps() {
        val hasPermission = ContextCompat.checkSelfPermission(
            context, Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED

        // Without the permission no fixes arrive, gpsAvailable stays false and speed comes only
        // from integration.
        if (!hasPermission) {
            Log.w(TAG, "No GPS permission")
            return
        }

        try {
            fusedClient = LocationServices.getFusedLocationProviderClient(context)
            // Asks for fixes every GPS_INTERVAL_MS but accepts them as fast as every 500 ms,
            // delivered on the main looper.
            val request = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, GPS_INTERVAL_MS)
                .setMinUpdateIntervalMillis(500)
                .build()
            fusedClient?.requestLocationUpdates(request, locationCallback, Looper.getMainLooper())
            Log.i(TAG, "GPS started")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to start GPS: ${e.message}")
        }
    }

    private fun stopGps() {
        try {
            fusedClient?.removeLocationUpdates(locationCallback)
        } catch (_: Exception) {}
        fusedClient = null
    }

    // ---- 加速度计 ----

    private fun startAccelerometer() {
        sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as? SensorManager
        // Linear acceleration excludes gravity. Only these events emit to speedFlow, so without
        // this sensor the flow never emits.
        val sensor = sensorManager?.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION)
        if (sensor != null) {
            sensorManager?.registerListener(accelListener, sensor, SensorManager.SENSOR_DELAY_GAME)
            Log.i(TAG, "Accelerometer started (TYPE_LINEAR_ACCELERATION)")
        } else {
            Log.w(TAG, "No LINEAR_ACCELERATION sensor")
        }
    }

    private fun stopAccelerometer() {
        sensorManager?.unregisterListener(accelListener)
        sensorManager = null
    }

    // ---- 核心逻辑 ----

    private fun handleGpsLocation(location: Location) {
        val now = System.currentTimeMillis()
        // A fix without speed counts as 0, and a missing accuracy becomes 999 m.
        val speedMs = if (location.hasSpeed()) location.speed else 0f
        val speedKmh = speedMs * 3.6f

        gpsSpeedKmh = speedKmh
        gpsAccuracy = if (location.hasAccuracy()) location.accuracy else 999f
        gpsAvailable = true
        lastGpsTime = now

        // GPS 插值：从上一次目标开始插值到本次速度
        interpSpeedStart = interpSpeedEnd
        interpSpeedEnd = speedKmh
        interpStartTime = now
        // GPS 更新时，用 GPS 速度校正积分速度
        integratedSpeedMs = speedMs  // m/s

        // GPS 测得的瞬时加速度（相邻两次 GPS 速度差）
        fusionEngine.onGpsSpeed(speedKmh, now)
        // The first fix only stores a baseline. Later fixes give lastGpsAccel, e.g. 36→54 km/h
        // over 1 s is (15−10)/1 = 5 m/s². The engine blends it into the pedals only while
        // onGpsSpeed's timestamp is under 3 s old.
        fusionEngine.computeGpsAccelFromDelta(speedKmh, now)

        Log.d(TAG, "GPS: speed=%.1f km/h, accuracy=%.1f m".format(speedKmh, gpsAccuracy))
    }

    // 加速度计事件降频：仅每 20ms 发射一次（~50Hz）
    private var lastEmitTime = 0L

    private fun handleAccelerometer(event: SensorEvent) {
        val now = System.currentTimeMillis()
        // 前进轴 = 负 Y 轴
        val forwardAccel = -event.values[1]

        // 实时积分 → 本地速度
        if (lastAccelTime > 0) {
            // Gaps under 1 ms or over 100 ms skip integration but still advance lastAccelTime, so
            // a stall adds no large step. For example, 2 m/s² over 20 ms adds 0.04 m/s, and the
            // floor at 0 stops speed going negative.
            val dt = (now - lastAccelTime) / 1000f
            if (dt in 0.001f..0.1f) {
                integratedSpeedMs = (integratedSpeedMs + forwardAccel * dt).coerceAtLeast(0f)
            }
        }
        lastAccelTime = now

        // Called on every event so the engine's EMA (alpha 0.15) advances at sensor rate, not emit
        // rate.
        val pedals = fusionEngine.updateAccelerometer(forwardAccel)

        // 始终更新内部积分状态，但 flow 仅每 20ms 发射一次
        if (now - lastEmitTime < ACCEL_EMIT_INTERVAL_MS) return
        lastEmitTime = now

        // Source is always ACCELEROMETER, even when the speed comes from interpolated fixes.
        _speedFlow.tryEmit(
            SpeedData(
                speed = getCurrentSpeed(now),
                gas = pedals.gas,
                brake = pedals.brake,
                source = SpeedSource.ACCELEROMETER,
                timestamp = now
            )
        )
    }

    // ---- 速度查询 ----

    private fun getCurrentSpeed(now: Long): Float {
        // A fix counts as current for 3000 ms. t may reach 1.5, so a late fix extrapolates: from
        // 36 to 54 km/h, 1.5 s after the fix gives 36 + 18 × 1.5 = 63 km/h. After 3 s, speed falls
        // back to the integrated value, which started from the last fix's speed.
        return if (gpsAvailable && now - lastGpsTime < GPS_INTERVAL_MS * 3) {
            // 相邻 GPS 之间：从 interpSpeedStart 线性插值到 interpSpeedEnd
            val t = (now - interpStartTime).toFloat() / GPS_INTERVAL_MS
            val clampedT = t.coerceIn(0f, 1.5f)
            (interpSpeedStart + (interpSpeedEnd - interpSpeedStart) * clampedT).coerceAtLeast(0f)
        } else {
            // GPS 超时 → 纯积分
            (integratedSpeedMs * 3.6f).coerceAtLeast(0f)
        }
    }

    /** 查询是否拥有线性加速度传感器 */
    fun hasAccelerometer(): Boolean {
        // Uses its own SensorManager lookup, so it works before start().
        val sm = context.getSystemService(Context.SENSOR_SERVICE) as? SensorManager
        return sm?.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION) != null
    }

    /** 查询是否已收到 GPS 定位 */
    fun hasGps(): Boolean = gpsAvailable

    companion object {
        private const val TAG = "GpsAccelProvider"
        /**
         * Sets the request interval, the interpolation span and the 3 s staleness limit.
         */
        private const val GPS_INTERVAL_MS = 1000L
        private const val ACCEL_EMIT_INTERVAL_MS = 20L  // ~50Hz 发射上限
    }
}
