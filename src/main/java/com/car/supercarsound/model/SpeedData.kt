/*
 * One speed sample with pedal inputs, its source and capture time.
 */
package com.car.supercarsound.model

data class SpeedData(
    val speed: Float, // km/h
    val gas: Float = 0f, // 0.0 ~ 1.0 (虚拟加速踏板)
    val brake: Float = 0f, // 0.0 ~ 1.0 (虚拟制动)
    val source: SpeedSource,
    val timestamp: Long = System.currentTimeMillis()
)
