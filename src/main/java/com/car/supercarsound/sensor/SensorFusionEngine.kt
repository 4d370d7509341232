package com.car.supercarsound.sensor

import kotlin.math.abs

/**
 * 传感器融合引擎：加速度计 + GPS → 油门/刹车踏板值（0~100）。
 */
class SensorFusionEngine {

    /**
     * Both values lie in 0..100, and at most one is nonzero.
     */
    data class PedalOutput(val gas: Float, val brake: Float)

    // 参数
    var sensitivity = 1.0f
    /**
     * gasMaxAccel must stay above accelDeadzone, and brakeMaxDecel above brakeDeadzone, or the
     * scaling divides by zero or flips sign.
     */
    var accelDeadzone = 0.3f     // 油门死区 m/s²
    var brakeDeadzone = 0.5f     // 刹车死区 m/s²
    var gasMaxAccel = 3.0f       // 油门最大加速度 → gas=100
    var brakeMaxDecel = 5.0f     // 刹车最大减速度 → brake=100

    // 内部状态
    private var filteredAccel = 0f       // 加速度计滤波值 (m/s²)
    private var lastGpsSpeedKmh = 0f
    private var lastGpsTimestamp = 0L
    private var prevGpsSpeedMs = 0f      // 上一次 GPS 速度 (m/s)
    private var prevGpsTime = 0L
    private var lastGpsAccel: Float? = null  // 最近一次 GPS 速度差加速度 (m/s²)

    companion object {
        /**
         * Each sample moves the filter 15% toward the reading. After a 1 m/s² step, five samples
         * give about 0.56.
         */
        private const val EMA_ALPHA = 0.15f   // EMA 滤波系数
        /**
         * The two weights sum to 1.
         */
        private const val GPS_WEIGHT = 0.2f    // GPS 加速度估计权重
        private const val ACCEL_WEIGHT = 0.8f  // 加速度计权重
        private const val GPS_FRESH_MS = 3000L
    }

    /**
     * 处理 GPS 速度更新，记录最新速度与时间戳。
     * @param speedKmh GPS 速度 km/h
     * @param timestamp 毫秒
     */
    fun onGpsSpeed(speedKmh: Float, timestamp: Long) {
        lastGpsSpeedKmh = speedKmh
        lastGpsTimestamp = timestamp
    }

    /**
     * 根据相邻两次 GPS 速度差计算前进轴加速度（m/s²）。
     */
    fun computeGpsAccelFromDelta(speedKmh: Float, timestamp: Long): Float? {
        val speedMs = speedKmh / 3.6f
        // The first fix only seeds the state and gives no acceleration.
        if (prevGpsTime == 0L) {
            prevGpsSpeedMs = speedMs
            prevGpsTime = timestamp
            return null
        }
        val dt = (timestamp - prevGpsTime) / 1000f
        // Fixes 50 ms or less apart are ignored and do not replace the stored sample.
        if (dt <= 0.05f) return null
        // Example: 10 to 12 m/s over 1 s gives 2 m/s².
        val accel = (speedMs - prevGpsSpeedMs) / dt
        lastGpsAccel = accel
        prevGpsSpeedMs = speedMs
        prevGpsTime = timestamp
        return accel
    }

    /**
     * 处理加速度计前进轴加速度。
     * @param forwardAccelMs2 前进轴加速度 m/s²
     * @return 踏板值
     */
    fun updateAccelerometer(forwardAccelMs2: Float): PedalOutput {
        filteredAccel += EMA_ALPHA * (forwardAccelMs2 - filteredAccel)

        val gpsAccel = computeGpsAcceleration()
        // GPS 加速度为空时，完全依赖加速度计
        val fused = if (gpsAccel != null) {
            ACCEL_WEIGHT * filteredAccel + GPS_WEIGHT * gpsAccel
        } else {
            filteredAccel
        }
        val scaled = fused * sensitivity

        val gas: Float
        val brake: Float

        if (scaled > accelDeadzone) {
            // Example with defaults: scaled 1.65 gives (1.65-0.3)/2.7*100 = 50.
            gas = ((scaled - accelDeadzone) / (gasMaxAccel - accelDeadzone) * 100f).coerceIn(0f, 100f)
            brake = 0f
        } else if (scaled < -brakeDeadzone) {
            gas = 0f
            // Example with defaults: scaled -2.75 gives (2.75-0.5)/4.5*100 = 50.
            brake = ((abs(scaled) - brakeDeadzone) / (brakeMaxDecel - brakeDeadzone) * 100f).coerceIn(0f, 100f)
        } else {
            gas = 0f
            brake = 0f
        }

        return PedalOutput(gas, brake)
    }

    private fun computeGpsAcceleration(): Float? {
        if (lastGpsTimestamp == 0L) return null
        // A fix counts as fresh for under 3 s, as in GpsAccelSpeedProvider.
        return if (System.currentTimeMillis() - lastGpsTimestamp < GPS_FRESH_MS) lastGpsAccel else null
    }

    fun reset() {
        filteredAccel = 0f
        lastGpsSpeedKmh = 0f
        lastGpsTimestamp = 0L
        prevGpsSpeedMs = 0f
        prevGpsTime = 0L
        lastGpsAccel = null
    }
}
