/*
 * Stand-in for the native engine-sound runtime (a renderer that cannot be had here), with only
 * the members the app calls. Like a native library its state is shared by every instance: memory
 * blocks, players, parameter sets and buffers live behind handles. A player loads the model bytes
 * copied in and renders a plain tone per channel whose pitch follows the rpm last set and updated
 * and whose level follows the volume. Authorisation stays false until nSetAuthorized(1).
 */
package com.car.supercarsound.audio

import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.sin

class REVRuntimeBridge {

    private class Player(var model: ByteArray) {
        var rpm = 0f
        var volume = 1f
        var phase = 0.0
    }

    private class Params {
        var volume = 1f; var rpm = 0f; var throttle = 0f; var gear = 1
        var velocity = 0f; var pitch = 1f; var shifting = false
    }

    private class Buffer(var channels: Int = 1, var data: Long = 0, var count: Int = 0)

    companion object {
        private const val SAMPLE_RATE = 48000
        private const val CHANNELS = 1
        private const val FOOTPRINT = 4096
        private const val IDLE_HZ = 60.0
        private const val SPAN_HZ = 240.0

        private val lock = Any()
        private var nextHandle = 1L
        private val memory = HashMap<Long, ByteBuffer>()
        private val players = HashMap<Long, Player>()
        private val params = HashMap<Long, Params>()
        private val buffers = HashMap<Long, Buffer>()

        private var dumpOut: OutputStream? = null
        private var dumpLeft = 0

        @Volatile private var deviceId = ""
        @Volatile private var authorized = false

        private fun <T> put(map: HashMap<Long, T>, value: T): Long = synchronized(lock) {
            val h = nextHandle++
            map[h] = value
            h
        }

        /** Renders frames × channels samples of the player's tone into out, advancing its phase. */
        private fun render(p: Player, out: FloatArray, frames: Int, channels: Int) {
            val step = 2 * PI * (IDLE_HZ + SPAN_HZ * p.rpm.coerceIn(0f, 1f)) / SAMPLE_RATE
            for (f in 0 until frames) {
                val v = (0.3 * p.volume * sin(p.phase)).toFloat()
                for (c in 0 until channels) out[f * channels + c] = v
                p.phase = (p.phase + step) % (2 * PI)
            }
        }

        private fun writePcm(out: OutputStream, samples: FloatArray, n: Int) {
            val bytes = ByteArray(n * 2)
            for (i in 0 until n) {
                val s = (samples[i] * 32767f).toInt().coerceIn(-32768, 32767)
                bytes[i * 2] = s.toByte(); bytes[i * 2 + 1] = (s shr 8).toByte()
            }
            out.write(bytes)
        }

        /** Writes the tone for each (seconds, rpm from, rpm to) segment to path as 16-bit PCM. */
        private fun dumpScenario(modelPtr: Long, path: String, segments: List<Triple<Float, Float, Float>>): Int {
            val model = synchronized(lock) { memory[modelPtr]?.array()?.copyOf() } ?: return 0
            val p = Player(model)
            val block = FloatArray(1)
            FileOutputStream(path).buffered().use { out ->
                for ((secs, from, to) in segments) {
                    val n = (secs * SAMPLE_RATE).toInt()
                    for (i in 0 until n) {
                        p.rpm = from + (to - from) * i / n
                        render(p, block, 1, 1)
                        writePcm(out, block, 1)
                    }
                }
            }
            return 1
        }
    }

    fun nRegisterSwigCallbacks() {}
    fun nGetVersion(): String = "stand-in 1.0"

    fun nMalloc(size: Int): Long = put(memory, ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN))
    fun nFree(ptr: Long) { synchronized(lock) { memory.remove(ptr) } }
    fun nCopyBytesToNative(bytes: ByteArray, ptr: Long, size: Int) {
        synchronized(lock) { memory[ptr]?.let { System.arraycopy(bytes, 0, it.array(), 0, size) } }
    }
    fun nWriteLong(ptr: Long, value: Long) { synchronized(lock) { memory[ptr]?.putLong(0, value) } }
    fun nReadInt(ptr: Long): Int = synchronized(lock) { memory[ptr]?.getInt(0) ?: 0 }
    fun nCopyFloatsFromNative(ptr: Long, dst: FloatArray, count: Int) {
        synchronized(lock) { memory[ptr]?.let { m -> for (i in 0 until count) dst[i] = m.getFloat(i * 4) } }
    }

    /** Accepts any non-empty model block; otherwise writes error 1 to errPtr. */
    fun nFixupModel(modelPtr: Long, scratchPtr: Long, errPtr: Long): Boolean = synchronized(lock) {
        val ok = (memory[modelPtr]?.capacity() ?: 0) > 0
        if (!ok) memory[errPtr]?.putInt(0, 1)
        ok
    }

    fun nGetMemoryFootprint(): Int = FOOTPRINT
    fun nConstruct(memPtr: Long, size: Int): Long {
        val mem = synchronized(lock) { memory[memPtr] } ?: return 0
        return if (mem.capacity() >= size) put(players, Player(ByteArray(0))) else 0
    }
    fun nLoadData(playerPtr: Long, modelPtr: Long) {
        synchronized(lock) { memory[modelPtr]?.let { players[playerPtr]?.model = it.array().copyOf() } }
    }
    fun nRebase(playerPtr: Long, modelPtr: Long) {}
    fun nGetNumberChannels(playerPtr: Long): Int = CHANNELS
    fun nGetSampleRate(playerPtr: Long): Int = SAMPLE_RATE
    fun nDeletePlayer(playerPtr: Long) { synchronized(lock) { players.remove(playerPtr) } }

    fun nNewUpdateParams(): Long = put(params, Params())
    fun nDeleteUpdateParams(ptr: Long) { synchronized(lock) { params.remove(ptr) } }
    fun nSetVolume(ptr: Long, v: Float) { synchronized(lock) { params[ptr]?.volume = v } }
    fun nSetRpm(ptr: Long, v: Float) { synchronized(lock) { params[ptr]?.rpm = v } }
    fun nSetThrottle(ptr: Long, v: Float) { synchronized(lock) { params[ptr]?.throttle = v } }
    fun nSetGear(ptr: Long, v: Int) { synchronized(lock) { params[ptr]?.gear = v } }
    fun nSetVelocity(ptr: Long, v: Float) { synchronized(lock) { params[ptr]?.velocity = v } }
    fun nSetPitch(ptr: Long, v: Float) { synchronized(lock) { params[ptr]?.pitch = v } }
    fun nSetEnableShifting(ptr: Long, v: Boolean) { synchronized(lock) { params[ptr]?.shifting = v } }

    /** Takes over the rpm and volume of the parameter set. */
    fun nUpdate(playerPtr: Long, paramsPtr: Long, dt: Float) {
        synchronized(lock) {
            val p = players[playerPtr] ?: return
            val u = params[paramsPtr] ?: return
            p.rpm = u.rpm
            p.volume = u.volume
        }
    }
    fun nGetVisualRPM(playerPtr: Long): Float = synchronized(lock) { players[playerPtr]?.rpm ?: 0f }

    fun nNewBuffer(): Long = put(buffers, Buffer())
    fun nBufferInit(bufPtr: Long, channels: Int, dataPtr: Long, count: Int) {
        synchronized(lock) { buffers[bufPtr]?.let { it.channels = channels; it.data = dataPtr; it.count = count } }
    }
    fun nDeleteBuffer(bufPtr: Long) { synchronized(lock) { buffers.remove(bufPtr) } }

    /** Fills the buffer's memory block with the player's tone, and the dump while one is open. */
    fun nWriteBuffer(playerPtr: Long, bufPtr: Long) {
        synchronized(lock) {
            val p = players[playerPtr] ?: return
            val b = buffers[bufPtr] ?: return
            val mem = memory[b.data] ?: return
            val out = FloatArray(b.count)
            render(p, out, b.count / b.channels, b.channels)
            for (i in out.indices) mem.putFloat(i * 4, out[i])
            val dump = dumpOut ?: return
            val n = minOf(dumpLeft, out.size)
            writePcm(dump, out, n)
            dumpLeft -= n
            if (dumpLeft <= 0) { dump.close(); dumpOut = null }
        }
    }

    /** The next ms of rendered sound go to path as 16-bit PCM. */
    fun nSetDumpPath(path: String, ms: Int) {
        synchronized(lock) {
            dumpOut?.close()
            dumpOut = FileOutputStream(File(path)).buffered()
            dumpLeft = SAMPLE_RATE / 1000 * ms * CHANNELS
        }
    }

    /** Two seconds at half rpm. */
    fun nDumpFixedScenario(modelPtr: Long, outPath: String): Int =
        dumpScenario(modelPtr, outPath, listOf(Triple(2f, 0.5f, 0.5f)))

    /** Idle, a rev up to full rpm and back down to idle. */
    fun nDumpRealisticScenario(modelPtr: Long, outPath: String): Int =
        dumpScenario(modelPtr, outPath, listOf(Triple(1f, 0.1f, 0.1f), Triple(2f, 0.1f, 1f), Triple(2f, 1f, 0.1f)))

    fun nSetDeviceId(id: String) { deviceId = id }
    fun nIsAuthorized(): Boolean = authorized
    fun nSetAuthorized(value: Int) { authorized = value != 0 }
}
