package com.car.supercarsound.model

/**
 * Tags each SpeedData with where its speed value came from.
 */
enum class SpeedSource {
    SIMULATED,      // 播放文件模拟
    GPS,            // GPS速度
    ACCELEROMETER   // 加速度计推算
}
