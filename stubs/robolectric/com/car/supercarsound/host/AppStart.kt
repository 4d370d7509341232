/*
 * The app's start on this machine (README): Robolectric, the host here, launches the app the way
 * Android's launcher does, with the licence-server stand-in on loopback, and prints what the user
 * then sees. Run it with: mvn -q test -Dtest=AppStart
 */
package com.car.supercarsound.host

import android.app.Activity
import android.content.Context
import android.os.Looper
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.car.supercarsound.R
import com.car.supercarsound.audio.REVRuntimeBridge
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AppStart {

    @Test
    fun start() {
        val server = LicenceServer.start(0)
        val app = RuntimeEnvironment.getApplication()
        app.getSharedPreferences("auth", Context.MODE_PRIVATE).edit().putString("auth_server", server.url()).commit()

        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val splash = Robolectric.buildActivity(Class.forName(launch.component!!.className).asSubclass(Activity::class.java), launch).setup().get()
        val shown = splash.window.decorView.findViewById<TextView>(R.id.tvAppName).text
        println("${launch.component!!.shortClassName}: $shown")
        // The licence answer comes on a worker thread; the splash moves on after 2.5 s.
        while (server.queries.isEmpty()) Thread.sleep(20)
        Thread.sleep(200)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500))
        server.stop()
        println("licence server asked (${server.queries[0]}): authorised=${REVRuntimeBridge().nIsAuthorized()}")

        val next = shadowOf(splash).nextStartedActivity
        val main = Robolectric.buildActivity(Class.forName(next.component!!.className).asSubclass(Activity::class.java), next).setup().get()
        val list = main.findViewById<RecyclerView>(R.id.rvCars)
        val adapter = list.adapter!!
        println("${next.component!!.shortClassName}: ${adapter.itemCount} cars")
        for (i in 0 until adapter.itemCount) {
            val holder = adapter.createViewHolder(list, adapter.getItemViewType(i))
            @Suppress("UNCHECKED_CAST")
            (adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>).bindViewHolder(holder, i)
            val name = holder.itemView.findViewById<TextView>(R.id.tvCarName).text
            val brand = holder.itemView.findViewById<TextView>(R.id.tvBrand).text
            println("  ${i + 1}. $name ($brand)")
        }
    }
}
