/*
 * Shows the about screen through its view binding; the back button finishes the activity,
 * returning to whichever screen started it.
 */
package com.car.supercarsound.activity

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.car.supercarsound.databinding.ActivityAboutBinding

class AboutActivity : AppCompatActivity() {

    private lateinit var binding: ActivityAboutBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityAboutBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.btnBack.setOnClickListener { finish() }
    }
}
