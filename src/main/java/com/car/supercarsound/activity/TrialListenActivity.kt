/*
 * Runs a live engine-sound demo for one car chosen by the "car_id" extra. BNK profiles play
 * through an EnginePlayback sample player, with BYD cars using BnkEnginePlayer and the rest
 * BnkSamplePlayer; all other profiles use EngineSound. The isSample flag picks the backend, and
 * every pedal, lifecycle and polling call branches on it. Saved drive parameters are loaded before
 * the engine starts, then a coroutine polls rpm, speed and gear about every 33 ms to refresh the
 * text views and tachometer. Pausing stops or suspends the sound, resuming restarts it, and
 * destroying stops it and frees the players.
 */
package com.car.supercarsound.activity

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.MotionEvent
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.car.supercarsound.audio.BnkEnginePlayer
import com.car.supercarsound.audio.BnkSamplePlayer
import com.car.supercarsound.audio.EnginePlayback
import com.car.supercarsound.audio.EngineSound
import com.car.supercarsound.audio.REVRuntimeBridge
import com.car.supercarsound.audio.RevGearSimulator
import com.car.supercarsound.audio.SoundEffectPlayer
import com.car.supercarsound.databinding.ActivityTrialListenBinding
import com.car.supercarsound.model.CarProfile
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * 试听活动 — 实时引擎声音 + 转速表
 * - 普通车型: EngineSound
 * - BNK 车型: BnkSamplePlayer / BnkEnginePlayer (BYD)
 * - 左踏板 = 刹车, 右踏板 = 油门
 */
class TrialListenActivity : AppCompatActivity() {

    private lateinit var binding: ActivityTrialListenBinding
    private var carProfile: CarProfile? = null
    private lateinit var engineSound: EngineSound
    private lateinit var soundEffects: SoundEffectPlayer
    private var uiUpdateJob: Job? = null
    /**
     * All three flags stay false when no profile matches, so every call then goes to engineSound.
     */
    private var isBnk = false
    private var isByd = false
    private var isSample = false
    /**
     * This is only set when a profile exists and isSample is true; otherwise it stays null and the
     * safe calls do nothing.
     */
    private var samplePlayer: EnginePlayback? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityTrialListenBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // If the extra is missing, id 1 is used. If no profile has the id, carProfile is null, the
        // whole setup block is skipped and the flags keep their false defaults.
        val carId = intent.getIntExtra("car_id", 1)
        carProfile = CarProfile.ALL_CARS.find { it.id == carId }
        engineSound = EngineSound()
        soundEffects = SoundEffectPlayer(this)

        carProfile?.let { profile ->
            isBnk = profile.isBnk
            isByd = profile.isByd
            isSample = isBnk  // BnkMode uses sample player
            binding.tvCarName.text = if (profile.isBnk || profile.isByd) profile.name else getString(profile.nameRes)
            binding.tachometer.setMaxRpm(profile.maxRpm)
            binding.tachometer.setRedline(profile.redlineRpm)

            if (isSample) {
                // BNK → sample player
                val player: EnginePlayback = if (profile.isByd) {
                    BnkEnginePlayer(this)
                } else {
                    BnkSamplePlayer(this)
                }
                player.load(profile.hpyAsset)
                samplePlayer = player
            } else {
                // Normal → EngineSound
                engineSound.init(this)
                engineSound.selectCar(profile)
                engineSound.setLocalMode()
                engineSound.backfireListener = {
                    soundEffects.playBackfire()
                }
            }
        }

        binding.btnBack.setOnClickListener {
            soundEffects.playStop()
            if (isSample) samplePlayer?.stop() else engineSound.stop()
            // Finishing after 600 ms gives the stop effect time to play before the activity
            // closes.
            binding.btnBack.postDelayed({ finish() }, 600)
        }

        // 踏板触摸事件
        binding.ivGas.setOnTouchListener { _, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    if (isSample) samplePlayer?.onGasDown() else engineSound.onGasDown()
                    binding.ivGas.setImageResource(com.car.supercarsound.R.drawable.pedal_gas_pressed)
                    binding.ivGas.alpha = 1f
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    if (isSample) samplePlayer?.onPedalUp() else engineSound.onPedalUp()
                    binding.ivGas.setImageResource(com.car.supercarsound.R.drawable.pedal_gas)
                    binding.ivGas.alpha = 0.7f
                }
            }
            // Returning true consumes the gesture, so this view also receives the matching UP or
            // CANCEL event.
            true
        }

        binding.ivBrake.setOnTouchListener { _, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    // In sample mode, pressing the brake sends the same pedal-up call as releasing
                    // the gas. Brake release below then does nothing for the sample player.
                    if (isSample) samplePlayer?.onPedalUp() else engineSound.onBrakeDown()
                    binding.ivBrake.setImageResource(com.car.supercarsound.R.drawable.pedal_brake_pressed)
                    binding.ivBrake.alpha = 1f
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    if (!isSample) engineSound.onPedalUp()
                    binding.ivBrake.setImageResource(com.car.supercarsound.R.drawable.pedal_brake)
                    binding.ivBrake.alpha = 0.7f
                }
            }
            true
        }
        // Both pedals start at 0.7 alpha, the same as their released state.
        binding.ivGas.alpha = 0.7f
        binding.ivBrake.alpha = 0.7f

        // 加载上次保存的驾驶参数
        loadDriveParams()

        // Drive parameters are loaded before this call. loadDriveParams runs only from onCreate,
        // so values saved in DriveSettingsActivity are not reloaded on resume.
        startEngine()
        setupSettingsPanel()

        // 6秒后检查授权状态
        Handler(mainLooper).postDelayed({
            if (!REVRuntimeBridge().nIsAuthorized()) {
                Toast.makeText(this, "网络连接失败，请检查网络后重启应用", Toast.LENGTH_LONG).show()
            }
        }, 6000)
    }

    /** 从本地加载驾驶参数 */
    private fun loadDriveParams() {
        val p = getSharedPreferences("drive_params", MODE_PRIVATE)
        RevGearSimulator.loadPrefs(p)
        // A missing key falls back to the current static value, so unsaved settings keep their
        // defaults.
        EngineSound.SPEED_ACCEL_RATE = p.getFloat("accel_rate", EngineSound.SPEED_ACCEL_RATE)
        EngineSound.SHIFT_COOLDOWN = p.getLong("shift_cooldown", EngineSound.SHIFT_COOLDOWN)
        p.getString("gear_thresholds", null)?.let { str ->
            try {
                // For example, "3000, 5500,7000" becomes [3000f, 5500f, 7000f]. Any entry that
                // cannot be parsed throws, and the existing array is kept.
                EngineSound.GEAR_UP_THRESHOLDS = str.split(",").map { it.trim().toFloat() }.toFloatArray()
            } catch (_: Exception) {}
        }
    }

    // ================================================================
    //  参数设置面板
    // ================================================================
    private fun setupSettingsPanel() {
        binding.btnToggleSettings.setOnClickListener {
            startActivity(Intent(this, DriveSettingsActivity::class.java))
        }
    }


    private fun startEngine() {
        if (isSample) {
            samplePlayer?.start()
            // Falls back to 8000 rpm when there is no profile. This value scales the player's
            // tachometer reading.
            val maxRpm = carProfile?.maxRpm ?: 8000f
            // The coroutine ends when the activity's lifecycle scope is cancelled or when
            // uiUpdateJob is cancelled. A 33 ms delay gives roughly 30 refreshes per second.
            uiUpdateJob = lifecycleScope.launch {
                while (isActive) {
                    val rpm = samplePlayer?.tachRpm(maxRpm) ?: 0f
                    val speed = samplePlayer?.currentSpeed() ?: 0f
                    val gear = samplePlayer?.currentGear() ?: 0
                    runOnUiThread {
                        binding.tvRpm.text = "${rpm.toInt()}"
                        binding.tvSpeed.text = "${speed.toInt()}"
                        // A gear of 0 or below is shown as N.
                        binding.tvGear.text = if (gear <= 0) "N" else "$gear"
                        binding.tachometer.setRpm(rpm)
                    }
                    delay(33)
                }
            }
            // Returning here keeps EngineSound from being started in sample mode.
            return
        }

        engineSound.start()
        uiUpdateJob = lifecycleScope.launch {
            while (isActive) {
                val rpm = engineSound.nativeRpm
                val gear = engineSound.nativeGear
                val speed = engineSound.nativeSpeed
                runOnUiThread {
                    binding.tvSpeed.text = "${speed.toInt()}"
                    // The rpm value is shown as-is and converted to a Float only for the
                    // tachometer.
                    binding.tvRpm.text = "$rpm"
                    binding.tvGear.text = if (gear <= 0) "N" else "$gear"
                    binding.tachometer.setRpm(rpm.toFloat())
                }
                delay(33)
            }
        }
    }

    private fun stopEngine() {
        // The polling job is cancelled before the display is zeroed, so it cannot overwrite the
        // zeros.
        uiUpdateJob?.cancel()
        if (isSample) samplePlayer?.stop() else engineSound.stop()
        binding.tvSpeed.text = "0"
        binding.tvRpm.text = "0"
        binding.tvGear.text = "N"
        binding.tachometer.setRpm(0f)
    }

    /**
     * On pause the sample player is stopped outright, while EngineSound is only suspended.
     * onResume below restarts or wakes the matching backend.
     */
    override fun onPause() { super.onPause(); if (isSample) samplePlayer?.stop() else engineSound.suspend() }
    override fun onResume() { super.onResume(); if (isSample) samplePlayer?.start() else engineSound.wakeup() }
    /**
     * EngineSound is released only in non-sample mode, because init is called only on that path.
     */
    override fun onDestroy() { super.onDestroy(); stopEngine(); if (!isSample) engineSound.release(); soundEffects.release() }
}
