/*
 * Drives the sensors and share plugins through the Device's message channels, in the way
 * MainActivity registers them. Each test sends method calls by channel name, then checks the
 * results in two places: the plugin objects taken from the messenger's handler map by handlerOf,
 * and the Robolectric shadows of the sensor manager and the activity. The sensor test changes
 * sampling periods while only the gyroscope stream is listening, then follows one event through to
 * the Dart side. The share tests check the chooser intents and the rule that the result manager
 * holds one pending share at a time.
 */
package dev.quanevel.fcc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;

import app.channel.PluginHandler;
import app.handlers.PlatformHandler;
import channel.StandardCodec;
import errors.ChannelException;
import sensors.SensorsPlugin;
import sharing.ShareResultManager;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

/** The sensors and share plugins as MainActivity registers them. */
@RunWith(RobolectricTestRunner.class)
public class PluginTest {
    /**
     * Prefix shared by the sensors method channel and the per-sensor event channels; each test
     * appends "method" or a sensor name such as "gyroscope".
     */
    private static final String SENSORS = "dev.fluttercommunity.plus/sensors/";
    private static final String SHARE = "dev.fluttercommunity.plus/share";

    /**
     * Looks up the handler registered for a channel name and unwraps its primary object. A channel
     * with no handler gives null from the map, so reading primary throws NullPointerException.
     */
    private static Object handlerOf(Device device, String channel) {
        return ((PlatformHandler) device.messenger.handlers.get(channel)).primary;
    }

    @Test
    public void samplingPeriodReRegistersListeningSensor() throws Exception {
        // The shadow sensor manager starts with no sensors, so the gyroscope is added for the
        // listen call to find.
        SensorManager manager = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        ShadowSensorManager sensors = shadowOf(manager);
        Sensor gyroscope = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
        sensors.addSensor(gyroscope);
        Device device = new Device();
        // The plugin is reached through the method channel's PluginHandler, so the test can read
        // its stream handlers' fields directly.
        SensorsPlugin plugin = (SensorsPlugin) ((PluginHandler) handlerOf(device, SENSORS + "method")).getTarget();
        List<Object> readings = new ArrayList<>();
        // Acts as the Dart side of the gyroscope event channel: each envelope is decoded and
        // collected, so readings gets one list per sensor event.
        device.messenger.setDartHandler(SENSORS + "gyroscope", (message, reply) -> readings.add(StandardCodec.INSTANCE.decodeEnvelope(message)));
        // Starts only the gyroscope stream, so the period changes below meet one registered
        // listener and one idle stream.
        device.call(SENSORS + "gyroscope", "listen", null);

        // Both setters answer null. The listening gyroscope is registered again with the new
        // period, and the single listener left confirms no duplicate. The idle accelerometer only
        // stores its period and gains no listener.
        assertNull(device.call(SENSORS + "method", "setGyroscopeSamplingPeriod", 20000));
        assertNull(device.call(SENSORS + "method", "setAccelerationSamplingPeriod", 5000));
        assertEquals(20000, plugin.gyroscopeStreamHandler.samplingPeriod);
        assertTrue(sensors.hasListener(plugin.gyroscopeStreamHandler.sensorEventListener, gyroscope));
        assertEquals(5000, plugin.accelerometerStreamHandler.samplingPeriod);
        assertNull(plugin.accelerometerStreamHandler.sensorEventListener);
        assertEquals(1, sensors.getListeners().size());
        // A setter name the plugin doesn't handle answers Device.NOT_IMPLEMENTED rather than
        // throwing.
        assertEquals(Device.NOT_IMPLEMENTED, device.call(SENSORS + "method", "setCompassSamplingPeriod", 1));

        // The floats 1, 2, 3 reach Dart as the doubles 1.0, 2.0, 3.0, so the listener still
        // forwards events after being registered again.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(gyroscope)
                .setValues(new float[]{1, 2, 3}).build());
        assertEquals(Collections.singletonList(Arrays.asList(1.0, 2.0, 3.0)), readings);
        // cancel removes the only listener, which leaves the shadow manager empty.
        device.call(SENSORS + "gyroscope", "cancel", null);
        assertTrue(sensors.getListeners().isEmpty());
    }

    @Test
    public void shareSendsChooserAndAnswersChosenTarget() throws Exception {
        Device device = new Device();
        // The share call answers with the flattened component name of Device.SHARE_TARGET, the
        // target picked in the chooser.
        Object chosen = device.call(SHARE, "share", Map.of("text", "hello", "subject", "greeting"));
        assertEquals(Device.SHARE_TARGET.flattenToString(), chosen);
        // The started activity is the chooser; the actual send intent travels inside it as
        // EXTRA_INTENT.
        Intent send = shadowOf(device.activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("hello", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("greeting", send.getStringExtra(Intent.EXTRA_SUBJECT));

        // Two paths give ACTION_SEND_MULTIPLE with one file Uri per path, in the order given.
        device.call(SHARE, "shareFiles", Map.of("paths", List.of("/tmp/a.txt", "/tmp/b.png")));
        Intent files = shadowOf(device.activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, files.getAction());
        assertEquals(List.of(Uri.parse("file:///tmp/a.txt"), Uri.parse("file:///tmp/b.png")),
                files.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri.class));
    }

    @Test
    public void secondShareAnswersFirstUnavailableAndFailedShareFreesManager() throws Exception {
        Device device = new Device();
        ByteBuffer[] first = new ByteBuffer[1];
        // The first share is dispatched raw with its own reply, so it is still pending when the
        // second share arrives. It is then answered with the unavailable string as a plain value,
        // not as an error.
        device.messenger.dispatch(SHARE, StandardCodec.INSTANCE.encodeCall("share", Map.of("text", "one")), reply -> first[0] = reply);
        device.call(SHARE, "share", Map.of("text", "two"));
        assertEquals("dev.fluttercommunity.plus/share/unavailable", StandardCodec.INSTANCE.decodeEnvelope(first[0]));

        // A share with no text fails. Afterwards the manager is available again and holds no
        // pending result, so a failed share does not block the next one.
        assertThrows(ChannelException.class, () -> device.call(SHARE, "share", Map.of("subject", "no text")));
        ShareResultManager manager = (ShareResultManager) ((PlatformHandler) handlerOf(device, SHARE)).secondary;
        assertTrue(manager.available.get());
        assertSame(null, manager.pendingResult);
    }
}
