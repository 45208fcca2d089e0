package com.wellelor.example.mydeletableapplication2

import android.app.UiAutomation
import android.util.Log

import androidx.test.platform.app.InstrumentationRegistry
import androidx.test.uiautomator.UiDevice

/**
 * Holds the instrumentation's UiAutomation and UiDevice that every UI call uses; reinitialize
 * obtains both afresh after a failed attempt.
 */
object UiAutomationManager {

    private const val TAG = "UiAutomationManager"

    lateinit var uiAutomation: UiAutomation
        private set

    lateinit var uiDevice: UiDevice
        private set

    init {
        reinitialize()
    }

    fun reinitialize() {
        Log.i(TAG, "Obtaining UiAutomation and UiDevice")
        val instrumentation = InstrumentationRegistry.getInstrumentation()
        uiAutomation = instrumentation.uiAutomation
        uiDevice = UiDevice.getInstance(instrumentation)
    }
}
