/*
 * Checks how SensorFusionEngine maps acceleration to gas and brake percentages, and when it weighs
 * in GPS acceleration. settle feeds the same reading 300 times and keeps the last output, so any
 * smoothing has settled.
 */
package com.car.supercarsound.sensor

import org.junit.Assert.assertEquals
import org.junit.Test

class SensorFusionEngineTest {

    private fun settle(e: SensorFusionEngine, accel: Float) =
        (1..300).map { e.updateAccelerometer(accel) }.last()

    @Test
    fun deadZonesKeepSmallAccelerationsOffBothPedals() {
        // 0.25 and −0.45 give no pedal. 1.65 gives (1.65 − 0.3) / 2.7 × 100 = 50 % gas, and −2.75
        // gives 50 % brake.
        assertEquals(SensorFusionEngine.PedalOutput(0f, 0f), settle(SensorFusionEngine(), 0.25f))
        assertEquals(SensorFusionEngine.PedalOutput(0f, 0f), settle(SensorFusionEngine(), -0.45f))
        val gas = settle(SensorFusionEngine(), 1.65f)
        assertEquals(50f, gas.gas, 0.01f)
        assertEquals(0f, gas.brake, 0f)
        val brake = settle(SensorFusionEngine(), -2.75f)
        assertEquals(0f, brake.gas, 0f)
        assertEquals(50f, brake.brake, 0.01f)
    }

    @Test
    fun aFreshGpsAccelerationWeighsInAndAStaleOneDoesNot() {
        val now = System.currentTimeMillis()
        fun engine(lastFix: Long) = SensorFusionEngine().apply {
            computeGpsAccelFromDelta(36f, lastFix - 1000)
            computeGpsAccelFromDelta(43.2f, lastFix)          // 10 → 12 m/s over 1 s: 2 m/s²
            onGpsSpeed(43.2f, lastFix)
        }
        // Accelerometer settled at 0: 0.2 × 2 m/s² = 0.4, past the 0.3 dead zone.
        assertEquals((0.4f - 0.3f) / 2.7f * 100f, settle(engine(now), 0f).gas, 0.01f)
        // The same fixes ending 3.5 s before now add nothing.
        assertEquals(0f, settle(engine(now - 3500), 0f).gas, 0f)
        // One fix alone gives no acceleration.
        val single = SensorFusionEngine().apply { computeGpsAccelFromDelta(36f, now); onGpsSpeed(36f, now) }
        // With only one fix there is no speed change to take an acceleration from.
        assertEquals(0f, settle(single, 0f).gas, 0f)
    }
}
