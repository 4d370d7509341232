package com.car.supercarsound.audio

import android.content.Context
import android.media.AudioAttributes
import android.media.SoundPool
import com.car.supercarsound.R

/** Short one-shot effects over the engine sound: the backfire pop and the engine stop. */
class SoundEffectPlayer(context: Context) {

    private val pool = SoundPool.Builder()
        .setMaxStreams(2)
        .setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_GAME)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()
        )
        .build()

    // Loaded up front: SoundPool loads asynchronously and a play before then is silent.
    private val backfireId = pool.load(context, R.raw.backfire, 1)
    private val stopId = pool.load(context, R.raw.engine_stop, 1)

    fun playBackfire() { pool.play(backfireId, 1f, 1f, 1, 0, 1f) }

    fun playStop() { pool.play(stopId, 1f, 1f, 1, 0, 1f) }

    fun release() { pool.release() }
}
