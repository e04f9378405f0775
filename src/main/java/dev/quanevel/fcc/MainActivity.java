/*
 * Hosts the app's engine activity and implements export into a storage-access-framework directory.
 * configureChannels wires the SAF handler and the share and sensor plugins onto the messenger.
 * onActivityResult completes a pending directory pick by persisting the grant and returning the
 * tree URI string, the kind of string openWritableTree accepts. openWritableTree turns that string
 * into a PlatformHandler whose primary is this activity and whose secondary is the document Uri,
 * after checking existence and write support. createSafFile, copyFileToSaf and writePayloadJson
 * all rely on that primary/secondary pairing to create documents and stream bytes into them.
 */
package dev.quanevel.fcc;

import logging.Logger;

import util.Closeables;
import util.CursorUtils;
import util.StreamUtils;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;

import app.channel.PickerCallback;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.util.Locale;

import diagnostics.Logs;

import embedding.BaseActivity;

import app.channel.PluginHandler;
import app.handlers.PlatformHandler;

import channel.PlatformChannel;
import channel.StandardCodec;

import messaging.Messenger;

import sensors.SensorsPlugin;

import share.Sharer;

import sharing.ShareResultManager;

import text.CharsetConstants;

public final class MainActivity extends BaseActivity {
    public static final int NO_FLAGS = 0;
    public static final String SAF_CHANNEL = "dev.quanevel.fcc/saf";
    /**
     * Callback waiting for the directory-picker result; onActivityResult takes it, clears it and
     * answers it once.
     */
    public PickerCallback pendingPicker;

    /** Registers the SAF handler and the plugins on the engine's messenger at start. */
    @Override  // embedding.BaseActivity
    protected void configureChannels(Messenger messenger) {
        new PlatformChannel(messenger, SAF_CHANNEL, StandardCodec.INSTANCE).setHandler(new PluginHandler(0, this));
        new SensorsPlugin(this, messenger);
        // The same ShareResultManager instance is both an activity-result listener and the share
        // handler's argument, so both sides see one shared object.
        ShareResultManager shareResults = new ShareResultManager();
        addActivityResultListener(shareResults);
        new PlatformChannel(messenger, "dev.fluttercommunity.plus/share", StandardCodec.INSTANCE)
                .setHandler(new PlatformHandler(new Sharer(this), shareResults));
    }

    /**
     * Replaces any child of parent with the same name: the old document is deleted first, with
     * delete failures ignored, then a new one is created under parent's Uri. Returns a handler
     * pairing the activity with the new Uri, or logs and returns null when creation throws or
     * yields no Uri. The casts require parent's primary to be a MainActivity and its secondary a
     * Uri.
     */
    public static PlatformHandler createSafFile(PlatformHandler parent, String name, String mimeType) {
        PlatformHandler existing = parent.findChildDocument(name);
        if(existing != null) {
            try {
                DocumentsContract.deleteDocument(((MainActivity) existing.primary).getContentResolver(), (Uri) existing.secondary);
            }
            catch(Exception unused) {
            }
        }

        Context context = (MainActivity) parent.primary;
        Uri parentUri = (Uri) parent.secondary;
        Uri createdUri = null;
        try {
            createdUri = DocumentsContract.createDocument(context.getContentResolver(), parentUri, mimeType, name);
        }
        catch(Exception unused) {
        }

        PlatformHandler created;
        if(createdUri == null) {
            created = null;
        }
        else {
            created = new PlatformHandler(context, createdUri, 27, false);
        }

        if(created != null) {
            return created;
        }

        Logger.error("Unable to create SAF file: " + name);
        return null;
    }

    /**
     * Copies a local file into the SAF directory under its own name, with a MIME type taken from
     * its extension. Paths that do not exist or are directories are skipped silently. A failed
     * create or a null output stream throws IllegalStateException, and checked IO errors are
     * rethrown unchecked through sneakyThrow.
     */
    public final void copyFileToSaf(PlatformHandler parent, String path) {
        try {
            File source = new File(path);
            if(source.exists()) {
                if(source.isFile()) {
                    String name = source.getName();
                    String extension = "";
                    // A name with no dot gets an empty extension and so the octet-stream type;
                    // "Report.PDF" gives "pdf".
                    int dotIndex = name.lastIndexOf('.', name.length() - 1);
                    if(dotIndex != -1) {
                        extension = name.substring(dotIndex + 1, name.length());
                    }

                    // Locale.ROOT keeps the lowercasing independent of the device locale, for
                    // example the Turkish dotless i.
                    extension = extension.toLowerCase(Locale.ROOT);
                    String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                    if(mimeType == null) {
                        mimeType = "application/octet-stream";
                    }

                    // Any same-named file already in parent is deleted here before the copy.
                    PlatformHandler target = createSafFile(parent, name, mimeType);
                    if(target == null) {
                        throw new IllegalStateException("Unable to create SAF file: " + name);
                    }

                    FileInputStream input = new FileInputStream(source);
                    try {
                        OutputStream output = this.getContentResolver().openOutputStream((Uri) target.secondary, "w");
                        if(output == null) {
                            throw new IllegalStateException("Unable to open SAF output stream for " + name);
                        }

                        try {
                            StreamUtils.copy(input, output);
                        }
                        catch(Throwable copyError) {
                            // The output is closed with any close error attached as suppressed, so
                            // the copy error stays the one that is thrown.
                            Closeables.closeSuppressed(output, copyError);
                            throw copyError;
                        }

                        // Output closes before input, the reverse of the order they were opened.
                        output.close();
                    }
                    catch(Throwable error) {
                        Closeables.closeSuppressed(input, error);
                        throw error;
                    }

                    input.close();
                }
            }
        }
        catch(Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Resolves a tree URI string to a handler for its directory. The handler is returned only when
     * the document exists, is a directory, the app holds write permission, and the provider flags
     * allow writing. Otherwise a warning is logged and null is returned.
     */
    public final PlatformHandler openWritableTree(String treeUriString) {
        Uri treeUri = Uri.parse(treeUriString);
        String documentId = DocumentsContract.getTreeDocumentId(treeUri);
        // A URI that already names a document inside the tree uses that document's id instead of
        // the tree root, so a picked subdirectory keeps pointing at itself.
        if(DocumentsContract.isDocumentUri(this, treeUri)) {
            documentId = DocumentsContract.getDocumentId(treeUri);
        }

        Uri documentUri = DocumentsContract.buildDocumentUriUsingTree(treeUri, documentId);
        PlatformHandler tree = new PlatformHandler(this, documentUri, 27, false);
        ContentResolver resolver = this.getContentResolver();
        Cursor cursor = null;
        boolean exists;
        try {
            // Existence means the query returns at least one row; any exception from the query or
            // the count counts as missing.
            cursor = resolver.query(documentUri, new String[]{"document_id"}, null, null, null);
            exists = cursor.getCount() > 0;
        }
        catch(Exception e) {
            Log.w("DocumentFile", "Failed query: " + e);
            exists = false;
        }
        finally {
            CursorUtils.closeCursor(cursor);
        }

        if(exists && DocumentsContract.Document.MIME_TYPE_DIR.equals(CursorUtils.queryString((MainActivity) tree.primary, (Uri) tree.secondary, "mime_type"))) {
            MainActivity activity = (MainActivity) tree.primary;
            Uri uri = (Uri) tree.secondary;
            boolean writable = false;
            // The flag check runs only with a caller or self write grant on the URI; without one,
            // writable stays false.
            if(activity.checkCallingOrSelfUriPermission(uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION) == PackageManager.PERMISSION_GRANTED) {
                String mimeType = CursorUtils.queryString(activity, uri, "mime_type");
                ContentResolver flagsResolver = activity.getContentResolver();
                cursor = null;
                // When the flags query fails or the column is null, flags stay 0; with no support
                // bit set, the directory counts as not writable.
                long flags = 0;
                try {
                    cursor = flagsResolver.query(uri, new String[]{"flags"}, null, null, null);
                    if(cursor.moveToFirst() && !cursor.isNull(0)) {
                        flags = cursor.getLong(0);
                    }
                }
                catch(Exception e) {
                    Log.w("DocumentFile", "Failed query: " + e);
                }
                finally {
                    CursorUtils.closeCursor(cursor);
                }

                // Only the low 32 bits are tested, which is where the int flag constants lie.
                int flagBits = (int) flags;
                // Writable when delete, create in directory or write is supported
                if(TextUtils.isEmpty(mimeType) || (flagBits & DocumentsContract.Document.FLAG_SUPPORTS_DELETE) == 0
                        && (!DocumentsContract.Document.MIME_TYPE_DIR.equals(mimeType) || (flagBits & DocumentsContract.Document.FLAG_DIR_SUPPORTS_CREATE) == 0)
                        && (TextUtils.isEmpty(mimeType) || (flagBits & DocumentsContract.Document.FLAG_SUPPORTS_WRITE) == 0)) {
                    writable = false;
                }
                else {
                    writable = true;
                }
            }

            if(writable) {
                return tree;
            }
        }

        Logs.warn("SAF destination is not a writable directory: " + treeUriString);
        return null;
    }

    /**
     * Writes json as payload.json in the SAF directory, replacing any existing file of that name.
     * Unlike copyFileToSaf, a failed create or a null stream is only logged and the method returns
     * normally. Write and close errors still propagate unchecked.
     */
    public final void writePayloadJson(PlatformHandler parent, String json) {
        try {
            PlatformHandler payload = createSafFile(parent, "payload.json", "application/json");
            OutputStream output = payload == null ? null : this.getContentResolver().openOutputStream((Uri) payload.secondary, "w");
            if(output != null) {
                try {
                    // Encoded with CharsetConstants.DEFAULT, so readers of the file must decode
                    // with that same charset.
                    byte[] bytes = json.getBytes(CharsetConstants.DEFAULT);
                    output.write(bytes);
                }
                catch(Throwable error) {
                    Closeables.closeSuppressed(output, error);
                    throw error;
                }

                output.close();
            }
            else {
                Logger.error("Unable to open SAF output stream for payload.json");
                return;
            }
        }
        catch(Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override  // android.app.Activity
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        Uri directoryUri;
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 7301 with a pending picker is handled here; other results go solely to
        // the superclass.
        if(requestCode == 7301) {
            PickerCallback callback = this.pendingPicker;
            if(callback != null) {
                // Cleared before answering so a repeated result cannot answer the same callback
                // twice.
                this.pendingPicker = null;
                // A cancelled pick reports success with null instead of an error.
                if(resultCode != RESULT_OK) {
                    callback.success(null);
                    return;
                }

                if(data != null) {
                    directoryUri = data.getData();
                }
                else {
                    directoryUri = null;
                }

                if(directoryUri == null) {
                    callback.error("SAF_PICKER_FAILED", "No directory URI returned", null);
                    return;
                }

                try {
                    // Only the read and write grant bits are kept, as takePersistableUriPermission
                    // expects. For example, returned flags 0x43 (read, write, persistable) pass
                    // 0x03. Persisting keeps the tree usable across app restarts.
                    int grantFlags = data.getFlags();
                    this.getContentResolver().takePersistableUriPermission(directoryUri, grantFlags & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
                    callback.success(directoryUri.toString());
                    return;
                }
                catch(Exception e) {
                    // Persisting fails with a SecurityException when no persistable grant was
                    // offered; that is reported as SAF_PERMISSION_FAILED with the exception's
                    // message.
                    callback.error("SAF_PERMISSION_FAILED", e.getMessage(), null);
                    return;
                }
            }
        }
    }

    // Rethrows any throwable without declaring checked exceptions
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original throwable propagates unchanged.
        // Callers write "throw sneakyThrow(...)" only to satisfy flow analysis; no value is ever
        // returned.
        throw (T) thrown;
    }
}
