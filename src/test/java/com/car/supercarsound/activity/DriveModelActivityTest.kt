/*
 * Tests DriveModelActivity on car 19. The tests read its private binding and engine through
 * reflection and drive it from the simulated speed file, injected accelerometer events or the GPS
 * path. The data source label depends on two things: whether a linear acceleration sensor is
 * registered and whether location permission is granted. The tests check the readouts, the
 * engine's gas, brake and suspend state, and that stopping resets the display. They also check the
 * start and stop of the location service and the simulated provider's playback after a file
 * change.
 */
package com.car.supercarsound.activity

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.Sensor
import android.hardware.SensorManager
import com.car.supercarsound.audio.EngineSound
import com.car.supercarsound.databinding.ActivityDriveModelBinding
import com.car.supercarsound.field
import com.car.supercarsound.obd.SimulatedSpeedProvider
import com.car.supercarsound.runFor
import com.car.supercarsound.runUntil
import com.car.supercarsound.service.LocationForegroundService
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

@RunWith(RobolectricTestRunner::class)
class DriveModelActivityTest {

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Both permissions are granted together; with no sensor added, the activity falls back to the
     * simulated source.
     */
    private val perms = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)

    private fun addSensor(): Sensor {
        // Registered with the shadow sensor manager so the activity finds an accelerometer;
        // without this call there is none.
        val sensor = ShadowSensor.newInstance(Sensor.TYPE_LINEAR_ACCELERATION)
        shadowOf(app.getSystemService(Context.SENSOR_SERVICE) as SensorManager).addSensor(sensor)
        return sensor
    }

    private fun open() = Robolectric.buildActivity(DriveModelActivity::class.java, Intent().putExtra("car_id", 19)).setup()

    @Test
    fun simulatedDrivePlaysTheSpeedFileAndStopResets() {
        shadowOf(app).grantPermissions(*perms)
        val ctl = open()
        val a = ctl.get()
        val b: ActivityDriveModelBinding = a.field("binding")
        val engine: EngineSound = a.field("engineSound")
        assertEquals("模拟", b.tvDataSource.text.toString())

        b.btnStart.performClick()
        // into the speed-up of the file: 0.6 km/h a line
        assertTrue(runUntil(20_000) { b.tvSpeed.text.toString().toInt() > 10 })
        assertTrue(b.tvRpm.text.toString().toInt() > 1000)
        assertTrue(b.tachometer.field<Float>("currentRpm") > 1000f)
        assertTrue(b.progressBar.progress > 10)
        // Gas and brake read ten times the per-line speed change of the file: 0.6 km/h a line
        // gives gas 6, and 0.75 km/h a line gives brake 7.5.
        assertEquals(6f, engine.currentGas, 0.01f)
        assertEquals(0f, engine.currentBrake)

        // Pausing the activity must suspend the engine and resuming must clear that, mid-drive.
        ctl.pause()
        assertTrue(engine.field("suspended"))
        ctl.resume()
        assertFalse(engine.field("suspended"))

        assertTrue(runUntil(20_000) { engine.currentBrake > 0f })   // the braking: 0.75 km/h a line
        assertEquals(0f, engine.currentGas)
        assertEquals(7.5f, engine.currentBrake, 0.01f)

        b.btnStop.performClick()
        // Checked right after the click with no looper run, so stopping resets the readouts
        // synchronously.
        assertEquals("0", b.tvSpeed.text.toString())
        assertEquals("0", b.tvRpm.text.toString())
        assertEquals(0, b.progressBar.progress)
        ctl.pause().stop().destroy()
    }

    @Test
    fun accelerometerAloneWhenLocationIsRefusedFeedsGasAndBrake() {
        val sensor = addSensor()
        val ctl = open()
        val a = ctl.get()
        val b: ActivityDriveModelBinding = a.field("binding")
        val engine: EngineSound = a.field("engineSound")
        // Calls the permission callback directly with request code 1001 and both refused, which
        // switches the source to the accelerometer alone.
        a.onRequestPermissionsResult(1001, perms, intArrayOf(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED))
        assertEquals("加速度计", b.tvDataSource.text.toString())

        b.btnStart.performClick()
        val sm = shadowOf(app.getSystemService(Context.SENSOR_SERVICE) as SensorManager)
        // Forward acceleration is fed as negative y, 30 events 50 ms apart, about 1.5 s. So 2 m/s²
        // forward gives gas above 30 and some speed, and -4 gives brake above 30 with gas at 0.
        fun feed(forward: Float) = repeat(30) {
            sm.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor)
                .setValues(floatArrayOf(0f, -forward, 0f)).setTimestamp(System.nanoTime()).build())
            runFor(50)
        }
        feed(2f)
        assertTrue(engine.currentGas > 30f)
        assertEquals(0f, engine.currentBrake)
        assertTrue(engine.currentSpeed > 0f)
        feed(-4f)
        assertEquals(0f, engine.currentGas)
        assertTrue(engine.currentBrake > 30f)
        b.btnStop.performClick()
        ctl.pause().stop().destroy()
    }

    @Test
    fun gpsModeRunsTheLocationServiceWhileDriving() {
        addSensor()
        shadowOf(app).grantPermissions(*perms)
        val ctl = open()
        val a = ctl.get()
        val b: ActivityDriveModelBinding = a.field("binding")
        assertEquals("GPS + 加速度计", b.tvDataSource.text.toString())

        b.btnStart.performClick()
        // nextStartedService pops the start intent, so a second start would need a second read.
        assertEquals(LocationForegroundService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        b.btnStop.performClick()
        assertEquals(LocationForegroundService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        ctl.pause().stop().destroy()
    }

    @Test
    fun simulatedPlaybackKeepsRunningWhenAnotherFileIsChosen() {
        // Uses the provider without the activity. After setFile is called on a running provider,
        // five speed values must still arrive within 3 s.
        val sim = SimulatedSpeedProvider(app)
        runBlocking {
            sim.start()
            sim.setFile("incarspeed.txt")
            assertEquals(5, withTimeout(3000) { sim.speedFlow.take(5).toList() }.size)
        }
        sim.stop()
    }
}
