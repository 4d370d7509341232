package com.car.supercarsound.audio

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.util.Log
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.sqrt

/**
 * Engine sound player built from PCM loops stored in an HPY asset.
 *
 *   STUP  optional one-shot ignition clip, crossfaded into the idle loop
 *   BIDL  idle loop
 *   BREV  rev loop
 *
 * When both loops are present they are blended by rpm and advanced at a shared
 * rate of (1 + PITCH_K2 * (rpm - IDLE_RPM)); with only the idle loop the rate is
 * (1 + PITCH_K * (rpm - IDLE_RPM)). Rpm ramps up while the throttle is held and
 * falls back to idle when it is released.
 */
class BnkSamplePlayer(private val ctx: Context) : EnginePlayback {

    companion object {
        private const val TAG = "BnkSamplePlayer"

        // playback rate slope per unit of rpm above idle.
        private const val PITCH_K = 1.00f     // idle loop only
        private const val PITCH_K2 = 0.18f          // idle and rev loops blended
        private const val IDLE_RPM = 0.12f

        // Blend window between the two loops (rpm in [BLEND_LO..BLEND_HI] -> fade).
        private const val BLEND_LO = 0.30f
        private const val BLEND_HI = 0.95f
    }

    private var sampleRate = 48000
    private var channels = 1

    // decoded PCM (interleaved S16)
    private var startupPcm: ShortArray? = null   // one-shot ignition clip (optional)
    private var idlePcm: ShortArray? = null      // BIDL crossfaded
    private var revPcm: ShortArray? = null       // BREV crossfaded

    private var track: AudioTrack? = null
    @Volatile private var running = false
    @Volatile private var throttle = false
    private var rpm = IDLE_RPM   // normalized, IDLE_RPM..1

    // loop read positions (frames, fractional); pitch is driven by rpm via the phase increment.
    private var idleIdx = 0.0
    private var revIdx = 0.0

    private var thread: Thread? = null

    override fun load(assetPath: String): Boolean {
        return try {
            val buf = ctx.assets.open(assetPath).use { it.readBytes() }
            if (buf.size < 32 || !(buf[0] == 'H'.code.toByte() && buf[1] == 'P'.code.toByte())) {
                Log.e(TAG, "not an HPY: $assetPath"); return false
            }
            var pos = 32
            var idl: Chunk? = null; var rev: Chunk? = null; var stp: Chunk? = null
            val bb = ByteBuffer.wrap(buf).order(ByteOrder.LITTLE_ENDIAN)
            // Each chunk header is 12 bytes: tag, little-endian size, then 4 bytes not read here.
            while (pos + 12 <= buf.size) {
                val tag = String(buf, pos, 4, Charsets.US_ASCII)
                val csz = bb.getInt(pos + 4)
                val co = pos + 12
                // A truncated chunk ends parsing; chunks already read are kept.
                if (co + csz > buf.size) break
                when (tag) {
                    "BIDL" -> idl = readChunk(bb, co, 24)
                    "BREV" -> rev = readChunk(bb, co, 24)
                    "STUP" -> stp = readChunk(bb, co, 28)
                    else -> {}          // ignore other chunks
                }
                // Chunks are padded to 4-byte boundaries, e.g. a body of csz=10 is followed by 2
                // pad bytes.
                pos = co + csz + ((4 - (csz and 3)) and 3)
            }
            // Format comes from the idle chunk, or from STUP when there is no idle chunk; with
            // neither, loading fails.
            val base = idl ?: stp ?: return false
            sampleRate = base.sr
            channels = if (base.ch >= 1) base.ch else 1

            // ignition: trim quiet lead-in and tail, short fade-in
            startupPcm = stp?.let { trimIgnition(it.pcm, channels) }
            idlePcm = idl?.let { crossfadeLoop(it.pcm, channels) }
            revPcm = rev?.let { crossfadeLoop(it.pcm, channels) }

            Log.i(TAG, "loaded $assetPath sr=$sampleRate ch=$channels startup=${startupPcm?.size ?: 0} " +
                "idle=${idlePcm?.size ?: 0} rev=${revPcm?.size ?: 0}")
            // Playback needs the idle loop, so a file with only STUP still reports failure.
            idlePcm != null
        } catch (e: Exception) {
            Log.e(TAG, "load failed: $assetPath", e); false
        }
    }

    private class Chunk(val sr: Int, val ch: Int, val pcm: ShortArray)

    private fun readChunk(bb: ByteBuffer, body: Int, pcmAt: Int): Chunk {
        /**
         * Body layout: sample rate at +0, 16-bit channel count at +8, PCM byte length at +12;
         * samples start at pcmAt (24 for loops, 28 for STUP).
         */
        val sr = bb.getInt(body); val ch = bb.getShort(body + 8); val ps = bb.getInt(body + 12)
        /**
         * Two bytes per S16 sample, so this counts samples across all channels.
         */
        val frames = ps / 2
        val pcm = ShortArray(frames)
        /**
         * A duplicate keeps the shared buffer's position untouched, but it comes back big-endian,
         * so the order is set again.
         */
        val rd = bb.duplicate().order(ByteOrder.LITTLE_ENDIAN)
        rd.position(body + pcmAt)
        for (i in 0 until frames) pcm[i] = rd.short
        return Chunk(sr, if (ch >= 1) ch.toInt() else 1, pcm)
    }

    /** Trim the quiet lead-in and everything after the main burst from the one-shot startup clip. */
    private fun trimIgnition(pcm: ShortArray, ch: Int): ShortArray {
        val frames = pcm.size / ch
        // RMS energy envelope over 10 ms windows
        val win = maxOf(1, sampleRate / 100)
        val nWin = frames / win
        // Clips under three 10 ms windows are returned untrimmed.
        if (nWin < 3) return pcm
        var peakE = 0f; var peakPos = 0
        val env = FloatArray(nWin)
        for (w in env.indices) {
            var e = 0.0
            val base = w * win * ch
            for (i in 0 until win * ch) { val v = pcm[base + i].toFloat(); e += v * v }
            val rms = sqrt(e / (win * ch)).toFloat() / 32768f
            env[w] = rms
            if (rms > peakE) { peakE = rms; peakPos = w }
        }
        // lead-in: first window above 15% of peak
        val thresh = peakE * 0.15f
        var lead = 0
        while (lead < env.size && env[lead] < thresh) lead++
        // tail: first window after the peak that drops below the threshold
        var tail = peakPos
        while (tail < env.size && env[tail] >= thresh) tail++
        if (tail <= lead) return pcm
        // Starts up to 4 windows (40 ms) before the peak, but never before the lead-in.
        val s = maxOf(lead, peakPos - 4) * win * ch
        val e = minOf(tail * win, frames) * ch
        val body = pcm.copyOfRange(s, e)
        // short fade-in of the ignition (3 ms) for clicky safety
        val inLen = minOf(sampleRate * 3 / 1000, body.size / ch / 2)
        for (i in 0 until inLen) {
            val g = i.toFloat() / inLen
            for (c in 0 until ch) { val idx = i * ch + c; body[idx] = (body[idx] * g).toInt().toShort() }
        }
        return body
    }

    /** Internal seamless loop: linear crossfade of the last window into the first. */
    private fun crossfadeLoop(pcm: ShortArray, ch: Int): ShortArray {
        val frames = pcm.size / ch
        // At most 40 ms (1920 frames at 48 kHz) and never more than a quarter of the loop.
        val win = minOf(frames / 4, (sampleRate * 0.04f).toInt())
        if (win < 2 || frames <= win * 2) return pcm
        // The result is win frames shorter. E.g. 48000 frames gives keep=46080, and the head
        // blends in frames 46080..47999, so wrapping from keep-1 to 0 is continuous.
        val keep = frames - win
        val out = ShortArray(keep * ch)
        for (i in 0 until keep) {
            for (c in 0 until ch) {
                val idx = i * ch + c
                val src = pcm[idx]
                val v = if (i < win) {
                    val g = i.toFloat() / win
                    val tail = pcm[(i + keep) * ch + c].toFloat()
                    (src * g + tail * (1 - g)).toInt().coerceIn(-32768, 32767).toShort()
                } else {
                    src
                }
                out[idx] = v
            }
        }
        return out
    }

    /**
     * idx must be in [0, loopFrames); the next frame wraps to 0 so interpolation crosses the loop
     * seam.
     */
    private fun sampleAt(pcm: ShortArray, idx: Double, loopFrames: Int, c: Int): Float {
        // linear interpolation on loop index
        val i = idx.toInt()
        val frac = (idx - i).toFloat()
        val i2 = (i + 1).let { if (it >= loopFrames) 0 else it }
        val a = pcm[i * channels + c].toFloat()
        val b = pcm[i2 * channels + c].toFloat()
        return a + (b - a) * frac
    }

    /** Mix one output frame (interleaved) at current rpm. */
    private fun mixFrame(out: ShortArray, base: Int) {
        val idle = idlePcm!!; val lenI = idle.size / channels
        val rev = revPcm; val lenR = rev?.let { it.size / channels } ?: 0

        if (rev != null) {
            // Both loops advance at the same rate, pitched by k2.
            val rate = (rpm - IDLE_RPM) * PITCH_K2 + 1.0
            // crossfade the two loops based on rpm so they handover smoothly
            val blendT = ((rpm - BLEND_LO) / (BLEND_HI - BLEND_LO)).coerceIn(0f, 1f)
            val w = blendT * blendT * (3 - 2 * blendT)   // smoothstep
            // Equal-power gains, gi² + gr² = 1. At rpm 0.625, blendT and w are 0.5, and both gains
            // are about 0.707.
            val gi = sqrt(1 - w)
            val gr = sqrt(w)
            val ch = channels
            for (c in 0 until ch) {
                val si = sampleAt(idle, idleIdx, lenI, c)
                val sr = sampleAt(rev, revIdx, lenR, c)
                val dry = si * gi + sr * gr
                out[base + c] = dry.toInt().coerceIn(-32768, 32767).toShort()
            }
            // advance both read positions at the same rate
            idleIdx += rate
            // Rpm is capped at 1, so the rate stays below 2 and one subtraction keeps the index in
            // range for loops of 2 or more frames.
            if (idleIdx >= lenI) idleIdx -= lenI
            revIdx += rate
            if (revIdx >= lenR) revIdx -= lenR
        } else {
            val rateI = (rpm - IDLE_RPM) * PITCH_K + 1.0
            for (c in 0 until channels) {
                val si = sampleAt(idle, idleIdx, lenI, c)
                out[base + c] = si.toInt().coerceIn(-32768, 32767).toShort()
            }
            idleIdx += rateI
            if (idleIdx >= lenI) idleIdx -= lenI
        }
    }

    override fun start() {
        if (running) return
        if (idlePcm == null) return
        val cfg = if (channels >= 2) AudioFormat.CHANNEL_OUT_STEREO else AudioFormat.CHANNEL_OUT_MONO
        val min = AudioTrack.getMinBufferSize(sampleRate, cfg, AudioFormat.ENCODING_PCM_16BIT)
        val t = AudioTrack(
            AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build(),
            AudioFormat.Builder().setSampleRate(sampleRate).setChannelMask(cfg)
                .setEncoding(AudioFormat.ENCODING_PCM_16BIT).build(),
            maxOf(min, sampleRate * channels),
            AudioTrack.MODE_STREAM, AudioManager.AUDIO_SESSION_ID_GENERATE
        )
        track = t
        // Set before the thread starts because writeRaw stops as soon as running is false.
        running = true
        rpm = IDLE_RPM
        idleIdx = 0.0
        revIdx = 0.0
        t.play()
        thread = Thread { playLoop(t) }.apply { isDaemon = true; start() }
    }

    /** One-shot ignition clip, then crossfade into the continuous idle loop. */
    private fun playIgnition(sink: (ShortArray, Int) -> Unit) {
        val startup = startupPcm
        val idle = idlePcm ?: return
        val frames = idle.size / channels
        if (startup != null) {
            val sFrames = startup.size / channels
            // crossfade tail of ignition into head of idle loop for a seamless hand-off
            val x = minOf(sFrames / 3, frames / 3, (sampleRate * 0.30f).toInt())
            if (x >= 2 && sFrames > x) {
                sink(startup, sFrames - x)   // play ignition up to the crossfade zone
                val tail = ShortArray(x * channels)
                for (i in 0 until x) {
                    val g = i.toFloat() / x
                    // Equal-power curves keep loudness steady through the hand-off.
                    val gi = sqrt(1 - g)
                    val gt = sqrt(g)
                    for (c in 0 until channels) {
                        val a = startup[(sFrames - x + i) * channels + c].toFloat()
                        val b = idle[i * channels + c].toFloat()
                        tail[i * channels + c] = (a * gi + b * gt).toInt().coerceIn(-32768, 32767).toShort()
                    }
                }
                sink(tail, x)  // crossfade block into idle buffer position 0
                // The idle loop's first x frames were already played inside the blend, so the loop
                // resumes after them.
                idleIdx = x.toDouble()
            } else {
                sink(startup, sFrames)
            }
        }
    }

    private fun playLoop(t: AudioTrack) {
        try {
            playIgnition { arr, nframes -> writeRaw(t, arr, nframes * channels) }

            // rpm ramp per frame
            val maxRpm = 1.0f
            // A full sweep from idle to 1 takes 1.3 s of output frames; at 48 kHz this is
            // 0.88/62400 per frame.
            val accelStep = (maxRpm - IDLE_RPM) / (sampleRate * 1.3f)
            val decelStep = (maxRpm - IDLE_RPM) / (sampleRate * 1.6f)
            val frames = ShortArray(1024 * channels)
            while (running) {
                // Rpm moves per frame, so the throttle flag takes effect within one 1024-frame
                // block.
                for (f in 0 until 1024) {
                    if (throttle) {
                        rpm += accelStep; if (rpm > maxRpm) rpm = maxRpm
                    } else {
                        rpm -= decelStep; if (rpm < IDLE_RPM) rpm = IDLE_RPM
                    }
                    mixFrame(frames, f * channels)
                }
                writeRaw(t, frames, 1024 * channels)
            }
        } catch (e: Exception) { Log.e(TAG, "playback error", e) }
    }

    private fun writeRaw(t: AudioTrack, pcm: ShortArray, len: Int) {
        var off = 0
        // Checking running lets stop() end a pending write loop.
        while (running && off < len) {
            val wr = t.write(pcm, off, len - off)
            // Zero or an error code ends this block instead of spinning.
            if (wr <= 0) break
            off += wr
        }
    }

    // ---- offline render to a WAV file ---------
    @Throws(IOException::class)
    fun renderToFile(outFile: File) {
        if (idlePcm == null) return
        val out = ArrayList<Short>()
        rpm = IDLE_RPM
        idleIdx = 0.0; revIdx = 0.0
        // one-shot ignition
        playIgnition { arr, n -> for (j in 0 until n * channels) out.add(arr[j]) }
        // idle, rev up, then release back towards idle
        val accelStep = (1f - IDLE_RPM) / (sampleRate * 1.3f)
        val decelStep = (1f - IDLE_RPM) / (sampleRate * 1.6f)
        val frame = ShortArray(channels)
        // Renders 0.8 s at idle, 1.5 s with throttle held, and 2.0 s after release.
        for ((secs, up) in listOf(Pair(0.8f, false), Pair(1.5f, true), Pair(2.0f, false))) {
            val n = (secs * sampleRate).toInt()
            var f = 0
            while (f < n) {
                if (up) { rpm += accelStep; if (rpm > 1f) rpm = 1f }
                else { rpm -= decelStep; if (rpm < IDLE_RPM) rpm = IDLE_RPM }
                mixFrame(frame, 0)
                for (c in 0 until channels) out.add(frame[c])
                f++
            }
        }
        writeWav(outFile, out, channels, sampleRate)
    }

    private fun writeWav(f: File, data: List<Short>, ch: Int, sr: Int) {
        val n = data.size
        val bb = ByteArrayOutputStream()
        fun le16(v: Int) { bb.write(v and 0xff); bb.write((v shr 8) and 0xff) }
        fun le32(v: Int) { bb.write(v and 0xff); bb.write((v shr 8) and 0xff)
            bb.write((v shr 16) and 0xff); bb.write((v shr 24) and 0xff) }
        // Each sample is 2 bytes. 36 covers the header after the RIFF size field, giving a 44-byte
        // header.
        val dataSize = n * 2
        bb.write("RIFF".toByteArray()); le32(36 + dataSize); bb.write("WAVE".toByteArray())
        bb.write("fmt ".toByteArray()); le32(16); le16(1); le16(ch); le32(sr)
        le32(sr * ch * 2); le16(ch * 2); le16(16); bb.write("data".toByteArray()); le32(dataSize)
        for (v in data) le16(v.toInt() and 0xffff)
        FileOutputStream(f).use { it.write(bb.toByteArray()) }
    }

    override fun stop() {
        running = false
        // Waits up to 300 ms for the writer before the track is torn down.
        thread?.join(300); thread = null
        try { track?.apply { pause(); flush(); stop() } } catch (_: Exception) {}
        try { track?.release() } catch (_: Exception) {}
        track = null
    }

    // host updates the throttle flag
    override fun onGasDown() { throttle = true }
    override fun onPedalUp() { throttle = false }
    override fun currentGear(): Int = 0
    override fun currentSpeed(): Float = 0f
    /**
     * Rpm is normalized, so idle with maxRpm 8000 reads 960.
     */
    override fun tachRpm(maxRpm: Float): Float = rpm * maxRpm
}
