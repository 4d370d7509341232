/*
 * Checks the splash screen's licence check against a local LicenceServer, its timed move to the
 * car list, and the toast the trial-listen screen shows while the app is unauthorised. The
 * server's URL is written to the "auth" preferences before the splash starts, and the server
 * records each query it gets. Two clocks are in play: the check runs on real threads and is polled
 * with Thread.sleep, while the splash's delays run on the main looper, which idleUntil advances to
 * a given uptime. Each test stops its server afterwards.
 */
package com.car.supercarsound.activity

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import com.car.supercarsound.audio.REVRuntimeBridge
import com.car.supercarsound.host.LicenceServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.net.ServerSocket
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {

    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("auth", Context.MODE_PRIVATE)
    private var server: LicenceServer? = null

    @After
    fun stopServer() { server?.stop() }

    /**
     * Port 0 lets the system pick a free port. commit() writes at once, so the URL is in place
     * before the splash reads it.
     */
    private fun serve(): LicenceServer = LicenceServer.start(0).also {
        server = it
        prefs.edit().putString("auth_server", it.url()).commit()
    }

    /** Runs the splash until the licence check has answered, then checks it moves on at 2.5 s. */
    private fun splashMovesOn(asked: () -> Boolean) {
        // Taken before the splash is built, so the 2.4 s and 2.5 s marks count from its start.
        val start = SystemClock.uptimeMillis()
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val end = System.currentTimeMillis() + 10_000
        // Waits up to 10 s of wall time for the server to be asked, then 300 ms more so the answer
        // can come back before the looper runs.
        while (!asked() && System.currentTimeMillis() < end) Thread.sleep(20)
        Thread.sleep(300)
        // Nothing may start by 2.4 s. By 2.5 s the car list must be started and the splash
        // finishing.
        idleUntil(start + 2400)
        assertNull(shadowOf(splash).nextStartedActivity)
        idleUntil(start + 2500)
        assertEquals(AppMainActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
        assertTrue(splash.isFinishing)
        // The bridge keeps its authorisation flag in shared static state, so a fresh instance
        // reads what the splash left.
        assertFalse(REVRuntimeBridge().nIsAuthorized())
    }

    @Test
    fun refusedLicenceLeavesTheAppUnauthorisedAndOpensTheCarList() {
        // Fixes the device id, so the single query can be checked as device_id=dev42.
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "dev42")
        val server = serve()
        splashMovesOn { server.queries.isNotEmpty() }
        assertEquals(listOf("device_id=dev42"), server.queries)
        // A refused licence must leave no last_auth_time behind.
        assertFalse(prefs.contains("last_auth_time"))
    }

    @Test
    fun authorisationOlderThanThreeDaysAsksTheServerAgain() {
        // Four days before now, past the three-day limit, so exactly one query is expected.
        prefs.edit().putLong("last_auth_time", System.currentTimeMillis() - 4L * 24 * 60 * 60 * 1000).commit()
        val server = serve()
        splashMovesOn { server.queries.isNotEmpty() }
        assertEquals(1, server.queries.size)
    }

    @Test
    fun noServerListeningStillMovesOn() {
        // The socket is closed as soon as its port is read, so nothing listens there and the
        // request cannot connect.
        val port = ServerSocket(0).use { it.localPort }
        prefs.edit().putString("auth_server", "http://127.0.0.1:$port").commit()
        // There is no server to wait on, so the poll ends at once.
        splashMovesOn { true }
    }

    @Test
    fun unauthorisedTrialListenShowsTheNetworkToastAfterSixSeconds() {
        // Counts the toasts already shown, so toasts from earlier tests are not counted here.
        val before = ShadowToast.shownToastCount()
        val start = SystemClock.uptimeMillis()
        val ctl = Robolectric.buildActivity(TrialListenActivity::class.java,
            Intent().putExtra("car_id", 19)).setup()
        // No toast by 5.9 s, and exactly one by 6.1 s.
        idleUntil(start + 5900)
        assertEquals(before, ShadowToast.shownToastCount())
        idleUntil(start + 6100)
        assertEquals(before + 1, ShadowToast.shownToastCount())
        assertEquals("网络连接失败，请检查网络后重启应用", ShadowToast.getTextOfLatestToast())
        // Ends the activity's lifecycle before the test returns.
        ctl.pause().stop().destroy()
    }
}

/** Runs the main looper until its clock reads uptimeMs. */
private fun idleUntil(uptimeMs: Long) =
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(uptimeMs - SystemClock.uptimeMillis()))
