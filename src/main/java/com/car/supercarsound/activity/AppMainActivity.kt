/*
 * Presents the main screen. It inflates the view binding, lists every entry of CarProfile.ALL_CARS
 * in a vertical RecyclerView, hides the tab bar and wires the settings button. Tapping a car opens
 * CarDetailActivity with the car's id in the "car_id" extra, and the settings button opens
 * SettingsActivity.
 */
package com.car.supercarsound.activity

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import com.car.supercarsound.adapter.CarAdapter
import com.car.supercarsound.databinding.ActivityMainBinding
import com.car.supercarsound.model.CarProfile

class AppMainActivity : AppCompatActivity() {

    private lateinit var binding: ActivityMainBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // The setup calls come after setContentView because each one reads views from the binding
        // assigned just above.
        setupCarGrid()
        setupBottomNav()
        setupButtons()
    }

    private fun setupCarGrid() {
        val adapter = CarAdapter(CarProfile.ALL_CARS) { car ->
            val intent = Intent(this, CarDetailActivity::class.java)
            intent.putExtra("car_id", car.id)
            startActivity(intent)
        }
        binding.rvCars.layoutManager = LinearLayoutManager(this)
        binding.rvCars.adapter = adapter
    }

    private fun setupBottomNav() {
        binding.tabBar.visibility = android.view.View.GONE
    }

    private fun setupButtons() {
        binding.btnSettings.setOnClickListener {
            startActivity(Intent(this, SettingsActivity::class.java))
        }
    }
}
