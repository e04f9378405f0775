/*
 * Runs the app's Storage Access Framework calls on MainActivity.SAF_CHANNEL against a documents
 * provider whose written files appear in a temporary folder. setUp names that folder through the
 * fcc.documents property, builds a Device and picks a tree. Every call then carries the tree uri
 * as localStorageUri through arguments. The tests cover the picker's answers and errors, files
 * written under the tree, replacement of files with the same name, and the error codes for missing
 * arguments or a missing folder.
 */
package dev.quanevel.fcc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.UriPermission;
import android.net.Uri;
import android.provider.DocumentsContract;

import app.handlers.PlatformHandler;

import channel.StandardCodec;
import errors.ChannelException;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app's Storage Access Framework jobs on its channel, against the device's documents provider. */
@RunWith(RobolectricTestRunner.class)
public class SafTest {
    private static final String SAF = MainActivity.SAF_CHANNEL;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Folder the written files are read back from; document id "root/s1" ends up as documents/s1.
     */
    private File documents;
    private Device device;
    /**
     * Tree uri answered by the picker in setUp. missingArgumentsOrUnwritableTreeFail reassigns it,
     * so later arguments calls carry the new tree.
     */
    private String tree;

    @Before
    public void setUp() throws Exception {
        documents = folder.newFolder("documents");
        // Set before any channel call, so what the provider writes lands in the folder that read
        // checks.
        System.setProperty("fcc.documents", documents.getPath());
        device = new Device();
        tree = (String) device.call(SAF, "chooseSafDirectory", null);
    }

    /**
     * Builds call arguments: localStorageUri is always the current tree, followed by alternating
     * key/value pairs. For example, arguments("fileName", "x") gives {localStorageUri: tree,
     * fileName: "x"}. An odd count throws ArrayIndexOutOfBoundsException, and a repeated key
     * overwrites the earlier value.
     */
    private Map<String, Object> arguments(Object... pairs) {
        Map<String, Object> map = new HashMap<>();
        map.put("localStorageUri", tree);
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return map;
    }

    /**
     * Reads a file under the documents folder as UTF-8, for comparison with what went through the
     * channel.
     */
    private String read(String path) throws Exception {
        return new String(Files.readAllBytes(new File(documents, path).toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void choosingFolderAnswersTreeAndPersistsGrant() {
        // The tree uri answered by the picker is also the uri of the persisted grant, which holds
        // both read and write permission.
        assertEquals("content://device.documents/tree/root", tree);
        UriPermission grant = device.activity.getContentResolver().getPersistedUriPermissions().get(0);
        assertEquals(tree, grant.getUri().toString());
        assertTrue(grant.isReadPermission() && grant.isWritePermission());
    }

    @Test
    public void pickerCancelledFailedOrBusy() throws Exception {
        // A cancelled picker answers null, not an error.
        device.pickerResult = Activity.RESULT_CANCELED;
        assertNull(device.call(SAF, "chooseSafDirectory", null));

        // Both raw dispatches below write into first, so it ends up holding whichever reply came
        // last. While a picker is open, another call fails with SAF_PICKER_IN_PROGRESS.
        ByteBuffer[] first = new ByteBuffer[1];
        device.messenger.dispatch(SAF, StandardCodec.INSTANCE.encodeCall("chooseSafDirectory", null), reply -> first[0] = reply);
        ChannelException busy = assertThrows(ChannelException.class, () -> device.call(SAF, "chooseSafDirectory", null));
        assertEquals("SAF_PICKER_IN_PROGRESS", busy.code);

        device.messenger.dispatch(SAF, StandardCodec.INSTANCE.encodeCall("chooseSafDirectory", null), reply -> first[0] = reply);
        // The picker is started for result with ACTION_OPEN_DOCUMENT_TREE. Answering RESULT_OK
        // with an Intent that carries no uri ends in SAF_PICKER_FAILED.
        Intent picker = shadowOf(device.activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        shadowOf(device.activity).receiveResult(picker, Activity.RESULT_OK, new Intent());
        ChannelException failed = assertThrows(ChannelException.class, () -> StandardCodec.INSTANCE.decodeEnvelope(first[0]));
        assertEquals("SAF_PICKER_FAILED", failed.code);
    }

    @Test
    public void deliveringSessionWritesPayloadAndMediaAndReplacesPayload() throws Exception {
        // The media files sit outside the documents folder and are copied into the session folder
        // under their own names, including "notes", which has no extension.
        File photo = folder.newFile("photo.jpg");
        Files.write(photo.toPath(), new byte[]{(byte) 0xff, (byte) 0xd8, 0, 1});
        File notes = folder.newFile("notes");
        Files.write(notes.toPath(), "some notes".getBytes(StandardCharsets.UTF_8));
        // Delivery answers the document uri of the session folder: tree + "/document/root%2Fs1",
        // which is document id "root/s1" with its slash encoded.
        Object uri = device.call(SAF, "deliverToSafDirectory", arguments("sessionId", "s1", "payloadJson", "{\"v\":1}",
                "mediaPaths", Arrays.asList(photo.getPath(), notes.getPath())));
        assertEquals(tree + "/document/root%2Fs1", uri);
        assertEquals("{\"v\":1}", read("s1/payload.json"));
        assertArrayEquals(Files.readAllBytes(photo.toPath()), Files.readAllBytes(new File(documents, "s1/photo.jpg").toPath()));
        assertEquals("some notes", read("s1/notes"));

        // Delivering the same session again answers the same uri and replaces payload.json. The
        // documents folder still holds only s1, so no second session folder is made.
        assertEquals(uri, device.call(SAF, "deliverToSafDirectory", arguments("sessionId", "s1", "payloadJson", "{\"v\":2}")));
        assertEquals("{\"v\":2}", read("s1/payload.json"));
        assertArrayEquals(new String[]{"s1"}, documents.list());
    }

    @Test
    public void exportingWritesBytesReplacingFileOfSameName() throws Exception {
        // The export answers the document uri of root/export.csv; mimeType is optional, as this
        // first call leaves it out.
        Object uri = device.call(SAF, "writeExportFileToSafDirectory", arguments("fileName", "export.csv", "bytes",
                "a,b".getBytes(StandardCharsets.UTF_8)));
        assertEquals(tree + "/document/root%2Fexport.csv", uri);
        device.call(SAF, "writeExportFileToSafDirectory", arguments("fileName", "export.csv", "mimeType", "text/csv",
                "bytes", "c".getBytes(StandardCharsets.UTF_8)));
        // The second write with the same name replaces the contents rather than adding a file
        // beside it.
        assertEquals("c", read("export.csv"));
        assertArrayEquals(new String[]{"export.csv"}, documents.list());
    }

    @Test
    public void missingArgumentsOrUnwritableTreeFail() {
        // A delivery without sessionId fails with SAF_DELIVERY_FAILED and the message "Missing
        // sessionId".
        ChannelException missing = assertThrows(ChannelException.class,
                () -> device.call(SAF, "deliverToSafDirectory", arguments("payloadJson", "{}")));
        assertEquals("SAF_DELIVERY_FAILED", missing.code);
        assertEquals("Missing sessionId", missing.getMessage());
        // Reassigning tree points every later arguments call at "root/missing", a folder that is
        // never created. Delivery there fails with the same code.
        tree = "content://device.documents/tree/root%2Fmissing";
        assertEquals("SAF_DELIVERY_FAILED", assertThrows(ChannelException.class, () -> device.call(SAF,
                "deliverToSafDirectory", arguments("sessionId", "s1", "payloadJson", "{}"))).code);
        // An export without bytes fails with SAF_EXPORT_FAILED and the message "Missing bytes".
        ChannelException export = assertThrows(ChannelException.class,
                () -> device.call(SAF, "writeExportFileToSafDirectory", arguments("fileName", "x")));
        assertEquals("SAF_EXPORT_FAILED", export.code);
        assertEquals("Missing bytes", export.getMessage());

        // Calling writePayloadJson directly for a document in the missing folder returns without
        // throwing and creates no folder.
        device.activity.writePayloadJson(new PlatformHandler(device.activity,
                DocumentsContract.buildDocumentUriUsingTree(Uri.parse(tree), "root/missing"), 27, false), "{}");
        assertFalse(new File(documents, "missing").exists());
    }
}
