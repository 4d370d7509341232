package com.car.supercarsound.audio

import android.app.Activity
import com.car.supercarsound.field
import com.car.supercarsound.model.CarProfile
import com.car.supercarsound.setField
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The trial-listen rules: EngineSound's local simulation, one 50 ms step at a time; then the real
 * mode that drive mode feeds, and the model memory that a change of car hands back.
 */
@RunWith(RobolectricTestRunner::class)
class EngineSoundLocalSimulationTest {

    private val ferrari = CarProfile.ALL_CARS.first { it.id == 19 }   // six gears
    private val van = CarProfile.ALL_CARS.first { it.id == 44 }       // four gears
    private val sound = EngineSound().apply { setLocalMode() }

    private fun step(pedal: Int, car: CarProfile = ferrari) {
        sound.pedalState = pedal
        EngineSound::class.java.getDeclaredMethod("updateLocalSimulation", java.lang.Float.TYPE, CarProfile::class.java)
            .apply { isAccessible = true }.invoke(sound, 0.05f, car)
    }

    private fun driveAt(kmh: Float, car: CarProfile = ferrari): Int {
        sound.setField("localVelocity", kmh)
        sound.setField("lastShiftMs", 0L)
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

    @Test
    fun realModeRpmClosesOnTheGasTargetAtItsTimeConstant() {
        val real = EngineSound()
        real.setField("started", true)
        real.setField("carProfile", ferrari)
        real.setField("phoneRpm", ferrari.idleRpm)
        real.setGasBrake(100f, 0f)
        real.setField("lastUpdateNanos", System.nanoTime() - 40_000_000L)
        EngineSound::class.java.getDeclaredMethod("doSimUpdate").apply { isAccessible = true }.invoke(real)
        // 40 ms against the 0.12 s rising time constant closes a third of the gap to idle + 25%.
        val target = ferrari.idleRpm + 0.25f * (ferrari.maxRpm - ferrari.idleRpm)
        val closed = (real.field<Float>("phoneRpm") - ferrari.idleRpm) / (target - ferrari.idleRpm)
        assertTrue("closed $closed", closed > 0.3f)
    }

    @Test
    fun selectingAnotherCarFreesTheLastModel() {
        val engine = EngineSound().apply { init(Robolectric.buildActivity(Activity::class.java).get()) }
        engine.selectCar(ferrari)
        val model: Long = engine.field("modelDataPtr")
        val bridge = REVRuntimeBridge()
        assertNotEquals(0, bridge.nReadInt(model))
        engine.selectCar(van)
        assertEquals(0, bridge.nReadInt(model))
        engine.release()
    }
}
