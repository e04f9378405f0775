/*
 * Checks that PluginHandler, given a job number and a target, forwards task and future outcomes to
 * that target the way the task library delivers them. Each test builds a Task and registers a
 * PluginHandler as its success, failure or completion listener. It then sets a result or exception
 * and compares what reached the target, as collected in calls. The service status check goes one
 * step further: the handler answers a MethodResult wired to a real channel, and the reply bytes
 * are decoded with the standard codec, so the value checked is what Dart would receive.
 */
package dev.quanevel.fcc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import app.channel.PluginHandler;
import app.handlers.PlatformHandler;
import capture.CaptureEvent;
import channel.PlatformChannel;
import channel.StandardCodec;
import errors.ChannelException;
import errors.ErrorCodes;
import futureutils.CompletedFuture;
import geolocator.PositionCallback;
import locationsettings.LocationSettingsResult;
import messaging.Messenger;
import platform.MethodResult;
import plugin.ServiceStatusRequest;
import state.StateHolder;
import tasks.Task;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.functions.Function1;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** PluginHandler as the listener of tasks and futures, driven as their libraries would. */
@RunWith(RobolectricTestRunner.class)
public class CallbackTest {
    /**
     * Everything the targets receive, in arrival order. JUnit creates a fresh instance for each
     * test, so this list starts empty every time.
     */
    private final List<Object> calls = new ArrayList<>();

    /**
     * Records fixes and error codes in the same list, so success and failure deliveries can be
     * told apart by their type.
     */
    private final PositionCallback positions = new PositionCallback() {
        @Override
        public void onPositionChanged(Location location) {
            calls.add(location);
        }

        @Override
        public void onError(ErrorCodes errorCode) {
            calls.add(errorCode);
        }
    };

    @Test
    public void positionTaskReachesPositionCallback() {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        new Task().addOnSuccessListener(new PluginHandler(0, positions)).setResult(location);
        Task failed = new Task().addOnFailureListener(new PluginHandler(0, positions));
        failed.setException(new IllegalStateException("no fix"));
        // A failed position task is expected to reach onError with errorWhileAcquiringPosition,
        // not with the exception itself.
        assertEquals(List.of(location, ErrorCodes.errorWhileAcquiringPosition), calls);
    }

    /** The answer of the service status check, decoded as Dart would. */
    private Object serviceStatus(Task task) {
        // A one-slot array lets the reply lambda store the answer. Decoding right after
        // registration assumes the task has already completed and the reply arrived synchronously.
        ByteBuffer[] reply = new ByteBuffer[1];
        PlatformHandler channel = new PlatformHandler(null, new PlatformChannel(new Messenger(), "geolocator", StandardCodec.INSTANCE), 19, false);
        task.addOnCompleteListener(new PluginHandler(0, new ServiceStatusRequest(new MethodResult(1, channel, answer -> reply[0] = answer))));
        try {
            return StandardCodec.INSTANCE.decodeEnvelope(reply[0]);
        } catch (ChannelException e) {
            // An error envelope surfaces as ChannelException; returning its code lets the tests
            // compare errors and values alike.
            return e.code;
        }
    }

    @Test
    public void serviceCheckFollowsLocationProviders() {
        Context context = RuntimeEnvironment.getApplication();
        LocationManager manager = context.getSystemService(LocationManager.class);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        // Either provider being enabled counts as services on; only when both are disabled does
        // the check answer false.
        assertEquals(true, serviceStatus(LocationSettingsResult.check(context)));
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        assertEquals(true, serviceStatus(LocationSettingsResult.check(context)));
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        assertEquals(false, serviceStatus(LocationSettingsResult.check(context)));

        // A task with a null result and a task that failed are both expected to answer with the
        // locationServicesDisabled error code instead of a boolean.
        String disabled = ErrorCodes.locationServicesDisabled.toString();
        Task empty = new Task();
        empty.setResult(null);
        assertEquals(disabled, serviceStatus(empty));
        Task failed = new Task();
        failed.setException(new IllegalStateException("settings unavailable"));
        assertEquals(disabled, serviceStatus(failed));
    }

    @Test
    public void resultValueStateMessageCloseTransformAndEventCallbacks() {
        // The first argument picks the job. The cast fixes which interface the method reference
        // implements, and therefore how the handler delivers to it.
        new Task().addOnSuccessListener(new PluginHandler(3, (plugin.ResultCallback) calls::add)).setResult("result");
        new Task().addOnSuccessListener(new PluginHandler(4, (plugin.ValueCallback) calls::add)).setResult("value");
        StateHolder holder = new StateHolder() {
            @Override
            public Object getCurrentState() {
                return "state";
            }

            @Override
            public void update(Object state) {
                calls.add(state);
            }
        };
        // Job 14 ignores the task's result and is expected to feed the holder's own current state
        // back into update.
        new Task().addOnSuccessListener(new PluginHandler(14, holder)).setResult("ignored");
        Function1<String, Object> messages = calls::add;
        // A failure with a message delivers that message. One without a message delivers the
        // exception's toString, which is just its class name.
        new Task().addOnFailureListener(new PluginHandler(5, messages)).setException(new IllegalStateException("failed"));
        new Task().addOnFailureListener(new PluginHandler(5, messages)).setException(new IllegalStateException());
        new Task().addOnCompleteListener(new PluginHandler(6, (resources.ClosableResource) () -> calls.add("closed"))).setResult(null);
        assertEquals(List.of("result", "value", "state", "failed", "java.lang.IllegalStateException", "closed"), calls);

        // apply is expected to return the callback's future unchanged, and to throw
        // ClassCastException when the callback returns anything else.
        assertSame(CompletedFuture.EMPTY, new PluginHandler(0, (transforms.TransformCallback) input -> CompletedFuture.EMPTY).apply("x"));
        assertThrows(ClassCastException.class, () -> new PluginHandler(0, (transforms.TransformCallback) input -> "x").apply("x"));
        CaptureEvent event = new CaptureEvent();
        // onEvent is expected to pass the very same event object through to the sink.
        new PluginHandler(0, (capture.CaptureEventSink) calls::add).onEvent(event);
        assertSame(event, calls.get(calls.size() - 1));
    }
}
