package com.car.supercarsound.audio

import android.content.SharedPreferences
import com.car.supercarsound.model.CarProfile
import kotlin.math.pow

/**
 * Rev-and-gear model behind the BYD engine sound. Rpm climbs under gas at a pace set by revRate,
 * less in each higher gear by gearGasRatio, and shifts up at shiftUpRpm; off the gas it falls back
 * to idle and shifts down at shiftDownRpm. A shift holds the rpm for shiftDuration seconds. Speed
 * follows the rpm above idle through the gear ratio, final drive and tyre circumference.
 */
class RevGearSimulator(private val car: CarProfile) {

    companion object {
        const val INPUT_GAS = 1
        const val INPUT_BRAKE = 2
        const val INPUT_RELEASED = 3

        /** Normalised rpm at idle; tick maps idle..maxRpm onto IDLE_NORM..1. */
        const val IDLE_NORM = 0.10f
        private const val COAST_RPM_PER_SEC = 2500f
        private const val BRAKE_RPM_PER_SEC = 5000f

        private const val BYD_REV_RATE = 4.5f
        private const val BYD_GEAR_GAS_RATIO = 0.6f
        private val BYD_SHIFT_UP_RPM = floatArrayOf(5500f, 6000f, 6500f, 7000f, 7500f)
        private const val BYD_SHIFT_DURATION = 0.3f
        private const val BYD_SHIFT_DOWN_RPM = 1800f

        /** Larger is faster: first gear climbs revRate × 1000 rpm per second. */
        var revRate = BYD_REV_RATE
        /** Torque factor from gear to gear: each gear climbs at this share of the one below. */
        var gearGasRatio = BYD_GEAR_GAS_RATIO
        /** Entry i is the rpm at which gear i + 1 shifts up to gear i + 2. */
        var shiftUpRpm = BYD_SHIFT_UP_RPM.copyOf()
        /** Seconds a shift holds the rpm. */
        var shiftDuration = BYD_SHIFT_DURATION
        var shiftDownRpm = BYD_SHIFT_DOWN_RPM

        /** Reads what DriveSettingsActivity stores; a missing or unreadable key keeps the value. */
        fun loadPrefs(p: SharedPreferences) {
            revRate = p.getFloat("byd_revRate", revRate)
            gearGasRatio = p.getFloat("byd_gearGasRatio", gearGasRatio)
            shiftDuration = p.getFloat("byd_shiftDuration", shiftDuration)
            shiftDownRpm = p.getFloat("byd_shiftDownRpm", shiftDownRpm)
            p.getString("byd_shiftUpRpm", null)?.let { str ->
                try {
                    shiftUpRpm = str.split(",").map { it.trim().toFloat() }.toFloatArray()
                } catch (_: NumberFormatException) {}
            }
        }

        fun resetToBydDefaults() {
            revRate = BYD_REV_RATE
            gearGasRatio = BYD_GEAR_GAS_RATIO
            shiftUpRpm = BYD_SHIFT_UP_RPM.copyOf()
            shiftDuration = BYD_SHIFT_DURATION
            shiftDownRpm = BYD_SHIFT_DOWN_RPM
        }
    }

    private var gear = 1
    private var rpm = car.idleRpm
    private var shiftEndMs = 0L

    /** Pedal state as the players keep it (1 gas, 2 brake, 3 released); anything else is released. */
    fun pedalToInput(pedalState: Int): Int = when (pedalState) {
        INPUT_GAS, INPUT_BRAKE -> pedalState
        else -> INPUT_RELEASED
    }

    /** Advances the model by dtSeconds and returns the normalised rpm (IDLE_NORM at idle, 1 at maxRpm). */
    fun tick(input: Int, dtSeconds: Float, nowMs: Long): Float {
        if (nowMs >= shiftEndMs) {
            if (input == INPUT_GAS) {
                rpm = (rpm + revRate * 1000f * gearGasRatio.pow(gear - 1) * dtSeconds).coerceAtMost(car.maxRpm)
                val up = shiftUpRpm.getOrNull(gear - 1)
                if (up != null && gear < car.gearRatios.size && rpm >= up) shift(gear + 1, nowMs)
            } else {
                val fall = if (input == INPUT_BRAKE) BRAKE_RPM_PER_SEC else COAST_RPM_PER_SEC
                rpm = (rpm - fall * dtSeconds).coerceAtLeast(car.idleRpm)
                if (gear > 1 && rpm <= shiftDownRpm) shift(gear - 1, nowMs)
            }
        }
        return IDLE_NORM + (1f - IDLE_NORM) * ((rpm - car.idleRpm) / (car.maxRpm - car.idleRpm)).coerceIn(0f, 1f)
    }

    /** Keeps the road speed across the shift: the rpm above idle scales with the gear ratio. */
    private fun shift(to: Int, nowMs: Long) {
        rpm = car.idleRpm + (rpm - car.idleRpm) * car.gearRatios[to - 1] / car.gearRatios[gear - 1]
        gear = to
        shiftEndMs = nowMs + (shiftDuration * 1000f).toLong()
    }

    fun currentGear(): Int = gear

    fun currentSpeedKmh(): Float =
        (rpm - car.idleRpm).coerceAtLeast(0f) / 60f / (car.gearRatios[gear - 1] * car.finalDrive) * car.tireCircumference * 3.6f

    fun reset() {
        gear = 1
        rpm = car.idleRpm
        shiftEndMs = 0L
    }
}
