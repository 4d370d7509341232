/*
 * Checks RevGearSimulator's rpm ramps, gear changes and road speed for a car with idle 800, max
 * 8500 and default gearing. tick(input, seconds, time in ms) returns the rpm normalised as norm
 * does, and kmh turns rpm and a gear ratio into road speed. Each test chains its ticks on one
 * simulator, so each tick starts where the one before ended.
 */
package com.car.supercarsound.audio

import com.car.supercarsound.audio.RevGearSimulator.Companion.INPUT_BRAKE
import com.car.supercarsound.audio.RevGearSimulator.Companion.INPUT_GAS
import com.car.supercarsound.audio.RevGearSimulator.Companion.INPUT_RELEASED
import com.car.supercarsound.model.CarProfile
import org.junit.Assert.assertEquals
import org.junit.Test

class RevGearSimulatorTest {

    // The car BnkEnginePlayer drives: default gearing, idle 800, max 8500.
    private val car = CarProfile(-1, "byd", 0, "byd", 0, "byd", maxRpm = 8500f, redlineRpm = 8250f, idleRpm = 800f)
    private val sim = RevGearSimulator(car)

    /**
     * Maps idle to 0.10 and 8500 to 1.0; for example 5300 gives 0.10 + 0.9 × 4500 / 7700 ≈ 0.626.
     */
    private fun norm(rpm: Float) = 0.10f + 0.90f * (rpm - 800f) / 7700f
    /**
     * Takes rpm above idle per second, divides by the gear ratio times 3.44, then multiplies by
     * 2.05 and by 3.6.
     */
    private fun kmh(rpm: Float, ratio: Float) = (rpm - 800f) / 60f / (ratio * 3.44f) * 2.05f * 3.6f

    @Test
    fun shiftsUpAtShiftUpRpmAndDownAtShiftDownRpmKeepingTheSpeed() {
        assertEquals(norm(5300f), sim.tick(INPUT_GAS, 1.0f, 0L), 1e-4f)      // 4.5 × 1000 rpm a second
        assertEquals(1, sim.currentGear())
        assertEquals(kmh(5300f, 3.82f), sim.currentSpeedKmh(), 0.01f)

        val speed = kmh(5750f, 3.82f)
        // 0.1 s more adds 450 rpm, giving 5750 in gear 1; gear 2 must keep that road speed.
        sim.tick(INPUT_GAS, 0.1f, 1000L)                                    // 5750 ≥ 5500
        assertEquals(2, sim.currentGear())
        assertEquals(speed, sim.currentSpeedKmh(), 0.01f)
        // The 4950 rpm above idle scale by 2.20 / 3.82 to about 2851, so the rpm is about 3651.
        val shifted = norm(800f + 4950f * 2.20f / 3.82f)
        assertEquals(shifted, sim.tick(INPUT_GAS, 0.1f, 1200L), 1e-4f)      // held for 0.3 s

        sim.tick(INPUT_RELEASED, 0.5f, 2000L)
        assertEquals(2, sim.currentGear())
        sim.tick(INPUT_RELEASED, 0.3f, 2500L)                               // falls to 1650 ≤ 1800
        assertEquals(1, sim.currentGear())
    }

    @Test
    fun offTheGasTheRpmFallsToTheIdleFloorAndBrakingFallsFaster() {
        sim.tick(INPUT_GAS, 1.0f, 0L)
        // From 5300, 0.5 s off the gas gives 4050 (2500 rpm a second); 0.5 s of brake gives 1550
        // (5000 rpm a second).
        assertEquals(norm(4050f), sim.tick(INPUT_RELEASED, 0.5f, 1000L), 1e-4f)
        assertEquals(norm(1550f), sim.tick(sim.pedalToInput(INPUT_BRAKE), 0.5f, 2000L), 1e-4f)
        // After 10 s with no pedal the rpm rests exactly on the idle floor, 0.10, and the speed is
        // 0.
        assertEquals(0.10f, sim.tick(sim.pedalToInput(0), 10f, 3000L), 0f)
        assertEquals(0f, sim.currentSpeedKmh(), 0f)
    }
}
