/*
 * Exercises the camera jobs of PluginHandler and PlatformHandler by calling them as CameraX would,
 * then checking the effects on surfaces, image buffers, futures and use-case state. Asynchronous
 * jobs receive a FutureCompleter linked by futureOf to a CompleterFuture, so the test can wait on
 * or inspect the outcome. attachCompleter returns the label the handler gives the job. Executors
 * given as Runnable::run run submitted work inline, so most results are ready when the call
 * returns. The one exception is the shutdown test, which queues camera releases and runs them by
 * hand to control ordering.
 */
package dev.quanevel.fcc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.util.Range;
import android.util.Size;

import app.channel.PluginHandler;
import app.handlers.PlatformHandler;
import camera.CameraConfig;
import camera.CameraInfo;
import camera.ImageReaderProxy;
import camera.SessionConfig;
import camera.StreamSpec;
import camera.UseCaseConfig;
import camera.UseCaseEntry;
import capture.CameraInternal;
import capture.CameraXInstance;
import capture.SurfaceRequest;
import capture.UseCase;
import capture.ZslImageBuffer;
import futures.CompleterFuture;
import futures.FutureCompleter;
import internal.CameraCombination;
import internal.CameraContext;
import internal.CombinationStore;
import io.flutter.view.TextureRegistry;
import resolver.ResolvedConfigs;
import session.CaptureSessionController;
import session.ImageRingBuffer;
import session.ZslControl;
import util.CallbackWrapper;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Camera jobs of PluginHandler and PlatformHandler, driven as CameraX would. */
@RunWith(RobolectricTestRunner.class)
public class CameraTest {
    /**
     * Points the completer at a new CompleterFuture bound to it, so completing the completer shows
     * through the returned future. Every test calls this before handing the completer to
     * attachCompleter.
     */
    private static CompleterFuture futureOf(FutureCompleter completer) {
        completer.future = new CompleterFuture(completer);
        return completer.future;
    }

    @Test
    public void previewSurfaceIsSizedProvidedAndReleased() throws Exception {
        TextureRegistry.TextureSurfaceProducer producer = new TextureRegistry.TextureSurfaceProducer();
        SurfaceRequest request = new SurfaceRequest(new Size(640, 480));
        // The handler is expected to size the producer to the requested 640x480, hand the
        // producer's surface to the request, and register a callback that wraps the request.
        new PluginHandler(new plugin.PreviewHost() { }, producer).onSurfaceRequested(request);
        assertSame(request, ((CallbackWrapper) producer.callback).target);
        assertEquals(640, producer.width);
        assertEquals(480, producer.height);
        assertSame(producer.getSurface(), request.getSurface());
        // Releasing may be handled off the test thread, so the loop polls for up to about one
        // second (100 tries of 10 ms) before asserting the surface is invalid.
        request.release();
        for (int i = 0; i < 100 && producer.getSurface().isValid(); i++) {
            Thread.sleep(10);
        }
        assertFalse(producer.getSurface().isValid());
    }

    @Test
    public void zslQueuesLatestImageAndBufferCountsImages() {
        ZslControl control = new ZslControl(new ImageRingBuffer(2));
        ImageReaderProxy reader = new ImageReaderProxy();
        PluginHandler zsl = new PluginHandler(10, control);
        // With two images waiting, only the latest is expected to be queued and the older one
        // dropped. A second call with nothing new adds nothing, and a call on a closed reader only
        // logs under ZslControlImpl.
        reader.images.addAll(List.of("old", "latest"));
        zsl.onImageAvailable(reader);
        zsl.onImageAvailable(reader);
        reader.closed = true;
        zsl.onImageAvailable(reader);
        assertEquals(List.of("latest"), new ArrayList<>(control.imageRingBuffer.images));
        assertTrue(ShadowLog.getLogsForTag("ZslControlImpl").get(0).msg.contains("closed"));

        // ZslImageBuffer instead counts every delivery: two calls give imageCount 2, while the
        // single image is kept only once in its list.
        ZslImageBuffer buffer = new ZslImageBuffer();
        ImageReaderProxy images = new ImageReaderProxy();
        images.images.add("image");
        new PluginHandler(0, buffer).onImageAvailable(images);
        new PluginHandler(0, buffer).onImageAvailable(images);
        assertEquals(2, buffer.imageCount);
        assertEquals(List.of("image"), buffer.images);
    }

    @Test
    public void repeatingRequestCheckRunsOnSessionExecutorOrFailsWhenShutDown() throws Exception {
        // Runnable::run performs the check inline, so the future is already complete when
        // attachCompleter returns.
        CaptureSessionController controller = new CaptureSessionController(Runnable::run);
        controller.repeatingRequest = "preview";
        FutureCompleter completer = new FutureCompleter();
        CompleterFuture available = futureOf(completer);
        // Job 8 is expected to label itself isRepeatingRequestAvailable and to report true,
        // because a repeating request is set.
        assertEquals("isRepeatingRequestAvailable", new PluginHandler(8, controller).attachCompleter(completer));
        assertEquals(true, available.get());

        // A shut-down executor rejects the submitted check. The test expects that rejection to
        // fail the future with a fixed message rather than throw from attachCompleter.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.shutdown();
        FutureCompleter rejected = new FutureCompleter();
        CompleterFuture failed = futureOf(rejected);
        new PluginHandler(8, new CaptureSessionController(executor)).attachCompleter(rejected);
        ExecutionException error = assertThrows(ExecutionException.class, failed::get);
        assertEquals("Unable to check if repeating request is available. Camera executor shut down.",
                error.getCause().getMessage());
    }

    @Test
    public void shutdownCompletesCallersAfterEveryCameraReleases() throws Exception {
        // Each camera's release is queued rather than run, so the test decides when each camera
        // finishes releasing.
        ArrayDeque<Runnable> releases = new ArrayDeque<>();
        CameraXInstance cameraX = new CameraXInstance(Runnable::run);
        cameraX.cameraRepository.cameras.put("0", new CameraInternal(releases::add));
        cameraX.cameraRepository.cameras.put("1", new CameraInternal(releases::add));
        FutureCompleter first = new FutureCompleter();
        CompleterFuture firstDone = futureOf(first);
        // The first shutdown starts deinitialisation and is expected to clear initTracker. A
        // second shutdown in the meantime must reuse the same deinitFuture rather than start
        // another.
        assertEquals("CameraX shutdownInternal", new PluginHandler(0, cameraX).attachCompleter(first));
        Object deinit = cameraX.cameraRepository.deinitFuture;
        FutureCompleter second = new FutureCompleter();
        CompleterFuture secondDone = futureOf(second);
        new PluginHandler(0, cameraX).attachCompleter(second);
        assertSame(deinit, cameraX.cameraRepository.deinitFuture);
        assertFalse(cameraX.initTracker.initialized);

        // Both callers complete only after the last of the two cameras has released, and the
        // repository then clears deinitFuture.
        releases.poll().run();
        assertFalse(firstDone.isDone() || secondDone.isDone());
        releases.poll().run();
        assertTrue(firstDone.isDone() && secondDone.isDone());
        assertNull(cameraX.cameraRepository.deinitFuture);
    }

    @Test
    public void attachStateFollowsFlagsAndUpdatesKeepThem() {
        PlatformHandler state = new PlatformHandler("0");
        // secondary holds the use-case entries by name; the cast relies on it being a
        // LinkedHashMap, whose insertion order the later list comparisons depend on.
        Map<String, UseCaseEntry> entries = (LinkedHashMap<String, UseCaseEntry>) state.secondary;
        SessionConfig preview = new SessionConfig();
        SessionConfig capture = new SessionConfig();
        UseCaseConfig config = new UseCaseConfig(Collections.emptyMap());
        entries.put("preview", new UseCaseEntry(preview, config, null, null));
        entries.put("capture", new UseCaseEntry(capture, config, null, null));
        entries.put("analysis", new UseCaseEntry(new SessionConfig(), config, null, null));
        // The flags are set so that each combination appears once: preview is attached and active,
        // capture is only attached, and analysis is only active.
        entries.get("preview").attached = true;
        entries.get("preview").active = true;
        entries.get("capture").attached = true;
        entries.get("analysis").active = true;

        // The active attach state needs both flags, so it holds only preview. The all-attach state
        // and the attached lists need only the attached flag and follow insertion order. Being
        // merely active does not count as attached.
        assertEquals(List.of(preview), state.getActiveAttachState().configs);
        assertEquals(List.of(preview, capture), state.getAllAttachState().configs);
        assertEquals(List.of(preview, capture), new ArrayList<>(state.getAttachedSessionConfigs()));
        assertEquals(List.of(config, config), new ArrayList<>(state.getAttachedUseCaseConfigs()));
        assertFalse(state.isUseCaseAttached("analysis"));
        assertFalse(state.isUseCaseAttached("unknown"));

        SessionConfig updated = new SessionConfig();
        // Updating replaces preview's session config in place and keeps the key order. Updating an
        // unknown name adds no entry.
        state.updateUseCase("preview", updated, config, null, null);
        state.updateUseCase("unknown", updated, config, null, null);
        assertEquals(List.of(updated), state.getActiveAttachState().configs);
        assertEquals(List.of("preview", "capture", "analysis"), new ArrayList<>(entries.keySet()));
    }

    /**
     * Builds a use case whose config holds nothing but an input format.
     */
    private static UseCase useCase(int format) {
        return new UseCase(new UseCaseConfig(Map.of(UseCaseConfig.OPTION_INPUT_FORMAT, format)));
    }

    @Test
    public void suggestedConfigsKeepAttachedSpecsAndResolveNewOnes() {
        // The camera offers three JPEG sizes and a 1920x1080 rect. The JPEG use case is expected
        // to resolve to 1920x1080, neither the smallest nor the largest size offered.
        CameraInfo camera = new CameraInfo("0", new Rect(0, 0, 1920, 1080), Map.of(ImageFormat.JPEG,
                List.of(new Size(640, 480), new Size(1920, 1080), new Size(4000, 3000))));
        // Camera id 0 maps to a combination built with 30, and the test expects that same 30 back
        // as resolved.limit.
        PlatformHandler resolver = new PlatformHandler(0, new CombinationStore(Map.of("0", new CameraCombination(30))),
                new CameraContext(Collections.emptyMap()));
        UseCase attached = useCase(ImageFormat.PRIVATE);
        StreamSpec attachedSpec = new StreamSpec(new Size(1280, 720), null, null);
        attached.attachedStreamSpec = attachedSpec;
        UseCase capture = useCase(ImageFormat.JPEG);
        CameraConfig cameraConfig = new CameraConfig(Collections.emptyMap());
        Range<Integer> frameRate = new Range<>(30, 30);

        // The already attached use case is expected to keep its attached 1280x720 spec unchanged,
        // while the new one is resolved.
        ResolvedConfigs resolved = resolver.resolveSuggestedConfigs(0, camera, new ArrayList<>(List.of(capture)),
                new ArrayList<>(List.of(attached)), cameraConfig, frameRate, false);
        assertEquals(30, resolved.limit);
        assertEquals(new Size(1280, 720), ((StreamSpec) resolved.specs.get(attached)).resolution);
        assertEquals(new Size(1920, 1080), ((StreamSpec) resolved.specs.get(capture)).resolution);

        // An attached use case without an attached stream spec makes resolution return null and
        // log under the Failures tag, instead of throwing.
        UseCase unresolved = useCase(ImageFormat.PRIVATE);
        assertNull(resolver.resolveSuggestedConfigs(0, camera, new ArrayList<>(), new ArrayList<>(List.of(unresolved)),
                cameraConfig, frameRate, false));
        assertEquals("Attached stream spec cannot be null for already attached use cases.",
                ShadowLog.getLogsForTag("Failures").get(0).msg);
        // A camera id that CombinationStore does not hold is expected to throw
        // IllegalArgumentException.
        CameraInfo other = new CameraInfo("9", null, Collections.emptyMap());
        assertThrows(IllegalArgumentException.class, () -> resolver.resolveSuggestedConfigs(0, other,
                new ArrayList<>(List.of(capture)), new ArrayList<>(), cameraConfig, frameRate, false));
    }
}
