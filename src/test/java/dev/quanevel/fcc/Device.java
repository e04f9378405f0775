/*
 * Puts MainActivity on a Robolectric device that has a documents provider, then plays the Dart
 * side. It registers Dart handlers for settings and key events, sends method calls through the
 * activity's messenger, and answers activities the app starts for a result. Each call encodes with
 * the channel's own codec, dispatches, then runs answerStartedActivities, so folder picks and
 * share sheets finish before the reply is checked. The main looper is idled after each step, so
 * posted work runs before results are read.
 */
package dev.quanevel.fcc;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.ProviderInfo;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.view.KeyEvent;

import app.handlers.PlatformHandler;
import channel.CallCodec;
import channel.JsonMessageCodec;
import channel.PlatformChannel;
import device.LocalDocumentsProvider;
import messaging.Messenger;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;


import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * The device and the Dart side around MainActivity under Robolectric: registers the documents provider, starts the
 * activity, sends calls through its messenger, and answers the folder picker and the share sheet as the device would.
 */
public final class Device {
    /**
     * Returned by call when the reply envelope is null; Launcher compares against it by identity.
     */
    public static final String NOT_IMPLEMENTED = "not implemented";
    public static final ComponentName SHARE_TARGET = new ComponentName("device.messages", "device.messages.ShareActivity");

    public final MainActivity activity;
    public final Messenger messenger;
    /** Key event messages that Dart received, and whether Dart answers them as handled. */
    public final List<Object> keyEvents = new ArrayList<>();
    public boolean handlesKeys;
    /** How the folder picker ends: RESULT_OK with the documents tree, or RESULT_CANCELED. */
    public int pickerResult = Activity.RESULT_OK;

    public Device() {
        // The same ProviderInfo both attaches the provider instance and registers it with the
        // package manager, so resolver queries on AUTHORITY reach this provider.
        ProviderInfo info = new ProviderInfo();
        info.authority = LocalDocumentsProvider.AUTHORITY;
        info.name = LocalDocumentsProvider.class.getName();
        info.packageName = RuntimeEnvironment.getApplication().getPackageName();
        info.exported = true;
        info.grantUriPermissions = true;
        info.readPermission = Manifest.permission.MANAGE_DOCUMENTS;
        info.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
        Robolectric.buildContentProvider(LocalDocumentsProvider.class).create(info);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addOrUpdateProvider(info);
        // The PROVIDER_INTERFACE filter lets the package manager list this provider as a documents
        // provider.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForProvider(
                new ComponentName(info.packageName, info.name), new IntentFilter(DocumentsContract.PROVIDER_INTERFACE));
        // setup drives the activity through its create, start and resume steps, so its messenger
        // can be fetched right after.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        messenger = activity.getMessenger();
        // Settings messages are acknowledged with an empty reply.
        messenger.setDartHandler("flutter/settings", (message, reply) -> reply.reply(null));
        // Each key event is decoded and kept, then answered with the value handlesKeys has at that
        // moment, so a test can change it between keys.
        messenger.setDartHandler("flutter/keyevent", (message, reply) -> {
            keyEvents.add(JsonMessageCodec.INSTANCE.decode(message));
            reply.reply(JsonMessageCodec.INSTANCE.encode(Collections.singletonMap("handled", handlesKeys)));
        });
    }

    /**
     * Fails fast for a channel with no handler. The codec is read from the PlatformChannel held as
     * the handler's secondary, so calls encode exactly as the app decodes them.
     */
    public CallCodec codecOf(String channel) {
        PlatformHandler handler = (PlatformHandler) messenger.handlers.get(channel);
        if (handler == null) {
            throw new IllegalArgumentException("No handler on channel " + channel);
        }
        return ((PlatformChannel) handler.secondary).codec;
    }

    /**
     * Sends a call as Dart would and answers what the app starts meanwhile. Returns the success value or
     * NOT_IMPLEMENTED; an error envelope throws errors.ChannelException.
     */
    public Object call(String channel, String method, Object arguments) throws IntentSender.SendIntentException {
        CallCodec codec = codecOf(channel);
        // answered is tracked apart from envelope because a null envelope is a valid reply that
        // means not implemented.
        ByteBuffer[] envelope = new ByteBuffer[1];
        boolean[] answered = new boolean[1];
        messenger.dispatch(channel, codec.encodeCall(method, arguments), reply -> {
            answered[0] = true;
            envelope[0] = reply;
        });
        // Started activities are answered before checking for a reply, so a reply that arrives
        // only once a result comes back is still seen.
        answerStartedActivities();
        if (!answered[0]) {
            throw new IllegalStateException("No reply to " + method);
        }
        return envelope[0] == null ? NOT_IMPLEMENTED : codec.decodeEnvelope(envelope[0]);
    }

    /** The folder picker answers with the documents tree and its grants; the share sheet with a chosen target. */
    public void answerStartedActivities() throws IntentSender.SendIntentException {
        ShadowActivity shadow = shadowOf(activity);
        // Idling first lets posted activity starts happen before the queue of started activities
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        for (ShadowActivity.IntentForResult started; (started = shadow.getNextStartedActivityForResult()) != null; ) {
            Intent intent = started.intent;
            if (Intent.ACTION_OPEN_DOCUMENT_TREE.equals(intent.getAction())) {
                Intent data = new Intent().setData(DocumentsContract.buildTreeDocumentUri(LocalDocumentsProvider.AUTHORITY,
                        LocalDocumentsProvider.ROOT)).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                // A cancelled pick delivers no data intent, while a successful pick delivers the
                // tree URI with read, write and persistable grants.
                shadow.receiveResult(intent, pickerResult, pickerResult == Activity.RESULT_OK ? data : null);
            } else if (Intent.ACTION_CHOOSER.equals(intent.getAction())) {
                // Android 15 names the sender of the chosen target anew.
                IntentSender chosen = (IntentSender) intent.getExtras().get(Intent.EXTRA_CHOOSER_RESULT_INTENT_SENDER);
                // Firing the chooser's result sender with SHARE_TARGET reports the chosen target.
                // The chooser itself then finishes with RESULT_OK and no data.
                chosen.sendIntent(activity, 0, new Intent().putExtra(Intent.EXTRA_CHOSEN_COMPONENT, SHARE_TARGET), null, null);
                shadowOf(Looper.getMainLooper()).idle();
                shadow.receiveResult(intent, Activity.RESULT_OK, null);
            }
        }
        // A final idle runs any work posted while the results just delivered were handled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Presses or releases a key on the activity. */
    public void key(int action, int keyCode) {
        // Idling after the key lets the resulting key event message reach the Dart handler before
        // the caller inspects keyEvents.
        activity.dispatchKeyEvent(new KeyEvent(action, keyCode));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
