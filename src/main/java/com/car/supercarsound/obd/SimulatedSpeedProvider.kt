/*
 * Replays speeds read from an asset text file as a roughly 60 Hz stream of simulated SpeedData,
 * looping at the end. start loads the file when needed and launches a background coroutine that
 * emits one value every 16 ms. stop ends that coroutine, and seekTo and getProgress move or report
 * the shared position index. A setFile call takes effect on the next start.
 */
package com.car.supercarsound.obd

import android.content.Context
import android.util.Log
import com.car.supercarsound.model.SpeedData
import com.car.supercarsound.model.SpeedSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class SimulatedSpeedProvider(private val context: Context) {

    companion object {
        private const val TAG = "SimulatedSpeedProvider"
        private const val FRAME_INTERVAL_MS = 16L // ~60Hz
    }

    /**
     * A replay of one lets a late collector receive the latest sample immediately.
     */
    private val _speedFlow = MutableSharedFlow<SpeedData>(replay = 1)
    val speedFlow: SharedFlow<SpeedData> = _speedFlow

    private var speedData: List<Float> = emptyList()
    private var currentIndex = 0
    private var isRunning = false
    private var readJob: Job? = null
    private var fileName = "incarspeed.txt"

    fun setFile(name: String) {
        fileName = name
        // Clearing the list makes the next start reload from the new file.
        speedData = emptyList()
    }

    private fun loadSpeedFile() {
        try {
            // Blank or non-numeric lines are dropped, so there can be fewer points than lines.
            context.assets.open(fileName).bufferedReader().use { reader ->
                speedData = reader.lineSequence()
                    .mapNotNull { it.trim().toFloatOrNull() }
                    .toList()
            }
            Log.i(TAG, "Loaded $fileName: ${speedData.size} data points")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to load $fileName", e)
            speedData = emptyList()
        }
    }

    suspend fun start() {
        // A second start while running does nothing.
        if (isRunning) return

        if (speedData.isEmpty()) {
            loadSpeedFile()
        }

        if (speedData.isEmpty()) {
            Log.e(TAG, "No speed data available")
            return
        }

        isRunning = true
        currentIndex = 0

        // The loop keeps the list it started with; a setFile meanwhile takes effect at the next start.
        val data = speedData
        // Each start makes a fresh scope on the Default dispatcher; the Job is kept so stop can
        // cancel it.
        readJob = CoroutineScope(Dispatchers.Default).launch {
            while (isRunning && isActive) {
                if (currentIndex >= data.size) {
                    currentIndex = 0 // 循环播放
                }

                val speed = data[currentIndex]
                _speedFlow.emit(
                    SpeedData(
                        speed = speed,
                        source = SpeedSource.SIMULATED
                    )
                )
                currentIndex++
                delay(FRAME_INTERVAL_MS)
            }
        }
    }

    fun stop() {
        isRunning = false
        readJob?.cancel()
    }

    fun seekTo(fraction: Float) {
        if (speedData.isEmpty()) return
        // For example, fraction 0.5 over 1000 points jumps to index 500; fractions outside 0 to 1
        // are clamped to the first or last point.
        currentIndex = (fraction * speedData.size).toInt().coerceIn(0, speedData.size - 1)
    }

    fun getProgress(): Float {
        if (speedData.isEmpty()) return 0f
        return currentIndex.toFloat() / speedData.size
    }
}
