package com.wellelor.example.mydeletableapplication2

import com.google.common.util.concurrent.ListenableFuture
import com.wellelor.example.HealthCheckRequest
import com.wellelor.example.HealthCheckResponse
import com.wellelor.example.WellelorServiceGrpc
import com.wellelor.example.mydeletableapplication2.device.Device

import io.grpc.ManagedChannel
import io.grpc.netty.shaded.io.grpc.netty.NettyChannelBuilder
import io.grpc.Server

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class WellelorServiceImplTest {

    private lateinit var server: Server
    private lateinit var channel: ManagedChannel
    private lateinit var service: WellelorServiceGrpc.WellelorServiceFutureStub

    @Before
    fun startServer() {
        server = WellelorServer.start(0)
        channel = NettyChannelBuilder.forAddress("localhost", server.port).usePlaintext().build()
        service = WellelorServiceGrpc.newFutureStub(channel)
    }

    @After
    fun stopServer() {
        channel.shutdownNow()
        server.shutdownNow()
    }

    /** Runs the device until the call is answered. */
    private fun <T> answer(call: ListenableFuture<T>): T {
        Device.runUntil { call.isDone }
        return call.get()
    }

    @Test
    fun checkAnswersServing() {
        val response = answer(service.check(HealthCheckRequest.getDefaultInstance()))
        assertEquals(HealthCheckResponse.ServingStatus.SERVING, response.status)
    }
}
