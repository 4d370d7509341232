/*
 * Drives the car list, car detail, settings and about screens under Robolectric and checks what
 * each shows and which screen each tap starts. Each test builds an activity through its full
 * lifecycle with setup(), taps views with performClick() and reads the intent it started from the
 * activity's shadow. Each nextStartedActivity call takes the oldest intent not yet read, so clicks
 * and reads must come in the same order. The detail screen's private binding is pulled out through
 * the field helper, so its views can be read as properties.
 */
package com.car.supercarsound.activity

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.car.supercarsound.R
import com.car.supercarsound.databinding.ActivityCarDetailBinding
import com.car.supercarsound.field
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ScreensTest {

    @Test
    fun carListShowsEveryCarAndOpensTheTappedOne() {
        val main = Robolectric.buildActivity(AppMainActivity::class.java).setup().get()
        val list = main.findViewById<RecyclerView>(R.id.rvCars)
        // The list must hold 47 rows, and the tab bar is hidden on this screen.
        assertEquals(47, list.adapter!!.itemCount)
        assertEquals(View.GONE, main.findViewById<View>(R.id.tabBar).visibility)

        // findViewHolderForAdapterPosition returns null for a row that is not laid out, so this
        // needs setup() to have laid out the list first. The row at position 1 must carry car_id 2
        // when tapped.
        val row = list.findViewHolderForAdapterPosition(1)!!.itemView
        assertEquals("Alfa Romeo 8C", row.findViewById<TextView>(R.id.tvCarName).text.toString())
        assertEquals("Alfa Romeo", row.findViewById<TextView>(R.id.tvBrand).text.toString())
        row.performClick()
        val next = shadowOf(main).nextStartedActivity
        assertEquals(CarDetailActivity::class.java.name, next.component!!.className)
        assertEquals(2, next.getIntExtra("car_id", -1))

        main.findViewById<View>(R.id.btnSettings).performClick()
        assertEquals(SettingsActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    /**
     * Builds the detail screen for intent and returns it with its private property "binding", read
     * by reflection.
     */
    private fun detail(intent: Intent): Pair<CarDetailActivity, ActivityCarDetailBinding> {
        val a = Robolectric.buildActivity(CarDetailActivity::class.java, intent).setup().get()
        return a to a.field("binding")
    }

    @Test
    fun carDetailShowsTheCarAndOpensItsModes() {
        val (a, b) = detail(Intent().putExtra("car_id", 19))
        assertEquals("Ferrari 430", b.tvCarName.text.toString())
        assertEquals("Ferrari", b.tvBrand.text.toString())
        // Robolectric's drawable shadow records the resource id a drawable was made from, so this
        // checks the image came from the car's own drawable.
        assertEquals(R.drawable.car_ferrari_430, shadowOf(b.ivCarImage.drawable).createdFromResId)
        assertEquals("8500", b.tvMaxRpm.text.toString())
        assertEquals("8250", b.tvRedline.text.toString())
        assertEquals("6", b.tvGears.text.toString())

        // Both mode buttons must pass on the same car_id the screen was opened with.
        b.btnTrialListen.performClick()
        val trial = shadowOf(a).nextStartedActivity
        assertEquals(TrialListenActivity::class.java.name, trial.component!!.className)
        assertEquals(19, trial.getIntExtra("car_id", -1))
        b.btnDriveMode.performClick()
        val drive = shadowOf(a).nextStartedActivity
        assertEquals(DriveModelActivity::class.java.name, drive.component!!.className)
        assertEquals(19, drive.getIntExtra("car_id", -1))

        // isFinishing turns true once finish() has been called, so back only has to finish the
        // activity.
        b.btnBack.performClick()
        assertTrue(a.isFinishing)
    }

    @Test
    fun carDetailWithoutAnIdShowsTheFirstCar() {
        // With no car_id extra the screen must show the first car's name.
        val (_, b) = detail(Intent())
        assertEquals("Acura Integra 1992", b.tvCarName.text.toString())
    }

    @Test
    fun settingsOpensAboutAndEachBackFinishes() {
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        // Settings opens about, and back on either screen finishes it.
        settings.findViewById<View>(R.id.itemAbout).performClick()
        assertEquals(AboutActivity::class.java.name, shadowOf(settings).nextStartedActivity.component!!.className)
        settings.findViewById<View>(R.id.btnBack).performClick()
        assertTrue(settings.isFinishing)

        val about = Robolectric.buildActivity(AboutActivity::class.java).setup().get()
        about.findViewById<View>(R.id.btnBack).performClick()
        assertTrue(about.isFinishing)
    }
}
