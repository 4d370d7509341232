package com.car.supercarsound.audio

/** Common playback surface for engine sound players. */
interface EnginePlayback {
    fun load(assetPath: String): Boolean
    fun start()
    fun stop()
    fun onGasDown()
    fun onPedalUp()
    /** estimated rpm for the tachometer, scaled to maxRpm */
    fun tachRpm(maxRpm: Float): Float
    /**
     * Players without gears or speed keep these zero defaults.
     */
    fun currentGear(): Int = 0
    fun currentSpeed(): Float = 0f
}
