/*
 * Builds sound-bank files byte by byte and loads them through BnkSamplePlayer.load, to check how
 * its chunks are walked. A file is a 32-byte header starting "HP", followed by chunks. Each chunk
 * is a 4-byte tag, a little-endian declared size, 4 spare bytes and the body padded to a multiple
 * of 4. The bytes are zipped as assets/t.hpy into a temporary package, opened with a fresh
 * AssetManager and handed over through a ContextWrapper, so the player reads them by its own asset
 * path. The tests expect a load to succeed only when a whole BIDL chunk is found.
 */
package com.car.supercarsound.audio

import android.content.ContextWrapper
import android.content.res.AssetManager
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
class BnkSamplePlayerTest {

    /** A chunk as BnkSamplePlayer reads it: tag, body size, 4 spare bytes, then the body. */
    private fun chunk(tag: String, body: ByteArray, declared: Int = body.size): ByteArray {
        // Pads to the next multiple of 4. A 3-byte body gets (4 − 3) and 3 = 1 byte; an 824-byte
        // loop body gets (4 − 0) and 3 = 0.
        val pad = (4 - (body.size and 3)) and 3
        // declared can differ from the real body length, which lets a chunk claim more bytes than
        // the file holds.
        return ByteBuffer.allocate(12 + body.size + pad).order(ByteOrder.LITTLE_ENDIAN)
            .put(tag.toByteArray()).putInt(declared).putInt(0).put(body).array()
    }

    /** A loop body: rate, channel count, PCM byte length, PCM from byte 24. */
    private fun loop(frames: Int): ByteArray {
        val b = ByteBuffer.allocate(24 + frames * 2).order(ByteOrder.LITTLE_ENDIAN)
        // Rate 8000 at byte 0, one channel at byte 8 and the PCM byte length at byte 12. All other
        // header bytes stay zero.
        b.putInt(0, 8000).putShort(8, 1).putInt(12, frames * 2)
        // Samples cycle through 0, 1000 … 7000, so the PCM is not all silence.
        for (i in 0 until frames) b.putShort(24 + i * 2, (1000 * (i % 8)).toShort())
        return b.array()
    }

    private fun hpy(vararg chunks: ByteArray): ByteArray =
        ("HP" + "\u0000".repeat(30)).toByteArray() + chunks.fold(ByteArray(0)) { a, c -> a + c }

    /** Loads bytes through the player's own asset path, from an assets-only package. */
    private fun load(bytes: ByteArray): Boolean {
        val apk = File.createTempFile("hpy", ".apk")
        ZipOutputStream(FileOutputStream(apk)).use { z ->
            z.putNextEntry(ZipEntry("assets/t.hpy")); z.write(bytes); z.closeEntry()
        }
        // The constructor and addAssetPath are reached by reflection.
        val assets = AssetManager::class.java.getDeclaredConstructor().newInstance()
        AssetManager::class.java.getMethod("addAssetPath", String::class.java).invoke(assets, apk.path)
        val ctx = object : ContextWrapper(RuntimeEnvironment.getApplication()) {
            override fun getAssets() = assets
        }
        return BnkSamplePlayer(ctx).load("t.hpy")
    }

    @Test
    fun chunksAfterAPaddedOddSizedChunkAreFound() {
        // The 3-byte chunk takes 12 + 3 + 1 bytes, so BIDL is found only if the padding byte is
        // skipped.
        assertTrue(load(hpy(chunk("XTRA", ByteArray(3)), chunk("BIDL", loop(400)))))
    }

    @Test
    fun aTruncatedChunkEndsParsingButKeepsWhatCameBefore() {
        // A truncated BREV after a whole BIDL still loads. A truncated BIDL on its own does not.
        assertTrue(load(hpy(chunk("BIDL", loop(400)), chunk("BREV", loop(400), declared = 99999))))
        assertFalse(load(hpy(chunk("BIDL", loop(400), declared = 99999))))
    }

    @Test
    fun withoutAnIdleLoopLoadingFails() {
        assertFalse(load(hpy(chunk("BREV", loop(400)))))
        // A file with only BREV fails, and so does one whose first two bytes are not "HP".
        assertFalse(load("XX".toByteArray() + ByteArray(40)))
    }
}
