package com.car.supercarsound

import android.os.Looper
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Lets real threads (engine, audio, sensors) run for ms while the main looper's clock follows. */
fun runFor(ms: Long) {
    repeat((ms / 50).toInt()) {
        Thread.sleep(50)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
    }
}

/** Runs the main looper for up to timeoutMs until done() holds. */
fun runUntil(timeoutMs: Long, done: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        if (System.currentTimeMillis() > end) return false
        runFor(50)
    }
    return true
}

/** A private field of the app's own classes, read the way the app itself holds it. */
@Suppress("UNCHECKED_CAST")
fun <T> Any.field(name: String): T {
    var c: Class<*>? = javaClass
    while (c != null) {
        try {
            return c.getDeclaredField(name).apply { isAccessible = true }.get(this) as T
        } catch (_: NoSuchFieldException) {
            c = c.superclass
        }
    }
    throw NoSuchFieldException(name)
}

/** Sets a private field of the app's own classes. */
fun Any.setField(name: String, value: Any) {
    javaClass.getDeclaredField(name).apply { isAccessible = true }.set(this, value)
}
