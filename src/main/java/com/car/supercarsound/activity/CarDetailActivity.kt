/*
 * Shows the stats of one car picked by the "car_id" extra, then forwards an id to either the
 * trial-listen or the drive screen. onCreate looks the id up in CarProfile.ALL_CARS once and keeps
 * the match in carProfile. launchMode later reads that field, so both buttons pass on the resolved
 * profile's id rather than the raw extra.
 */
package com.car.supercarsound.activity

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.car.supercarsound.databinding.ActivityCarDetailBinding
import com.car.supercarsound.model.CarProfile

class CarDetailActivity : AppCompatActivity() {

    private lateinit var binding: ActivityCarDetailBinding
    private var carProfile: CarProfile? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityCarDetailBinding.inflate(layoutInflater)
        setContentView(binding.root)

        val carId = intent.getIntExtra("car_id", 1)
        // find returns null when no profile has the id. The views then keep their layout defaults,
        // and launchMode falls back to 1; for example, an extra of 99 with no match opens the next
        // screen with id 1.
        carProfile = CarProfile.ALL_CARS.find { it.id == carId }

        carProfile?.let { profile ->
            binding.tvCarName.text = if (profile.isBnk) profile.name else getString(profile.nameRes)
            binding.tvBrand.text = profile.brand
            binding.ivCarImage.setImageResource(profile.imageResId)

            binding.tvMaxRpm.text = profile.maxRpm.toInt().toString()
            binding.tvRedline.text = profile.redlineRpm.toInt().toString()
            binding.tvGears.text = "${profile.gearRatios.size}"
        }

        binding.btnBack.setOnClickListener { finish() }

        binding.btnTrialListen.setOnClickListener {
            launchMode(TrialListenActivity::class.java)
        }

        binding.btnDriveMode.setOnClickListener {
            launchMode(DriveModelActivity::class.java)
        }
    }


    private fun launchMode(targetClass: Class<*>) {
        val intent = Intent(this, targetClass)
        intent.putExtra("car_id", carProfile?.id ?: 1)
        startActivity(intent)
    }
}
