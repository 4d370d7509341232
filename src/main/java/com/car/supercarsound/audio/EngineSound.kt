/*
 * Streams a car engine sound from a native player and drives it from a simulation. selectCar loads
 * the car's model asset into native memory. start launches a 16 ms simulation tick, which turns
 * pedal events (local mode) or speed and gas readings (real mode) into normalized rpm, throttle,
 * gear and velocity. It also launches an audio thread that renders 512-frame blocks, up-mixes
 * them, optionally layers WAV samples and writes them to an AudioTrack. The two threads share the
 * player only under playerLock. The expected order is init, selectCar, start, then stop, suspend
 * and wakeup as needed, and release at the end.
 */
package com.car.supercarsound.audio

import android.app.Activity
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.os.Process
import android.util.Log
import com.car.supercarsound.model.CarProfile
import java.io.OutputStream
import java.util.Arrays
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import kotlin.math.sqrt

class EngineSound {

    companion object {
        private const val TAG = "EngineSound"
        private const val FALLBACK_MOD   = "engines/VideoCar.mod"

        /**
         * Frames per rendered block for both the audio loop and the startup player; at 48000 Hz a
         * block lasts about 10.7 ms. Every block buffer holds this many frames times its channel
         * count.
         */
        private const val AUDIO_BUFFER_SAMPLES = 512

        /**
         * Speed gain in km/h per second while gas is held in the non-`bydMode` local simulation;
         * braking uses 3.2 times and coasting 0.6 times this rate. At 25, 0 to 100 km/h takes 4 s.
         */
        var SPEED_ACCEL_RATE = 25.0f

        /**
         * Period of the tick scheduled in start; doSimUpdate still measures its own dt.
         */
        private const val UPDATE_INTERVAL_MS = 16L

        /**
         * Minimum gap between gear changes in updateRealSimulation.
         */
        private const val SHIFT_COOLDOWN_MS = 400L

        /**
         * Minimum gap between gear changes in the local simulation; unlike SHIFT_COOLDOWN_MS it
         * can be changed at runtime.
         */
        var SHIFT_COOLDOWN = 400L

        /**
         * Speed in km/h at which each gear begins in the local simulation: index g selects gear
         * g+1, limited to the car's number of gear ratios.
         */
        var GEAR_UP_THRESHOLDS = floatArrayOf(
            0.0f, 40.0f, 80.0f, 120.0f, 160.0f, 200.0f
        )
    }

    /**
     * Every native call goes through this bridge; the Long fields below hold addresses it
     * returned, with 0 meaning not allocated.
     */
    private val bridge = REVRuntimeBridge()
    private var activityRef: Activity? = null
    private var initialized = false

    /**
     * Native model copy, player memory block, player, update parameters and render buffer;
     * releaseNativeResources frees each non-zero one and resets it to 0.
     */
    private var modelDataPtr: Long = 0     
    private var modelDataSize: Int = 0
    private var playerMemPtr: Long = 0     
    private var playerPtr: Long = 0        
    private var updateParamsPtr: Long = 0  
    private var audioBufferNativePtr: Long = 0  

    /**
     * One rendered block in the model's channel layout, and the block in the output layout that is
     * written to the track.
     */
    private var audioFloatBuffer: FloatArray? = null
    private var trackFloatBuffer: FloatArray? = null
    /**
     * Cleared by stop on the caller's thread to end audioLoop and playStartupThroughTrack.
     */
    @Volatile private var audioRunning = false
    private var audioThread: Thread? = null

    private var audioTrack: AudioTrack? = null

    /**
     * Defaults until loadModel reads the loaded model's values; outputChannels is chosen in start.
     */
    private var modelChannels = 1
    private var modelSampleRate = 48000
    private var outputChannels = 1

    /**
     * Looping sample layer for mixTexture, interleaved with textureCh channels; texturePos is a
     * fractional frame index carried across blocks.
     */
    private var texturePcm: FloatArray? = null
    private var textureFrames: Int = 0
    private var textureCh: Int = 2
    private var texturePos: Double = 0.0
    private var textureChecked = false

    private val HF_A  = 0.30f
    private val HF_BOOST_MAX = 1.0f
    private var hfStL = 0f; private var hfStR = 0f

    private val BQ_B0 = 0.155042f; private val BQ_B1 = 0.310084f; private val BQ_B2 = 0.155042f
    private val BQ_A1 = -0.620169f; private val BQ_A2 = 0.240337f
    private var bqLx1 = 0f; private var bqLx2 = 0f; private var bqLy1 = 0f; private var bqLy2 = 0f
    private var bqRx1 = 0f; private var bqRx2 = 0f; private var bqRy1 = 0f; private var bqRy2 = 0f

    private val LS_B0 = 1.005904f; private val LS_B1 = -1.937162f; private val LS_B2 = 0.933676f
    private val LS_A1 = -1.937515f; private val LS_A2 = 0.939227f
    private var lsl1 = 0f; private var lsl2 = 0f; private var lslo1 = 0f; private var lslo2 = 0f
    private var lsr1 = 0f; private var lsr2 = 0f; private var lsro1 = 0f; private var lsro2 = 0f

    private val HS_B0 = 0.714119f; private val HS_B1 = -0.586333f; private val HS_B2 = 0.195292f
    private val HS_A1 = -1.023759f; private val HS_A2 = 0.346835f
    private var hsl1 = 0f; private var hsl2 = 0f; private var hslo1 = 0f; private var hslo2 = 0f
    private var hsr1 = 0f; private var hsr2 = 0f; private var hsro1 = 0f; private var hsro2 = 0f

    private var lpfBydL = 0f; private var lpfBydL2 = 0f; private var lpfBydR = 0f; private var lpfBydR2 = 0f
    /**
     * Sensor inputs set by setSpeed and setGasBrake and read by the real simulation: speed in
     * km/h, gas and brake in percent from 0 to 100.
     */
    @Volatile var currentSpeed = 0f   
    @Volatile var currentGas = 0f     
    @Volatile var currentBrake = 0f   

    /**
     * Startup clip, already resampled and trimmed, interleaved with startupCh channels;
     * startupChecked stops a missing clip from being reloaded on each start.
     */
    private var startupPcm: FloatArray? = null
    private var startupCh = 1
    private var startupChecked = false

    /**
     * Delay line for mono-to-stereo widening in upmix; widenIdx is the next write slot, and start
     * clears both.
     */
    private var widenEnabled = false
    private val widenRing = FloatArray(4096)
    private var widenIdx = 0

    /**
     * When set, debugTap also writes every output block here as 16-bit little-endian PCM.
     */
    @Volatile var debugSink: OutputStream? = null

    /**
     * Local mode derives speed from pedal events; localRpm is in absolute rpm and localVelocity in
     * km/h.
     */
    private var isLocalMode = false
    private var localRpm = 0f
    private var localVelocity = 0f

    private var carProfile: CarProfile? = null

    private var bydMode: Boolean = false

    /**
     * Exists only for `isByd` cars and takes over the local simulation in bydMode.
     */
    private var gearSim: RevGearSimulator? = null

    /**
     * Single daemon thread that runs doSimUpdate, so ticks never overlap each other.
     */
    private val simExecutor: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { r ->
        Thread(r, "REVSimThread").apply { isDaemon = true }
    }
    private var simFuture: ScheduledFuture<*>? = null

    /**
     * Values handed to the player on each tick; in the non-`bydMode` paths targetRpm is a fraction
     * of maxRpm, and 0 means at rest.
     */
    @Volatile private var targetRpm = 0f
    @Volatile private var targetThrottle = 0f
    @Volatile private var targetGear = 1
    @Volatile private var targetVelocity = 0f

    /** 踏板状态：1=油门，2=刹车，3=松开/怠速 */
    @Volatile var pedalState = 3
    /** 主控 forceRpm>=0 覆盖转速 */
    @Volatile var forceRpm = -1f

    @Volatile private var volume = 1.0f

    /**
     * targetRpm after slew limiting; the player receives this value and mixTexture reads it.
     */
    private var smoothedRpm = 0f

    /**
     * Largest change of smoothedRpm per tick, 0.015; at one tick per 16 ms that is about 0.94 of
     * the full range per second, so going from 0 to 0.6 takes 40 ticks, about 0.64 s.
     */
    private val rpmSlewPerFrame = (360f / 24000f)

    /**
     * Wall-clock time of the last gear change, compared with the cooldowns.
     */
    private var lastShiftMs: Long = 0

    /**
     * Absolute rpm that the real simulation follows with lag.
     */
    private var phoneRpm = 0f

    /**
     * Last values published for the UI through the native* getters.
     */
    @Volatile private var lastRpm = 0
    @Volatile private var lastGear = 1
    @Volatile private var lastSpeed = 0f

    private var lastDebugLogMs: Long = 0

    private var started = false
    private var suspended = false

    /**
     * nanoTime of the previous tick; start resets it so the first dt stays small.
     */
    private var lastUpdateNanos: Long = 0

    private var audioFrameCounter: Long = 0

    val nativeRpm: Int get() = lastRpm
    val nativeGear: Int get() = lastGear
    val nativeGearColor: Int get() = 0  
    val nativeSpeed: Float get() = lastSpeed

    /**
     * Serializes use of the player: the sim thread's parameter updates and nUpdate, the audio
     * thread's rendering, and the priming in start.
     */
    private val playerLock = Any()

    /**
     * Runs only once. If the bridge throws, initialized stays false, and selectCar, start, suspend
     * and wakeup then return early.
     */
    fun init(activity: Activity) {
        if (initialized) return
        try {
            activityRef = activity
            bridge.nRegisterSwigCallbacks()
            val version = bridge.nGetVersion()
            Log.i(TAG, "REVRuntime version: $version")

            initialized = true
        } catch (e: Exception) {
            Log.e(TAG, "Failed to init REVRuntime", e)
        }
    }

    /**
     * Probes an asset by opening and closing it; any exception, such as a missing file, counts as
     * absent.
     */
    private fun assetExists(activity: Activity, path: String): Boolean {
        return try {
            activity.assets.open(path).use { }
            true
        } catch (e: Exception) { false }
    }

    /**
     * The previous car's audio and native memory are released before loading, so a failed load
     * never leaves the old car playing.
     */
    fun selectCar(car: CarProfile) {
        if (!initialized) {
            Log.e(TAG, "selectCar called before init!")
            return
        }
        val activity = activityRef
        if (activity == null) {
            Log.e(TAG, "No activity reference!")
            return
        }

        stop()

        releaseNativeResources()

        carProfile = car
        bydMode = car.isByd
        gearSim = if (car.isByd) RevGearSimulator(car) else null
        // The startup clip and the sample layers belong to the car: the next start loads this car's.
        startupPcm = null; startupChecked = false; startupCh = 1
        texturePcm = null; textureChecked = false; accelPcm = null; decelPcm = null

        val hpy = car.hpyAsset

        val uiStd = "engines/${car.bankName}.mod"
        val bydPrimary = "engines/${car.bankName}_bydmod.mod"

        // Asset choice for bankName "X": an isByd car uses engines/X_bydmod.mod if present, else
        // engines/X.mod; any other car uses hpyAsset if present, else engines/X.mod.
        val assetToLoad = when {
            car.isByd && assetExists(activity, bydPrimary) -> bydPrimary
            car.isByd || !assetExists(activity, hpy) -> uiStd
            else -> hpy
        }

        try {
            loadModel(activity, assetToLoad)
            Log.i(TAG, "Selected car: ${car.name}, model=$assetToLoad, ch=${modelChannels}, rate=${modelSampleRate}")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to load model: $assetToLoad", e)
        }
    }

    /**
     * Fixed order: copy the model bytes into native memory, fix them up, build the player in its
     * own block of the reported footprint, load the model into it, then read the channel count and
     * rate that size every buffer. Pointers stored before a throw stay in their fields, and
     * releaseNativeResources frees them on the next selectCar or release.
     */
    private fun loadModel(activity: Activity, modFileName: String) {
        val modBytes = activity.assets.open(modFileName).use { it.readBytes() }
        modelDataSize = modBytes.size

        modelDataPtr = bridge.nMalloc(modelDataSize)
        if (modelDataPtr == 0L) {
            throw OutOfMemoryError("Failed to allocate $modelDataSize bytes for model")
        }

        bridge.nCopyBytesToNative(modBytes, modelDataPtr, modelDataSize)

        // An 8-byte scratch value, written as zero, and a 4-byte error code for nFixupModel; the
        // finally block frees both whether or not loading succeeds.
        val scratchPtr = bridge.nMalloc(8)
        val errPtr = bridge.nMalloc(4)
        try {
            bridge.nWriteLong(scratchPtr, 0L)  
            if (!bridge.nFixupModel(modelDataPtr, scratchPtr, errPtr)) {
                val errCode = bridge.nReadInt(errPtr)
                throw RuntimeException("FixupModel failed: error=$errCode")
            }

            val footprint = bridge.nGetMemoryFootprint()

            playerMemPtr = bridge.nMalloc(footprint)
            if (playerMemPtr == 0L) {
                throw OutOfMemoryError("Failed to allocate $footprint bytes for player")
            }

            playerPtr = bridge.nConstruct(playerMemPtr, footprint)
            if (playerPtr == 0L) {
                throw RuntimeException("IREVPlayer construct failed")
            }

            bridge.nLoadData(playerPtr, modelDataPtr)

            // A non-positive channel count or rate falls back to mono or 48000 Hz, so no buffer
            // size comes out as zero.
            modelChannels = bridge.nGetNumberChannels(playerPtr)
            if (modelChannels <= 0) modelChannels = 1  

            modelSampleRate = bridge.nGetSampleRate(playerPtr).toInt()
            if (modelSampleRate <= 0) modelSampleRate = 48000

            // Initial parameters: stopped engine, gear 1, pitch and volume 1, shifting off.
            updateParamsPtr = bridge.nNewUpdateParams()

            bridge.nSetVolume(updateParamsPtr, 1.0f)
            bridge.nSetRpm(updateParamsPtr, 0.0f)
            bridge.nSetThrottle(updateParamsPtr, 0.0f)
            bridge.nSetGear(updateParamsPtr, 1)
            bridge.nSetVelocity(updateParamsPtr, 0.0f)
            bridge.nSetPitch(updateParamsPtr, 1.0f)
            bridge.nSetEnableShifting(updateParamsPtr, false)

            // 512 frames of 4-byte floats per channel, for example 4096 bytes for a stereo model.
            audioBufferNativePtr = bridge.nMalloc(AUDIO_BUFFER_SAMPLES * modelChannels * 4)

            audioFloatBuffer = FloatArray(AUDIO_BUFFER_SAMPLES * modelChannels)

            Log.i(TAG, "Model loaded: ch=${modelChannels}, rate=${modelSampleRate}, footprint=${footprint}")

        } finally {
            bridge.nFree(scratchPtr)
            bridge.nFree(errPtr)
        }
    }

    /**
     * Switches doSimUpdate to updateRealSimulation, which follows the values from setSpeed and
     * setGasBrake.
     */
    fun setRealMode(driveMode: Int = 2, accScale: Float = 0.35f) {
        isLocalMode = false
        Log.i(TAG, "Real mode configured")
    }

    /**
     * Switches to the pedal-driven simulation and resets it to a released pedal at idle (800 rpm
     * when no car is selected).
     */
    fun setLocalMode() {
        isLocalMode = true
        pedalState = 3
        localRpm = carProfile?.idleRpm ?: 800f
        localVelocity = 0f
        Log.i(TAG, "Local mode configured")
    }

    /**
     * Both dump methods hand the native model copy to the bridge and report success only when it
     * returns 1.
     */
    fun dumpFixedScenario(outPath: String): Boolean {
        if (modelDataPtr == 0L) { Log.e(TAG, "dump: modelData not loaded"); return false }
        val r = bridge.nDumpFixedScenario(modelDataPtr, outPath)
        Log.i(TAG, "dumpFixedScenario -> $r, path=$outPath")
        return r == 1
    }

    fun dumpRealisticScenario(outPath: String): Boolean {
        if (modelDataPtr == 0L) { Log.e(TAG, "dump: modelData not loaded"); return false }
        val r = bridge.nDumpRealisticScenario(modelDataPtr, outPath)
        Log.i(TAG, "dumpRealisticScenario -> $r, path=$outPath")
        return r == 1
    }

    /**
     * Needs init and a loaded player, and a second call while started does nothing. It resets all
     * simulation state, primes the player, loads the sample layers and picks the output layout. It
     * then starts the audio thread before the first tick.
     */
    fun start() {
        if (!initialized || playerPtr == 0L) {
            Log.e(TAG, "start() called but not ready")
            return
        }
        if (started) return
        started = true
        suspended = false

        targetRpm = 0f
        targetThrottle = 0f
        targetGear = 1
        targetVelocity = 0f
        lastShiftMs = 0
        lastUpdateNanos = System.nanoTime()
        phoneRpm = 0f
        lastRpm = 0
        lastGear = 1
        lastSpeed = 0f

        if (isLocalMode) {
            localRpm = carProfile?.idleRpm ?: 800f
            localVelocity = 0f
            gearSim?.reset()
        }

        val playerP = playerPtr
        val params = updateParamsPtr
        if (playerP != 0L && params != 0L) {
            synchronized(playerLock) {
                // A small non-zero rpm and eight updates of 16.7 ms (about 0.13 s of simulated
                // time) settle the player before the first block is rendered.
                bridge.nSetRpm(params, 0.05f)   
                bridge.nSetThrottle(params, 0.0f)
                bridge.nSetGear(params, 1)
                bridge.nSetVelocity(params, 0.0f)
                bridge.nSetVolume(params, 1.0f)
                bridge.nSetPitch(params, 1.0f)
                for (i in 0 until 8) bridge.nUpdate(playerP, params, 0.016700f)
            }
        }

        ensureStartupPcm()
        ensureTexturePcm()
        texturePos = 0.0
        accelPos = 0.0; accelW = 0f
        decelPos = 0.0; decelW = 0f; decelActive = false
        prevGasDown = false
        scanPos = 0.0
        gPhase = 0.0
        // Output takes the widest of the model, the startup clip and the texture layer; for
        // example, a mono model with a stereo startup clip gives stereo output with widening on.
        val texCh = if (texturePcm != null) textureCh else 1
        outputChannels = maxOf(modelChannels, maxOf(startupCh, texCh))
        widenEnabled = outputChannels == 2 && modelChannels == 1
        Arrays.fill(widenRing, 0f)
        widenIdx = 0
        startAudioOutput()

        // The first tick runs at once. Exceptions are logged and swallowed, because an uncaught
        // one would stop all later scheduled runs.
        simFuture = simExecutor.scheduleAtFixedRate({
            try {
                doSimUpdate()
            } catch (e: Exception) {
                Log.e(TAG, "Sim update error", e)
            }
        }, 0, UPDATE_INTERVAL_MS, TimeUnit.MILLISECONDS)

        Log.i(TAG, "Engine started (local=$isLocalMode)")
    }

    /**
     * Builds a streaming float AudioTrack at the model's rate, using the stereo mask for 2 or more
     * channels, plays it and starts the audio thread.
     */
    private fun startAudioOutput() {
        val ch = outputChannels
        val outFrames = AUDIO_BUFFER_SAMPLES
        trackFloatBuffer = FloatArray(outFrames * ch)

        val chMask = if (ch >= 2) AudioFormat.CHANNEL_OUT_STEREO else AudioFormat.CHANNEL_OUT_MONO

        val minBufSize = AudioTrack.getMinBufferSize(
            modelSampleRate,
            chMask,
            AudioFormat.ENCODING_PCM_FLOAT
        )
        // At least 16384 bytes per channel; for stereo that is 32768 bytes, 4096 frames, about 85
        // ms at 48000 Hz.
        val bufferSize = maxOf(minBufSize, ch * 16384)

        audioTrack = AudioTrack.Builder()
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_GAME)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()
            )
            .setAudioFormat(
                AudioFormat.Builder()
                    .setSampleRate(modelSampleRate)
                    .setChannelMask(chMask)
                    .setEncoding(AudioFormat.ENCODING_PCM_FLOAT)
                    .build()
            )
            .setBufferSizeInBytes(bufferSize)
            .setTransferMode(AudioTrack.MODE_STREAM)
            .build()

        audioTrack?.play()

        // Native dump target in the app's files directory.
        val dumpPath = activityRef?.filesDir?.absolutePath + "/rev_dump.pcm"
        bridge.nSetDumpPath(dumpPath, 3000)

        audioRunning = true
        // Runs at urgent-audio priority; the blocking writes in audioLoop pace it to the playback
        // rate.
        audioThread = Thread({
            Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO)
            audioLoop()
        }, "REVAudioThread")
        audioThread?.isDaemon = true
        audioThread?.start()

        Log.i(TAG, "AudioTrack started: rate=${modelSampleRate}, ch=${modelChannels}")
    }

    /**
     * Accel and decel sample layers for mixTexture: accelW and decelW are mix weights, accelPos
     * and decelPos are fractional frame positions, and decelActive is set when the gas is
     * released.
     */
    private var accelPcm: FloatArray? = null; private var accelFrames = 0; private var accelW = 0f; private var accelPos = 0.0
    private var decelPcm: FloatArray? = null; private var decelFrames = 0; private var decelW = 0f; private var decelPos = 0.0; private var decelActive = false
    private var prevGasDown = false

    private fun ensureTexturePcm() {
        // Runs at most once per selected car. A skipped or failed load is not retried on later starts.
        if (texturePcm != null || textureChecked) return
        textureChecked = true
        // Sample layers exist only in bydMode; other cars keep texturePcm null.
        if (!bydMode) return  
        val cn = carProfile?.bankName ?: return

        // Each layer is optional; a missing or rejected file leaves that layer null.
        decodeWav("sfx/texture_$cn.wav")?.let { (pcm, ch) ->
            texturePcm = pcm; textureCh = ch; textureFrames = pcm.size / ch
        }

        decodeWav("sfx/accel_$cn.wav")?.let { (pcm, ch) ->
            accelPcm = pcm; accelFrames = pcm.size / ch
        }

        decodeWav("sfx/decel_$cn.wav")?.let { (pcm, ch) ->
            decelPcm = pcm; decelFrames = pcm.size / ch
        }
    }

    /**
     * Reads a 16-bit PCM WAV asset into interleaved floats from -1 to 1, resampled to
     * modelSampleRate, and returns the samples and channel count. It returns null when the
     * activity is gone, the file is unreadable, there is no data chunk, or the depth is not
     * 16-bit.
     */
    private fun decodeWav(path: String): Pair<FloatArray, Int>? {
        val act = activityRef ?: return null
        return try {
            val bytes = act.assets.open(path).use { it.readBytes() }
            // Chunks begin after the 12-byte RIFF header; the defaults apply if no fmt chunk comes
            // before the data.
            var pos = 12; var chans = 2; var srate = 48000; var sbits = 16
            var dataOff = -1; var dataLen = 0
            while (pos + 8 <= bytes.size) {
                val id = String(bytes, pos, 4, Charsets.US_ASCII); val sz = readLe32(bytes, pos + 4)
                // Channels, sample rate and bit depth sit 2, 4 and 14 bytes into the fmt body,
                // which starts 8 bytes after the chunk id.
                if (id == "fmt ") { chans = readLe16(bytes, pos + 10); srate = readLe32(bytes, pos + 12); sbits = readLe16(bytes, pos + 22) }
                else if (id == "data") { dataOff = pos + 8; dataLen = sz; break }
                // Chunks are padded to an even length, so an odd size skips one extra byte.
                pos += 8 + sz + (sz and 1)
            }
            if (dataOff < 0 || sbits != 16) return null
            val frames = (dataLen / 2) / chans
            var pcm = FloatArray(frames * chans)
            var o = dataOff
            // The low byte is masked while the high byte keeps its sign, which gives the signed
            // 16-bit value; dividing by 32768 maps -32768..32767 to -1..just under 1.
            for (i in pcm.indices) { val s = ((bytes[o].toInt() and 0xFF) or (bytes[o + 1].toInt() shl 8)).toFloat(); pcm[i] = s / 32768f; o += 2 }
            // Linear resampling: output frame f reads source position f/ratio. For 44100 to 48000
            // Hz the ratio is about 1.0884, 44100 frames become 48000, and output frame 1000
            // blends source frames 918 and 919 at 0.75.
            if (srate != modelSampleRate) {   
                val ratio = modelSampleRate.toFloat() / srate
                val outFrames = (frames * ratio).toInt()
                val re = FloatArray(outFrames * chans)
                for (f in 0 until outFrames) for (c in 0 until chans) {
                    val s = f / ratio
                    val i0 = s.toInt().coerceIn(0, frames - 1)
                    val i1 = (i0 + 1).coerceAtMost(frames - 1)
                    val fr = s - i0
                    val v0 = pcm[i0 * chans + c]; val v1 = pcm[i1 * chans + c]
                    re[f * chans + c] = v0 + (v1 - v0) * fr
                }
                pcm = re
            }
            pcm to chans
        } catch (e: Exception) { Log.e(TAG, "wav load failed $path: ${e.message}"); null }
    }

    /**
     * Little-endian reads; each byte is masked so its sign bits do not spread into the higher
     * bytes.
     */
    private fun readLe32(b: ByteArray, o: Int): Int =
        (b[o].toInt() and 0xFF) or ((b[o + 1].toInt() and 0xFF) shl 8) or
            ((b[o + 2].toInt() and 0xFF) shl 16) or ((b[o + 3].toInt() and 0xFF) shl 24)

    private fun readLe16(b: ByteArray, o: Int): Int =
        (b[o].toInt() and 0xFF) or ((b[o + 1].toInt() and 0xFF) shl 8)

    /**
     * Loads sfx/startup_<bankName>.wav once per car, parsing and resampling it the same way as
     * decodeWav, then trims it. On any failure startupPcm stays null and the audio thread skips
     * the clip.
     */
    private fun ensureStartupPcm() {
        if (startupPcm != null || startupChecked) return
        startupChecked = true
        val act = activityRef ?: return
        val cn = carProfile?.bankName ?: return
        try {
            val bytes = act.assets.open("sfx/startup_$cn.wav").use { it.readBytes() }
            var pos = 12; var rate = 48000; var bps = 16; var ch = 1
            var dataOff = -1; var dataLen = 0
            while (pos + 8 <= bytes.size) {
                val tag = String(bytes, pos, 4, Charsets.US_ASCII)
                val len = readLe32(bytes, pos + 4)
                if (tag == "fmt ") { ch = readLe16(bytes, pos + 10); rate = readLe32(bytes, pos + 12); bps = readLe16(bytes, pos + 22) }
                else if (tag == "data") { dataOff = pos + 8; dataLen = len; break }
                pos += 8 + len + (len and 1)
            }
            if (dataOff < 0 || bps != 16) return
            val n = dataLen / 2 / ch
            startupCh = ch
            val raw = FloatArray(n * ch)
            var o = dataOff
            for (i in raw.indices) { val s = ((bytes[o].toInt() and 0xFF) or (bytes[o + 1].toInt() shl 8)).toFloat(); raw[i] = s / 32768f; o += 2 }
            var pcm = raw
            if (rate != modelSampleRate) {   
                val ratio = modelSampleRate.toFloat() / rate
                val outN = (n * ratio).toInt()
                val re = FloatArray(outN * ch)
                for (f in 0 until outN) for (c in 0 until ch) {
                    val s = f / ratio
                    val i0 = s.toInt().coerceIn(0, n - 1)
                    val i1 = (i0 + 1).coerceAtMost(n - 1)
                    val fr = s - i0
                    re[f * ch + c] = raw[i0 * ch + c] + (raw[i1 * ch + c] - raw[i0 * ch + c]) * fr
                }
                pcm = re
            }
            // Trim the clip: find the loudest 20 ms window, then cut after the first later window below 12% of its RMS
            val totalFrames = pcm.size / ch
            // At 48000 Hz a window is 960 frames; with a peak RMS of 0.5 the cut threshold is
            // 0.06.
            val winMs = 20
            val winN = modelSampleRate * winMs / 1000
            var bestT = 0; var bestRms = 0f
            var t = 0
            // Only whole windows are scanned; a clip shorter than one window keeps bestT at 0 and
            // is kept whole below.
            while (t + winN <= totalFrames) {
                var acc = 0f
                for (i in t until t + winN) for (c in 0 until ch) { val v = pcm[i * ch + c]; acc += v * v }
                val rms = sqrt(acc / (winN * ch))
                if (rms > bestRms) { bestRms = rms; bestT = t }
                t += winN
            }
            // Walks forward from the window after the peak. The first quiet window is kept inside
            // the cut, and if none is found before the next window would run past the end, the
            // clip runs to its end.
            var e = bestT + winN
            val thr = bestRms * 0.12f
            var end: Int
            while (true) {
                end = e + winN
                if (end > totalFrames) { end = totalFrames; break }
                var acc = 0f
                for (i in e until end) for (c in 0 until ch) { val v = pcm[i * ch + c]; acc += v * v }
                val rms = sqrt(acc / (winN * ch))
                if (rms < thr) break
                e = end
            }
            val cutFrames = end.coerceAtMost(totalFrames)
            startupPcm = pcm.copyOfRange(0, cutFrames * ch)
        } catch (e: Exception) { Log.e(TAG, "startup pcm load failed: ${e.message}") }
    }

    /**
     * Plays the startup clip block by block on the audio thread before the normal loop. The engine
     * is rendered only during the last 900 ms, where an equal-power crossfade hands over to it. If
     * stop or suspend intervenes it returns early, and the clip is not resumed.
     */
    private fun playStartupThroughTrack(buf: FloatArray, trackBuf: FloatArray) {
        ensureStartupPcm()
        val sp = startupPcm ?: return
        val track = audioTrack ?: return
        val playerP = playerPtr; val bufPtr = audioBufferNativePtr; val modPtr = modelDataPtr
        if (playerP == 0L || bufPtr == 0L || modPtr == 0L) return
        val spCh = startupCh
        val outCh = outputChannels; val engCh = modelChannels
        val totalFrames = sp.size / spCh
        // At 48000 Hz the fade is 43200 frames; halfway through it t is 0.5 and both gains are
        // about 0.707. A clip shorter than 900 ms starts fading at frame 0 and never reaches full
        // engine gain.
        val fadeFrames = modelSampleRate * 900 / 1000
        val fadeStart = (totalFrames - fadeFrames).coerceAtLeast(0)
        var pos = 0
        while (pos < totalFrames) {
            if (!audioRunning || suspended) return
            val inFade = pos >= fadeStart
            if (inFade) {
                val nativeBuf = bridge.nNewBuffer()
                bridge.nBufferInit(nativeBuf, engCh, bufPtr, AUDIO_BUFFER_SAMPLES * engCh)
                synchronized(playerLock) {
                    bridge.nRebase(playerP, modPtr)
                    bridge.nWriteBuffer(playerP, nativeBuf)
                }
                bridge.nDeleteBuffer(nativeBuf)
                bridge.nCopyFloatsFromNative(bufPtr, buf, AUDIO_BUFFER_SAMPLES * engCh)
            }
            for (i in 0 until AUDIO_BUFFER_SAMPLES) {
                val idx = pos + i
                val t = if (idx >= fadeStart) ((idx - fadeStart).toFloat() / fadeFrames).coerceIn(0f, 1f) else 0f
                val gS = sqrt(1f - t); val gE = sqrt(t)
                val base = i * outCh
                for (c in 0 until outCh) {
                    // c % spCh and c % engCh repeat a mono source on every output; frames past the
                    // clip's end, which the last block can reach, add silence.
                    val sv = if (idx < totalFrames) sp[idx * spCh + (c % spCh)] else 0f
                    val ev = if (inFade) buf[i * engCh + (c % engCh)] else 0f
                    trackBuf[base + c] = sv * gS + ev * gE
                }
            }
            track.write(trackBuf, 0, AUDIO_BUFFER_SAMPLES * outCh, AudioTrack.WRITE_BLOCKING)
            pos += AUDIO_BUFFER_SAMPLES
        }
    }

    /**
     * Post-processes one output block in place. With useBydSamples off, it only filters stereo
     * model output in bydMode when smoothedRpm is above 0.13. Otherwise it replaces the block with
     * a weighted sum of the looping texture, the accel sample and the decel sample.
     */
    private fun mixTexture(dst: FloatArray) {
        if (!useBydSamples) {
            // Stereo biquad low-pass on the model output above idle
            if (bydMode && outputChannels == 2 && smoothedRpm > 0.13f) {
                for (i in 0 until AUDIO_BUFFER_SAMPLES) {
                    val j = i * 2
                    var x = dst[j]
                    // Each channel keeps its own two previous inputs (lsl1/lsl2, lsr1/lsr2) and
                    // outputs (lslo*, lsro*) across calls, so the filter runs on without a break
                    // between blocks.
                    var y = 0.039278f * x + 0.078556f * lsl1 + 0.039278f * lsl2 + 1.366359f * lslo1 - 0.52347f * lslo2
                    lsl2 = lsl1; lsl1 = x; lslo2 = lslo1; lslo1 = y; dst[j] = y
                    x = dst[j + 1]
                    y = 0.039278f * x + 0.078556f * lsr1 + 0.039278f * lsr2 + 1.366359f * lsro1 - 0.52347f * lsro2
                    lsr2 = lsr1; lsr1 = x; lsro2 = lsro1; lsro1 = y; dst[j + 1] = y
                }
            }
            return
        }
        val src = texturePcm ?: return
        if (outputChannels != 2 || textureFrames < 2) return
        val ap = accelPcm; val af = accelFrames
        val dp = decelPcm; val df = decelFrames

        // Releasing the gas after holding it starts the decel layer at a position mapped from rpm:
        // 0.10 maps to the clip's last frame and 0.90 to its first, so rpm 0.5 starts halfway.
        val gasDown = pedalState == 1 && ap != null
        if (gasDown) decelActive = false
        else if (prevGasDown && dp != null && df > 2) {
            decelActive = true
            decelPos = ((1f - ((smoothedRpm - 0.10f) / 0.80f).coerceIn(0f, 1f)) * (df - 1)).toDouble()
        }
        prevGasDown = gasDown

        val tAccelIn = if (gasDown) 1f else 0f
        // Weights ease once per block: accelW closes 5% of the gap when rising and 3% when
        // falling, decelW closes 5%, and the texture gets what is left, clamped to 0..1.
        accelW += (tAccelIn - accelW) * (if (tAccelIn > accelW) 0.05f else 0.030f)
        val tDecelIn = if (decelActive) 1f else 0f
        decelW += (tDecelIn - decelW) * 0.05f

        val texW = (1f - accelW - decelW).coerceIn(0f, 1f)
        val tf = textureFrames; val tcN = textureCh
        val step = 1.0
        // Once it reaches its end, the accel layer loops back to 2 s before its end, or to 0 for
        // shorter clips.
        val aLoop = (af - modelSampleRate * 2).coerceAtLeast(0).toDouble()
        var tp = texturePos; var ap2 = accelPos; var dp2 = decelPos
        for (i in 0 until AUDIO_BUFFER_SAMPLES) {
            var sl = 0f; var sr = 0f
            if (texW > 0.001f) {
                val whole = tp.toInt()
                // The texture wraps, interpolating from its last frame to its first; the accel and
                // decel layers hold their last frame instead.
                val idx0 = whole % tf; val idx1 = if (idx0 + 1 >= tf) 0 else idx0 + 1
                val fr = (tp - whole).toFloat()
                sl += (src[idx0 * tcN] + (src[idx1 * tcN] - src[idx0 * tcN]) * fr) * texW
                sr += (src[idx0 * tcN + 1] + (src[idx1 * tcN + 1] - src[idx0 * tcN + 1]) * fr) * texW
            }
            if (ap != null && accelW > 0.001f) {
                val idx0 = ap2.toInt(); val idx1 = if (idx0 + 1 >= af) idx0 else idx0 + 1
                val fr = (ap2 - idx0).toFloat()
                sl += (ap[idx0 * 2] + (ap[idx1 * 2] - ap[idx0 * 2]) * fr) * accelW
                sr += (ap[idx0 * 2 + 1] + (ap[idx1 * 2 + 1] - ap[idx0 * 2 + 1]) * fr) * accelW
            }
            if (dp != null && decelW > 0.001f) {
                val idx0 = dp2.toInt(); val idx1 = if (idx0 + 1 >= df) idx0 else idx0 + 1
                val fr = (dp2 - idx0).toFloat()
                sl += (dp[idx0 * 2] + (dp[idx1 * 2] - dp[idx0 * 2]) * fr) * decelW
                sr += (dp[idx0 * 2 + 1] + (dp[idx1 * 2 + 1] - dp[idx0 * 2 + 1]) * fr) * decelW
            }
            dst[i * 2] = sl.coerceIn(-1f, 1f); dst[i * 2 + 1] = sr.coerceIn(-1f, 1f)
            tp += step; if (tp >= tf) tp -= tf
            // Accel playback rewinds to 0 once its weight has faded out, so each press of the gas
            // starts it from the beginning.
            if (ap != null && accelW > 0.001f) { ap2 += step; if (ap2 >= af) ap2 = aLoop } else ap2 = 0.0
            if (dp != null && decelActive) {
                // While decel is active, its position glides 2% per frame toward the rpm-mapped
                // target instead of playing at normal speed; it switches off at rpm 0.115, and its
                // weight then fades out.
                val target = (1f - ((smoothedRpm - 0.10f) / 0.80f).coerceIn(0f, 1f)) * (df - 1)
                dp2 += (target - dp2) * 0.020
                if (smoothedRpm <= 0.115f) decelActive = false
            }
        }
        texturePos = tp; accelPos = ap2; decelPos = dp2
    }

    /**
     * Maps one model block to the output layout. Equal layouts are copied. Mono to stereo with
     * widening adds a 3 ms delayed copy on the left and subtracts it on the right (144 samples at
     * 48000 Hz). Otherwise channels repeat by index modulo the model channel count.
     */
    private fun upmix(src: FloatArray, dst: FloatArray) {
        val mc = modelChannels; val oc = outputChannels
        if (mc == oc) { System.arraycopy(src, 0, dst, 0, AUDIO_BUFFER_SAMPLES * oc); return }
        if (widenEnabled && oc == 2 && mc == 1) {
            val W = widenRing.size
            val d = (modelSampleRate * 0.003f).toInt().coerceIn(1, W - 1)
            var wi = widenIdx
            for (i in 0 until AUDIO_BUFFER_SAMPLES) {
                val x = src[i]
                widenRing[wi] = x
                // The ring persists across blocks, so at the start of a block the delay reads
                // samples from the previous one.
                val x2 = widenRing[(wi - d + W) % W]
                val side = 0.30f * x2
                dst[i * 2] = (x + side).coerceIn(-1f, 1f)
                dst[i * 2 + 1] = (x - side).coerceIn(-1f, 1f)
                wi = (wi + 1) % W
            }
            widenIdx = wi
            return
        }
        for (i in 0 until AUDIO_BUFFER_SAMPLES) {
            for (c in 0 until oc) dst[i * oc + c] = src[i * mc + (c % mc)]
        }
    }

    /**
     * Audio-thread body: plays the startup clip, then renders, up-mixes, layers, taps and writes
     * one block per pass until audioRunning is cleared or the thread is interrupted.
     */
    private fun audioLoop() {
        val engFloats = AUDIO_BUFFER_SAMPLES * modelChannels
        val outFloats = AUDIO_BUFFER_SAMPLES * outputChannels
        val floatBuf = audioFloatBuffer ?: return
        val trackBuf = trackFloatBuffer ?: return

        playStartupThroughTrack(floatBuf, trackBuf)

        while (audioRunning && !Thread.currentThread().isInterrupted) {
            // While suspended the player is not rendered, and the loop checks again every 50 ms.
            if (suspended) {
                try { Thread.sleep(50) } catch (e: InterruptedException) { break }
                continue
            }
            try {
                val playerP = playerPtr
                val bufPtr = audioBufferNativePtr
                val mdPtr = modelDataPtr
                // A zeroed pointer ends the loop instead of rendering.
                if (playerP == 0L || bufPtr == 0L || mdPtr == 0L) break

                // A bridge buffer object wraps the preallocated native block for this one render
                // and is deleted afterwards.
                val nativeBuf = bridge.nNewBuffer()
                bridge.nBufferInit(nativeBuf, modelChannels, bufPtr, engFloats)

                synchronized(playerLock) {
                    // Rendering runs under playerLock, so a sim tick cannot change parameters or
                    // call nUpdate in the middle of a block.
                    bridge.nRebase(playerP, mdPtr)
                    bridge.nWriteBuffer(playerP, nativeBuf)
                }

                bridge.nDeleteBuffer(nativeBuf)

                bridge.nCopyFloatsFromNative(bufPtr, floatBuf, engFloats)

                upmix(floatBuf, trackBuf)
                mixTexture(trackBuf)
                debugTap(trackBuf, outFloats)

                audioTrack?.write(trackBuf, 0, outFloats, AudioTrack.WRITE_BLOCKING)

                audioFrameCounter++

            } catch (e: Exception) {
                Log.e(TAG, "Audio loop error", e)

                try { Thread.sleep(10) } catch (e2: InterruptedException) { break }
            }
        }
    }

    /**
     * One tick on the sim thread: run the local or real simulation to set the targets, slew-limit
     * rpm, push the parameters, advance the player by dt, then publish the values the UI reads.
     */
    private fun doSimUpdate() {
        if (!started || suspended) return

        val now = System.nanoTime()
        var dt = (now - lastUpdateNanos) / 1_000_000_000f
        lastUpdateNanos = now
        // Clamped to 1–50 ms, so a tick that arrives after a 200 ms stall still advances the
        // player by only 50 ms.
        dt = dt.coerceIn(0.001f, 0.05f)

        val car = carProfile ?: return

        if (isLocalMode) {
            updateLocalSimulation(dt, car)
        } else {
            updateRealSimulation(dt, car)
        }

        val params = updateParamsPtr
        val pp = playerPtr
        if (params != 0L && pp != 0L) {
            val tRpm = targetRpm
            val drpm = tRpm - smoothedRpm
            smoothedRpm = when {
                drpm >  rpmSlewPerFrame -> smoothedRpm + rpmSlewPerFrame
                drpm < -rpmSlewPerFrame -> smoothedRpm - rpmSlewPerFrame
                else -> targetRpm
            }

            // A forceRpm of 0 or more bypasses slew limiting and also forces throttle 0.8 and gear
            // 1 below.
            if (forceRpm >= 0f) smoothedRpm = forceRpm   

            synchronized(playerLock) {
                // In bydMode an rpm at or below 0.1001 is sent as 0.
                bridge.nSetRpm(params, if (bydMode && smoothedRpm <= 0.1001f) 0f else smoothedRpm)
                bridge.nSetThrottle(params, if (forceRpm >= 0f) 0.8f else targetThrottle)
                bridge.nSetGear(params, if (forceRpm >= 0f) 1 else targetGear)
                bridge.nSetVelocity(params, targetVelocity)
                bridge.nSetVolume(params, volume)
                bridge.nSetPitch(params, 1.0f)

                bridge.nUpdate(pp, params, dt)
                val visualRpm = bridge.nGetVisualRPM(pp)
                // bydMode reports targetRpm × 10000; other cars map the player's visual rpm
                // between idle and max, so idle 800, max 8000 and visual 0.5 give 4400.
                lastRpm = if (bydMode) (targetRpm * 10000f).toInt()
                          else (car.idleRpm + visualRpm * (car.maxRpm - car.idleRpm)).toInt()
            }

            lastGear = targetGear
            lastSpeed = targetVelocity
        }

        val nowMs = System.currentTimeMillis()
        // Logs the targets at most once every 2 s.
        if (nowMs - lastDebugLogMs > 2000) {
            lastDebugLogMs = nowMs
            Log.d(TAG, String.format("SIM rpm=%.4f thr=%.4f gear=%d vel=%.1f dt=%.3f",
                targetRpm, targetThrottle, targetGear, targetVelocity, dt))
        }
    }

    /**
     * Pedal-driven simulation. With a gear simulator in bydMode, rpm, gear and speed come from it.
     * Otherwise speed is integrated from pedalState, a gear is picked by speed, and rpm is derived
     * from wheel speed with targetRpm easing toward it.
     */
    private fun updateLocalSimulation(dt: Float, car: CarProfile) {
        val sim = gearSim
        if (bydMode && sim != null) {
            val nowMs = System.currentTimeMillis()
            targetRpm = sim.tick(sim.pedalToInput(pedalState), dt, nowMs)
            val tThrIn = if (pedalState == 1) 1f else 0f
            // Throttle follows the pedal with a 0.15 s time constant, so a 16 ms tick closes about
            // 11% of the gap.
            targetThrottle += (tThrIn - targetThrottle) * (dt / 0.15f).coerceIn(0f, 1f)
            targetGear = sim.currentGear()
            targetVelocity = sim.currentSpeedKmh()
            // localRpm is kept in absolute rpm for maybeBackfire.
            localRpm = car.idleRpm + targetRpm * (car.maxRpm - car.idleRpm)
            return
        }

        val accelRate = SPEED_ACCEL_RATE
        val brakeRate = 3.2f * accelRate
        val regenRate = accelRate * 0.6f
        // Gas ramps the throttle up by 1.5 per second and raises speed by SPEED_ACCEL_RATE per
        // second, up to 300 km/h; brake and release slow the car at 3.2 and 0.6 times that rate,
        // never below 0.
        when (pedalState) {
            1 -> {
                targetThrottle = (targetThrottle + 1.5f * dt).coerceAtMost(1f)
                localVelocity = (localVelocity + accelRate * dt).coerceAtMost(300f)
            }
            2 -> {
                targetThrottle = (targetThrottle - 2.0f * dt).coerceAtLeast(0f)
                localVelocity = (localVelocity - brakeRate * dt).coerceAtLeast(0f)
            }
            else -> {
                // A released throttle decays by about 80% of its value per second, approaching 0
                // without reaching it.
                targetThrottle += (0f - targetThrottle) * 0.8f * dt
                localVelocity = (localVelocity - regenRate * dt).coerceAtLeast(0f)
            }
        }

        val nowMs = System.currentTimeMillis()
        if (nowMs - lastShiftMs > SHIFT_COOLDOWN) {
            // Highest gear whose threshold the speed has reached
            var newGear = 1
            // Scans from the top gear down. At 95 km/h with the default thresholds it stops at
            // index 2 (80), giving gear 3 if the car has at least three ratios. Changes wait for
            // SHIFT_COOLDOWN.
            for (g in GEAR_UP_THRESHOLDS.indices.reversed()) {
                if (g < car.gearRatios.size && localVelocity >= GEAR_UP_THRESHOLDS[g]) {
                    newGear = g + 1
                    break
                }
            }
            if (newGear != targetGear) {
                val oldGear = targetGear
                targetGear = newGear
                lastShiftMs = nowMs
                // An upshift drops the target to 60% of its value, but not below idle as a
                // fraction of max.
                if (newGear > oldGear) targetRpm = (targetRpm * 0.6f).coerceAtLeast(car.idleRpm / car.maxRpm)
            }
        }

        val gi = targetGear - 1
        if (gi in car.gearRatios.indices && localVelocity > 0f) {
            val gear = car.gearRatios[gi]
            // Wheel speed to engine rpm: km/h / 3.6 gives m/s, dividing by the circumference gives
            // wheel turns per second, and multiplying by the gear ratio, final drive and 60 gives
            // rpm. For example, 72 km/h, circumference 2, ratio 1.0 and final drive 3.5 give 2100
            // rpm, clamped to idle..max.
            localRpm = (localVelocity / 3.6f / car.tireCircumference * gear * car.finalDrive * 60f).coerceIn(car.idleRpm, car.maxRpm)
        } else {
            localRpm = car.idleRpm
        }

        // With the gas up and speed below 0.5 km/h the target is 0 instead of idle.
        var rpmNorm = if (pedalState == 1 || localVelocity >= 0.5f)
            (localRpm / car.maxRpm).coerceIn(0f, 1f) else 0f
        // targetRpm climbs at SPEED_ACCEL_RATE/300 per second (about 0.083 at 25) and falls three
        // times faster.
        val rate = accelRate / 300f * dt

        if (rpmNorm > targetRpm) targetRpm = (targetRpm + rate).coerceAtMost(rpmNorm)
        else if (rpmNorm < targetRpm) targetRpm = (targetRpm - rate * 3f).coerceAtLeast(rpmNorm)

        targetVelocity = localVelocity.coerceAtLeast(0f)
    }

    /**
     * Sensor-driven simulation. rpm comes from speed in the current gear plus a gas blip and is
     * followed with lag. Gears shift by comparing the speed-based rpm against the redline.
     */
    private fun updateRealSimulation(dt: Float, car: CarProfile) {
        val speedKmh = currentSpeed.coerceAtLeast(0f)

        val gas     = (currentGas   / 100f).coerceIn(0f, 1f)
        val brake   = (currentBrake / 100f).coerceIn(0f, 1f)

        val gi = (targetGear - 1).coerceIn(0, car.gearRatios.size - 1)
        val ratio = car.gearRatios[gi]

        val baseRpm = if (speedKmh >= 1f) {
            (speedKmh / 3.6f / car.tireCircumference * ratio * car.finalDrive * 60f)
        } else {
            car.idleRpm.toFloat()
        }

        // Full gas adds a quarter of the rev range; 50% gas with idle 800 and max 8000 adds 900
        // rpm.
        val blipRpm = (car.maxRpm - car.idleRpm) * gas * 0.25f
        var targetPhoneRpm = (baseRpm + blipRpm).coerceIn(car.idleRpm.toFloat(), car.maxRpm.toFloat())

        // phoneRpm follows its target with a time constant of 0.12 s when rising and 0.18 s when
        // falling.
        val response = (dt / (if (targetPhoneRpm >= phoneRpm) 0.12f else 0.18f)).coerceIn(0f, 1f)
        phoneRpm += (targetPhoneRpm - phoneRpm) * response
        phoneRpm = phoneRpm.coerceIn(car.idleRpm.toFloat(), car.maxRpm.toFloat())

        targetThrottle = gas
        targetVelocity = speedKmh

        val nowMs = System.currentTimeMillis()
        if (nowMs - lastShiftMs > SHIFT_COOLDOWN_MS) {
            // With redline 7000 and idle 800, the upshift point is 5740 rpm and the downshift
            // point 1916 rpm. The box moves at most one gear per SHIFT_COOLDOWN_MS, and the new
            // gear affects baseRpm from the next tick.
            val shiftUpRpm = car.redlineRpm * 0.82f
            val shiftDownRpm = car.idleRpm + (car.redlineRpm - car.idleRpm) * 0.18f
            when {
                baseRpm >= shiftUpRpm && targetGear < car.gearRatios.size -> {
                    targetGear++
                    lastShiftMs = nowMs
                    Log.d(TAG, "SHIFT UP gear=$targetGear speed=%.0f".format(speedKmh))
                }
                baseRpm <= shiftDownRpm && targetGear > 1 -> {
                    targetGear--
                    lastShiftMs = nowMs
                    Log.d(TAG, "SHIFT DOWN gear=$targetGear speed=%.0f".format(speedKmh))
                }
            }
        }

        // Standing still with gas at most 3% and rpm settled at idle gives 0, the same at-rest
        // value the local simulation uses.
        targetRpm = if (speedKmh < 1f && gas <= 0.03f && phoneRpm <= car.idleRpm + 1f) {
            0f
        } else {
            (phoneRpm / car.maxRpm).coerceIn(0f, 1f)
        }
    }

    /**
     * Only pedalState changes here; the local simulation reads it on its next tick.
     */
    fun onGasDown() { pedalState = 1 }
    /** 踩刹车：高转速松油时触发回火 */
    fun onBrakeDown() { maybeBackfire(); pedalState = 2 }
    /** 松开踏板：高转速松油时触发回火 */
    fun onPedalUp() { maybeBackfire(); pedalState = 3 }

    /**
     * Values are percentages; updateRealSimulation divides them by 100.
     */
    fun setGasBrake(gas: Float, brake: Float) {
        currentGas = gas
        currentBrake = brake
    }

    fun setSpeed(speed: Float) {
        currentSpeed = speed
    }

    /** 回火回调：油门状态下转速高于 60% 时松油触发 */
    var backfireListener: (() -> Unit)? = null
    /**
     * Fires only while the pedal state is still gas, so callers run it before changing pedalState.
     * The load is computed from localRpm, which only the local simulation updates.
     */
    private fun maybeBackfire() {
        if (pedalState != 1) return
        val car = carProfile ?: return
        val load = (localRpm - car.idleRpm) / (car.maxRpm - car.idleRpm)
        if (load > 0.60f) backfireListener?.invoke()
    }

    private var useBydSamples = false

    private var scanPos = 0.0

    private var gInit = false

    private var gPhase = 0.0

    private val gPh = DoubleArray(4)
    private val gBase = DoubleArray(4)
    private var gRng = 2685821657736338717L

    /**
     * Scales each float by 32767, clamps it and writes the low byte first; write errors are
     * dropped so the audio loop carries on.
     */
    private fun debugTap(buf: FloatArray, n: Int) {
        val sink = debugSink ?: return
        val bytes = ByteArray(n * 2)
        for (i in 0 until n) {
            val s = (buf[i] * 32767f).toInt().coerceIn(-32768, 32767)
            val j = i * 2
            bytes[j] = (s and 0xFF).toByte()
            bytes[j + 1] = ((s shr 8) and 0xFF).toByte()
        }
        try { sink.write(bytes) } catch (_: Exception) {}
    }

    /**
     * Order matters. Ticks end first, then audioRunning is cleared and the track stopped, then the
     * audio thread is interrupted and joined for up to 1 s before the track is released. Native
     * player memory stays allocated until selectCar or release frees it.
     */
    fun stop() {
        if (!started) return
        started = false

        // cancel(false) lets a tick that is already running finish; the empty task waits for it,
        // so no tick still uses the player or its params when they are released.
        simFuture?.cancel(false)
        simFuture = null
        try { simExecutor.submit {}.get() } catch (_: Exception) {}

        audioRunning = false
        try { audioTrack?.stop() } catch (_: Exception) {}
        audioThread?.interrupt()
        try { audioThread?.join(1000) } catch (_: Exception) {}
        audioThread = null

        try { audioTrack?.release() } catch (_: Exception) {}
        audioTrack = null

        Log.i(TAG, "Engine stopped")
    }

    /**
     * Pauses output without tearing anything down: ticks return early and the audio loop idles
     * until wakeup. A startup clip that is playing is abandoned.
     */
    fun suspend() {
        if (!initialized) return
        suspended = true
        audioTrack?.pause()
    }

    fun wakeup() {
        if (!initialized) return
        if (suspended) {
            suspended = false
            audioTrack?.play()
        }
    }

    /**
     * After shutdownNow the sim executor accepts no more tasks.
     */
    fun release() {
        stop()
        releaseNativeResources()
        simExecutor.shutdownNow()
        initialized = false
        activityRef = null
        Log.i(TAG, "Engine released")
    }

    /**
     * The params and the player are deleted before the memory block the player was built in is
     * freed, and the model data goes last. Each pointer is reset to 0, so a second call does
     * nothing.
     */
    private fun releaseNativeResources() {
        if (updateParamsPtr != 0L) {
            try { bridge.nDeleteUpdateParams(updateParamsPtr) } catch (_: Exception) {}
            updateParamsPtr = 0
        }
        if (playerPtr != 0L) {
            try { bridge.nDeletePlayer(playerPtr) } catch (_: Exception) {}
            playerPtr = 0
        }
        if (playerMemPtr != 0L) {
            try { bridge.nFree(playerMemPtr) } catch (_: Exception) {}
            playerMemPtr = 0
        }
        if (audioBufferNativePtr != 0L) {
            try { bridge.nFree(audioBufferNativePtr) } catch (_: Exception) {}
            audioBufferNativePtr = 0
        }
        if (modelDataPtr != 0L) {
            try { bridge.nFree(modelDataPtr) } catch (_: Exception) {}
            modelDataPtr = 0
        }

        audioFloatBuffer = null
    }
}
