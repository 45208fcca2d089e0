// Stand-in for the device that the instrumentation runs on, with Robolectric as its host: it
// installs the sample app, and while it runs its clock goes on in real time and it brings up each
// activity that was started.
package com.wellelor.example.mydeletableapplication2.device

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper

import java.time.Duration
import java.util.concurrent.atomic.AtomicBoolean

import kotlin.concurrent.thread

import com.example.sample.SampleActivity

import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock

object Device {

    const val SAMPLE_PACKAGE = "com.example.sample"
    private const val TICK_MILLIS = 10L

    /** Installs a package with no activities. */
    fun installPackage(name: String) {
        shadowOf(RuntimeEnvironment.getApplication().packageManager).installPackage(PackageInfo().apply {
            packageName = name
            applicationInfo = ApplicationInfo().apply { packageName = name }
        })
    }

    fun installSampleApp() {
        installPackage(SAMPLE_PACKAGE)
        val packageManager = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        val launcher = ComponentName(SAMPLE_PACKAGE, SampleActivity::class.java.name)
        packageManager.addActivityIfNotPresent(launcher)
        packageManager.addIntentFilterForActivity(launcher, IntentFilter(Intent.ACTION_MAIN).apply {
            addCategory(Intent.CATEGORY_LAUNCHER)
        })
    }

    /**
     * Runs the main looper, and brings up started activities, until done answers true. Meanwhile
     * the clock ticks, as UiAutomator's polls with no timeout wait for it to move.
     */
    fun runUntil(done: () -> Boolean) {
        val application = shadowOf(RuntimeEnvironment.getApplication())
        val running = AtomicBoolean(true)
        thread(isDaemon = true) {
            while (running.get()) {
                Thread.sleep(TICK_MILLIS)
                ShadowSystemClock.advanceBy(Duration.ofMillis(TICK_MILLIS))
            }
        }
        try {
            while (!done()) {
                shadowOf(Looper.getMainLooper()).idle()
                application.nextStartedActivity?.let { intent ->
                    @Suppress("UNCHECKED_CAST")
                    val activity = Class.forName(intent.component!!.className) as Class<Activity>
                    Robolectric.buildActivity(activity, intent).setup()
                }
                Thread.sleep(TICK_MILLIS)
            }
        } finally {
            running.set(false)
        }
    }
}
