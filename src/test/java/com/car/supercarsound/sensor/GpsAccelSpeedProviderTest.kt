/*
 * Checks how GpsAccelSpeedProvider turns accelerometer events and GPS fixes into a speed. A
 * linear-acceleration sensor is added to the shadow SensorManager before the provider starts, so
 * the provider can register for it. Events go out 25 ms apart in real time with real nanoTime
 * stamps. Fixes are fed straight into the provider's private location callback, and the speed is
 * read from the newest value in speedFlow's replay cache.
 */
package com.car.supercarsound.sensor

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import com.car.supercarsound.field
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

@RunWith(RobolectricTestRunner::class)
class GpsAccelSpeedProviderTest {

    private val app = RuntimeEnvironment.getApplication()
    private val sensor = ShadowSensor.newInstance(Sensor.TYPE_LINEAR_ACCELERATION)
    private val sensors = shadowOf(app.getSystemService(Context.SENSOR_SERVICE) as SensorManager).apply { addSensor(sensor) }
    private val provider = GpsAccelSpeedProvider(app).apply { start() }

    /** Sends forward-acceleration events 25 ms apart for ms; returns the last speed emitted. */
    private fun accelerate(forward: Float, ms: Int): Float {
        repeat(ms / 25) {
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor)
                .setValues(floatArrayOf(0f, -forward, 0f)).setTimestamp(System.nanoTime()).build())
            Thread.sleep(25)
        }
        // last() throws if the flow has emitted nothing yet.
        return provider.speedFlow.replayCache.last().speed
    }

    private fun fix(metresPerSecond: Float) {
        // Each fix has a 5 m accuracy.
        val location = Location("gps").apply { speed = metresPerSecond; accuracy = 5f }
        provider.field<LocationCallback>("locationCallback").onLocationResult(LocationResult.create(listOf(location)))
    }

    @Test
    fun withoutGpsTheSpeedIsTheIntegratedAcceleration() {
        // 2 m/s² for 1 s gives about 2 m/s, or 7.2 km/h. The 5 to 10 range allows for timing
        // slack.
        val speed = accelerate(2f, 1000)          // about 2 m/s after 1 s: 7.2 km/h
        assertTrue("speed $speed", speed in 5f..10f)
        // 0.1 s at zero acceleration must keep the speed in the same range.
        assertTrue(accelerate(0f, 100) in 5f..10f)
        provider.stop()
    }

    @Test
    fun betweenFixesTheSpeedRunsFromTheLastFixTowardTheNewOne() {
        fix(10f)                                   // from 0 toward 36 km/h over 1 s
        // Half a second after a 36 km/h fix the speed must lie between 10 and 30 km/h.
        val half = accelerate(0f, 500)
        assertTrue("speed $half", half in 10f..30f)
        fix(20f)                                   // from 36 toward 72 km/h
        val next = accelerate(0f, 500)
        // Half a second after a 72 km/h fix the speed must lie between 44 and 66 km/h.
        assertTrue("speed $next", next in 44f..66f)
        provider.stop()
    }
}
