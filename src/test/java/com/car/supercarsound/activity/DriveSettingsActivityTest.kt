/*
 * Tests DriveSettingsActivity, which edits the engine's acceleration rate, shift cooldown and
 * speed thresholds and the BYD rev model parameters. Saving stores them in the drive_params
 * preferences and applies them to the static fields. Because those statics live for the whole
 * process, restoreDefaults puts them back after every test. The tests cover save and reload
 * through TrialListenActivity, a malformed number, cancel, and the BYD reset.
 */
package com.car.supercarsound.activity

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import com.car.supercarsound.audio.EngineSound
import com.car.supercarsound.audio.RevGearSimulator
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class DriveSettingsActivityTest {

    /**
     * The same preferences file the settings screen writes and TrialListenActivity reads back.
     */
    private val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("drive_params", Context.MODE_PRIVATE)

    @After
    fun restoreDefaults() {
        EngineSound.SPEED_ACCEL_RATE = 25f
        EngineSound.SHIFT_COOLDOWN = 400L
        EngineSound.GEAR_UP_THRESHOLDS = floatArrayOf(0f, 40f, 80f, 120f, 160f, 200f)
        RevGearSimulator.resetToBydDefaults()
    }

    /**
     * Collects text fields and buttons in depth-first layout order, so field indexes follow screen
     * order.
     */
    private class Screen(val activity: DriveSettingsActivity) {
        private val root = activity.findViewById<ViewGroup>(android.R.id.content)
        val fields: List<EditText> get() = root.all(EditText::class.java)
        fun press(label: String) = root.all(Button::class.java).first { it.text == label }.performClick()
    }

    private fun open() = Screen(Robolectric.buildActivity(DriveSettingsActivity::class.java).setup().get())

    @Test
    fun saveAppliesTheValuesAndTrialListenReadsThemBack() {
        val s = open()
        // Order: index 0 is the acceleration rate, 1 the cooldown, 2 to 6 the thresholds from 40
        // up (the leading 0 has no field), 7 the rev rate, 8 the gear ratio and 9 to 13 the five
        // shift-up rpms.
        assertEquals(listOf("25.0", "400", "40", "80", "120", "160", "200", "4.5", "0.6", "5500", "6000", "6500", "7000", "7500"),
            s.fields.map { it.text.toString() })
        s.fields[0].setText("30")
        s.fields[2].setText("45")
        s.fields[7].setText("5.5")
        s.fields[9].setText("5000")
        s.press("保存")
        assertTrue(s.activity.isFinishing)
        assertEquals(30f, EngineSound.SPEED_ACCEL_RATE)
        assertEquals(45f, EngineSound.GEAR_UP_THRESHOLDS[1])
        assertEquals(5.5f, RevGearSimulator.revRate)
        assertEquals(30f, prefs.getFloat("accel_rate", 0f))
        // Shift-up rpms are stored as floats joined by commas, so the typed 5000 comes back as
        // 5000.0.
        assertEquals("5000.0,6000.0,6500.0,7000.0,7500.0", prefs.getString("byd_shiftUpRpm", null))

        // The statics are reset first, so the matching values after opening TrialListenActivity
        // can only have come from the stored preferences.
        restoreDefaults()
        val ctl = Robolectric.buildActivity(TrialListenActivity::class.java).setup()
        assertEquals(30f, EngineSound.SPEED_ACCEL_RATE)
        assertEquals(45f, EngineSound.GEAR_UP_THRESHOLDS[1])
        assertEquals(5.5f, RevGearSimulator.revRate)
        assertArrayEquals(floatArrayOf(5000f, 6000f, 6500f, 7000f, 7500f), RevGearSimulator.shiftUpRpm, 0f)
        ctl.pause().stop().destroy()
    }

    @Test
    fun aBadNumberShowsTheFormatErrorAndStoresNothingAndCancelCloses() {
        val s = open()
        s.fields[1].setText("4x")
        s.press("保存")
        assertEquals("参数格式错误", ShadowToast.getTextOfLatestToast())
        assertFalse(s.activity.isFinishing)
        // A single malformed field blocks the whole save: no key is written and the screen stays
        // open.
        assertTrue(prefs.all.isEmpty())
        s.press("取消")
        assertTrue(s.activity.isFinishing)
    }

    @Test
    fun resetRestoresTheBydDefaultsAndClearsTheirKeys() {
        prefs.edit().putFloat("byd_revRate", 9f).putFloat("byd_shiftDownRpm", 2500f)
            .putString("byd_shiftUpRpm", "4000,4500").putFloat("accel_rate", 20f).commit()
        val s = open()
        assertEquals("9.0", s.fields[7].text.toString())
        // The number of shift-up fields follows the stored list, here two, not the default five.
        assertEquals(listOf("4000", "4500"), s.fields.drop(9).map { it.text.toString() })
        s.press("恢复BYD默认")
        assertEquals(4.5f, RevGearSimulator.revRate)
        assertEquals(1800f, RevGearSimulator.shiftDownRpm)
        assertEquals("4.5", s.fields[7].text.toString())
        // Reset deletes only the byd_ keys, so accel_rate is kept.
        assertEquals(setOf("accel_rate"), prefs.all.keys)
    }
}

/**
 * Pre-order walk: a matching group comes before its own children, and siblings keep their order.
 */
private fun <T : View> ViewGroup.all(type: Class<T>): List<T> = (0 until childCount).flatMap { i ->
    val v = getChildAt(i)
    (if (type.isInstance(v)) listOf(type.cast(v)) else emptyList()) + ((v as? ViewGroup)?.all(type) ?: emptyList())
}
