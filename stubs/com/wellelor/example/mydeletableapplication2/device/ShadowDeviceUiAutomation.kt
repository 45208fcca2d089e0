// Stand-in for the device's UiAutomation where Robolectric's clock stands still: waiting for idle
// and for an event runs the main looper instead, a screenshot draws the shown windows, and the
// device shell prints each command that it is given.
package com.wellelor.example.mydeletableapplication2.device

import android.app.UiAutomation
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.view.WindowManagerGlobal
import android.view.accessibility.AccessibilityEvent

import java.io.File

import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowUiAutomation

@Implements(UiAutomation::class)
class ShadowDeviceUiAutomation : ShadowUiAutomation() {

    @Implementation
    protected fun waitForIdle(idleTimeoutMillis: Long, globalTimeoutMillis: Long) {
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Implementation
    protected fun executeAndWaitForEvent(
        command: Runnable,
        filter: UiAutomation.AccessibilityEventFilter,
        timeoutMillis: Long
    ): AccessibilityEvent {
        command.run()
        shadowOf(Looper.getMainLooper()).idle()
        return AccessibilityEvent.obtain()
    }

    /** Draws the shown windows in their order, or answers null when none is shown. */
    @Implementation
    override fun takeScreenshot(): Bitmap? {
        val views = WindowManagerGlobal.getInstance().windowViews
        if (views.isEmpty()) {
            return null
        }
        val metrics = Resources.getSystem().displayMetrics
        val bitmap = Bitmap.createBitmap(metrics.widthPixels, metrics.heightPixels, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val location = IntArray(2)
        for (view in views) {
            view.getLocationOnScreen(location)
            canvas.save()
            canvas.translate(location[0].toFloat(), location[1].toFloat())
            view.draw(canvas)
            canvas.restore()
        }
        return bitmap
    }

    /** The device shell: its output is the command itself. */
    @Implementation
    protected fun executeShellCommand(command: String): ParcelFileDescriptor {
        val output = File.createTempFile("shell", ".txt").apply { deleteOnExit() }
        output.writeText("$command\n")
        return ParcelFileDescriptor.open(output, ParcelFileDescriptor.MODE_READ_ONLY)
    }
}
