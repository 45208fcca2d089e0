package com.wellelor.example.mydeletableapplication2

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Point
import android.graphics.Rect
import android.util.Log
import android.util.Xml
import android.view.KeyEvent
import android.view.WindowManager
import android.view.accessibility.AccessibilityNodeInfo

import androidx.test.platform.app.InstrumentationRegistry
import androidx.test.uiautomator.UiDevice
import androidx.test.uiautomator.UiObject
import androidx.test.uiautomator.UiSelector

import com.wellelor.example.AppAction
import com.wellelor.example.DragRequest
import com.wellelor.example.DragResponse
import com.wellelor.example.WellelorServiceGrpc
import com.wellelor.example.HealthCheckRequest
import com.wellelor.example.HealthCheckResponse
import com.wellelor.example.InputTextRequest
import com.wellelor.example.InputTextResponse
import com.wellelor.example.KillAppRequest
import com.wellelor.example.KillAppResponse
import com.wellelor.example.LaunchAppRequest
import com.wellelor.example.LaunchAppResponse
import com.wellelor.example.ScreenshotRequest
import com.wellelor.example.ScreenshotResponse
import com.wellelor.example.SwipeRequest
import com.wellelor.example.SwipeResponse
import com.wellelor.example.SwipeSpeed
import com.wellelor.example.TapRequest
import com.wellelor.example.TapResponse
import com.wellelor.example.ViewAccessibilityHierarchyRequest
import com.wellelor.example.ViewAccessibilityHierarchyResponse
import com.wellelor.example.ViewHierarchyRequest
import com.wellelor.example.ViewHierarchyResponse
import com.wellelor.example.dragResponse
import com.wellelor.example.inputTextResponse
import com.wellelor.example.killAppResponse
import com.wellelor.example.launchAppResponse
import com.wellelor.example.screenshotResponse
import com.wellelor.example.swipeResponse
import com.wellelor.example.tapResponse
import com.wellelor.example.viewAccessibilityHierarchyResponse
import com.wellelor.example.viewHierarchyResponse
import com.google.protobuf.ByteString

import io.grpc.Status
import io.grpc.stub.StreamObserver

import java.io.ByteArrayOutputStream
import java.io.IOException

import org.xmlpull.v1.XmlSerializer

class WellelorServiceImpl : WellelorServiceGrpc.WellelorServiceImplBase() {

    override fun launchApp(request: LaunchAppRequest?, responseObserver: StreamObserver<LaunchAppResponse>?) {
        try {
            Log.i(TAG, "Request received - Thread: ${Thread.currentThread().name}")

            val context = InstrumentationRegistry.getInstrumentation().targetContext
            val packageName = request?.packageName ?: throw RuntimeException("Package name is required")

            Log.i(TAG, "Attempting to launch app: $packageName")

            // Check if package exists
            try {
                // getPackageInfo throws when the package is not installed, which turns into an
                // error status before any launch is attempted.
                context.packageManager.getPackageInfo(packageName, 0)
                Log.i(TAG, "Package $packageName exists on device")
            } catch (e: Exception) {
                Log.e(TAG, "Package $packageName does NOT exist on device: ${e.message}")
                e.printStackTrace()
                
                // Return error if package doesn't exist
                val errorStatus = Status.UNKNOWN
                    .withDescription("Package $packageName not installed on device: ${e.javaClass.simpleName} - ${e.message}")
                    .withCause(e)
                // After onError no further calls may be made on the observer, so this returns at
                // once.
                responseObserver?.onError(errorStatus.asException())
                return
            }

            // Launch via the package's launcher intent
            val intent = context.packageManager.getLaunchIntentForPackage(packageName)
            // getLaunchIntentForPackage returns null for packages with no launcher activity.
            if (intent == null) {
                val errorMsg = "No launcher intent found for package $packageName"
                Log.e(TAG, "Error: $errorMsg")
                val errorStatus = Status.UNKNOWN.withDescription(errorMsg)
                responseObserver?.onError(errorStatus.asException())
                return
            }

            // Required because the target context is not an Activity; starting an activity from it
            // without a new task is rejected.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            Log.i(TAG, "Starting activity for package: $packageName")
            context.startActivity(intent)
            Log.i(TAG, "Activity started successfully for $packageName")

            // Send response
            responseObserver?.onNext(launchAppResponse {})
            Log.i(TAG, "Response sent successfully")

            // Complete the request
            responseObserver?.onCompleted()
        } catch (e: Throwable) {
            // Any Throwable, including errors, is turned into an UNKNOWN status so the call always
            // ends with a response or an error.
            Log.e(TAG, "Error in launchApp: ${e.javaClass.simpleName} - ${e.message}")
            e.printStackTrace()
            
            val errorStatus = Status.UNKNOWN
                .withDescription("Error in launchApp: ${e.javaClass.simpleName} - ${e.message}")
                .withCause(e)
            responseObserver?.onError(errorStatus.asException())
        }
    }

    override fun killApp(request: KillAppRequest?, responseObserver: StreamObserver<KillAppResponse>?) {
        try {
            Log.i(TAG, "Request received - Thread: ${Thread.currentThread().name}")

            // A missing package name or action is only logged; the client still receives a normal,
            // successful response.
            if (request?.packageName.toString().isNotEmpty() && request?.appAction != null) {
                Log.i(TAG, "Processing app action: ${request.appAction} for package: ${request.packageName}")
                handleAppAction(request.packageName, request.appAction)
            } else {
                Log.w(TAG, "packageName or appAction not specified...returning")
            }

            // Send response
            responseObserver?.onNext(killAppResponse {})
            Log.i(TAG, "Response sent")

            // Complete the request
            responseObserver?.onCompleted()
        } catch (e: Throwable) {
            Log.e(TAG, "Error in killApp: ${e.javaClass.simpleName} - ${e.message}")
            e.printStackTrace()
            
            // Send error response
            val errorStatus = Status.UNKNOWN
                .withDescription("Error in killApp: ${e.javaClass.simpleName} - ${e.message}")
            responseObserver?.onError(errorStatus.asException())
        }
    }

    override fun screenshot(request: ScreenshotRequest?, responseObserver: StreamObserver<ScreenshotResponse>?) {
        var retryCount = 0
        val maxRetries = 2
        
        // Allows up to three attempts (retryCount 0, 1, 2). After a failure, UiAutomation is
        // reinitialized and the thread waits 1 s before trying again.
        while (retryCount <= maxRetries) {
            try {
                Log.i(TAG, "Request received - Thread: ${Thread.currentThread().name}")
                Log.i(TAG, "Taking screenshot... (attempt ${retryCount + 1})")

                val screenshot = UiAutomationManager.uiAutomation.takeScreenshot()

                if (screenshot == null) {
                    throw IllegalStateException("Failed to capture screenshot - bitmap is null")
                }

                // The PNG is written straight into a ByteString output buffer, which becomes the
                // response's bytes field.
                val buffer = ByteString.newOutput()

                // PNG is lossless, so the quality argument of 100 has no effect on the output.
                if (!screenshot.compress(Bitmap.CompressFormat.PNG, 100, buffer)) {
                    throw IllegalStateException("Failed to compress bitmap")
                }

                // Send response
                responseObserver?.onNext(screenshotResponse {
                    bytes = buffer.toByteString()
                })

                // Complete the request
                responseObserver?.onCompleted()
                Log.i(TAG, "Screenshot completed successfully")
                return
                
            } catch (e: Throwable) {
                Log.e(TAG, "Screenshot attempt ${retryCount + 1} failed: ${e.javaClass.simpleName} - ${e.message}")
                e.printStackTrace()
                
                // The third failure is final and sends the error status; a failure during
                // reinitialization sends one at once and leaves the loop.
                if (retryCount >= maxRetries) {
                    // Final failure - send error response
                    Log.e(TAG, "Screenshot failed after $maxRetries retries")
                    val errorStatus = Status.UNKNOWN
                        .withDescription("Screenshot failed after retry: ${e.javaClass.simpleName} - ${e.message}")
                    responseObserver?.onError(errorStatus.asException())
                    return
                }
                
                // Try to reinitialize UiAutomation
                Log.i(TAG, "Reinitializing UiAutomation and retrying...")
                try {
                    UiAutomationManager.reinitialize()
                    Thread.sleep(1000) // Wait a bit before retry
                    retryCount++
                } catch (reinitError: Exception) {
                    Log.e(TAG, "Failed to reinitialize UiAutomation: ${reinitError.message}")
                    val errorStatus = Status.UNKNOWN
                        .withDescription("Failed to reinitialize UiAutomation: ${reinitError.javaClass.simpleName} - ${reinitError.message}")
                    responseObserver?.onError(errorStatus.asException())
                    break
                }
            }
        }
    }

    override fun viewHierarchy(
        request: ViewHierarchyRequest?,
        responseObserver: StreamObserver<ViewHierarchyResponse>?
    ) {
        var retryCount = 0
        val maxRetries = 2
        
        // Same retry scheme as screenshot: up to three attempts, with a UiAutomation
        // reinitialization and a 1 s wait between them.
        while (retryCount <= maxRetries) {
            try {
                Log.i(TAG, "Request received - Thread: ${Thread.currentThread().name}")
                Log.i(TAG, "Getting view hierarchy... (attempt ${retryCount + 1})")

                // Refresh accessibility cache before getting hierarchy
                refreshAccessibilityCache()

                val uiDevice = UiAutomationManager.uiDevice

                Log.i(TAG, "Dumping window hierarchy...")
                val output = ByteArrayOutputStream()
                uiDevice.dumpWindowHierarchy(output)
                val xmlHierarchy = output.toString("UTF-8")
                
                // An empty dump counts as a failure, so it goes through the same
                // reinitialize-and-retry path as an exception.
                if (xmlHierarchy.isEmpty()) {
                    throw IllegalStateException("Window hierarchy dump returned empty result")
                }
                
                Log.i(TAG, "Hierarchy retrieved, size: ${xmlHierarchy.length} bytes")

                // Send response
                responseObserver?.onNext(viewHierarchyResponse {
                    this.xmlHierarchy = xmlHierarchy
                })
                Log.i(TAG, "Response sent")

                // Complete the request
                responseObserver?.onCompleted()
                return
                
            } catch (e: Throwable) {
                Log.e(TAG, "View hierarchy attempt ${retryCount + 1} failed: ${e.javaClass.simpleName} - ${e.message}")
                e.printStackTrace()
                
                if (retryCount >= maxRetries) {
                    // Final failure - send error response
                    Log.e(TAG, "View hierarchy failed after $maxRetries retries")
                    val errorStatus = Status.UNKNOWN
                        .withDescription("Error in viewHierarchy: ${e.javaClass.simpleName} - ${e.message}")
                    responseObserver?.onError(errorStatus.asException())
                    return
                }
                
                // Try to reinitialize UiAutomation
                Log.i(TAG, "Reinitializing UiAutomation and retrying...")
                try {
                    UiAutomationManager.reinitialize()
                    Thread.sleep(1000) // Wait a bit before retry
                    retryCount++
                } catch (reinitError: Exception) {
                    Log.e(TAG, "Failed to reinitialize UiAutomation: ${reinitError.message}")
                    val errorStatus = Status.UNKNOWN
                        .withDescription("Failed to reinitialize UiAutomation: ${reinitError.javaClass.simpleName} - ${reinitError.message}")
                    responseObserver?.onError(errorStatus.asException())
                    break
                }
            }
        }
    }

    override fun viewAccessibilityHierarchy(
        request: ViewAccessibilityHierarchyRequest?,
        responseObserver: StreamObserver<ViewAccessibilityHierarchyResponse>?
    ) {
        var retryCount = 0
        val maxRetries = 2
        
        // Same retry scheme as screenshot; a null or invalid root node throws, which triggers
        // another attempt.
        while (retryCount <= maxRetries) {
            try {
                Log.i(TAG, "Request received - Thread: ${Thread.currentThread().name}")
                Log.i(TAG, "Getting accessibility hierarchy... (attempt ${retryCount + 1})")

                // Refresh accessibility cache before getting hierarchy
                refreshAccessibilityCache()

                val uiAutomation = UiAutomationManager.uiAutomation
                Log.i(TAG, "Getting root accessibility node...")
                val rootNode = uiAutomation.rootInActiveWindow
                
                if (rootNode == null) {
                    throw IllegalStateException("Failed to get root accessibility node")
                }
                
                // Validate root node
                if (!isNodeValid(rootNode)) {
                    throw IllegalStateException("Root node is invalid after refresh")
                }

                Log.i(TAG, "Converting node tree to XML...")
                val nodeHierarchy = nodeToXml(rootNode)

                Log.i(TAG, "XML hierarchy generated, size: ${nodeHierarchy.length} bytes")

                // Send response
                responseObserver?.onNext(viewAccessibilityHierarchyResponse {
                    xmlHierarchy = nodeHierarchy
                })
                Log.i(TAG, "Response sent")

                // Complete the request
                responseObserver?.onCompleted()
                return
                
            } catch (e: Throwable) {
                Log.e(TAG, "Accessibility hierarchy attempt ${retryCount + 1} failed: ${e.javaClass.simpleName} - ${e.message}")
                e.printStackTrace()
                
                if (retryCount >= maxRetries) {
                    // Final failure - send error response
                    Log.e(TAG, "Accessibility hierarchy failed after $maxRetries retries")
                    val errorStatus = Status.UNKNOWN
                        .withDescription("Error in viewAccessibilityHierarchy: ${e.javaClass.simpleName} - ${e.message}")
                    responseObserver?.onError(errorStatus.asException())
                    return
                }
                
                // Try to reinitialize UiAutomation
                Log.i(TAG, "Reinitializing UiAutomation and retrying...")
                try {
                    UiAutomationManager.reinitialize()
                    Thread.sleep(1000) // Wait a bit before retry
                    retryCount++
                } catch (reinitError: Exception) {
                    Log.e(TAG, "Failed to reinitialize UiAutomation: ${reinitError.message}")
                    val errorStatus = Status.UNKNOWN
                        .withDescription("Failed to reinitialize UiAutomation: ${reinitError.javaClass.simpleName} - ${reinitError.message}")
                    responseObserver?.onError(errorStatus.asException())
                    break
                }
            }
        }
    }
    
    /**
     * Refresh accessibility cache by waiting for idle and resetting the service info
     */
    private fun refreshAccessibilityCache() {
        try {
            Log.i(TAG, "Refreshing accessibility cache...")
            val device = UiAutomationManager.uiDevice
            
            // Wait for UI to be idle
            device.waitForIdle(2000)
            
            // Set fresh service info to trigger cache refresh
            UiAutomationManager.uiAutomation.setServiceInfo(null)
        } catch (nullExp: NullPointerException) {
            Log.e(TAG, "Error refreshing accessibility cache: ${nullExp.message}")
        }
    }

    override fun tap(request: TapRequest?, responseObserver: StreamObserver<TapResponse>?) {
        try {
            Log.i(TAG, "Request received - Thread: ${Thread.currentThread().name}")
            Log.i(TAG, "Waiting for UI to be idle...")

            val uiDevice = UiAutomationManager.uiDevice

            // Element text takes precedence over coordinates when both are set; if no element has
            // that text, an error is returned and no coordinate tap is attempted.
            if (request?.hasElementTextOnScreen() == true && request.elementTextOnScreen.length > 0) {
                Log.i(TAG, "Finding and tapping element with text: '${request.elementTextOnScreen}'")
                val obj = uiDevice.findObject(UiSelector().text(request.elementTextOnScreen))
                if (obj.exists()) {
                    Log.i(TAG, "Element found, tapping...")
                    val result = obj.click()
                    Log.i(TAG, "Element tap result: $result")
                } else {
                    Log.e(TAG, "Element with text '${request.elementTextOnScreen}' not found")
                    val errorStatus = Status.UNKNOWN
                        .withDescription("Element with text '${request.elementTextOnScreen}' not found")
                    responseObserver?.onError(errorStatus.asException())
                    return
                }
            } else if (request?.hasCoordinates() == true) {
                val x = request.coordinates.x
                val y = request.coordinates.y
                Log.i(TAG, "Tapping at coordinates: ($x, $y)")
                // The boolean click result is only logged; a false result still produces a
                // successful response.
                val result = uiDevice.click(x, y)
                Log.i(TAG, "Coordinate tap result: $result")
            } else {
                Log.e(TAG, "Invalid tap request: no element text or coordinates provided")
                val errorStatus = Status.UNKNOWN
                    .withDescription("Invalid tap request: no element text or coordinates provided")
                responseObserver?.onError(errorStatus.asException())
                return
            }

            // Send response
            responseObserver?.onNext(tapResponse {})
            Log.i(TAG, "Response sent")

            // Complete the request
            responseObserver?.onCompleted()
        } catch (e: Throwable) {
            Log.e(TAG, "Error in tap: ${e.javaClass.simpleName} - ${e.message}")
            e.printStackTrace()
            
            // Send error response
            val errorStatus = Status.UNKNOWN
                .withDescription("Error in tap: ${e.javaClass.simpleName} - ${e.message}")
            responseObserver?.onError(errorStatus.asException())
        }
    }

    override fun inputText(request: InputTextRequest?, responseObserver: StreamObserver<InputTextResponse>?) {
        try {
            Log.i(TAG, "Request received - Thread: ${Thread.currentThread().name}")
            Log.d(TAG, "Request details: $request")

            val uiDevice = UiAutomationManager.uiDevice

            // Handle case where no field selectors are provided (field is already focused)
            if (request?.textFieldParamsMap.isNullOrEmpty()) {
                Log.i(TAG, "No field selectors, assuming field is already focused")
                request?.let { req ->
                    if (req.clearExistingTextInField) {
                        Log.i(TAG, "Erasing existing text: '${req.existingTextInField}'")
                        eraseText(req.existingTextInField ?: "", uiDevice)
                    }
                    Log.i(TAG, "Typing text: '${req.text}'")
                    typeText(req.text, uiDevice)
                }
                
                // Send response
                responseObserver?.onNext(inputTextResponse {})
                Log.i(TAG, "Response sent")

                // Complete the request
                responseObserver?.onCompleted()
                return
            }

            // Try to find the field using the first selector
            var field: UiObject? = null
            // Only the first entry of the selector map is used; any further selectors are ignored.
            request!!.textFieldParamsMap.entries.firstOrNull()?.let { (type, value) ->
                Log.i(TAG, "Looking for field with $type='$value'")
                field = findObject(type, value, uiDevice)
            }

            if (field != null) {
                Log.i(TAG, "Field found, clicking to focus")
                field!!.click()
                // Gives the field 200 ms to take focus before text is cleared or typed.
                Thread.sleep(200)

                if (request.clearExistingTextInField) {
                    Log.i(TAG, "Clearing existing text: ${field!!.text}")
                    // With a located field, clearing goes through clearTextField, so
                    // existingTextInField is not used on this path.
                    field!!.clearTextField()
                }

                Log.i(TAG, "Typing text: '${request.text}'")
                typeText(request.text ?: "", uiDevice)
            } else {
                Log.w(TAG, "Field object not found using selectors")
                
                if (request.clearExistingTextInField) {
                    Log.i(TAG, "Erasing existing text: '${request.existingTextInField}'")
                    eraseText(request.existingTextInField ?: "", uiDevice)
                }

                Log.i(TAG, "Typing text: '${request.text}'")
                typeText(request.text, uiDevice)
            }

            // Send response
            responseObserver?.onNext(inputTextResponse {})
            Log.i(TAG, "Response sent")

            // Complete the request
            responseObserver?.onCompleted()
        } catch (e: Throwable) {
            Log.e(TAG, "Error in inputText: ${e.javaClass.simpleName} - ${e.message}")
            e.printStackTrace()
            
            // Send error response
            val errorStatus = Status.UNKNOWN
                .withDescription("Error in inputText: ${e.javaClass.simpleName} - ${e.message}")
            responseObserver?.onError(errorStatus.asException())
        }
    }

    override fun swipe(request: SwipeRequest?, responseObserver: StreamObserver<SwipeResponse>?) {
        try {
            Log.i(TAG, "Request received - Thread: ${Thread.currentThread().name}")
            Log.i(TAG, "Waiting for UI to be idle...")

            val uiDevice = UiAutomationManager.uiDevice

            val points = request?.setOfCoordinatesList?.map {
                Point(it.x, it.y)
            }?.toTypedArray()
            // MEDIUM applies only when the request itself is null.
            val speed = request?.speed ?: SwipeSpeed.MEDIUM
            val speedValue = convertSpeedToSteps(speed)

            // At least one point is required; UiDevice.swipe moves through the points in order.
            if (points.isNullOrEmpty()) {
                Log.w(TAG, "No swipe points provided in request")
                val errorStatus = Status.UNKNOWN
                    .withDescription("No swipe points provided in request")
                responseObserver?.onError(errorStatus.asException())
                return
            }

            Log.i(TAG, "Swiping with ${points.size} points, speed: ${speed.name} ($speedValue steps)")
            uiDevice.swipe(points, speedValue)
            Log.i(TAG, "Swipe completed successfully")

            // Send response
            responseObserver?.onNext(swipeResponse {})
            Log.i(TAG, "Response sent")

            // Complete the request
            responseObserver?.onCompleted()
        } catch (e: Throwable) {
            Log.e(TAG, "Error in swipe: ${e.javaClass.simpleName} - ${e.message}")
            e.printStackTrace()
            
            // Send error response
            val errorStatus = Status.UNKNOWN
                .withDescription("Error in swipe: ${e.javaClass.simpleName} - ${e.message}")
            responseObserver?.onError(errorStatus.asException())
        }
    }

    override fun drag(
        request: DragRequest?,
        responseObserver: StreamObserver<DragResponse>?
    ) {
        try {
            Log.i(TAG, "Request received - Thread: ${Thread.currentThread().name}")
            Log.i(TAG, "Waiting for UI to be idle...")

            val uiDevice = UiAutomationManager.uiDevice

            val points = request?.setOfCoordinatesList?.map {
                Point(it.x, it.y)
            }?.toTypedArray()
            val speed = request?.speed ?: SwipeSpeed.MEDIUM
            val speedValue = convertSpeedToSteps(speed)

            // A drag needs exactly two points: the first is the start and the second the end, e.g.
            // [(100,200),(400,200)] drags 300 px to the right.
            if (points == null || points.size != 2) {
                Log.e(TAG, "Invalid points: need exactly 2 points, got ${points?.size ?: 0}")
                val errorStatus = Status.UNKNOWN
                    .withDescription("Invalid drag points: need exactly 2 points, got ${points?.size ?: 0}")
                responseObserver?.onError(errorStatus.asException())
                return
            }

            val (x1, y1) = points[0].x to points[0].y
            val (x2, y2) = points[1].x to points[1].y

            Log.i(TAG, "Dragging from ($x1, $y1) to ($x2, $y2), speed: ${speed.name} ($speedValue steps)")
            uiDevice.drag(x1, y1, x2, y2, speedValue)
            Log.i(TAG, "Drag completed successfully")

            // Send response
            responseObserver?.onNext(dragResponse {})
            Log.i(TAG, "Response sent")

            // Complete the request
            responseObserver?.onCompleted()
        } catch (e: Throwable) {
            Log.e(TAG, "Error in drag: ${e.javaClass.simpleName} - ${e.message}")
            e.printStackTrace()
            
            // Send error response
            val errorStatus = Status.UNKNOWN
                .withDescription("Error in drag: ${e.javaClass.simpleName} - ${e.message}")
            responseObserver?.onError(errorStatus.asException())
        }
    }

    override fun check(
        request: HealthCheckRequest?,
        responseObserver: StreamObserver<HealthCheckResponse>?
    ) {
        try {
            // isServiceHealthy always returns true, so this always answers SERVING unless building
            // the response throws.
            val isHealthy = isServiceHealthy()
            
            val response = HealthCheckResponse.newBuilder()
                .setStatus(
                    if (isHealthy) HealthCheckResponse.ServingStatus.SERVING 
                    else HealthCheckResponse.ServingStatus.NOT_SERVING
                )
                .build()
            
            responseObserver?.onNext(response)
            responseObserver?.onCompleted()
        } catch (e: Throwable) {
            // Unlike the other handlers, the raw exception is passed on here without being wrapped
            // in a Status.
            responseObserver?.onError(e)
        }
    }

    private fun isServiceHealthy(): Boolean {
        // Always reports healthy
        return true
    }

    /**
     * Requires a package that has a launcher activity to produce an intent for startActivity.
     */
    private fun launchApp(packageName: String) {
        Log.i(TAG, "Launching app: $packageName")
        val context: Context = InstrumentationRegistry.getInstrumentation().targetContext
        val intent = context.packageManager.getLaunchIntentForPackage(packageName)
        Log.i(TAG, "Intent: $intent")
        context.startActivity(intent)
    }

    private fun killApp(packageName: String) {
        Log.i(TAG, "Killing app: $packageName")
        // The package name is checked before it is put into the command string, because the
        // device shell splits the string on whitespace and any extra token would reach am as
        // another argument.
        requireValidPackageName(packageName)
        Log.i(TAG, executeCommand("am force-stop $packageName"))
    }

    /**
     * packageName is only logged; pressing Home backgrounds whichever app is in the foreground.
     */
    private fun minimiseApp(packageName: String) {
        Log.i(TAG, "Minimising app: $packageName")
        Log.i(TAG, executeCommand("input keyevent KEYCODE_HOME"))
    }

    private fun clearApp(packageName: String) {
        Log.i(TAG, "Clearing app data: $packageName")
        // Same check as killApp, because the name is appended to the pm clear command line.
        requireValidPackageName(packageName)
        Log.i(TAG, executeCommand("pm clear $packageName"))
    }

    private fun requireValidPackageName(packageName: String) {
        if (!PACKAGE_NAME_PATTERN.matches(packageName)) {
            throw IllegalArgumentException("Invalid package name: $packageName")
        }
    }

    /**
     * "resource-id" selects by resource id; every other selector type falls back to matching
     * visible text.
     */
    private fun findObject(idType: String = "text", txt: String, uiDevice: UiDevice) = if (idType == "resource-id") uiDevice.findObject(UiSelector().resourceId(txt))
    else uiDevice.findObject(UiSelector().text(txt))

    // Helper function to check if node is valid and alive
    private fun isNodeValid(node: AccessibilityNodeInfo?): Boolean {
        // Reading className acts as a liveness probe: a stale or recycled node throws or returns
        // null, and either way it counts as invalid.
        return try {
            node?.className != null
        } catch (e: Exception) {
            Log.w(TAG, "Node validation failed: ${e.message}")
            false
        }
    }
    
    // Helper function to safely get node properties
    private fun safeGetNodeProperty(node: AccessibilityNodeInfo?, propertyGetter: () -> Any?): String {
        return try {
            // A null property becomes an empty string, so every attribute is written on every
            // node, and a getter that throws does not abort the dump.
            propertyGetter()?.toString() ?: ""
        } catch (e: Exception) {
            Log.w(TAG, "Failed to get node property: ${e.message}")
            ""
        }
    }
    
    // Helper function to convert accessibility node tree to XML
    private fun nodeToXml(node: AccessibilityNodeInfo): String {
        // The WindowManager comes from the instrumentation's own context; it is used only to read
        // the current window bounds for clipping.
        val instrumentationContext = InstrumentationRegistry.getInstrumentation().context
        val windowManager = instrumentationContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val xmlSerializer = Xml.newSerializer()
        val outputStream = ByteArrayOutputStream()
        
        xmlSerializer.setOutput(outputStream, "UTF-8")
        // The document is declared UTF-8 and standalone, matching the encoding used when the
        // stream is turned back into a String.
        xmlSerializer.startDocument("UTF-8", true)
        
        serializeNode(xmlSerializer, node, windowManager, 0)
        
        xmlSerializer.endDocument()
        return outputStream.toString(Charsets.UTF_8.name())
    }
    
    @Throws(IOException::class)
    private fun serializeNode(xmlSerializer: XmlSerializer, node: AccessibilityNodeInfo, windowManager: WindowManager, index: Int) {
        // Validate node before processing
        if (!isNodeValid(node)) {
            Log.w(TAG, "Skipping invalid node at index $index")
            return
        }
        
        xmlSerializer.startTag("", "node")
        // The index is the child's position in its parent, not among serialized siblings, so
        // skipped invalid children leave gaps such as 0, 2, 3.
        xmlSerializer.attribute("", "index", index.toString())

        // Node properties - with safety checks
        xmlSerializer.attribute("", "className", safeGetNodeProperty(node) { node.className })
        xmlSerializer.attribute("", "text", safeGetNodeProperty(node) { node.text })
        xmlSerializer.attribute("", "contentDescription", safeGetNodeProperty(node) { node.contentDescription })
        xmlSerializer.attribute("", "clickable", safeGetNodeProperty(node) { node.isClickable })
        xmlSerializer.attribute("", "enabled", safeGetNodeProperty(node) { node.isEnabled })
        xmlSerializer.attribute("", "focused", safeGetNodeProperty(node) { node.isFocused })
        xmlSerializer.attribute("", "package", safeGetNodeProperty(node) { node.packageName })
        xmlSerializer.attribute("", "resource-id", safeGetNodeProperty(node) { node.viewIdResourceName })
        xmlSerializer.attribute("", "drawingOrder", safeGetNodeProperty(node) { node.drawingOrder })
        // Bounds are clipped to the current window, e.g. a node spanning x 1000..1200 on a
        // 1080-wide window is reported as ending at 1080. currentWindowMetrics needs API 30 or
        // later.
        xmlSerializer.attribute("", "bounds", safeGetNodeProperty(node) { getVisibleBoundsInScreen(node, windowManager.currentWindowMetrics.bounds)?.toShortString() })
        xmlSerializer.attribute("", "visible-to-user", safeGetNodeProperty(node) { node.isVisibleToUser })
        xmlSerializer.attribute("", "hintText", safeGetNodeProperty(node) { node.hintText })

        // Only children that were serialized are collected here, so the finally block recycles
        // exactly those, even if a deeper child throws. The node passed in is not recycled by this
        // call.
        val childNodes = mutableListOf<AccessibilityNodeInfo>()
        try {
            // Serialize child nodes recursively
            for (i in 0 until node.childCount) {
                val childNode = node.getChild(i)
                if (childNode != null && isNodeValid(childNode)) {
                    childNodes.add(childNode)
                    serializeNode(xmlSerializer, childNode, windowManager, i)
                }
            }
        } finally {
            // Recycle nodes to prevent memory leaks
            childNodes.forEach { 
                try {
                    @Suppress("DEPRECATION")
                    it.recycle() 
                } catch (e: Exception) {
                    Log.w(TAG, "Failed to recycle child node: ${e.message}")
                }
            }
        }

        xmlSerializer.endTag("", "node")
    }
    
    private fun getVisibleBoundsInScreen(node: AccessibilityNodeInfo?, displayRect: Rect): Rect? {
        if (node == null) {
            return null
        }
        // targeted node's bounds
        val nodeRect = Rect()
        node.getBoundsInScreen(nodeRect)

        // Rect.intersect shrinks nodeRect in place only when the rectangles overlap; otherwise an
        // empty Rect is returned, which prints as [0,0][0,0].
        return if (nodeRect.intersect(displayRect)) nodeRect else Rect()
    }

    companion object {
        private const val TAG = "WellelorServiceImpl"
        /**
         * Accepts dot-separated segments that each start with a letter and contain only letters,
         * digits and underscores, e.g. "com.example.app" passes while "com.1app", "a..b" or "x;
         * rm" fail.
         */
        private val PACKAGE_NAME_PATTERN = Regex("^[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z][A-Za-z0-9_]*)*$")
    }

    /**
     * Each action is tested independently; a value other than MINIMIZE, KILL or CLEAR does
     * nothing.
     */
    private fun handleAppAction(packageName: String, appAction: AppAction) {
        if (appAction == AppAction.MINIMIZE) {
            minimiseApp(packageName)
        }
        if (appAction == AppAction.KILL) {
            killApp(packageName)
        }
        if (appAction == AppAction.CLEAR) {
            clearApp(packageName)
        }
    }
    private fun executeCommand(command: String): String {
        return try {
            // The device shell splits the command on whitespace and runs no shell, so quoting and
            // pipes in it are passed as literal arguments. It has the rights to stop, clear and
            // send keys that the instrumentation's own process lacks, and reports no exit code.
            val output = UiAutomationManager.uiDevice.executeShellCommand(command)
            Log.i(TAG, "Command executed successfully: $command")
            output
        } catch (e: Exception) {
            // Thrown on, so the caller answers an error.
            Log.i(TAG, "Error executing command: $command")
            e.printStackTrace()
            throw e
        }
    }

    /**
     * Maps each typeable character to a pair of key code and whether Shift is held. Digits and
     * letters are computed from the contiguous KEYCODE_0..9 and KEYCODE_A..Z ranges, e.g. '7'
     * gives KEYCODE_0 + 7 and 'C' gives KEYCODE_A + 2 with Shift. Shifted symbols follow the US
     * keyboard layout, so '&' is Shift+7 and ':' is Shift+semicolon.
     */
    private val keyCodeMap = buildMap {
        for (i in '0'..'9') {
            put(i, (KeyEvent.KEYCODE_0 + (i.code - '0'.code)) to false)
        }

        for (c in 'a'..'z') {
            put(c, (KeyEvent.KEYCODE_A + (c.code - 'a'.code)) to false)
        }

        for (c in 'A'..'Z') {
            put(c, (KeyEvent.KEYCODE_A + (c.code - 'A'.code)) to true)
        }

        put(' ', KeyEvent.KEYCODE_SPACE to false)
        put('@', KeyEvent.KEYCODE_AT to false)
        put('.', KeyEvent.KEYCODE_PERIOD to false)
        put('-', KeyEvent.KEYCODE_MINUS to false)
        put('/', KeyEvent.KEYCODE_SLASH to false)
        put(';', KeyEvent.KEYCODE_SEMICOLON to false)
        put(':', KeyEvent.KEYCODE_SEMICOLON to true)
        put('_', KeyEvent.KEYCODE_MINUS to true)
        put('?', KeyEvent.KEYCODE_SLASH to true)
        put('=', KeyEvent.KEYCODE_EQUALS to false)
        put('&', KeyEvent.KEYCODE_7 to true)
        put('%', KeyEvent.KEYCODE_5 to true)
        put('#', KeyEvent.KEYCODE_POUND to false)
        put('+', KeyEvent.KEYCODE_PLUS to false)
        put(',', KeyEvent.KEYCODE_COMMA to false)
        put('\'', KeyEvent.KEYCODE_APOSTROPHE to false)
        put('"', KeyEvent.KEYCODE_APOSTROPHE to true)
        put('!', KeyEvent.KEYCODE_1 to true)
        put('(', KeyEvent.KEYCODE_9 to true)
        put(')', KeyEvent.KEYCODE_0 to true)
        put('[', KeyEvent.KEYCODE_LEFT_BRACKET to false)
        put(']', KeyEvent.KEYCODE_RIGHT_BRACKET to false)
        put('{', KeyEvent.KEYCODE_LEFT_BRACKET to true)
        put('}', KeyEvent.KEYCODE_RIGHT_BRACKET to true)
        put('<', KeyEvent.KEYCODE_COMMA to true)
        put('>', KeyEvent.KEYCODE_PERIOD to true)
        put('|', KeyEvent.KEYCODE_BACKSLASH to true)
        put('\\', KeyEvent.KEYCODE_BACKSLASH to false)
        put('`', KeyEvent.KEYCODE_GRAVE to false)
        put('*', KeyEvent.KEYCODE_STAR to false)
        put('$', KeyEvent.KEYCODE_4 to true)
        put('^', KeyEvent.KEYCODE_6 to true)
        put('~', KeyEvent.KEYCODE_GRAVE to true)
    }

    private fun eraseText(text: String, device: UiDevice) {
        if (text.isEmpty()) {
            // With no focused element, reading its text throws, and the exception reaches the
            // caller's catch block, which returns an error status.
            val focusedElement = device.findObject(UiSelector().focused(true))
            val focusedText: String = focusedElement.text
            val bounds: Rect? = focusedElement.bounds
            Log.i(TAG, "focusedElement has text: $focusedText, and bounds: $bounds")
            focusedElement.clearTextField()
        }
        // Presses delete one more time than the text length, e.g. "abc" gives 4 presses. With
        // empty text the focused field is cleared first and a single delete is still pressed.
        repeat(text.length + 1) {
            device.pressDelete()
        }
    }

    private fun typeText(text: String, device: UiDevice) {
        for (ch in text) {
            // A character missing from keyCodeMap aborts typing with IllegalArgumentException; any
            // characters before it have already been typed into the field.
            val (keyCode, needsShift) = keyCodeMap[ch] ?: throw IllegalArgumentException("Unsupported character: $ch")
            val metaState = if (needsShift) KeyEvent.META_SHIFT_LEFT_ON else 0
            device.pressKeyCode(keyCode, metaState)
            // Paces key events at 75 ms each, so typing 20 characters takes about 1.5 s.
            Thread.sleep(75)
        }
    }

    /**
     * Returns the step count handed to UiDevice.swipe and drag, where each step takes about 5 ms,
     * so SLOW is about 500 ms, MEDIUM about 250 ms and FAST about 50 ms. Any value other than SLOW
     * or FAST, including MEDIUM, gets 50.
     */
    private fun convertSpeedToSteps(speed: SwipeSpeed): Int {
        return when (speed) {
            SwipeSpeed.SLOW -> 100
            SwipeSpeed.FAST -> 10
            else -> 50
        }
    }
}
