/*
 * Shows a full-screen splash for 2.5 seconds while deciding whether to mark the device as
 * authorized in REVRuntimeBridge, then always moves on to AppMainActivity. The ANDROID_ID is
 * handed to the bridge first. If the bridge already reports authorization, or the last successful
 * check stored in the "auth" preferences is under three days old, authorization is set at once.
 * Otherwise a background thread queries the auth server and sets it only on an ok reply, and the
 * navigation timer does not wait for that thread.
 */
package com.car.supercarsound.activity

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import com.car.supercarsound.R
import com.car.supercarsound.audio.REVRuntimeBridge
import java.net.HttpURLConnection
import java.net.URL

class SplashActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 全屏
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN)

        setContentView(R.layout.activity_splash)
        val bridge = REVRuntimeBridge()

        val deviceId = Settings.Secure.getString(
            contentResolver, Settings.Secure.ANDROID_ID
        ) ?: "unknown"

        bridge.nSetDeviceId(deviceId)

        val prefs = getSharedPreferences("auth", MODE_PRIVATE)
        // This defaults to 0, so with no stored time the age test fails and the network check runs
        // unless the bridge already reports authorization.
        val lastAuth = prefs.getLong("last_auth_time", 0)
        // Three days in milliseconds: 3 × 24 × 60 × 60 × 1000 = 259,200,000.
        val threeDays = 3L * 24 * 60 * 60 * 1000

        if (bridge.nIsAuthorized() || System.currentTimeMillis() - lastAuth < threeDays) {
            bridge.nSetAuthorized(1)
            Log.i("Auth", "Cached auth valid (device=$deviceId)")
        } else {
            Thread {
                try {
                    // The "auth_server" setting points the check at another server (scheme, host, port).
                    val server = prefs.getString("auth_server", null) ?: "http://203.0.113.10:3003"
                    val url = URL("$server/api/auth?device_id=$deviceId")
                    val conn = url.openConnection() as HttpURLConnection
                    conn.connectTimeout = 5000
                    conn.readTimeout = 5000
                    val body = conn.inputStream.bufferedReader().readText()
                    // This is a substring test on the raw response; any other body leaves
                    // authorization unset, with no log line. An HTTP error status throws from
                    // inputStream and lands in the catch below.
                    if (body.contains("\"status\":\"ok\"")) {
                        bridge.nSetAuthorized(1)
                        prefs.edit().putLong("last_auth_time", System.currentTimeMillis()).apply()
                        Log.i("Auth", "Auth OK (device=$deviceId)")
                    }
                    conn.disconnect()
                } catch (e: Exception) {
                    Log.e("Auth", "Auth failed: ${e.message}")
                }
            }.start()
        }

        // This runs on the main thread after 2500 ms whether or not the check above has finished,
        // so the next screen may start before authorization is set.
        Handler(Looper.getMainLooper()).postDelayed({
            startActivity(Intent(this, AppMainActivity::class.java))
            finish()
            // Called right after startActivity and finish, so the screen change fades instead of
            // using the default transition.
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
        }, 2500)
    }
}
