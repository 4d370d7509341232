/*
 * Drives the trial-listen screen for car 44 through its gas and brake pedals, and checks the rpm,
 * gear and speed it shows, the effect sounds it plays and its delayed finish after back. Pedals
 * are pressed with raw touch events and time is moved on with runFor. Private state (the binding,
 * the effect SoundPool and the tachometer's currentRpm) is read by reflection through the field
 * helper. Robolectric's SoundPool shadow records each resource played, which is how the backfire
 * and stop sounds are checked.
 */
package com.car.supercarsound.activity

import android.content.Intent
import android.media.SoundPool
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import com.car.supercarsound.R
import com.car.supercarsound.databinding.ActivityTrialListenBinding
import com.car.supercarsound.field
import com.car.supercarsound.runFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class TrialListenActivityTest {

    /**
     * Sends one touch event with the given action at (0, 0), with zero down and event times.
     */
    private fun touch(v: View, action: Int) {
        v.dispatchTouchEvent(MotionEvent.obtain(0L, 0L, action, 0f, 0f, 0))
    }

    @Test
    fun pedalsDriveTheEngineAndBackPlaysTheStopSound() {
        // VW Van 1978: idle 700 rpm, so past 1 s on the gas it is well above 60% load.
        val ctl = Robolectric.buildActivity(TrialListenActivity::class.java, Intent().putExtra("car_id", 44)).setup()
        val a = ctl.get()
        val b: ActivityTrialListenBinding = a.field("binding")
        // soundEffects holds an object whose field "pool" is the SoundPool that plays the effects.
        val effects: SoundPool = a.field<Any>("soundEffects").field("pool")
        fun shown(v: android.widget.TextView) = v.text.toString()

        // 300 ms lets the screen show its first values before they are read.
        runFor(300)
        assertEquals("VW Van 1978", shown(b.tvCarName))
        assertEquals("700", shown(b.tvRpm))   // the engine runs at idle
        assertEquals("1", shown(b.tvGear))

        touch(b.ivGas, MotionEvent.ACTION_DOWN)
        runFor(2000)
        // After 2 s of gas the speed must be above 30, the rpm above idle, the gear at least 2 and
        // the tachometer's rpm above 700.
        val speed = shown(b.tvSpeed).toInt()
        assertTrue("speed $speed", speed > 30)
        assertTrue(shown(b.tvRpm).toInt() > 700)
        assertTrue(shown(b.tvGear).toInt() >= 2)
        assertTrue(b.tachometer.field<Float>("currentRpm") > 700f)

        touch(b.ivGas, MotionEvent.ACTION_UP)
        // Lifting off the gas must play the backfire sound.
        assertTrue(shadowOf(effects).wasResourcePlayed(R.raw.backfire))

        touch(b.ivBrake, MotionEvent.ACTION_DOWN)
        runFor(500)
        // Half a second of brake must take more than 20 off the speed reached on the gas.
        assertTrue(shown(b.tvSpeed).toInt() < speed - 20)
        touch(b.ivBrake, MotionEvent.ACTION_UP)

        b.btnToggleSettings.performClick()
        assertEquals(DriveSettingsActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)

        // Back plays engine_stop at once but finishes later: not yet after 550 ms, but finishing
        // once 600 ms have passed.
        b.btnBack.performClick()
        assertTrue(shadowOf(effects).wasResourcePlayed(R.raw.engine_stop))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(550))
        assertFalse(a.isFinishing)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        assertTrue(a.isFinishing)
        ctl.pause().stop().destroy()
    }
}
