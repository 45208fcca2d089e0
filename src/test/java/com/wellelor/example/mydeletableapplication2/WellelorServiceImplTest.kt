package com.wellelor.example.mydeletableapplication2

import android.app.Instrumentation
import android.app.UiAutomation
import android.graphics.BitmapFactory

import androidx.test.platform.app.InstrumentationRegistry

import com.google.common.util.concurrent.ListenableFuture
import com.wellelor.example.AppAction
import com.wellelor.example.Coordinates
import com.wellelor.example.DragRequest
import com.wellelor.example.HealthCheckRequest
import com.wellelor.example.HealthCheckResponse
import com.wellelor.example.InputTextRequest
import com.wellelor.example.KillAppRequest
import com.wellelor.example.LaunchAppRequest
import com.wellelor.example.ScreenshotRequest
import com.wellelor.example.SwipeRequest
import com.wellelor.example.TapRequest
import com.wellelor.example.ViewAccessibilityHierarchyRequest
import com.wellelor.example.ViewHierarchyRequest
import com.wellelor.example.WellelorServiceGrpc
import com.wellelor.example.mydeletableapplication2.device.Device

import io.grpc.ManagedChannel
import io.grpc.Server
import io.grpc.Status
import io.grpc.netty.shaded.io.grpc.netty.NettyChannelBuilder

import java.util.concurrent.TimeUnit

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

/** Each job through gRPC, served as the start serves it, on the device stand-in. */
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

    /** The description of the error status that the call answers. */
    private fun failure(call: ListenableFuture<*>): String {
        Device.runUntil { call.isDone }
        val status = Status.fromThrowable(runCatching { call.get() }.exceptionOrNull()!!)
        assertEquals(Status.Code.UNKNOWN, status.code)
        return status.description!!
    }

    private fun launchSample() {
        answer(service.launchApp(LaunchAppRequest.newBuilder().setPackageName(Device.SAMPLE_PACKAGE).build()))
    }

    private fun screen(): String = answer(service.viewHierarchy(ViewHierarchyRequest.getDefaultInstance())).xmlHierarchy

    private fun point(x: Int, y: Int) = Coordinates.newBuilder().setX(x).setY(y).build()

    private fun tap(request: TapRequest.Builder.() -> Unit) = service.tap(TapRequest.newBuilder().apply(request).build())

    private fun inputText(request: InputTextRequest.Builder.() -> Unit) =
        service.inputText(InputTextRequest.newBuilder().apply(request).build())

    private fun fieldText() = Regex("text=\"([^\"]*)\" resource-id=\"android:id/edit\"").find(screen())!!.groupValues[1]

    @Test
    fun checkAnswersServing() {
        val response = answer(service.check(HealthCheckRequest.getDefaultInstance()))
        assertEquals(HealthCheckResponse.ServingStatus.SERVING, response.status)
    }

    @Test
    fun launchAppBringsTheSampleAppOnScreen() {
        launchSample()
        assertTrue(screen().contains("text=\"Sample\""))
    }

    @Test
    fun launchAppOfAPackageThatCannotLaunchAnswersAnError() {
        val notInstalled = failure(service.launchApp(LaunchAppRequest.newBuilder().setPackageName("com.example.missing").build()))
        assertTrue(notInstalled, notInstalled.startsWith("Package com.example.missing not installed on device"))

        Device.installPackage("com.example.nolauncher")
        val noLauncher = failure(service.launchApp(LaunchAppRequest.newBuilder().setPackageName("com.example.nolauncher").build()))
        assertEquals("No launcher intent found for package com.example.nolauncher", noLauncher)
    }

    @Test
    fun killAppRunsEachActionOnTheDevice() {
        for (action in listOf(AppAction.MINIMIZE, AppAction.KILL, AppAction.CLEAR)) {
            answer(service.killApp(KillAppRequest.newBuilder().setPackageName(Device.SAMPLE_PACKAGE).setAppAction(action).build()))
        }
        val printed = ShadowLog.getLogsForTag("WellelorServiceImpl").map { it.msg.trim() }
        assertTrue(printed.contains("input keyevent KEYCODE_HOME"))
        assertTrue(printed.contains("am force-stop com.example.sample"))
        assertTrue(printed.contains("pm clear com.example.sample"))
    }

    @Test
    fun killAppRefusesAnInvalidPackageNameAndRunsNothing() {
        for (action in listOf(AppAction.KILL, AppAction.CLEAR)) {
            val error = failure(service.killApp(KillAppRequest.newBuilder().setPackageName("x; rm").setAppAction(action).build()))
            assertEquals("Error in killApp: IllegalArgumentException - Invalid package name: x; rm", error)
        }
        answer(service.killApp(KillAppRequest.newBuilder().setAppAction(AppAction.KILL).build()))
        assertFalse(ShadowLog.getLogsForTag("WellelorServiceImpl").any { it.msg.trim().matches(Regex("(am|pm) .*")) })
    }

    @Test
    fun screenshotIsAPngOfTheScreen() {
        launchSample()
        val png = answer(service.screenshot(ScreenshotRequest.getDefaultInstance())).bytes.toByteArray()
        val bitmap = BitmapFactory.decodeByteArray(png, 0, png.size)
        assertEquals(320, bitmap.width)
        assertEquals(470, bitmap.height)
        // The "OK" button is drawn over the window's background.
        assertNotEquals(bitmap.getPixel(160, 300), bitmap.getPixel(160, 43))
    }

    @Test
    fun viewHierarchyHoldsTheSampleAppsViews() {
        launchSample()
        val xml = screen()
        assertTrue(xml.contains("text=\"Sample\""))
        assertTrue(xml.contains("text=\"OK\""))
        assertTrue(xml.contains("resource-id=\"android:id/edit\""))
    }

    @Test
    fun viewAccessibilityHierarchyHoldsTheNodesWithBoundsClippedToTheWindow() {
        launchSample()
        val xml = answer(service.viewAccessibilityHierarchy(ViewAccessibilityHierarchyRequest.getDefaultInstance())).xmlHierarchy
        assertTrue(xml.contains("text=\"Sample\""))
        assertTrue(xml.contains("className=\"android.widget.Button\" text=\"OK\""))
        assertTrue(xml.contains("resource-id=\"android:id/edit\""))
        // "Bottom" is 1000 px tall and runs past the 470 px screen.
        assertTrue(xml, Regex("text=\"Bottom\"[^>]*bounds=\"\\[0,\\d+]\\[320,470]\"").containsMatchIn(xml))
    }

    @Test
    fun screenshotAndAccessibilityHierarchyFailWithNothingOnScreen() {
        val screenshot = failure(service.screenshot(ScreenshotRequest.getDefaultInstance()))
        assertEquals("Screenshot failed after retry: IllegalStateException - Failed to capture screenshot - bitmap is null", screenshot)
        val hierarchy = failure(service.viewAccessibilityHierarchy(ViewAccessibilityHierarchyRequest.getDefaultInstance()))
        assertEquals("Error in viewAccessibilityHierarchy: IllegalStateException - Failed to get root accessibility node", hierarchy)
    }

    @Test
    fun screenshotAndAccessibilityHierarchyAnswerAnErrorWhenUiAutomationCannotBeObtainedAgain() {
        UiAutomationManager.reinitialize()
        val instrumentation = InstrumentationRegistry.getInstrumentation()
        InstrumentationRegistry.registerInstance(object : Instrumentation() {
            override fun getUiAutomation(): UiAutomation = throw IllegalStateException("UiAutomation not connected")
        }, InstrumentationRegistry.getArguments())
        try {
            val withDeadline = service.withDeadlineAfter(10, TimeUnit.SECONDS)
            val expected = "Failed to reinitialize UiAutomation: IllegalStateException - UiAutomation not connected"
            assertEquals(expected, failure(withDeadline.screenshot(ScreenshotRequest.getDefaultInstance())))
            val hierarchy = withDeadline.viewAccessibilityHierarchy(ViewAccessibilityHierarchyRequest.getDefaultInstance())
            assertEquals(expected, failure(hierarchy))
        } finally {
            InstrumentationRegistry.registerInstance(instrumentation, InstrumentationRegistry.getArguments())
        }
    }

    @Test
    fun tapByTextOrCoordinatesTapsTheButton() {
        launchSample()
        answer(tap { elementTextOnScreen = "OK" })
        assertTrue(screen().contains("text=\"OK tapped\""))

        launchSample()
        answer(tap { coordinates = point(160, 43) })
        assertTrue(screen().contains("text=\"OK tapped\""))
    }

    @Test
    fun tapWithNoSuchElementOrNothingToTapAnswersAnError() {
        launchSample()
        assertEquals("Element with text 'Nope' not found", failure(tap { elementTextOnScreen = "Nope" }))
        assertEquals("Invalid tap request: no element text or coordinates provided", failure(tap {}))
    }

    @Test
    fun inputTextTypesIntoTheFocusedOrSelectedField() {
        launchSample()
        answer(inputText { text = "Hello World! A&b:c" })
        assertEquals("Hello World! A&amp;b:c", fieldText())

        answer(inputText {
            text = "New@X.com"
            putTextFieldParams("text", "Hello World! A&b:c")
            clearExistingTextInField = true
        })
        assertEquals("New@X.com", fieldText())

        answer(inputText {
            text = "(1+2)"
            putTextFieldParams("resource-id", "android:id/edit")
            clearExistingTextInField = true
        })
        assertEquals("(1+2)", fieldText())
    }

    @Test
    fun inputTextOfAnUnsupportedCharacterAnswersAnError() {
        launchSample()
        assertEquals("Error in inputText: IllegalArgumentException - Unsupported character: é", failure(inputText { text = "é" }))
    }

    @Test
    fun swipeAndDragScrollTheContent() {
        launchSample()
        answer(service.swipe(SwipeRequest.newBuilder().addSetOfCoordinates(point(160, 400)).addSetOfCoordinates(point(160, 100)).build()))
        assertFalse(screen().contains("text=\"Sample\""))

        answer(service.drag(DragRequest.newBuilder().addSetOfCoordinates(point(160, 100)).addSetOfCoordinates(point(160, 400)).build()))
        assertTrue(screen().contains("text=\"Sample\""))
    }

    @Test
    fun swipeWithNoPointsAndDragWithoutTwoPointsAnswerErrors() {
        assertEquals("No swipe points provided in request", failure(service.swipe(SwipeRequest.getDefaultInstance())))
        val one = DragRequest.newBuilder().addSetOfCoordinates(point(1, 1))
        assertEquals("Invalid drag points: need exactly 2 points, got 1", failure(service.drag(one.build())))
        val three = one.addSetOfCoordinates(point(2, 2)).addSetOfCoordinates(point(3, 3))
        assertEquals("Invalid drag points: need exactly 2 points, got 3", failure(service.drag(three.build())))
    }
}
