/*
 * Steps a simple speed model from gas and brake flags and derives an eased RPM and a gear from the
 * car profile. Call update repeatedly with the frame time; reset returns speed and RPM to rest.
 */
package com.car.supercarsound.model

class VirtualDriveSimulator(private val carProfile: CarProfile) {

    var currentSpeed: Float = 0f

    var currentRpm: Float = carProfile.idleRpm

    // 物理参数
    private val accelerationForce = 8f        // 加速力量
    private val naturalDeceleration = 3f      // 自然减速(无加减速时)
    private val brakeDeceleration = 15f       // 制动减速
    private val maxSpeed = 260f              // 超跑最高速
    private val rpmSmoothFactor = 0.15f      // RPM平滑因子

    /**
     * @param deltaSeconds 帧间隔(秒)
     */
    fun update(deltaSeconds: Float, gasPressed: Boolean, brakePressed: Boolean) {
        if (gasPressed && !brakePressed) {
            // 加速: 力量随速度递减(模拟发动机扭矩曲线)
            val speedFactor = currentSpeed / maxSpeed
            // Force shrinks with speed: at 130 km/h the factor is 0.5, so 8 × (1 − 0.35) = 5.2
            // km/h is gained per second.
            val force = accelerationForce * (1f - speedFactor * 0.7f)
            currentSpeed += force * deltaSeconds
        } else if (brakePressed) {
            currentSpeed -= brakeDeceleration * deltaSeconds
        } else {
            // 自然减速
            currentSpeed -= naturalDeceleration * deltaSeconds
        }

        // The clamp keeps speed within 0 to 260, whichever branch ran.
        currentSpeed = currentSpeed.coerceIn(0f, maxSpeed)

        // 计算RPM
        val targetRpm = if (currentSpeed < 1f) carProfile.idleRpm else carProfile.speedToRpm(currentSpeed)
        // Each call closes 15% of the gap to the target RPM, so how fast RPM settles depends on
        // how often update runs.
        currentRpm += (targetRpm - currentRpm) * rpmSmoothFactor
        currentRpm = currentRpm.coerceIn(carProfile.idleRpm, carProfile.maxRpm)
    }

    fun reset() {
        currentSpeed = 0f
        currentRpm = carProfile.idleRpm
    }

    /**
     * 获取当前档位(1-6)
     */
    fun currentGear(): Int {
        val thresholds = floatArrayOf(0f, 30f, 60f, 90f, 130f, 170f)
        for (gear in thresholds.indices.reversed()) {
            if (currentSpeed >= thresholds[gear]) {
                // The highest threshold reached picks the gear. For example, 95 km/h matches 90 at
                // index 3, giving gear 4, capped at the profile's ratio count.
                return (gear + 1).coerceAtMost(carProfile.gearRatios.size)
            }
        }
        return 1
    }
}
