package com.wellelor.example.mydeletableapplication2

import android.os.Handler
import android.os.Looper

import com.wellelor.example.mydeletableapplication2.device.Device

import io.grpc.Server
import io.grpc.netty.shaded.io.grpc.netty.NettyServerBuilder

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

/**
 * The start: serves WellelorServiceImpl inside Robolectric, as the instrumentation does on a
 * device, on the port of the system property wellelor.port (default 50051), until stopped.
 */
@RunWith(RobolectricTestRunner::class)
class WellelorServer {

    @Test
    fun serve() {
        ShadowLog.stream = System.out
        val server = start(Integer.getInteger("wellelor.port", 50051))
        println("WellelorService serving on port ${server.port}")
        Device.runUntil { false }
    }

    companion object {
        /** UiAutomator works on the main thread alone, so every call runs on the main looper. */
        fun start(port: Int): Server {
            Device.installSampleApp()
            val mainThread = Handler(Looper.getMainLooper())
            return NettyServerBuilder.forPort(port)
                .executor { mainThread.post(it) }
                .addService(WellelorServiceImpl())
                .build()
                .start()
        }
    }
}
