/*
 * Checks the channel layer on its own. A method call is encoded by a codec, dispatched through
 * Messenger to a handler, and the reply envelope is decoded back. The tests also cover the byte
 * layout the standard codec writes and how PlatformHandler reads arguments from maps and JSON.
 * Replies are captured by lambdas that store the reply buffer in one-element arrays, which relies
 * on dispatch answering before it returns.
 */
package dev.quanevel.fcc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import app.handlers.PlatformHandler;
import channel.JsonCodec;
import channel.JsonMessageCodec;
import channel.PlatformChannel;
import channel.StandardCodec;
import core.BasicChannel;
import errors.ChannelException;
import errors.CodecException;
import messaging.Messenger;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The engine's channel machinery: method and message channel dispatch, codecs, call arguments. */
@RunWith(RobolectricTestRunner.class)
public class ChannelTest {
    @Test
    public void methodCallRoundTripsThroughStandardCodec() throws Exception {
        // A method the SAF channel does not handle is answered with no envelope, which Device.call
        // reports as NOT_IMPLEMENTED.
        Device device = new Device();
        assertEquals(Device.NOT_IMPLEMENTED, device.call(MainActivity.SAF_CHANNEL, "unknownMethod", null));
        new PlatformChannel(device.messenger, "echo", StandardCodec.INSTANCE)
                .setHandler((call, result) -> result.success(Arrays.asList(call.primary, call.secondary)));
        // The arguments cover each value kind: a long beyond int range, a 300-character non-ASCII
        // string, bytes, and an explicit null entry. The echo therefore checks the typing and
        // length handling of each kind.
        Map<String, Object> arguments = new HashMap<>();
        arguments.put("int", 7);
        arguments.put("long", 1L << 40);
        arguments.put("double", 2.5);
        arguments.put("string", "é".repeat(300));
        arguments.put("bytes", new byte[]{1, 2, 3});
        arguments.put("null", null);
        arguments.put("bool", true);
        arguments.put("list", Arrays.asList(false, "two"));
        List<?> echoed = (List<?>) device.call("echo", "m", arguments);
        assertEquals("m", echoed.get(0));
        Map<?, ?> back = (Map<?, ?>) echoed.get(1);
        // Map.equals compares byte arrays by identity, so the bytes are removed and checked with
        // assertArrayEquals before the rest of the map is compared.
        assertArrayEquals(new byte[]{1, 2, 3}, (byte[]) back.remove("bytes"));
        arguments.remove("bytes");
        assertEquals(arguments, back);
    }

    @Test
    public void failingHandlerAnswersErrorEnvelopeWithStackTrace() {
        Messenger messenger = new Messenger();
        // A throwing handler is expected to yield an error envelope with code error, the exception
        // message, and a stack trace as details.
        new PlatformChannel(messenger, "json", JsonCodec.INSTANCE).setHandler((call, result) -> {
            throw new IllegalStateException("boom");
        });
        ByteBuffer[] reply = new ByteBuffer[1];
        messenger.dispatch("json", JsonCodec.INSTANCE.encodeCall("m", null), answer -> reply[0] = answer);
        ChannelException error = assertThrows(ChannelException.class, () -> JsonCodec.INSTANCE.decodeEnvelope(reply[0]));
        assertEquals("error", error.code);
        assertEquals("boom", error.getMessage());
        assertTrue(((String) error.details).contains("IllegalStateException"));
    }

    @Test
    public void basicChannelRepliesAndAnswersNullWhenHandlerThrows() {
        Messenger messenger = new Messenger();
        BasicChannel channel = new BasicChannel(messenger, "basic", JsonMessageCodec.INSTANCE);
        channel.setMessageHandler((message, reply) -> reply.reply(Collections.singletonMap("got", message)));
        // Starting from a non-null sentinel proves that the later null really came from a reply.
        Object[] reply = {"none"};
        messenger.dispatch("basic", JsonMessageCodec.INSTANCE.encode("hi"), answer -> reply[0] = answer);
        assertEquals("hi", ((JSONObject) JsonMessageCodec.INSTANCE.decode((ByteBuffer) reply[0])).optString("got"));
        channel.setMessageHandler((message, answer) -> {
            throw new IllegalStateException("boom");
        });
        messenger.dispatch("basic", JsonMessageCodec.INSTANCE.encode("hi"), answer -> reply[0] = answer);
        // A throwing message handler is expected to reply with null rather than leave the sender
        // unanswered.
        assertNull(reply[0]);
    }

    @Test
    public void standardCodecSizesAlignmentAndCorruptMessages() {
        StandardCodec codec = StandardCodec.INSTANCE;
        // For 300 characters, the expected layout is type byte 7, then 254, then the length 300 as
        // a two-byte short.
        ByteBuffer encoded = codec.encode("x".repeat(300));
        assertEquals(7, encoded.get(0));
        assertEquals((byte) 254, encoded.get(1));
        assertEquals(300, encoded.getShort(2));
        // 70000 characters no longer fit a short, which tops out at 65535, so the expected length
        // marker is 255, and the string must still round-trip.
        String large = "y".repeat(70000);
        assertEquals((byte) 255, codec.encode(large).get(1));
        assertEquals(large, codec.decode(codec.encode(large)));
        // A one-element double list is expected to be padded so the double starts at offset 8,
        // giving 16 bytes in all.
        ByteBuffer doubles = codec.encode(Arrays.asList(1.5));
        assertEquals(16, doubles.remaining());
        assertEquals(1.5, doubles.getDouble(8), 0);
        assertEquals(Arrays.asList(1.5), codec.decode(doubles));
        // Each malformed buffer is expected to throw CodecException rather than return a partial
        // value. For example, {7, 3, 'a'} declares a three-byte string but carries only one byte.
        assertThrows(CodecException.class, () -> codec.decode(ByteBuffer.wrap(new byte[]{5})));
        assertThrows(CodecException.class, () -> codec.decode(ByteBuffer.wrap(new byte[]{7, 3, 'a'})));
        assertThrows(CodecException.class, () -> codec.decode(ByteBuffer.wrap(new byte[]{0, 0})));
        assertThrows(CodecException.class, () -> codec.decodeEnvelope(ByteBuffer.wrap(new byte[]{2, 0})));
    }

    @Test
    public void argumentReadsMapsAndJsonObjects() throws Exception {
        // argument is expected to read a key from a Map or a JSONObject, and to give null for a
        // missing key or for arguments of any other type.
        assertEquals(1, new PlatformHandler("m", Collections.singletonMap("a", 1), 20, false).argument("a"));
        assertEquals(2, new PlatformHandler("m", new JSONObject().put("a", 2), 20, false).argument("a"));
        assertNull(new PlatformHandler("m", new JSONObject(), 20, false).argument("a"));
        assertNull(new PlatformHandler("m", "text", 20, false).argument("a"));
    }
}
