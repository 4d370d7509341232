/*
 * Builds an engine sound from a packed asset of PCM clips and streams it to an AudioTrack on a
 * background thread. load parses tagged chunks into rpm-keyed loop layers and an optional startup
 * clip. With several layers, each frame crossfades the two layers around the current rpm and
 * resamples them toward an rpm-driven pitch; with exactly one layer, granular playback scrubs
 * between a quiet region and the loudest region of that clip. start needs a successful load first;
 * the thread plays the startup clip once, then ticks a rev/gear simulator about sixty times a
 * second from the pedal state set by onGasDown/onPedalUp. renderToFile runs the same mixing path
 * offline to write a scripted rev sequence as a WAV file.
 */
package com.car.supercarsound.audio

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.util.Log
import com.car.supercarsound.model.CarProfile
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Random
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sqrt

/**
 * Of the fields below, only running, playedStartup, granular, pedalState and debugSink are
 * volatile, although the caller's thread and the playback thread both touch them.
 */
class BnkEnginePlayer(private val ctx: Context) : EnginePlayback {

    companion object {
        private const val TAG = "BnkEnginePlayer"
        private const val IGN_PRE_SEC = 0.15f
        private const val IGN_HANDOFF_SEC = 0.45f
        private const val IGN_TAIL_TRIM = 0.60f    // trim the ignition long tail
        private const val REV_UP_SEC = 2.4f
        private const val REV_DOWN_SEC = 2.6f
        private const val VOL_A_MIN = 0.5f
        private const val RPM_FALLBACK_TC = 0.18f
        private const val RPM_SOUND_SMOOTH = 0.00017f
        private const val IDLE_RPM = 0.10f
        private const val WWISE_VOL_SCALE = 1.0f
        private const val MASTER = 1.1f
        private const val VOL_EMA = 0.5f       // smoothing factor for volume changes
        private const val IDLE_PITCH = 150f    // idle oscillator frequency (Hz)
        private const val REDLINE_PITCH = 280f // redline frequency (Hz)
        private const val STARTUP_FULL_VOL_SEC = 3.0f
    }

    /**
     * frames is computed from channels when the layer is constructed, so load sets channels while
     * parsing, before any Layer is built; idx is a fractional read position in frames that
     * advances by the pitch step on each output frame.
     */
    inner class Layer(val pitch: Float, val rpmPos: Float, val pcm: ShortArray) {
        val frames = pcm.size / channels
        var idx = 0.0
    }

    private var sampleRate = 48_000
    private var channels = 1
    private val layers = ArrayList<Layer>()
    private var startupPcm: ShortArray? = null
    private var pMin = 0f
    private var pMax = 1f

    @Volatile private var running = false
    @Volatile private var playedStartup = false
    private var thread: Thread? = null
    private var track: AudioTrack? = null
    private var rpm = IDLE_RPM

    @Volatile private var granular = false
    private var peakFrame = 0
    private var idleFrame = 0
    private var curPos = 0.0
    private var gPhase = 0.0
    private var lpf = FloatArray(2)
    private var currentVol = 1f
    /**
     * The simulator uses a fixed profile (max 8500, redline 8250, idle 800). It is reset in start
     * and again after the startup clip, so its clock begins when live control starts.
     */
    private val gearSim = RevGearSimulator(
        CarProfile(-1, "byd", 0, "byd", 0, "byd", maxRpm = 8500f, redlineRpm = 8250f, idleRpm = 800f)
    )

    @Volatile private var pedalState: Int = 3 // 1=gas, 3=idle

    // Start position of each grain
    private val gStart = DoubleArray(4)

    private val rng = Random()

    /**
     * Uses only channel 0 of the single layer, in windows of 0.1 s (4800 frames at 48 kHz), and
     * sums the squared samples; the last partial window is skipped. peakFrame becomes the start of
     * the loudest window.
     */
    private fun computePositions() {
        val layer = layers[0]
        val frames = layer.frames
        val winLen = (sampleRate * 0.1f).toInt().coerceAtLeast(1)

        val energies = FloatArray(frames / winLen + 1)
        var peakEnergy = -1.0
        var peakSt = 0
        var nWin = 0
        var st = 0
        while (st + winLen < frames) {
            var sum = 0.0
            for (i in st until (st + winLen)) {
                val s = layer.pcm[i * channels].toDouble()
                sum += s * s
            }
            val rms = sum / winLen
            energies[nWin] = rms.toFloat()
            if (rms > peakEnergy) { peakEnergy = rms; peakSt = st }
            nWin++
            st += winLen
        }

        peakFrame = peakSt

        // The quiet threshold is a quarter of the peak mean square. The first window at or after
        // the peak that falls below it marks the idle region; if none does, the default is 72% of
        // the clip.
        val quietThr = peakEnergy * 0.25
        var restSt = (frames * 0.72f).toInt()
        val startSearch = peakSt / winLen
        for (w in startSearch until nWin) {
            if (energies[w] < quietThr) {
                restSt = w * winLen
                break
            }
        }
        val margin = sampleRate / 2
        // Keeps idleFrame at least half a second past the peak and half a second before the end.
        // coerceIn throws when that range is empty, that is, when the peak lies within a second of
        // the clip's end; load's catch then returns false.
        idleFrame = restSt.coerceIn(peakFrame + margin, frames - margin)
    }

    /**
     * Returns false if the asset is shorter than 32 bytes, does not start with 'H', yields no ELYR
     * layer, or throws. Chunk walking starts at byte 32 and stops at the first chunk whose
     * declared body would run past the end.
     */
    override fun load(assetPath: String): Boolean {
        try {
            val bytes = ctx.assets.open(assetPath).use { it.readBytes() }
            if (bytes.size < 32 || bytes[0].toInt() != 'H'.code) return false
            val bb = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
            var off = 32
            data class Loop(val pitch: Float, val rpm: Float, val pcm: ShortArray)
            val loops = ArrayList<Loop>()
            // chunks: 4-byte tag, 4-byte body size, 12-byte header; bodies padded to 4 bytes
            while (off + 12 <= bytes.size) {
                val tag = String(bytes, off, 4, Charsets.US_ASCII)
                val size = bb.getInt(off + 4)
                if (off + 12 + size > bytes.size) break
                val body = off + 12
                when (tag) {
                    "ELYR" -> {
                        val pitch = bb.getFloat(body)
                        val rpm = bb.getFloat(body + 4)
                        val sr = bb.getInt(body + 8)
                        val ch = bb.getShort(body + 16).toInt()
                        val pcmBytes = bb.getInt(body + 20)
                        // Each ELYR chunk overwrites sampleRate and channels, so the last layer's
                        // format applies to all layers and to the AudioTrack.
                        sampleRate = sr
                        channels = if (ch >= 1) ch else 1
                        val pcmOff = body + 24
                        loops.add(Loop(pitch, rpm, readPcm(bb, pcmOff, pcmBytes)))
                    }
                    "STUP" -> {
                        val ch = bb.getShort(body + 8).toInt()
                        val pcmBytes = bb.getInt(body + 12)
                        // The startup body has its own channel field at +8, its byte count at +12
                        // and its PCM at +28. Leading near-silence is cut using that channel
                        // count.
                        startupPcm = trimLead(readPcm(bb, body + 28, pcmBytes), if (ch >= 1) ch else 1)
                    }
                }
                off = body + size
                /**
                 * Pads to a 4-byte boundary: for size 10, (4 - 2) and 3 = 2 extra bytes; for size
                 * 8, (4 - 0) and 3 = 0.
                 */
                off += (4 - (size and 3)) and 3
            }
            val single = loops.size == 1
            for (l in loops) {
                // A lone layer keeps its full length because granular mode reads it linearly and
                // never wraps it; multi-layer loops get the seam crossfade.
                val p = if (single) l.pcm else crossfadeLoop(l.pcm, channels)
                layers.add(Layer(l.pitch, l.rpm, p))
            }
            if (layers.isEmpty()) return false
            // Ascending rpmPos order is what mixFrame's bracket search and edge clamping rely on.
            if (layers.size > 1) layers.sortBy { it.rpmPos }
            pMin = layers.first().pitch
            pMax = layers.last().pitch
            granular = single
            if (granular) computePositions()
            Log.i(TAG, "loaded $assetPath layers=${layers.size} granular=$granular sr=$sampleRate peakF=$peakFrame idleF=$idleFrame")
            return true
        } catch (e: Exception) {
            Log.e(TAG, "load failed", e)
            return false
        }
    }

    /**
     * Reads size / 2 little-endian shorts starting at off; an odd trailing byte is dropped.
     * Reading from a duplicate leaves the shared buffer's position untouched.
     */
    private fun readPcm(bb: ByteBuffer, off: Int, size: Int): ShortArray {
        val n = size / 2
        val out = ShortArray(n)
        val d = bb.duplicate().order(ByteOrder.LITTLE_ENDIAN)
        d.position(off)
        for (i in 0 until n) out[i] = d.short
        return out
    }

    /**
     * The threshold is 8% of the absolute peak, with the peak floored at 1 so an all-zero clip
     * gives threshold 0. For a peak of 20000 the threshold is 1600, and frames before the first
     * frame where any channel exceeds it are dropped. If nothing exceeds it, or frame 0 already
     * does, the same array is returned.
     */
    private fun trimLead(pcm: ShortArray, ch: Int): ShortArray {
        val frames = pcm.size / ch
        var pk = 1
        for (s in pcm) if (kotlin.math.abs(s.toInt()) > pk) pk = kotlin.math.abs(s.toInt())
        val thr = (pk * 0.08).toInt()
        var start = 0
        outer@ for (f in 0 until frames) {
            for (c in 0 until ch) if (kotlin.math.abs(pcm[f * ch + c].toInt()) > thr) { start = f; break@outer }
        }
        return if (start > 0) pcm.copyOfRange(start * ch, pcm.size) else pcm
    }

    private fun trimIgnition(pcm: ShortArray, ch: Int): ShortArray {
        val frames = pcm.size / ch
        val win = (sampleRate / 100).coerceAtLeast(1)
        val nWin = frames / win
        if (nWin < 3) return pcm
        var peakW = 0; var peakEnergy = 0.0
        for (w in 0 until nWin) {
            val st = w * win * ch
            var sum = 0.0
            for (i in st until st + win * ch) sum += pcm[i].toDouble() * pcm[i]
            if (sum > peakEnergy) { peakEnergy = sum; peakW = w }
        }
        val ps = peakW * win
        val startFrame = (ps - (sampleRate * IGN_PRE_SEC).toInt()).coerceAtLeast(0)
        val endFrame = (ps + (sampleRate * IGN_TAIL_TRIM).toInt()).coerceAtMost(frames)
        if (endFrame <= startFrame) return pcm
        val out = pcm.copyOfRange(startFrame * ch, endFrame * ch)
        // 3ms fade in
        val fadeLen = (sampleRate * 3 / 1000).coerceAtMost(out.size / ch / 2)
        for (i in 0 until fadeLen) {
            val g = i.toFloat() / fadeLen
            for (c in 0 until ch) {
                out[i * ch + c] = (out[i * ch + c] * g).toInt().toShort()
            }
        }
        return out
    }

    /**
     * Folds the last fade frames onto the first ones so that the end of the output continues
     * straight into its start. fade is min(frames/4, 40 ms); a 1 s loop at 48 kHz gives fade =
     * 1920 and an output of 46080 frames. Clips too short for this are returned as they are.
     */
    private fun crossfadeLoop(pcm: ShortArray, ch: Int): ShortArray {
        val frames = pcm.size / ch
        val fade = (frames / 4).coerceAtMost((sampleRate * 0.04f).toInt())
        if (fade < 2 || frames <= fade * 2) return pcm
        val out = ShortArray((frames - fade) * ch)
        for (i in 0 until frames - fade) {
            for (c in 0 until ch) {
                val idx = i * ch + c
                val v = pcm[idx]
                // At i = 0 the output equals pcm[frames - fade], which is the frame that
                // originally followed the last kept frame; by i = fade the weight has moved fully
                // onto the original head.
                out[idx] = if (i < fade) {
                    val t = i.toFloat() / fade
                    (v * t + pcm[(i + (frames - fade)) * ch + c] * (1f - t))
                        .toInt().coerceIn(-32768, 32767).toShort()
                } else v
            }
        }
        return out
    }

    override fun currentSpeed(): Float = gearSim.currentSpeedKmh()
    override fun currentGear(): Int = gearSim.currentGear()

    private var framesSinceStart = 0L

    /**
     * Does nothing while already running or before any layer has loaded. It resets the rpm,
     * volume, simulator and read positions so each start begins from idle.
     */
    override fun start() {
        if (running || layers.isEmpty()) return
        val ch = if (channels >= 2) AudioFormat.CHANNEL_OUT_STEREO else AudioFormat.CHANNEL_OUT_MONO
        val minBuf = AudioTrack.getMinBufferSize(sampleRate, ch, AudioFormat.ENCODING_PCM_16BIT)
        // sampleRate * channels bytes is half a second of 16-bit audio, for example 48000 bytes =
        // 24000 mono frames at 48 kHz, unless the platform minimum is larger.
        val t = AudioTrack(
            AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build(),
            AudioFormat.Builder().setSampleRate(sampleRate).setChannelMask(ch)
                .setEncoding(AudioFormat.ENCODING_PCM_16BIT).build(),
            maxOf(minBuf, sampleRate * channels), AudioTrack.MODE_STREAM, AudioManager.AUDIO_SESSION_ID_GENERATE
        )
        track = t
        running = true
        rpm = IDLE_RPM; soundRpm = IDLE_RPM
        currentVol = 1f
        framesSinceStart = 0L
        pedalState = 3
        gearSim.reset()
        for (l in layers) l.idx = 0.0
        // All four grains start at the idle region so the first grains sound idle.
        if (granular) { curPos = idleFrame.toDouble(); gPhase = 0.0; for (g in 0 until 4) gStart[g] = curPos }
        t.play()
        thread = Thread { playLoop(t) }.apply { isDaemon = true; start() }
    }

    // Volatile debug sink that can be read from any thread
    @Volatile var debugSink: OutputStream? = null

    private fun playLoop(t: AudioTrack) {
        try {
            // playedStartup is set once and never cleared, so only the first start on an instance
            // plays the startup clip, even if the asset had none.
            if (!playedStartup) {
                playedStartup = true
                val p = startupPcm
                if (p != null) {
                    val n = p.size / channels
                    // Frames are counted with the layer channel count. For a 2 s clip at 48 kHz, n
                    // = 96000 and fade = min(32000, 21600) = 21600, so 74400 frames are written
                    // unchanged and the rest overlap the live mix.
                    val fade = (n / 3).coerceAtMost((sampleRate * IGN_HANDOFF_SEC).toInt())
                    if (fade >= 2 && n > fade) {
                        val nonOv = n - fade
                        writeRaw(t, p, nonOv * channels); tapWrite(p, nonOv * channels)
                        rpm = IDLE_RPM
                        val ovLen = fade * channels
                        val buf = ShortArray(ovLen)
                        val frame = ShortArray(channels)
                        for (i in 0 until fade) {
                            val tt = i.toFloat() / fade
                            // Equal-power gains (ga² + gb² = 1) keep loudness steady across the
                            // handoff. Each mixFrame call here also advances the smoothed rpm,
                            // filter and volume state.
                            val ga = sqrt(1f - tt)
                            val gb = sqrt(tt)
                            mixFrame(frame, 0)
                            for (c in 0 until channels) {
                                buf[i * channels + c] = ((p[(nonOv + i) * channels + c] * ga) + frame[c] * gb)
                                    .toInt().coerceIn(-32768, 32767).toShort()
                            }
                        }
                        writeRaw(t, buf, ovLen); tapWrite(buf, ovLen)
                    } else { writeRaw(t, p, p.size); tapWrite(p, p.size) }
                }
            }
            // At 48 kHz the simulator steps every 800 frames, that is stepSec ≈ 0.01667 s, or 60
            // Hz.
            val stepFrames = (sampleRate / 60).coerceAtLeast(1)
            val stepSec = stepFrames.toFloat() / sampleRate
            // Reset gear sim before the control loop starts
            gearSim.reset()
            val chunkFrames = 1024
            val chunk = ShortArray(chunkFrames * channels)
            var sampleTimeMs = 0L
            var ctrlTick = 0
            while (running) {
                for (i in 0 until chunkFrames) {
                    // ctrlTick counts down once per frame, so simulator updates fall on exact
                    // frame boundaries, independent of the 1024-frame chunk size.
                    if (ctrlTick <= 0) {
                        val effInput = gearSim.pedalToInput(pedalState)
                        rpm = gearSim.tick(effInput, stepSec, sampleTimeMs)
                        // The millisecond clock is truncated to 16 ms per tick at 48 kHz, so it
                        // falls behind the audio time by about 0.67 ms per tick.
                        sampleTimeMs += (stepSec * 1000).toLong()
                        ctrlTick = stepFrames
                    }
                    ctrlTick--
                    mixFrame(chunk, i * channels)
                }
                writeRaw(t, chunk, chunk.size)
                tapWrite(chunk, chunk.size)
            }
        } catch (e: Exception) {
            Log.e(TAG, "playback error", e)
        }
    }

    /**
     * Receives the same interleaved samples handed to writeRaw, as little-endian 16-bit bytes.
     * Write failures are swallowed so a broken sink cannot stop playback.
     */
    private fun tapWrite(pcm: ShortArray, len: Int) {
        val sink = debugSink ?: return
        val bytes = ByteArray(len * 2)
        for (i in 0 until len) {
            bytes[i * 2] = (pcm[i].toInt() and 0xFF).toByte()
            bytes[i * 2 + 1] = ((pcm[i].toInt() shr 8) and 0xFF).toByte()
        }
        try { sink.write(bytes) } catch (_: Exception) {}
    }

    // MIDI-like: smooth rpm toward sim output (pedal controls vol + frequency)
    private var soundRpm = IDLE_RPM

    private fun mixFrame(out: ShortArray, base: Int) {
        // With a coefficient of 0.00017 per frame, the time constant is about 5900 frames, roughly
        // 0.12 s at 48 kHz, so sound follows the simulator smoothly.
        soundRpm += (rpm - soundRpm) * RPM_SOUND_SMOOTH

        if (granular) { granularFrame(out, base); return }
        val r = soundRpm
        var la: Layer = layers[0]; var lb: Layer = layers[layers.size - 1]
        // Below the first or above the last rpmPos, a single layer plays alone; otherwise the pair
        // bracketing r is used.
        if (r <= layers[0].rpmPos) { la = layers[0]; lb = layers[0] }
        else if (r >= layers[layers.size - 1].rpmPos) { la = layers[layers.size - 1]; lb = la }
        else { for (k in 0 until layers.size - 1) { if (r >= layers[k].rpmPos && r <= layers[k + 1].rpmPos) { la = layers[k]; lb = layers[k + 1]; break } } }
        val span = lb.rpmPos - la.rpmPos
        val st = if (span > 1e-4f) ((r - la.rpmPos) / span).coerceIn(0f, 1f) else 0f
        // Smoothstep eases the blend. With layers at 0.2 and 0.6 and r = 0.3, st = 0.25 and tt =
        // 0.15625, which gives ga ≈ 0.919 and gb ≈ 0.395.
        val tt = st * st * (3f - 2f * st)
        val ga = sqrt(1f - tt)
        val gb = sqrt(tt)
        // pitch shifts directly with rpm (MIDI oscillator-like)
        val targetHz = IDLE_PITCH + r * (REDLINE_PITCH - IDLE_PITCH)
        // The read step is the target frequency over the layer's recorded pitch. At r = 0.5 the
        // target is 215 Hz, so a layer recorded at 200 gets a step of 1.075, clamped to 0.25 to 4
        // frames per output frame.
        val sa = (targetHz / la.pitch).toDouble().coerceIn(0.25, 4.0)
        val sb = (targetHz / lb.pitch).toDouble().coerceIn(0.25, 4.0)
        // stronger lowpass at low rpm = darker sound at idle
        val a = (0.18f + r * 0.82f).coerceIn(0.03f, 1f)
        // Called once per output frame, because it also advances framesSinceStart.
        val envVol = engineVolume()
        for (c in 0 until channels) {
            val raw = sampleAt(la, c) * ga + sampleAt(lb, c) * gb
            val cur = lpf[c]
            val diff = raw - cur
            // One-pole lowpass whose state persists across frames. a = 0.262 at r = 0.1; at r = 1
            // a = 1 and the filter passes the signal through.
            lpf[c] = cur + diff * a
            out[base + c] = (lpf[c] * envVol).toInt().coerceIn(-32768, 32767).toShort()
        }
        // A single subtraction is enough because the step never exceeds 4 frames.
        la.idx += sa; if (la.idx >= la.frames) la.idx -= la.frames
        // When both picks are the same layer, it is advanced only once.
        if (lb !== la) { lb.idx += sb; if (lb.idx >= lb.frames) lb.idx -= lb.frames }
    }

    /**
     * Maps rpm from IDLE_RPM to 1 onto a target gain of 0.5 to 1. It uses the raw simulator rpm,
     * not soundRpm.
     */
    private fun engineVolume(): Float {
        // MIDI velocity style: volume rises with rpm
        // idle=50%, max=100%, directly tracks revolution
        val rpmDelta = ((rpm - IDLE_RPM) / (1f - IDLE_RPM)).coerceIn(0f, 1f)
        // volume = 0.5 + 0.5 * (rpm/max)
        val targetVol = 0.5f + rpmDelta * 0.5f
        // startup: full volume for 3 seconds
        val sec = framesSinceStart.toFloat() / sampleRate
        // For the first 3 s of mixed frames, counted from start and including the startup
        // crossfade, volume is held at full.
        val effVol = if (sec < STARTUP_FULL_VOL_SEC) 1f else targetVol
        // light smoothing to avoid hard volume jumps
        currentVol += (effVol - currentVol) * VOL_EMA
        // The smoothing factor of 0.5 per frame settles within a few frames. The returned gain
        // peaks at 1.0 × 1.1 = 1.1.
        framesSinceStart++
        return currentVol * WWISE_VOL_SCALE * MASTER
    }

    /**
     * Linear interpolation between the frame at idx and the next one, wrapping to frame 0 at the
     * end to match the looped layer. idx 10.25 gives 0.75·pcm[10] + 0.25·pcm[11].
     */
    private fun sampleAt(l: Layer, c: Int): Float {
        val fi = l.idx.toInt() % l.frames
        val ff = (l.idx - l.idx.toInt()).toFloat()
        val fn = if (fi + 1 >= l.frames) 0 else fi + 1
        val a = l.pcm[fi * channels + c].toFloat(); val b = l.pcm[fn * channels + c].toFloat()
        return a + (b - a) * ff
    }

    /**
     * Four Hann-windowed grains, staggered by a quarter of a grain, overlap-add over the single
     * clip; their read position drifts with rpm.
     */
    private fun granularFrame(out: ShortArray, base: Int) {
        val layer = layers[0]; val frames = layer.frames
        val r = soundRpm
        val t = ((r - IDLE_RPM) / (1f - IDLE_RPM)).coerceIn(0f, 1f)
        // Normalized rpm 0 targets the idle region and 1 targets the loudest window, with linear
        // placement between them.
        val targetPos = idleFrame + (peakFrame - idleFrame) * t
        // Moves 0.1% of the remaining distance per frame, so the position takes about 1000 frames
        // per e-fold.
        curPos += (targetPos - curPos) * 0.001
        val durSec = 0.28f
        // At 48 kHz a grain is 13440 frames long and the hop is 3360.
        val gLen = (sampleRate * durSec).toInt().coerceAtLeast(64)
        val gHop = gLen / 4
        val scatter = sampleRate * 0.22
        // stronger lowpass at low rpm
        val a = (0.44f + r * 0.56f).coerceIn(0.03f, 1f)
        val pitchScale = 0.52 + r * 0.88
        val envVol = engineVolume()
        for (g in 0 until 4) {
            val ph = (gPhase + g * gHop) % gLen
            // Phases advance in whole frames, so ph < 1 only at a grain's restart. Its start is
            // then moved randomly within ±0.22 s of curPos, where the window gain is 0.
            if (ph < 1.0) gStart[g] = curPos + (rng.nextDouble() - 0.5) * 2.0 * scatter
        }
        for (c in 0 until channels) {
            var sAcc = 0f
            for (g in 0 until 4) {
                val p = (gPhase + g * gHop) % gLen
                val pd = p.toDouble()
                val w = 0.5f - 0.5f * cos(2.0 * PI * pd / gLen).toFloat()
                val fi = (gStart[g] + pd * pitchScale).toInt()
                var s = 0f
                // Reads that scatter pushes outside the clip contribute silence instead of
                // wrapping.
                if (fi in 0 until frames - 1) {
                    val fr = (gStart[g] + pd * pitchScale - fi).toFloat()
                    s = layer.pcm[fi * channels + c] * (1 - fr) + layer.pcm[(fi + 1) * channels + c] * fr
                }
                sAcc += s * w
            }
            val cur = lpf[c]
            // Four Hann windows offset by a quarter length sum to 2, so halving restores unity
            // gain.
            val raw = sAcc * 0.5f
            val diff = raw - cur
            lpf[c] = cur + diff * a
            out[base + c] = (lpf[c] * envVol).toInt().coerceIn(-32768, 32767).toShort()
        }
        gPhase += 1.0
        if (gPhase >= gLen) gPhase -= gLen
    }

    /**
     * Blocks until all len samples are queued. It exits early if stop clears running, or if write
     * returns 0 or an error code, and then drops the rest.
     */
    private fun writeRaw(t: AudioTrack, pcm: ShortArray, len: Int) {
        var off = 0
        while (running && off < len) {
            val n = t.write(pcm, off, len - off)
            if (n <= 0) break
            off += n
        }
    }

    // --- WAV recording ---
    @Throws(IOException::class)
    fun renderToFile(outFile: File) {
        // The offline render drives rpm directly and calls mixFrame, which advances the same
        // smoothing, filter, volume and grain state as the live loop. The startup clip is copied
        // as-is, without the live handoff crossfade.
        if (layers.isEmpty()) return
        // reset
        rpm = IDLE_RPM
        for (l in layers) l.idx = 0.0
        val startup = startupPcm
        data class Seg(val sec: Float, val up: Boolean)
        // The script is 13 s in total: idle and falling segments of 3 s alternate with rising
        // segments of 2 s.
        val segs = listOf(Seg(3f, false), Seg(2f, true), Seg(3f, false), Seg(2f, true), Seg(3f, false))
        var totalFrames = 0
        for (s in segs) totalFrames += (s.sec * sampleRate).toInt()
        val totalSamples = (startup?.size ?: 0) + totalFrames * channels
        val buf = ShortArray(totalSamples)
        var pos = 0
        if (startup != null) { for (i in startup.indices) buf[pos++] = startup[i] }
        // A full idle-to-1 ramp takes 2.4 s up and 2.6 s down. A 2 s rise therefore reaches 0.1 +
        // 0.9·2/2.4 = 0.85, and each 3 s fall returns to idle.
        val rampUpStep = (1.0f - IDLE_RPM) / (sampleRate * REV_UP_SEC)
        val rampDownStep = (1.0f - IDLE_RPM) / (sampleRate * REV_DOWN_SEC)
        val frameBuf = ShortArray(channels)
        for (s in segs) {
            val n = (s.sec * sampleRate).toInt()
            for (i in 0 until n) {
                if (s.up) {
                    rpm += rampUpStep
                    if (rpm > 1.0f) rpm = 1.0f
                } else {
                    rpm -= rampDownStep
                    if (rpm < IDLE_RPM) rpm = IDLE_RPM
                }
                mixFrame(frameBuf, 0)
                for (c in 0 until channels) buf[pos++] = frameBuf[c]
            }
        }
        // write PCM16 WAV
        val bos = ByteArrayOutputStream()
        val dataSize = pos * 2
        // A standard 44-byte PCM header: the RIFF size is 36 plus the data bytes, format 1, byte
        // rate sampleRate·channels·2, block align channels·2, 16 bits.
        bos.write("RIFF".toByteArray()); writeLe32(bos, 36 + dataSize)
        bos.write("WAVE".toByteArray()); bos.write("fmt ".toByteArray()); writeLe32(bos, 16)
        writeLe16(bos, 1); writeLe16(bos, channels); writeLe32(bos, sampleRate)
        writeLe32(bos, sampleRate * channels * 2); writeLe16(bos, channels * 2); writeLe16(bos, 16)
        bos.write("data".toByteArray()); writeLe32(bos, dataSize)
        for (i in 0 until pos) writeLe16(bos, buf[i].toInt() and 0xFFFF)
        FileOutputStream(outFile).use { it.write(bos.toByteArray()) }
    }

    private fun writeLe16(bos: ByteArrayOutputStream, v: Int) { bos.write(v and 0xFF); bos.write((v shr 8) and 0xFF) }
    private fun writeLe32(bos: ByteArrayOutputStream, v: Int) {
        bos.write(v and 0xFF); bos.write((v shr 8) and 0xFF)
        bos.write((v shr 16) and 0xFF); bos.write((v shr 24) and 0xFF)
    }

    /**
     * Clearing running first lets writeRaw and the loop exit. The join waits at most 300 ms before
     * the track is torn down, and teardown errors are ignored.
     */
    override fun stop() {
        running = false; thread?.join(300); thread = null
        try { track?.pause(); track?.flush(); track?.stop() } catch (_: Exception) {}
        try { track?.release() } catch (_: Exception) {}
        track = null
    }

    /**
     * The playback loop reads the pedal state on each control tick through gearSim.pedalToInput.
     */
    override fun onGasDown() { pedalState = 1 }
    override fun onPedalUp() { pedalState = 3 }
    /**
     * Scales the raw simulator rpm, not the smoothed soundRpm, so the gauge leads the audible
     * pitch.
     */
    override fun tachRpm(maxRpm: Float): Float = rpm * maxRpm
}
