/*
 * Runs the app interactively. main runs this class's single test through JUnit, and that test
 * builds a Device, reads commands from standard input until it ends, and prints one outcome per
 * command on standard output. Key commands print the key event messages Dart received for that
 * key. Other lines become method calls, whose JSON arguments are converted to Java maps, lists and
 * byte arrays when the channel uses the standard codec. Successful replies are turned back into
 * JSON for printing.
 */
package dev.quanevel.fcc;

import android.view.KeyEvent;

import channel.StandardCodec;
import device.LocalDocumentsProvider;
import errors.ChannelException;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: MainActivity under Robolectric, with the Dart side reading one call a line from standard input:
 * "CHANNEL METHOD [JSON arguments]", or "key down|up KEYCODE". On a standard codec channel a string "bytes:TEXT"
 * is the UTF-8 bytes of TEXT.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    public static void main(String[] args) {
        // Each failure prints its trace, and the exit status is 0 only when the test passed.
        Result result = new JUnitCore().run(Launcher.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Device device = new Device();
        System.out.println("started " + device.activity.getComponentName().flattenToShortString() + "; documents in "
                + LocalDocumentsProvider.root().getAbsolutePath());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            // Splitting into at most three parts keeps any spaces inside the JSON arguments
            // intact.
            String[] parts = line.trim().split("\\s+", 3);
            // Blank lines and lines starting with # are skipped.
            if (parts[0].isEmpty() || parts[0].startsWith("#")) {
                continue;
            }
            try {
                if (parts[0].equals("key")) {
                    // The count taken before the key marks where this key's events begin, so only
                    // newly received messages are printed.
                    int events = device.keyEvents.size();
                    // Any action word other than up counts as down. A missing key code throws, and
                    // the generic catch below reports it.
                    device.key(parts[1].equals("up") ? KeyEvent.ACTION_UP : KeyEvent.ACTION_DOWN, Integer.parseInt(parts[2]));
                    for (Object event : device.keyEvents.subList(events, device.keyEvents.size())) {
                        System.out.println("dart got flutter/keyevent " + event + ", answered handled=" + device.handlesKeys);
                    }
                    continue;
                }
                // JSONTokener.nextValue parses a single value, so text after it is ignored and an
                // unquoted word is read as a string or number.
                Object arguments = parts.length > 2 ? new JSONTokener(parts[2]).nextValue() : null;
                // Only standard codec channels get conversion; other channels receive the org.json
                // values exactly as parsed.
                if (device.codecOf(parts[0]) == StandardCodec.INSTANCE) {
                    arguments = toJava(arguments);
                }
                Object value = device.call(parts[0], parts[1], arguments);
                System.out.println(value == Device.NOT_IMPLEMENTED ? "not implemented" : "success " + toJson(value));
            } catch (ChannelException e) {
                System.out.println("error " + e.code + ": " + e.getMessage());
            } catch (Exception e) {
                System.out.println("failed: " + e);
            }
        }
    }

    /**
     * Rebuilds maps and lists recursively, with map keys turned into strings through
     * String.valueOf. All other values go through JSONObject.wrap.
     */
    private static Object toJson(Object value) throws Exception {
        if (value instanceof Map) {
            JSONObject object = new JSONObject();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                object.put(String.valueOf(entry.getKey()), toJson(entry.getValue()));
            }
            return object;
        }
        if (value instanceof List) {
            JSONArray array = new JSONArray();
            for (Object item : (List<?>) value) {
                array.put(toJson(item));
            }
            return array;
        }
        return JSONObject.wrap(value);
    }

    /**
     * Recursively turns org.json values into Java maps and lists, maps JSONObject.NULL to null,
     * and turns strings prefixed with bytes: into byte arrays. All other values pass through
     * unchanged.
     */
    private static Object toJava(Object json) throws Exception {
        if (json instanceof JSONObject) {
            Map<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = ((JSONObject) json).keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, toJava(((JSONObject) json).get(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) json).length(); i++) {
                list.add(toJava(((JSONArray) json).get(i)));
            }
            return list;
        }
        if (json instanceof String && ((String) json).startsWith("bytes:")) {
            // substring(6) drops the six-character prefix, so bytes:hi yields the two UTF-8 bytes
            // 104 and 105.
            return ((String) json).substring(6).getBytes(StandardCharsets.UTF_8);
        }
        return json == JSONObject.NULL ? null : json;
    }
}
