/*
 * Debug-only renderer that writes an engine sound to a WAV file in the app's external files
 * directory, named from the "bank" and "type" intent extras. The byd, idle and bydsweep types
 * script a live EngineSound, real replays a synthetic speed curve, and any other type renders a
 * .hpy asset with BnkSamplePlayer. Each live path sets up EngineSound on the UI thread and
 * releases the worker through a latch. It then runs the timed inputs, stops and releases on the UI
 * thread, and finally closes the raw PCM sink and wraps it as WAV.
 */
package com.car.supercarsound.activity

import android.app.Activity
import android.os.Bundle
import android.util.Log
import com.car.supercarsound.audio.BnkSamplePlayer
import com.car.supercarsound.audio.EngineSound
import com.car.supercarsound.model.CarProfile
import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.CountDownLatch

/**
 * 开发期调试:渲染引擎音色 -> wav(写到外部 files 目录 dbg_*.wav),便于 adb pull 回来做波形分析。
 * 用法:
 *   adb shell am start -n com.car.supercarsound/.activity.BnkDebugActivity \
 *        --es bank Benz_g500 --es type bnk
 *     type: byd/idle/bydsweep=走 EngineSound 实时链路;real=模拟开车回放;其他=直接渲染 engines/<bank>_<type>.hpy 样本
 */
class BnkDebugActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When extras are missing, the bank defaults to Benz_g500 and the type to bnk, so a bare
        // launch renders engines/Benz_g500_bnk.hpy into dbg_Benz_g500_bnk.wav.
        val bank = intent.getStringExtra("bank") ?: "Benz_g500"
        val type = intent.getStringExtra("type") ?: "bnk"
        val asset = "engines/${bank}_$type.hpy"
        val out = File(getExternalFilesDir(null), "dbg_${bank}_$type.wav")
        // Rendering runs on a daemon worker because the scripts block for tens of seconds in
        // Thread.sleep. EngineSound setup and teardown are posted back with runOnUiThread.
        Thread {
            when (type) {
                "byd", "idle" -> {
                    // 驾驶事件序列:入档怠速 -> 给油 -> 松油;idle = 整段只保持怠速
                    val car = CarProfile.ALL_CARS.firstOrNull { it.isByd && it.bankName == bank }
                        ?: CarProfile.ALL_CARS.firstOrNull { it.isByd }
                    // If there is no BYD profile at all, nothing is written, but the activity
                    // still finishes below.
                    if (car != null) {
                        val sound = EngineSound()
                        val raw = File(getExternalFilesDir(null), "dbg_live.raw")
                        val sink = BufferedOutputStream(FileOutputStream(raw))
                        val latch = CountDownLatch(1)
                        runOnUiThread {
                            sound.init(this@BnkDebugActivity)
                            sound.selectCar(car)
                            sound.setLocalMode()
                            sound.debugSink = sink
                            sound.start()
                            latch.countDown()
                        }
                        // The latch keeps the timed script from starting until init, selectCar,
                        // setLocalMode, the debug sink and start have all run on the UI thread.
                        latch.await()
                        // Idle holds for 12 s with no pedal input. The drive script is 8 s idle, 6
                        // s on gas and 6 s after pedal release, 20 s in all.
                        if (type == "idle") {
                            Thread.sleep(12000)
                        } else {
                            Thread.sleep(8000)
                            sound.onGasDown()
                            Thread.sleep(6000)
                            sound.onPedalUp()
                            Thread.sleep(6000)
                        }
                        runOnUiThread { sound.stop(); sound.release() }
                        // The sink is closed only after stop and release have been posted and a
                        // 200 ms pause, and rawToWav reads it only after close.
                        Thread.sleep(200); sink.flush(); sink.close()
                        rawToWav(raw, out, 48000, 2)
                        Log.i("BnkDebugActivity", "BYD hybrid render -> ${out.absolutePath} size=${out.length()}")
                    }
                }
                "real" -> renderRealDrive(bank, out)
                "bydsweep" -> {
                    // 强制 rpm 扫描:低位入档 -> 给油拉满 -> 中位 -> 低中位 -> 松油回低位
                    val car = CarProfile.ALL_CARS.firstOrNull { it.isByd && it.bankName == bank }
                        ?: CarProfile.ALL_CARS.firstOrNull { it.isByd }
                    if (car != null) {
                        val sound = EngineSound()
                        val raw = File(getExternalFilesDir(null), "dbg_live.raw")
                        val sink = BufferedOutputStream(FileOutputStream(raw))
                        val latch = CountDownLatch(1)
                        runOnUiThread {
                            sound.init(this@BnkDebugActivity)
                            sound.selectCar(car)
                            sound.setLocalMode()
                            sound.debugSink = sink
                            // The rpm is pinned before start. The steps hold 0.10 for 6 s, 0.85
                            // for 12 s, 0.50 and 0.28 for 8 s each, then 0.10 for 4 s, 38 s in
                            // total.
                            sound.forceRpm = 0.10f
                            sound.start()
                            latch.countDown()
                        }
                        latch.await()
                        Thread.sleep(6000)
                        sound.onGasDown()
                        sound.forceRpm = 0.85f; Thread.sleep(12000)
                        sound.forceRpm = 0.50f; Thread.sleep(8000)
                        sound.forceRpm = 0.28f; Thread.sleep(8000)
                        sound.onPedalUp()
                        sound.forceRpm = 0.10f; Thread.sleep(4000)
                        runOnUiThread { sound.stop(); sound.release() }
                        Thread.sleep(200); sink.flush(); sink.close()
                        rawToWav(raw, out, 48000, 2)
                        Log.i("BnkDebugActivity", "BYD sweep render -> ${out.absolutePath} size=${out.length()}")
                    }
                }
                else -> {
                    val player = BnkSamplePlayer(this)
                    if (player.load(asset)) player.renderToFile(out)
                }
            }
            runOnUiThread { finish() }
        }.apply { isDaemon = true }.start()
    }

    /**
     * 模拟开车回放:用 EngineSound 的 real 模式,按固定速度曲线喂 setSpeed,
     * 由速度差推导油门/刹车输入,渲染成单声道 wav。
     */
    private fun renderRealDrive(bank: String, out: File) {
        // Any profile with a matching bankName is used, BYD or not, else the first profile. An
        // empty ALL_CARS would throw here.
        val car = CarProfile.ALL_CARS.firstOrNull { it.bankName == bank } ?: CarProfile.ALL_CARS.first()
        val sound = EngineSound()
        val raw = File(getExternalFilesDir(null), "dbg_real.raw")
        val sink = BufferedOutputStream(FileOutputStream(raw))
        val latch = CountDownLatch(1)
        runOnUiThread {
            sound.init(this)
            sound.selectCar(car)
            sound.setRealMode(2, 0.35f)
            sound.debugSink = sink
            sound.start()
            latch.countDown()
        }
        latch.await()
        var prevSpeed = 0f
        fun feed(v: Float, gasHint: Float = -1f) {
            sound.setSpeed(v)
            // 未指定油门时,由相邻两帧速度差推导油门(加速)或刹车(减速)
            val a = v - prevSpeed; prevSpeed = v
            val pedal = if (gasHint >= 0f) gasHint else
                if (a > 0.05f) (a * 200f).coerceIn(5f, 100f) else 0f
            sound.setGasBrake(pedal, if (a < -0.05f) (-a * 200f).coerceIn(5f, 100f) else 0f)
            // Each frame sleeps about 16 ms, so 187 frames last roughly 3 s, 500 frames about 8 s
            // and 375 frames about 6 s. An interrupt only shortens one frame.
            try { Thread.sleep(16) } catch (e: InterruptedException) {}
        }
        repeat(187) { feed(0f) }                                 // 起步前静止约 3s
        repeat(500) { i -> feed(i / 500f * 120f) }               // 0 -> 120 加速约 8s
        repeat(187) { feed(120f, 25f) }                          // 120 巡航约 3s,油门 25%
        repeat(375) { i -> feed(120f - i / 375f * 120f) }        // 120 -> 0 减速约 6s
        repeat(125) { feed(0f) }                                 // 收尾静止约 2s
        runOnUiThread { sound.stop(); sound.release() }
        Thread.sleep(200); sink.flush(); sink.close()
        rawToWav(raw, out, 48000, 1)
        Log.i("BnkDebugActivity", "REAL-DRIVE render -> ${out.absolutePath} size=${out.length()}")
    }

    /** 裸 PCM -> WAV(16bit PCM),写完删除 raw 文件。 */
    private fun rawToWav(raw: File, wav: File, sr: Int, ch: Int) {
        // The whole raw file is read into memory and prefixed with a 44-byte little-endian RIFF
        // header for 16-bit PCM. The RIFF size counts 36 header bytes plus the data.
        val data = raw.readBytes()
        val h = ByteArrayOutputStream()
        fun le16(v: Int) { h.write(v and 0xff); h.write((v shr 8) and 0xff) }
        fun le32(v: Int) { h.write(v and 0xff); h.write((v shr 8) and 0xff); h.write((v shr 16) and 0xff); h.write((v shr 24) and 0xff) }
        h.write("RIFF".toByteArray()); le32(36 + data.size); h.write("WAVE".toByteArray())
        // The byte rate is sr * ch * 2, for example 48000 * 2 * 2 = 192000 for the stereo renders.
        // The block align is ch * 2 bytes.
        h.write("fmt ".toByteArray()); le32(16); le16(1); le16(ch); le32(sr); le32(sr * ch * 2); le16(ch * 2); le16(16)
        h.write("data".toByteArray()); le32(data.size)
        wav.outputStream().use { it.write(h.toByteArray()); it.write(data) }
        raw.delete()
    }
}
