package com.car.supercarsound.activity

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.car.supercarsound.R
import com.car.supercarsound.model.CarProfile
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
        assertEquals(47, list.adapter!!.itemCount)
        assertEquals(View.GONE, main.findViewById<View>(R.id.tabBar).visibility)
        val t0 = System.currentTimeMillis()
        println("clock " + t0)

        val row = list.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("Acura Integra 1992", row.findViewById<TextView>(R.id.tvCarName).text.toString())
        assertEquals("Acura", row.findViewById<TextView>(R.id.tvBrand).text.toString())
        row.performClick()
        val next = shadowOf(main).nextStartedActivity
        assertEquals(CarDetailActivity::class.java.name, next.component!!.className)
        assertEquals(1, next.getIntExtra("car_id", -1))
    }
}
