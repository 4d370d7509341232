/*
 * Plays an engine sound for the car whose id arrives in the intent, and drives that sound from the
 * best speed source the device offers. Once permissions are settled, initDataSource picks a
 * DataMode, and startDrive and stopDrive use that mode to choose which provider to start and stop.
 * startDrive runs two coroutines: one collects provider data and feeds speed, gas and brake into
 * EngineSound, and the other polls EngineSound's own rpm and speed to refresh the screen. Pausing
 * suspends the sound, resuming wakes it only during a drive, and destroying the page stops
 * everything before releasing the sound.
 */
package com.car.supercarsound.activity

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.car.supercarsound.audio.EngineSound
import com.car.supercarsound.databinding.ActivityDriveModelBinding
import com.car.supercarsound.model.CarProfile
import com.car.supercarsound.obd.SimulatedSpeedProvider
import com.car.supercarsound.sensor.GpsAccelSpeedProvider
import com.car.supercarsound.service.LocationForegroundService
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * 车辆交互 + 启动行驶模式页面
 * 数据来源优先级: GPS+加速度 → 仅加速度 → 模拟
 */
class DriveModelActivity : AppCompatActivity() {

    /**
     * Chosen once in initDataSource; startDrive and stopDrive both branch on it.
     */
    private enum class DataMode { GPS_ACCEL, ACCEL_ONLY, SIMULATED }

    private lateinit var binding: ActivityDriveModelBinding
    private var carProfile: CarProfile? = null
    private lateinit var engineSound: EngineSound

    private var gpsAccelProvider: GpsAccelSpeedProvider? = null
    private var simSpeedProvider: SimulatedSpeedProvider? = null
    /**
     * Stays SIMULATED until initDataSource runs, and that branch has no provider yet, so
     * startSimDrive returns without feeding any speed.
     */
    private var dataMode = DataMode.SIMULATED
    private var isPlaying = false
    /**
     * Used only by the simulated path to turn speed changes into gas and brake; reset on every
     * start.
     */
    private var prevSpeed = 0f

    private var soundJob: Job? = null
    private var uiJob: Job? = null

    companion object {
        private const val REQUEST_LOCATION = 1001
        private const val TAG = "DriveModelActivity"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityDriveModelBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // A missing extra falls back to id 1; if no profile matches, carProfile stays null and
        // EngineSound is neither initialised nor given a car.
        val carId = intent.getIntExtra("car_id", 1)
        carProfile = CarProfile.ALL_CARS.find { it.id == carId }

        engineSound = EngineSound()
        requestLocationAndInit()

        val car = carProfile
        if (car != null) {
            binding.tvCarName.setText(if (car.isBnk) car.name else getString(car.nameRes))
            binding.tachometer.setMaxRpm(car.maxRpm)
            binding.tachometer.setRedline(car.redlineRpm)
            engineSound.init(this)
            engineSound.selectCar(car)
        }

        binding.btnBack.setOnClickListener { finish() }
        binding.btnStart.setOnClickListener { startDrive() }
        binding.btnStop.setOnClickListener { stopDrive() }
    }

    private fun requestLocationAndInit() {
        val permissions = mutableListOf<String>()
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
            != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.ACCESS_FINE_LOCATION)
        }
        // Android 13+ 通知权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.POST_NOTIFICATIONS)
            }
        }
        // The source is chosen at once only when nothing is missing; otherwise it waits for the
        // permission callback.
        if (permissions.isEmpty()) {
            initDataSource()
        } else {
            ActivityCompat.requestPermissions(this, permissions.toTypedArray(), REQUEST_LOCATION)
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>, grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Runs whatever the user answered; initDataSource checks the location grant again itself,
        // so a denial only lowers the mode.
        if (requestCode == REQUEST_LOCATION) initDataSource()
    }

    private fun initDataSource() {
        val gps = GpsAccelSpeedProvider(applicationContext)
        // GPS_ACCEL needs both the location grant and an accelerometer. Without the grant, the
        // same provider serves ACCEL_ONLY. Without an accelerometer, the mode is simulated
        // whatever the grant.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
            == PackageManager.PERMISSION_GRANTED && gps.hasAccelerometer()
        ) {
            gpsAccelProvider = gps
            dataMode = DataMode.GPS_ACCEL
            binding.tvDataSource.setText("GPS + 加速度计")
            Log.i(TAG, "Using GPS_ACCEL mode")
        } else if (gps.hasAccelerometer()) {
            gpsAccelProvider = gps
            dataMode = DataMode.ACCEL_ONLY
            binding.tvDataSource.setText("加速度计")
            Log.i(TAG, "Using ACCEL_ONLY mode")
        } else {
            dataMode = DataMode.SIMULATED
            simSpeedProvider = SimulatedSpeedProvider(applicationContext)
            binding.tvDataSource.setText("模拟")
            Log.i(TAG, "Using SIMULATED mode")
        }
    }

    private fun startDrive() {
        // Keeps a second tap from launching duplicate collector and UI jobs.
        if (isPlaying) return
        isPlaying = true
        prevSpeed = 0f
        engineSound.setRealMode(2, 0.35f)
        engineSound.start()

        when (dataMode) {
            DataMode.GPS_ACCEL, DataMode.ACCEL_ONLY -> startGpsAccelDrive()
            DataMode.SIMULATED -> startSimDrive()
        }

        // The foreground location service is started only in GPS_ACCEL mode.
        if (dataMode == DataMode.GPS_ACCEL) LocationForegroundService.start(this)

        // Shows the rpm and speed that EngineSound computes, not the raw provider values, about 30
        // times a second given the 33 ms delay.
        uiJob = lifecycleScope.launch {
            while (isActive) {
                val rpm = engineSound.nativeRpm
                val speed = engineSound.nativeSpeed
                val progress = if (dataMode == DataMode.SIMULATED) simSpeedProvider?.getProgress() ?: 0f else 0f

                runOnUiThread {
                    binding.tvSpeed.setText(speed.toInt().toString())
                    binding.tvRpm.setText(rpm.toString())
                    binding.tachometer.setRpm(rpm.toFloat())
                    // The progress is expected in 0..1 and scaled to the bar, so 0.42 shows as 42.
                    if (dataMode == DataMode.SIMULATED) binding.progressBar.progress = (progress * 100).toInt()
                    if (dataMode == DataMode.GPS_ACCEL) {
                        val acp = gpsAccelProvider
                        if (acp != null) {
                            // Accuracy is printed with no decimals, so 12.6 shows as "GPS (13m)".
                            val st = if (acp.gpsAvailable) String.format("GPS (%.0fm)", acp.gpsAccuracy)
                                     else "加速度计 (等待GPS...)"
                            binding.tvDataSource.setText(st)
                        }
                    }
                }
                delay(33)
            }
        }
    }

    private fun startGpsAccelDrive() {
        val acp = gpsAccelProvider ?: return
        soundJob = lifecycleScope.launch {
            // The provider is started before its flow is collected, inside the same job, so
            // cancelling soundJob ends the collection.
            acp.start()
            acp.speedFlow.collect { data ->
                engineSound.setSpeed(data.speed)
                engineSound.setGasBrake(data.gas, data.brake)
            }
        }
    }

    private fun startSimDrive() {
        val sim = simSpeedProvider ?: return
        soundJob = lifecycleScope.launch {
            sim.start()
            sim.speedFlow.collect { data ->
                val speed = data.speed
                engineSound.setSpeed(speed)
                val speedDelta = speed - prevSpeed
                // A change within ±0.5 yields neither gas nor brake. Going from 20 to 23 gives gas
                // 30, while going from 20 to 8 gives brake 120, clamped to 100.
                val gas   = if (speed > prevSpeed + 0.5f) (speedDelta * 10f).coerceIn(0f, 100f) else 0f
                val brake = if (speed < prevSpeed - 0.5f) ((prevSpeed - speed) * 10f).coerceIn(0f, 100f) else 0f
                engineSound.setGasBrake(gas, brake)
                // Updated only after gas and brake are derived from the previous sample.
                prevSpeed = speed
            }
        }
    }

    /**
     * The jobs are cancelled first, so no collector keeps feeding the sound while providers and
     * sound stop; the displays are then zeroed.
     */
    private fun stopDrive() {
        isPlaying = false
        soundJob?.cancel()
        uiJob?.cancel()
        when (dataMode) {
            DataMode.GPS_ACCEL, DataMode.ACCEL_ONLY -> {
                gpsAccelProvider?.stop()
                LocationForegroundService.stop(this)
            }
            DataMode.SIMULATED -> { simSpeedProvider?.stop() }
        }
        engineSound.stop()
        binding.tvSpeed.setText("0")
        binding.tvRpm.setText("0")
        binding.tachometer.setRpm(0f)
        binding.progressBar.progress = 0
    }

    override fun onPause() {
        super.onPause()
        // Suspends on every pause, even when no drive is running.
        engineSound.suspend()
    }

    override fun onResume() {
        super.onResume()
        if (isPlaying) {
            engineSound.wakeup()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Providers, the service and playback are stopped before EngineSound releases its
        // resources.
        stopDrive()
        engineSound.release()
    }
}
