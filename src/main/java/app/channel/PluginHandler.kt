/*
 * Bridges callbacks from several Android and plugin APIs to one object: each method casts [target]
 * to the type that [mode] implies and forwards the call or runs a small routine on it. The paths
 * are sensor sampling-period updates, Storage Access Framework delivery, export and folder
 * picking, CameraX shutdown with camera release, ZSL image buffering, preview surface provision,
 * location-settings results and key-event replies. A mode that does not match the interface being
 * called fails with a ClassCastException at the first cast. The only state shared between
 * instances is the companion's single-thread executor for surface release callbacks.
 */
package app.channel

import android.content.Context
import android.content.Intent
import android.location.Location
import android.net.Uri
import android.provider.DocumentsContract
import android.util.Log

import camera.CameraEventListener
import camera.ImageReaderProxy

import capture.CameraReleaseListener
import capture.CameraXInstance
import capture.CaptureEvent
import capture.CaptureEventSink
import capture.CaptureListener
import capture.SurfaceRequest
import capture.ZslImageBuffer

import concurrent.PendingFuture

import dev.quanevel.fcc.MainActivity

import errors.ErrorCodes

import futures.CancellationFuture
import futures.CompleterFuture
import futures.FutureCompleter
import futures.FutureResolver

import futureutils.CompletedFuture
import futureutils.FutureTransform

import geolocator.PositionCallback

import io.flutter.view.TextureRegistry.SurfaceProducer

import keyevents.KeyEventCallback

import locationsettings.LocationSettingsResult

import channel.CallHandler
import messaging.MessageReply

import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException

import org.json.JSONException
import org.json.JSONObject

import platform.MethodResult

import app.handlers.PlatformHandler

import plugin.PreviewHost
import plugin.ResultCallback
import plugin.ServiceStatusRequest
import plugin.ValueCallback

import resources.ClosableResource

import sensors.SensorsPlugin
import sensors.StreamHandler

import session.CallbackTask
import session.CaptureSessionController
import session.CaptureTask
import session.DeinitResolver
import session.ZslControl

import state.StateHolder

import surfaces.SurfaceReleaser

import tasks.CompletionListener
import tasks.FailureListener
import tasks.SuccessListener
import tasks.TaskHandle

import transforms.TransformCallback

import util.CallbackWrapper
import util.CursorUtils
import util.Logger
import util.ThreadPools

/**
 * Shared callback object: [mode] selects which behaviour a callback runs and [target]
 * is the object that behaviour works on.
 */
class PluginHandler(
    val mode: Int,
    val target: Any
) : MessageReply, CallHandler, CaptureListener, SuccessListener, FailureListener, CompletionListener,
    FutureResolver, CameraEventListener, FutureTransform, CaptureEventSink {

    /** Surface provider backed by a Flutter surface producer. */
    constructor(host: PreviewHost, producer: SurfaceProducer) : this(2, producer)

    /**
     * Modes 3 and 4 hand the value to a callback unchanged, and mode 14 feeds the holder its own
     * current state. Every other mode treats the value as a Location, so a value of another type
     * throws ClassCastException.
     */
    override fun onSuccess(value: Any?) {
        when (mode) {
            3 -> (target as ResultCallback).invoke(value)
            4 -> (target as ValueCallback).invoke(value)
            14 -> {
                val holder = target as StateHolder
                holder.update(holder.currentState)
            }
            else -> (target as PositionCallback).onPositionChanged(value as Location)
        }
    }

    /**
     * The callback's result is cast to PendingFuture, so a transform returning anything else
     * throws here rather than later.
     */
    override fun apply(input: Any?): PendingFuture {
        return (target as TransformCallback).invoke(input) as PendingFuture
    }

    /**
     * Mode 10 keeps only the newest image and pushes it into the ZSL ring buffer. Every other mode
     * increments the buffer's image count under its lock and then passes the whole reader to
     * handleImage.
     */
    override fun onImageAvailable(reader: ImageReaderProxy) {
        when (mode) {
            10 -> {
                val zslControl = target as ZslControl
                try {
                    val image = reader.acquireLatestImage()
                    // A null image means nothing was ready, so nothing is enqueued.
                    if (image != null) {
                        zslControl.imageRingBuffer.enqueue(image)
                    }
                } catch (e: IllegalStateException) {
                    // The failure is only logged; the callback returns normally and the image is
                    // skipped.
                    Logger.warn(
                        "ZslControlImpl",
                        "Failed to acquire latest image IllegalStateException = " + e.message
                    )
                }
            }
            else -> {
                val buffer = target as ZslImageBuffer
                // The count is raised under buffer.lock and before handleImage, so code that reads
                // imageCount under the same lock already sees this image counted.
                synchronized(buffer.lock) {
                    buffer.imageCount++
                }
                buffer.handleImage(reader)
            }
        }
    }

    override fun onSurfaceRequested(request: SurfaceRequest) {
        // The producer is sized to the request before its surface is read. A 1920x1080 request
        // therefore yields a 1920x1080 surface, which is handed back together with a releaser that
        // owns it.
        val surfaceProducer = target as SurfaceProducer
        surfaceProducer.setCallback(CallbackWrapper(29, request))
        val resolution = request.resolution
        surfaceProducer.setSize(resolution.width, resolution.height)
        val surface = surfaceProducer.surface
        // One shared single-thread executor runs every request's release callback.
        request.provideSurface(surface, surfaceReleaseExecutor, SurfaceReleaser(2, surface))
    }

    /**
     * The returned string is only a label. The actual outcome reaches the caller through
     * completer, either from the scheduled task or from the exception set below.
     */
    override fun attachCompleter(completer: FutureCompleter): Any {
        when (mode) {
            8 -> {
                val controller = target as CaptureSessionController
                try {
                    controller.executor.execute(CaptureTask(controller, completer, 0))
                } catch (e: RejectedExecutionException) {
                    // A shut-down executor rejects the task, so the completer is failed
                    // immediately instead of staying pending forever.
                    completer.setException(
                        RuntimeException(
                            "Unable to check if repeating request is available. Camera executor shut down."
                        )
                    )
                }
                return "isRepeatingRequestAvailable"
            }
            else -> {
                val cameraX = target as CameraXInstance
                // The init tracker is reset before any camera is released.
                cameraX.initTracker.reset()
                val repository = cameraX.cameraRepository
                // Releases every camera of the repository; the returned future completes once all are released.
                val deinitFuture: PendingFuture = synchronized(repository.lock) {
                    val empty = repository.cameras.isEmpty()
                    var future: PendingFuture? = repository.deinitFuture
                    // Three cases are handled. With no cameras and no pending deinit, an
                    // already-completed future is returned. With no cameras but a pending deinit,
                    // that same future is returned. With cameras, the pending future is reused or
                    // a new one is built, and all cameras are then released.
                    if (empty) {
                        if (future == null) {
                            future = CompletedFuture.EMPTY
                        }
                    } else {
                        if (future == null) {
                            // The completer and its future reference each other, and the completer
                            // is stored on the repository so it can be completed after the
                            // releases.
                            val deinitCompleter = FutureCompleter()
                            deinitCompleter.cancellationFuture = CancellationFuture()
                            val completerFuture = CompleterFuture(deinitCompleter)
                            future = completerFuture
                            deinitCompleter.future = completerFuture
                            deinitCompleter.tag = DeinitResolver::class.java
                            try {
                                synchronized(repository.lock) {
                                    repository.deinitCompleter = deinitCompleter
                                }
                                deinitCompleter.tag = "CameraRepository-deinit"
                            } catch (e: Exception) {
                                // If storing the completer fails, the new future is failed with
                                // that exception rather than left pending.
                                completerFuture.setException(e)
                            }
                            // Caching the future means a second shutdown during release receives
                            // the same future rather than a new one.
                            repository.deinitFuture = completerFuture
                        }
                        // Every camera is added to releasingCameras before any release starts.
                        repository.releasingCameras.addAll(repository.cameras.values)
                        for (camera in repository.cameras.values) {
                            camera.release().addListener(CameraReleaseListener(5, repository, camera), ThreadPools.executor())
                        }
                        // The map is cleared while the lock is still held, so a concurrent or
                        // later call sees it empty and returns the cached deinitFuture.
                        repository.cameras.clear()
                    }
                    future
                }
                // Once all releases finish and deinitFuture completes, the CallbackTask runs on
                // the CameraX executor with the caller's completer.
                deinitFuture.addListener(CallbackTask(7, cameraX, completer), cameraX.executor)
                return "CameraX shutdownInternal"
            }
        }
    }

    override fun onEvent(event: CaptureEvent) {
        (target as CaptureEventSink).onEvent(event)
    }

    /**
     * Mode 1 serves the sensors plugin; every other mode serves the activity's SAF methods. Each
     * branch answers result exactly once, except chooseSafDirectory, which defers its answer.
     */
    override fun onMethodCall(call: PlatformHandler, result: MethodResult) {
        when (mode) {
            1 -> {
                val plugin = target as SensorsPlugin
                // call.primary is the method name. Only the five sampling-period methods select a
                // handler; anything else answers notImplemented.
                val handler: StreamHandler? = when (call.primary as String) {
                    "setAccelerationSamplingPeriod" -> plugin.accelerometerStreamHandler
                    "setMagnetometerSamplingPeriod" -> plugin.magnetometerStreamHandler
                    "setUserAccelerometerSamplingPeriod" -> plugin.userAccelStreamHandler
                    "setGyroscopeSamplingPeriod" -> plugin.gyroscopeStreamHandler
                    "setBarometerSamplingPeriod" -> plugin.barometerStreamHandler
                    else -> null
                }
                // With no matching handler, nothing is changed and the call answers notImplemented
                // below.
                if (handler != null) {
                    // call.secondary must be an Int, otherwise the cast throws. The period is stored
                    // even when no listener is running.
                    handler.samplingPeriod = call.secondary as Int
                    val manager = handler.sensorManager
                    val listener = handler.sensorEventListener
                    // Re-register a running listener so the new sampling period takes effect.
                    if (listener != null) {
                        manager.unregisterListener(listener)
                        // The listener is unregistered first, so it is never registered twice; it
                        // is then registered again with the stored period.
                        manager.registerListener(handler.sensorEventListener, handler.sensor, handler.samplingPeriod)
                    }
                }
                if (handler != null) {
                    result.success(null)
                } else {
                    result.notImplemented()
                }
            }
            else -> {
                // call.secondary is the argument payload; each SAF branch validates it on its own.
                val activity = target as MainActivity
                val arguments = call.secondary
                when (call.primary as String) {
                    "deliverToSafDirectory" -> {
                        try {
                            // Each missing or wrongly typed required field throws
                            // IllegalArgumentException. The catch below turns it into
                            // SAF_DELIVERY_FAILED with a message such as "Missing sessionId".
                            val args = arguments as? Map<*, *>
                                ?: throw IllegalArgumentException("Missing SAF delivery arguments")
                            val localStorageUri = args["localStorageUri"] as? String
                                ?: throw IllegalArgumentException("Missing localStorageUri")
                            val sessionId = args["sessionId"] as? String
                                ?: throw IllegalArgumentException("Missing sessionId")
                            val payloadJson = args["payloadJson"] as? String
                                ?: throw IllegalArgumentException("Missing payloadJson")
                            // mediaPaths is optional and non-string entries are dropped, so
                            // ["a.jpg", 5] becomes ["a.jpg"] and an absent list copies nothing.
                            val mediaPaths = (args["mediaPaths"] as? List<*>)?.filterIsInstance<String>()
                                ?: emptyList()
                            val root = activity.openWritableTree(localStorageUri)
                            var sessionDirectory = root.findChildDocument(sessionId)
                            // An existing child named sessionId is reused only if it is a
                            // directory. A file with that name is treated as absent, and a
                            // directory is created instead.
                            if (sessionDirectory != null &&
                                DocumentsContract.Document.MIME_TYPE_DIR != CursorUtils.queryString(
                                    sessionDirectory.primary as MainActivity,
                                    sessionDirectory.secondary as Uri,
                                    "mime_type"
                                )
                            ) {
                                sessionDirectory = null
                            }
                            if (sessionDirectory == null) {
                                val context: Context = root.primary as MainActivity
                                val parentUri = root.secondary as Uri
                                var createdUri: Uri? = null
                                try {
                                    // Creation can return null or throw, and both outcomes end in
                                    // the IllegalStateException below.
                                    createdUri = DocumentsContract.createDocument(
                                        context.contentResolver, parentUri,
                                        DocumentsContract.Document.MIME_TYPE_DIR, sessionId
                                    )
                                } catch (e: Exception) {
                                    // A failed creation is reported just below.
                                }
                                sessionDirectory = if (createdUri != null) {
                                    PlatformHandler(context, createdUri, 27, false)
                                } else {
                                    null
                                }
                                if (sessionDirectory == null) {
                                    throw IllegalStateException("Unable to create SAF session directory: " + sessionId)
                                }
                            }
                            // The payload is written before the media. A failing copy stops the
                            // loop and reports SAF_DELIVERY_FAILED, while files written earlier
                            // stay in the directory.
                            activity.writePayloadJson(sessionDirectory, payloadJson)
                            for (mediaPath in mediaPaths) {
                                activity.copyFileToSaf(sessionDirectory, mediaPath)
                            }
                            // On success, the caller receives the session directory's URI as a
                            // string.
                            result.success((sessionDirectory.secondary as Uri).toString())
                        } catch (e: Exception) {
                            result.error("SAF_DELIVERY_FAILED", e.message, null)
                        }
                    }
                    "writeExportFileToSafDirectory" -> {
                        try {
                            // Validation works as in deliverToSafDirectory, but failures are
                            // reported as SAF_EXPORT_FAILED.
                            val args = arguments as? Map<*, *>
                                ?: throw IllegalArgumentException("Missing SAF export arguments")
                            val localStorageUri = args["localStorageUri"] as? String
                                ?: throw IllegalArgumentException("Missing localStorageUri")
                            val fileName = args["fileName"] as? String
                                ?: throw IllegalArgumentException("Missing fileName")
                            // mimeType is the only optional field and falls back to a generic
                            // binary type.
                            val mimeType = args["mimeType"] as? String ?: "application/octet-stream"
                            val bytes = args["bytes"] as? ByteArray
                                ?: throw IllegalArgumentException("Missing bytes")
                            // A null file handle or a null URI on it both end in "Unable to create
                            // SAF file".
                            val uri = MainActivity.createSafFile(activity.openWritableTree(localStorageUri), fileName, mimeType)
                                ?.secondary as Uri? ?: throw IllegalStateException("Unable to create SAF file: " + fileName)
                            val stream = activity.contentResolver.openOutputStream(uri, "w")
                                ?: throw IllegalStateException("Unable to open SAF output stream for " + fileName)
                            // The stream is opened in "w" mode and closed by use even if the write
                            // throws.
                            stream.use { it.write(bytes) }
                            result.success(uri.toString())
                        } catch (e: Exception) {
                            result.error("SAF_EXPORT_FAILED", e.message, null)
                        }
                    }
                    "chooseSafDirectory" -> {
                        // Only one picker may be open at a time. A second call is rejected, and
                        // the already stored result is left untouched.
                        if (activity.pendingPicker != null) {
                            result.error("SAF_PICKER_IN_PROGRESS", "A folder picker is already open", null)
                            return
                        }
                        // The result is kept on the activity instead of being answered here, so
                        // this call returns without replying.
                        activity.pendingPicker = result
                        // The flags request read, write, persistable and prefix grants on the
                        // chosen tree.
                        val intent = Intent("android.intent.action.OPEN_DOCUMENT_TREE")
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                        intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
                        intent.addFlags(Intent.FLAG_GRANT_PREFIX_URI_PERMISSION)
                        activity.startActivityForResult(intent, 7301)
                    }
                    else -> result.notImplemented()
                }
            }
        }
    }

    /**
     * The owner is another PluginHandler whose target is the KeyEventCallback. A null reply, or
     * JSON without a boolean "handled", leaves handled false, so the key event is reported as
     * unhandled.
     */
    override fun reply(reply: Any?) {
        val owner = target as PluginHandler
        var handled = false
        if (reply != null) {
            try {
                handled = (reply as JSONObject).getBoolean("handled")
            } catch (e: JSONException) {
                // The error is logged and handled stays false.
                Log.e("KeyEventChannel", "Unable to unpack JSON message: " + e)
            }
        }
        (owner.target as KeyEventCallback).onKeyEventHandled(handled)
    }

    /**
     * Mode 5 passes the exception's text to the callback and falls back to toString() when
     * localizedMessage is null. Every other mode reports a position-acquisition error code to the
     * geolocator callback.
     */
    override fun onFailure(exception: Exception) {
        when (mode) {
            5 -> {
                @Suppress("UNCHECKED_CAST")
                val callback = target as (String) -> Any?
                val localizedMessage = exception.localizedMessage
                callback.invoke(localizedMessage ?: exception.toString())
            }
            else -> {
                val positionCallback = target as PositionCallback
                Log.e("Geolocator", "Error trying to get last the last known GPS location")
                positionCallback.onError(ErrorCodes.errorWhileAcquiringPosition)
            }
        }
    }

    /**
     * Mode 6 closes the resource whether or not the task succeeded. Every other mode answers a
     * location-service status request.
     */
    override fun onComplete(task: TaskHandle) {
        when (mode) {
            6 -> {
                (target as ClosableResource).close()
            }
            else -> {
                val result = (target as ServiceStatusRequest).result
                // A failed task is reported as locationServicesDisabled, using the code's string
                // form and its description.
                if (!task.isSuccessful()) {
                    val locationServicesDisabled = ErrorCodes.locationServicesDisabled
                    result.error(locationServicesDisabled.toString(), locationServicesDisabled.toDescription(), null)
                    return
                }
                val response = task.getResult() as LocationSettingsResult?
                if (response != null) {
                    val states = response.response.states
                    // A null states object makes both flags false. The answer is true if either
                    // provider is usable: for example, gps false and network true gives true.
                    val gpsUsable = states != null && states.gpsUsable
                    val networkUsable = states != null && states.networkUsable
                    result.success(gpsUsable || networkUsable)
                } else {
                    val locationServicesDisabled = ErrorCodes.locationServicesDisabled
                    // A successful task with no result is reported the same way as a failed task.
                    result.error(locationServicesDisabled.toString(), locationServicesDisabled.toDescription(), null)
                }
            }
        }
    }

    companion object {
        /**
         * One executor exists for the whole class and is shared by every instance.
         */
        private val surfaceReleaseExecutor = Executors.newSingleThreadExecutor()
    }
}
