/*
 * Drives the engine's JSON system channels (platform, textinput, localization, processtext,
 * keyboard and settings) through a Device. Each test checks the effect on the Robolectric
 * activity, window, input method manager or package manager. Bad arguments surface as
 * ChannelException, and methods a channel doesn't handle answer Device.NOT_IMPLEMENTED. The last
 * two tests build reply handlers directly, to check how a Dart reply empties a settings queue and
 * how a key-event reply is read as handled or not.
 */
package dev.quanevel.fcc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import app.channel.PluginHandler;
import app.handlers.PlatformHandler;
import channel.JsonMessageCodec;
import core.BasicChannel;
import core.Tuple;
import errors.ChannelException;
import messaging.Messenger;
import platform.ConfigEntry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The engine's system channels as the host activity binds them. */
@RunWith(RobolectricTestRunner.class)
public class SystemChannelTest {
    private Device device;

    @Before
    public void setUp() {
        device = new Device();
    }

    @Test
    public void platformChannelAppliesOverlaysAndStyleAndReportsParseErrors() throws Exception {
        // Enabling only the top overlay sets SYSTEM_UI_FLAG_HIDE_NAVIGATION and leaves
        // SYSTEM_UI_FLAG_FULLSCREEN clear, so the mask keeps just the first flag.
        device.call("flutter/platform", "SystemChrome.setEnabledSystemUIOverlays", new JSONArray().put("SystemUiOverlay.top"));
        int flags = device.activity.getWindow().getDecorView().getSystemUiVisibility();
        assertEquals(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION, flags & (View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN));
        // The status bar color given as the int 0xff112233 reaches the window unchanged.
        device.call("flutter/platform", "SystemChrome.setSystemUIOverlayStyle",
                new JSONObject().put("statusBarColor", 0xff112233).put("statusBarIconBrightness", "Brightness.dark"));
        assertEquals(0xff112233, device.activity.getWindow().getStatusBarColor());
        // An unknown overlay name and an unknown brightness value both fail rather than being
        // ignored.
        assertThrows(ChannelException.class, () -> device.call("flutter/platform",
                "SystemChrome.setEnabledSystemUIOverlays", new JSONArray().put("SystemUiOverlay.left")));
        assertThrows(ChannelException.class, () -> device.call("flutter/platform",
                "SystemChrome.setSystemUIOverlayStyle", new JSONObject().put("systemNavigationBarIconBrightness", "dim")));
        // A method this channel doesn't handle answers Device.NOT_IMPLEMENTED.
        assertEquals(Device.NOT_IMPLEMENTED, device.call("flutter/platform", "SystemSound.play", null));
    }

    @Test
    public void textInputShowsHidesAndEchoesEditingState() throws Exception {
        InputMethodManager manager = device.activity.getSystemService(InputMethodManager.class);
        // show and hide switch the soft keyboard on and off, as seen by the shadow input method
        // manager.
        device.call("flutter/textinput", "TextInput.show", null);
        assertTrue(shadowOf(manager).isSoftInputVisible());
        device.call("flutter/textinput", "TextInput.hide", null);
        assertFalse(shadowOf(manager).isSoftInputVisible());
        // setEditingState answers the editing state, with text, selection and the -1 composing
        // values kept as given.
        JSONObject state = new JSONObject().put("text", "ab").put("selectionBase", 1).put("selectionExtent", 2)
                .put("composingBase", -1).put("composingExtent", -1);
        JSONObject echoed = (JSONObject) device.call("flutter/textinput", "TextInput.setEditingState", state);
        assertEquals("ab", echoed.getString("text"));
        assertEquals(2, echoed.getInt("selectionExtent"));
        assertEquals(-1, echoed.getInt("composingBase"));
    }

    @Test
    public void localizationAnswersStringResourceOrNull() throws Exception {
        // The key names a string resource: app_name answers "fcc", and an unknown key answers null
        // rather than an error.
        assertEquals("fcc", device.call("flutter/localization", "Localization.getStringResource", new JSONObject().put("key", "app_name")));
        assertNull(device.call("flutter/localization", "Localization.getStringResource", new JSONObject().put("key", "none")));
    }

    @Test
    public void processTextListsTextActivities() throws Exception {
        // Registers one activity that resolves ACTION_PROCESS_TEXT for text/plain. The query
        // answers a map from the activity's class name to its label.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "device.translate";
        info.activityInfo.name = "device.translate.Translate";
        info.nonLocalizedLabel = "Translate";
        shadowOf(device.activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_PROCESS_TEXT).setType("text/plain"), info);
        assertEquals(Collections.singletonMap("device.translate.Translate", "Translate"),
                device.call("flutter/processtext", "ProcessText.queryTextActions", null));
    }

    @Test
    public void keyEventsReachDartAndKeyboardStateKeepsPressedKeys() throws Exception {
        // While A is down, the keyboard state holds one entry, KEYCODE_A to KEYCODE_A, with both
        // as longs. The event also reaches Dart as a keydown JSON message carrying its keyCode.
        device.key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A);
        assertEquals(Collections.singletonMap((long) KeyEvent.KEYCODE_A, (long) KeyEvent.KEYCODE_A),
                device.call("flutter/keyboard", "getKeyboardState", null));
        JSONObject event = (JSONObject) device.keyEvents.get(0);
        assertEquals("keydown", event.getString("type"));
        assertEquals(KeyEvent.KEYCODE_A, event.getInt("keyCode"));
        device.key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A);
        assertTrue(((Map<?, ?>) device.call("flutter/keyboard", "getKeyboardState", null)).isEmpty());
    }

    @Test
    public void settingsReplyRemovesItsEntry() {
        // Uses a messenger of its own, so the device's activity settings queue stays untouched and
        // empty.
        Messenger messenger = new Messenger();
        ConcurrentLinkedQueue<Object> queue = new ConcurrentLinkedQueue<>();
        ConfigEntry entry = new ConfigEntry(1);
        queue.add(entry);
        new BasicChannel(messenger, "flutter/settings", JsonMessageCodec.INSTANCE)
                .send(new JSONObject(), new PlatformHandler(14, new Tuple(queue), entry));
        assertEquals(1, queue.size());
        messenger.setDartHandler("flutter/settings", (message, reply) -> reply.reply(null));
        assertTrue(queue.isEmpty());
        assertTrue(device.activity.getSettingsQueue().isEmpty());
    }

    @Test
    public void keyEventReplyTellsWhetherDartHandledIt() throws Exception {
        List<Boolean> handled = new ArrayList<>();
        // Only a reply object with "handled": true reports true; false, null and an object without
        // "handled" all report false.
        PluginHandler reply = new PluginHandler(0, new PluginHandler(0, (keyevents.KeyEventCallback) handled::add));
        reply.reply(new JSONObject().put("handled", true));
        reply.reply(new JSONObject().put("handled", false));
        reply.reply(null);
        reply.reply(new JSONObject().put("other", 1));
        assertEquals(List.of(true, false, false, false), handled);
    }
}
