/*
 * Stand-in for the part of Android's system that Robolectric leaves out: it runs the services that
 * the app starts (Robolectric only records their start intents), destroys a service that stopped
 * itself, and keeps the main looper going, on its fake clock, while real threads (sockets,
 * analyzers, uploads) do their work.
 */
package com.torverel.stubs

import android.app.Application
import android.app.Service
import java.util.concurrent.TimeUnit
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLooper

object StandInSystem {
    private val running = mutableMapOf<String, ServiceController<out Service>>()
    private var startId = 0

    /** Runs every service start the app asked for since the last call, as the system would. */
    @Suppress("UNCHECKED_CAST")
    fun runStartedServices(app: Application) {
        while (true) {
            val intent = shadowOf(app).nextStartedService ?: break
            val type = Class.forName(intent.component!!.className) as Class<Service>
            val controller = running.getOrPut(type.name) { Robolectric.buildService(type, intent).create() }
            controller.withIntent(intent).startCommand(0, ++startId)
            if (shadowOf(controller.get()).isStoppedBySelf) {
                controller.destroy()
                running.remove(type.name)
            }
        }
    }

    /** The running instance of a service, or null. */
    fun <T : Service> service(type: Class<T>): T? = running[type.name]?.get() as T?

    /** Destroys every running service, as the system does when the process ends. */
    fun destroyAll() {
        running.values.forEach { it.destroy() }
        running.clear()
    }

    /**
     * Lets fakeMillis pass on the main looper in steps of 50 ms, running started services and
     * giving real threads a moment at each step; stops early once until() holds. Returns whether
     * it held.
     */
    fun pump(app: Application, fakeMillis: Long, until: () -> Boolean = { false }): Boolean {
        var left = fakeMillis
        while (true) {
            runStartedServices(app)
            if (until()) return true
            if (left <= 0) return false
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
            left -= 50
            Thread.sleep(10)
        }
    }

    /**
     * Runs what is due on the main looper, without moving its clock, until until() holds or
     * realMillis of real time have passed. Returns whether it held.
     */
    fun await(app: Application, realMillis: Long = 10_000, until: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + realMillis
        while (true) {
            runStartedServices(app)
            ShadowLooper.idleMainLooper()
            if (until()) return true
            if (System.currentTimeMillis() > end) return false
            Thread.sleep(10)
        }
    }
}
