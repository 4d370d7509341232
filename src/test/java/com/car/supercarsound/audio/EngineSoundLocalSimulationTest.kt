package com.car.supercarsound.audio

import com.car.supercarsound.field
import com.car.supercarsound.model.CarProfile
import com.car.supercarsound.setField
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The trial-listen rules: EngineSound's local simulation, one 50 ms step at a time. */
@RunWith(RobolectricTestRunner::class)
class EngineSoundLocalSimulationTest {

    private val ferrari = CarProfile.ALL_CARS.first { it.id == 19 }   // six gears
    private val van = CarProfile.ALL_CARS.first { it.id == 44 }       // four gears
    private val sound = EngineSound().apply { setLocalMode() }

    private fun step(pedal: Int, car: CarProfile = ferrari) {
        sound.gasOrIdle = pedal
        EngineSound::class.java.getDeclaredMethod("updateLocalSimulation", java.lang.Float.TYPE, CarProfile::class.java)
            .apply { isAccessible = true }.invoke(sound, 0.05f, car)
    }

    private fun driveAt(kmh: Float, car: CarProfile = ferrari): Int {
        sound.setField("localVelocity", kmh)
        sound.setField("shiftCooldownMs", 0L)
        step(3, car)
        return sound.field("targetGear")
    }

    @Test
    fun gearFollowsTheSpeedThresholdsUpToTheCarsLastGear() {
        assertEquals(1, driveAt(39f))
        assertEquals(3, driveAt(90f))
        assertEquals(6, driveAt(250f))
        assertEquals(4, driveAt(250f, van))

        // An upshift cuts the target rpm by 40%.
        sound.setField("targetGear", 2)
        sound.setField("targetRpm", 0.8f)
        driveAt(90f)
        assertEquals(0.48f, sound.field<Float>("targetRpm"), 0.01f)
    }

    @Test
    fun brakeSlowsFasterThanCoastingAndGasSpeedsUp() {
        fun after(pedal: Int): Float {
            sound.setField("localVelocity", 100f)
            step(pedal)
            return sound.field("localVelocity")
        }
        assertEquals(96f, after(2), 0.001f)      // 3.2 × 25 km/h a second
        assertEquals(99.25f, after(3), 0.001f)   // 0.6 × 25 km/h a second
        assertEquals(101.25f, after(1), 0.001f)  // 25 km/h a second
    }
}
