/*
 * Tests BnkDebugActivity, which renders engine audio to a WAV file in its external files dir and
 * then finishes. Each test starts the activity with string extras, lets real threads run until it
 * finishes, then reads the file header. The tests check the file sizes and formats for the bank
 * and real types, and check that the byd type and an unknown bank leave no file.
 */
package com.car.supercarsound.activity

import android.content.Intent
import com.car.supercarsound.runUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

@RunWith(RobolectricTestRunner::class)
class BnkDebugActivityTest {

    /** Runs the activity with these extras until it finishes; returns its external files dir. */
    private fun render(vararg extras: Pair<String, String>): File {
        val intent = Intent()
        for ((k, v) in extras) intent.putExtra(k, v)
        val a = Robolectric.buildActivity(BnkDebugActivity::class.java, intent).setup().get()
        // Waits up to 60 s of wall time; an activity that never finishes fails the test here.
        assertTrue(runUntil(60_000) { a.isFinishing })
        return a.getExternalFilesDir(null)!!
    }

    /**
     * Reads a canonical 44-byte header, little-endian as RIFF requires: the RIFF size at byte 4,
     * the channels at 22, the sample rate at 24, the bits per sample at 34 and the data size at
     * 40.
     */
    private class Wav(f: File) {
        val size = f.length().toInt()
        private val b = ByteBuffer.wrap(f.readBytes()).order(ByteOrder.LITTLE_ENDIAN)
        val riff = b.getInt(4)
        val channels = b.getShort(22).toInt()
        val rate = b.getInt(24)
        val bits = b.getShort(34).toInt()
        val data = b.getInt(40)
    }

    @Test
    fun defaultRendersTheBenzBankThroughTheSamplePlayer() {
        val wav = Wav(File(render(), "dbg_Benz_g500_bnk.wav"))
        // The RIFF size excludes its own 8-byte tag and length, and the data size excludes the
        // whole 44-byte header, so both checks together show nothing else precedes the samples.
        assertEquals(wav.size - 8, wav.riff)
        assertEquals(wav.size - 44, wav.data)
        assertEquals(16, wav.bits)
        // No ignition clip in this bank: 0.8 s idle, 1.5 s on the gas, 2.0 s after.
        val frames = (0.8f * wav.rate).toInt() + (1.5f * wav.rate).toInt() + (2.0f * wav.rate).toInt()
        // Each segment is truncated to whole frames separately before summing. Each frame holds
        // one 16-bit sample per channel, hence 2 bytes.
        assertEquals(frames * wav.channels * 2, wav.data)
    }

    @Test
    fun realDriveRendersAMonoWavThroughEngineSound() {
        val wav = Wav(File(render("bank" to "Ferrari_430", "type" to "real"), "dbg_Ferrari_430_real.wav"))
        assertEquals(1, wav.channels)
        assertEquals(48000, wav.rate)
        assertEquals(wav.size - 44, wav.data)
        // About 22 s of driving.
        assertTrue(wav.data > 15 * 48000 * 2)
    }

    @Test
    fun bydAndUnknownBanksFinishWithoutAFile() {
        // Without a bank extra the file name uses Benz_g500. With the byd type, or with an unknown
        // bank, the activity still finishes, since render asserts that, but writes nothing.
        val dir = render("type" to "byd")
        assertFalse(File(dir, "dbg_Benz_g500_byd.wav").exists())
        render("bank" to "Nope")
        assertFalse(File(dir, "dbg_Nope_bnk.wav").exists())
    }
}
