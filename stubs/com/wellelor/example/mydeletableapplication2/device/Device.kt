// Stand-in for the device that the instrumentation runs on, with Robolectric as its host: it
// installs the sample app, and while it runs it brings up each activity that was started.
package com.wellelor.example.mydeletableapplication2.device

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper

import com.example.sample.SampleActivity

import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

object Device {

    const val SAMPLE_PACKAGE = "com.example.sample"

    fun installSampleApp() {
        val packageManager = shadowOf(RuntimeEnvironment.getApplication().packageManager)
        packageManager.installPackage(PackageInfo().apply {
            packageName = SAMPLE_PACKAGE
            applicationInfo = ApplicationInfo().apply { packageName = SAMPLE_PACKAGE }
        })
        val launcher = ComponentName(SAMPLE_PACKAGE, SampleActivity::class.java.name)
        packageManager.addActivityIfNotPresent(launcher)
        packageManager.addIntentFilterForActivity(launcher, IntentFilter(Intent.ACTION_MAIN).apply {
            addCategory(Intent.CATEGORY_LAUNCHER)
        })
    }

    /** Runs the main looper, and brings up started activities, until done answers true. */
    fun runUntil(done: () -> Boolean) {
        val application = shadowOf(RuntimeEnvironment.getApplication())
        while (!done()) {
            shadowOf(Looper.getMainLooper()).idle()
            application.nextStartedActivity?.let { intent ->
                @Suppress("UNCHECKED_CAST")
                val activity = Class.forName(intent.component!!.className) as Class<Activity>
                Robolectric.buildActivity(activity, intent).setup()
            }
            Thread.sleep(10)
        }
    }
}
