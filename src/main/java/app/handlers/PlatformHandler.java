/*
 * Implements many callback roles in one class, chosen by the integer kind and two untyped slots,
 * primary and secondary, which each method casts to the types it needs. Constructors register
 * platform channels. handleMessage decodes incoming bytes and routes them to a handler, and
 * onMethodCall answers keyboard-state and share requests. Other methods load stored events with
 * their metadata from SQLite, resolve camera stream specs, track use-case attach state in an
 * ordered map, look up a child document under a tree URI and forward font results. An instance
 * must be built with the constructor that fills the slots the way the called method expects.
 */
package app.handlers;

import util.CallbackWrapper;
import util.CursorUtils;
import util.Logger;
import util.Registry;
import util.SurfaceConfigs;
import util.TaskRunnable;
import util.ValueHolder;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.util.Log;
import android.util.Pair;
import android.util.Range;
import android.util.Size;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.camera.core.internal.compat.quirk.ImageCaptureFailedForSpecificCombinationQuirk;
import androidx.camera.core.internal.compat.quirk.PreviewGreenTintQuirk;
import androidx.work.impl.WorkDatabase_Impl;

import camera.ConfigBuilder;
import camera.ImplOptions;
import camera.ResolutionMode;
import camera.SessionConfig;
import camera.SpecResult;
import camera.SurfaceConfig;
import camera.SurfaceOptions;
import camera.TableMode;
import camera.UseCaseConfig;

import setup.Initializer;

import dev.fluttercommunity.plus.share.SharePlusPendingIntent;
import dev.quanevel.fcc.MainActivity;

import java.nio.ByteBuffer;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;

import internal.CameraCombination;
import internal.EventBuilder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import capture.UseCase;

import tasks.TaskSource;

/**
 * Only the constructor, onMethodCall, reply and handleMessage branch on kind. Every other method
 * reads primary and secondary without checking kind, so a slot holding the wrong type fails at the
 * cast.
 */
public final class PlatformHandler implements ConfigResolver, sync.CriticalSection, channel.CallHandler,
        channel.StreamHandler, events.StoreFunction, channel.ReplyHandler, work.CompletionListener,
        channel.BinaryHandler {
    public static config.AppConfig sharedConfig;
    /**
     * Fixed at construction. It selects the branch taken by the switch-based methods and by the
     * messenger constructor.
     */
    public final int kind;
    /**
     * Untyped slot whose content depends on the constructor. Examples: a PlatformChannel for the
     * messenger constructor, a pressed-keys map for kind 10, a ReentrantLock for the default
     * branch of PlatformHandler(int).
     */
    public Object primary;
    /**
     * Second untyped slot. Examples: the TransportContext for event loading, the CombinationStore
     * for spec resolution, and the LinkedHashMap of use-case entries for the attach-state methods.
     */
    public Object secondary;

    /**
     * Registers a JSON method channel named by kind: 12 uses flutter/platform, 15 uses
     * flutter/textinput, and any other value uses flutter/localization. The ChannelHandler wraps
     * this instance with its own kind (10, 17 or 8), and the channel is kept in primary.
     */
    public PlatformHandler(messaging.Messenger messenger, int kind) {
        this.kind = kind;
        switch (kind) {
            case 12:
                {
                    core.ChannelHandler handler = new core.ChannelHandler(10, this);
                    channel.PlatformChannel platformChannel = new channel.PlatformChannel(messenger, "flutter/platform",
                            channel.JsonCodec.INSTANCE);
                    primary = platformChannel;
                    platformChannel.setHandler(handler);
                    return;
                }
            case 15:
                {
                    core.ChannelHandler handler = new core.ChannelHandler(17, this);
                    channel.PlatformChannel platformChannel = new channel.PlatformChannel(messenger, "flutter/textinput",
                            channel.JsonCodec.INSTANCE);
                    primary = platformChannel;
                    platformChannel.setHandler(handler);
                    return;
                }
            default:
                {
                    core.ChannelHandler handler = new core.ChannelHandler(8, this);
                    channel.PlatformChannel platformChannel = new channel.PlatformChannel(messenger,
                            "flutter/localization", channel.JsonCodec.INSTANCE);
                    primary = platformChannel;
                    platformChannel.setHandler(handler);
                    return;
                }
        }
    }

    /**
     * Maps each array entry to an overlay by the ordinal of its SystemUiOverlay. Ordinal 0 adds
     * TOP_OVERLAYS, ordinal 1 adds BOTTOM_OVERLAYS, and any other ordinal adds nothing. For
     * example, entries with ordinals 0, 2 and 1 give [TOP_OVERLAYS, BOTTOM_OVERLAYS]. An empty
     * array gives an empty list. The handler argument is never read.
     */
    public static ArrayList parseOverlays(PlatformHandler handler, JSONArray array)
            throws NoSuchFieldException, JSONException {
        ArrayList list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            int ordinal = platform.SystemUiOverlay.fromValue(array.getString(i)).ordinal();
            if (ordinal != 0) {
                if (ordinal == 1) {
                    list.add(platform.SystemUiOverlay.BOTTOM_OVERLAYS);
                }
            } else {
                list.add(platform.SystemUiOverlay.TOP_OVERLAYS);
            }
        }
        return list;
    }

    /**
     * Reads seven optional fields. isNull is true for both a missing key and a JSON null, so
     * either case leaves that slot null in the ValueHolder. The status-bar contrast value is read
     * from the key systemStatusBarContrastEnforced, not statusBarContrastEnforced. Slots are
     * passed in the order status color, status icon brightness, status contrast, navigation color,
     * navigation icon brightness, divider color, navigation contrast.
     */
    public static ValueHolder parseSystemChromeStyle(PlatformHandler handler, JSONObject object)
            throws NoSuchFieldException, JSONException {
        Integer statusBarColor = !object.isNull("statusBarColor") ? Integer.valueOf(object.getInt("statusBarColor"))
                : null;
        platform.Brightness statusBarIconBrightness = !object.isNull("statusBarIconBrightness")
                ? platform.Brightness.fromValue(object.getString("statusBarIconBrightness")) : null;
        Boolean statusBarContrastEnforced = !object.isNull("systemStatusBarContrastEnforced")
                ? Boolean.valueOf(object.getBoolean("systemStatusBarContrastEnforced")) : null;
        Integer navigationBarColor = !object.isNull("systemNavigationBarColor")
                ? Integer.valueOf(object.getInt("systemNavigationBarColor")) : null;
        platform.Brightness navigationBarIconBrightness = !object.isNull("systemNavigationBarIconBrightness")
                ? platform.Brightness.fromValue(object.getString("systemNavigationBarIconBrightness")) : null;
        Integer navigationBarDividerColor = !object.isNull("systemNavigationBarDividerColor")
                ? Integer.valueOf(object.getInt("systemNavigationBarDividerColor")) : null;
        Boolean navigationBarContrastEnforced = !object.isNull("systemNavigationBarContrastEnforced")
                ? Boolean.valueOf(object.getBoolean("systemNavigationBarContrastEnforced")) : null;
        return new ValueHolder(statusBarColor, statusBarIconBrightness, statusBarContrastEnforced, navigationBarColor,
                navigationBarIconBrightness, navigationBarDividerColor, navigationBarContrastEnforced);
    }

    /**
     * Builds a kind-0 instance through the (int, Object, Object) constructor, which puts the task
     * source in secondary and the cached value for its key in primary.
     */
    public static PlatformHandler create(TaskSource source) {
        return new PlatformHandler(0, source, ValueCache.lookup(source.getKey()));
    }

    /**
     * Packs a text-editing state under five fixed keys, with the int positions autoboxed. For
     * example, ("hi", 2, 2, -1, -1) gives text=hi, both selection ends 2 and both composing ends
     * -1.
     */
    public static HashMap editingState(String text, int selectionBase, int selectionExtent, int composingBase,
            int composingExtent) {
        HashMap map = new HashMap<>();
        map.put("text", text);
        map.put("selectionBase", selectionBase);
        map.put("selectionExtent", selectionExtent);
        map.put("composingBase", composingBase);
        map.put("composingExtent", composingExtent);
        return map;
    }

    /**
     * Runs inside a database transaction, with primary holding the EventStore and secondary the
     * TransportContext. It loads at most loadBatchSize events for the context, then attaches each
     * event's metadata rows. If the context has no stored id, no events are loaded and an empty
     * list is returned.
     */
    @Override
    public Object apply(Object argument) {
        events.EventStore store = (events.EventStore) primary;
        transport.TransportContext context = (transport.TransportContext) secondary;
        SQLiteDatabase database = (SQLiteDatabase) argument;
        ArrayList list = new ArrayList<>();
        Long contextId = events.EventStore.getContextId(database, context);
        if (contextId != null) {
            // The list is handed to the cursor callback together with the store and the context.
            // The loop below reads StoredEvent entries back out of it.
            events.EventStore.withCursor(database.query("events",
                    new String[]{"_id", "transport_name", "timestamp_ms", "uptime_ms", "payload_encoding", "payload",
                    "code", "inline"}, "context_id = ?", new String[]{contextId.toString()}, null, null, null,
                    String.valueOf(store.config.loadBatchSize)), new core.Tuple(store, list, context, 8));
        }
        HashMap map = new HashMap<>();
        // Builds the IN clause from the loaded ids. For example, ids 4, 7 and 9 give event_id IN
        // (4,7,9). With no events the clause is event_id IN () and the metadata query still runs.
        StringBuilder builder = new StringBuilder("event_id IN (");
        for (int i = 0; i < list.size(); i++) {
            builder.append(((events.StoredEvent) list.get(i)).id);
            if (i < list.size() - 1) {
                builder.append(',');
            }
        }
        builder.append(')');
        // MetadataCollector fills map with a set of MetadataEntry per event id, keyed by the boxed
        // long id that the lookup below uses.
        events.EventStore.withCursor(database.query("event_metadata", new String[]{"event_id", "name", "value"},
                builder.toString(), null, null, null, null), new metadata.MetadataCollector(map));
        ListIterator iterator = list.listIterator();
        while (iterator.hasNext()) {
            events.StoredEvent storedEvent = (events.StoredEvent) iterator.next();
            long id = storedEvent.id;
            // Events without metadata rows stay in the list exactly as loaded.
            if (!map.containsKey(id)) {
                continue;
            }
            // The event is rebuilt with its metadata added. iterator.set then replaces the
            // StoredEvent in place, so the list keeps its query order.
            EventBuilder eventBuilder = storedEvent.event.toBuilder();
            for (events.MetadataEntry entry : (Set<events.MetadataEntry>) map.get(id)) {
                eventBuilder.addMetadata(entry.key, entry.value);
            }
            transport.TransportContext eventContext = storedEvent.context;
            transport.TransportEvent event = eventBuilder.build();
            iterator.set(new events.StoredEvent(id, eventContext, event));
        }
        return list;
    }

    /**
     * Runs apply in a transaction. The new kind-16 instance gets the store from holder.second as
     * primary and the context as secondary, which are the slot types apply casts to.
     */
    @Override
    public Object execute() {
        ValueHolder holder = (ValueHolder) primary;
        transport.TransportContext context = (transport.TransportContext) secondary;
        events.EventStore store = (events.EventStore) holder.second;
        return store.inTransaction(new PlatformHandler(store, context, 16, false));
    }

    /**
     * Reads one argument of a decoded method call whose arguments sit in secondary. Null arguments
     * give null. A Map or a JSONObject is read by key, and opt returns null for a missing key. Any
     * other type goes to core.Checks.unexpected().
     */
    public Object argument(String key) {
        Object arguments = secondary;
        if (arguments == null) {
            return null;
        }
        if (arguments instanceof Map) {
            return ((Map) arguments).get(key);
        }
        if (arguments instanceof JSONObject) {
            return ((JSONObject) arguments).opt(key);
        }
        core.Checks.unexpected();
        return null;
    }

    /**
     * Keeps the event sink in primary while a listener is attached. onCancel clears it again.
     */
    @Override
    public void onListen(Object arguments, channel.EventSink events) {
        primary = events;
    }

    /**
     * Kind 10 answers keyboard-state queries, and every other kind handles share calls. In call,
     * primary holds the method name and secondary holds the arguments.
     */
    @Override
    public void onMethodCall(PlatformHandler call, platform.MethodResult result) {
        switch (kind) {
            case 10:
                {
                    keyboard.KeyboardManager keyboardManager =
                            (keyboard.KeyboardManager) ((CallbackWrapper) secondary).target;
                    // With no keyboard manager, the reply is whatever primary holds: the empty map
                    // from the CallbackWrapper constructor, or the last snapshot taken below.
                    if (keyboardManager == null) {
                        result.success(primary);
                    } else if (!((String) call.primary).equals("getKeyboardState")) {
                        result.notImplemented();
                    } else {
                        try {
                            // Collections.unmodifiableMap returns a read-only view, not a copy.
                            // The stored map therefore reflects later changes to the responder's
                            // pressedKeys and is returned again by calls that have no manager.
                            primary = Collections.unmodifiableMap(
                                    ((keys.PrimaryResponder) keyboardManager.responders[0])
                                            .pressedKeys);
                        } catch (IllegalStateException e) {
                            result.error("error", e.getMessage(), null);
                        }
                        result.success(primary);
                    }
                    return;
                }
            default:
                {
                    share.Sharer sharer = (share.Sharer) primary;
                    sharing.ShareResultManager manager = (sharing.ShareResultManager) secondary;
                    // Share calls need Map arguments. Any other argument type goes to
                    // Failures.fail and gets no reply here.
                    if (call.secondary instanceof Map) {
                        AtomicBoolean available = manager.available;
                        // Takes the single pending-result slot. If available was true it flips to
                        // false. Otherwise an earlier share is still waiting, and its result
                        // receives the unavailable marker before being replaced, so that earlier
                        // caller still gets an answer.
                        if (available.compareAndSet(true, false)) {
                            SharePlusPendingIntent.result = "";
                            available.set(false);
                            manager.pendingResult = result;
                        } else {
                            platform.MethodResult previous = manager.pendingResult;
                            if (previous != null) {
                                previous.success("dev.fluttercommunity.plus/share/unavailable");
                            }
                            SharePlusPendingIntent.result = "";
                            available.set(false);
                            manager.pendingResult = result;
                        }
                        try {
                            String method = (String) call.primary;
                            // The share branches do not reply on result themselves. result stays
                            // in manager.pendingResult after they return, and only an unknown
                            // method gets notImplemented here.
                            switch (method) {
                                case "share":
                                    {
                                        Object text = call.argument("text");
                                        // A missing text argument throws NullPointerException. The
                                        // catch below turns it into a Share failed error.
                                        Objects.requireNonNull(text);
                                        sharer.share((String) text, (String) call.argument("subject"));
                                        return;
                                    }
                                case "shareUri":
                                    {
                                        Object uri = call.argument("uri");
                                        Objects.requireNonNull(uri);
                                        sharer.share((String) uri, null);
                                        return;
                                    }
                                case "shareFiles":
                                    {
                                        Object paths = call.argument("paths");
                                        Objects.requireNonNull(paths);
                                        sharer.shareFiles((List) paths, (List) call.argument("mimeTypes"),
                                                (String) call.argument("text"), (String) call.argument("subject"));
                                        return;
                                    }
                                default:
                                    break;
                            }
                            result.notImplemented();
                        } catch (Throwable e) {
                            // Frees the slot and drops the stored result before sending the error
                            // reply, so the next share call takes the compareAndSet path again.
                            available.set(true);
                            manager.pendingResult = null;
                            result.error("Share failed", e.getMessage(), e);
                        }
                    } else {
                        failures.Failures.fail("Map arguments expected");
                    }
                    return;
                }
        }
    }

    /**
     * Kind 14 removes the acknowledged config entry from the queue in the tuple. Any other kind
     * encodes the message with the codec of the BasicChannel found in secondary.secondary and
     * sends the bytes to the BinaryReply in primary.
     */
    @Override
    public void reply(Object message) {
        switch (kind) {
            case 14:
                {
                    core.Tuple tuple = (core.Tuple) secondary;
                    ConcurrentLinkedQueue queue = (ConcurrentLinkedQueue) tuple.first;
                    platform.ConfigEntry entry = (platform.ConfigEntry) primary;
                    queue.remove(entry);
                    if (!((ConcurrentLinkedQueue) tuple.first).isEmpty()) {
                        Log.e("SettingsChannel",
                                "The queue becomes empty after removing config generation " + entry.generation);
                    }
                    return;
                }
            default:
                ((messaging.BinaryReply) primary).reply(
                        ((core.BasicChannel) ((PlatformHandler) secondary).secondary).codec.encode(message));
                return;
        }
    }

    /**
     * Kind 18 serves a basic message channel, and any other kind serves a method channel. In both
     * cases a RuntimeException thrown inside the try is logged and still answered, so the sender
     * is not left waiting.
     */
    @Override
    public void handleMessage(ByteBuffer buffer, messaging.BinaryReply reply)
            throws errors.ChannelException, errors.CodecException {
        switch (kind) {
            case 18:
                {
                    // The reply wrapper is kind 17. Its secondary is this handler and its primary
                    // is the raw reply, which matches reply's default branch: it encodes with this
                    // channel's codec before forwarding. A failure while decoding or handling is
                    // answered with null.
                    core.BasicChannel basicChannel = (core.BasicChannel) secondary;
                    try {
                        ((channel.MessageHandler) primary).onMessage(
                                basicChannel.codec.decode(buffer),
                                new PlatformHandler(17, this, reply));
                    } catch (RuntimeException e) {
                        Log.e("BasicMessageChannel#" + basicChannel.name, "Failed to handle message", e);
                        reply.reply(null);
                    }
                    return;
                }
            default:
                {
                    channel.PlatformChannel methodChannel = (channel.PlatformChannel) secondary;
                    channel.CallCodec codec = methodChannel.codec;
                    // decodeCall runs outside the try, so a decoding exception propagates to the
                    // caller and is not encoded as an error reply.
                    PlatformHandler call = codec.decodeCall(buffer);
                    try {
                        ((channel.CallHandler) primary).onMethodCall(call, new platform.MethodResult(1, this, reply));
                    } catch (RuntimeException e) {
                        Log.e("MethodChannel#" + methodChannel.name, "Failed to handle method call", e);
                        // The error reply carries the exception message plus the full stack trace
                        // as details.
                        reply.reply(codec.encodeError(e.getMessage(), Log.getStackTraceString(e)));
                    }
                    return;
                }
        }
    }

    /**
     * Resolves stream specs for a camera. Attached use cases keep their specs and are described as
     * AttachedSurface entries. New use cases get merged configs and candidate sizes, and the
     * camera's CameraCombination then picks specs for both groups. Primary must hold the
     * CameraContext and secondary the CombinationStore. The result maps each use case to a spec,
     * plus the limit from the spec result, or Integer.MAX_VALUE when there are no new use cases.
     */
    public resolver.ResolvedConfigs resolveSuggestedConfigs(int cameraMode, camera.CameraInfo cameraInfo,
            ArrayList newUseCases, ArrayList attachedUseCases, camera.CameraConfig cameraConfig,
            Range targetFrameRate, boolean allowFeatureCombination) {
        Objects.requireNonNull(cameraInfo);
        Objects.requireNonNull(cameraConfig);
        Objects.requireNonNull(targetFrameRate);
        ArrayList attachedSurfaces = new ArrayList<>();
        String cameraId = cameraInfo.getCameraId();
        Map attachedSpecs = new LinkedHashMap<>();
        Map surfaceToUseCase = new LinkedHashMap<>();
        int size = attachedUseCases.size();
        int index = 0;
        // Each attached use case must have a stream spec, a resolution and a frame rate. Any
        // missing piece reports a failure and returns null, so no partial result is built.
        while (index < size) {
            Object item = attachedUseCases.get(index);
            index++;
            UseCase useCase = (UseCase) item;
            camera.StreamSpec streamSpec = useCase.attachedStreamSpec;
            if (streamSpec != null) {
                internal.CombinationStore store = (internal.CombinationStore) secondary;
                if (store != null) {
                    int format = useCase.currentConfig.getInputFormat();
                    camera.StreamSpec currentSpec = useCase.attachedStreamSpec;
                    Size resolution;
                    if (currentSpec != null) {
                        resolution = currentSpec.resolution;
                    } else {
                        resolution = null;
                    }
                    if (resolution != null) {
                        SurfaceOptions surfaceOptions = useCase.currentConfig.getSurfaceOptions();
                        CameraCombination combination = (CameraCombination) store.combinations.get(cameraId);
                        boolean found = combination != null;
                        checks.Preconditions.check("No such camera id in supported combination list: ".concat(cameraId),
                                found);
                        // Turns the attached format and resolution into a SurfaceConfig, using the
                        // camera's size table for that format under capture-session tables.
                        camera.SizeTable sizeTable = combination.getSizeTable(format);
                        SurfaceConfig surfaceConfig = SurfaceConfigs.transform(format, resolution, sizeTable,
                                cameraMode, TableMode.CAPTURE_SESSION_TABLES, surfaceOptions);
                        int inputFormat = useCase.currentConfig.getInputFormat();
                        camera.StreamSpec latestSpec = useCase.attachedStreamSpec;
                        Size attachedResolution;
                        if (latestSpec != null) {
                            attachedResolution = latestSpec.resolution;
                        } else {
                            attachedResolution = null;
                        }
                        Objects.requireNonNull(attachedResolution);
                        capture.RangeProfile rangeProfile = streamSpec.rangeProfile;
                        ArrayList captureTypes = usecase.UseCaseUtils.captureTypes(useCase);
                        ImplOptions implOptions = streamSpec.implOptions;
                        // When the config lacks these options, session type defaults to 0, frame
                        // rate to StreamSpec.DEFAULT_FRAME_RATE and strict mode to false.
                        int sessionType = (Integer) useCase.currentConfig.retrieveOption(
                                UseCaseConfig.OPTION_SESSION_TYPE, 0);
                        Range frameRate = (Range) useCase.currentConfig.retrieveOption(
                                UseCaseConfig.OPTION_FRAME_RATE_RANGE, camera.StreamSpec.DEFAULT_FRAME_RATE);
                        if (frameRate != null) {
                            Boolean strictMode = (Boolean) useCase.currentConfig.retrieveOption(
                                    UseCaseConfig.OPTION_STRICT_MODE, Boolean.FALSE);
                            Objects.requireNonNull(strictMode);
                            boolean strictModeValue = strictMode;
                            camera.AttachedSurface surface = new camera.AttachedSurface(surfaceConfig, inputFormat,
                                    attachedResolution, rangeProfile, captureTypes, implOptions, sessionType, frameRate,
                                    strictModeValue);
                            attachedSurfaces.add(surface);
                            // surfaceToUseCase lets specs resolved per surface be mapped back to
                            // use cases later. attachedSpecs keeps each use case's current spec
                            // for the final merge. Both are LinkedHashMaps, so insertion order is
                            // kept.
                            surfaceToUseCase.put(surface, useCase);
                            attachedSpecs.put(useCase, streamSpec);
                            continue;
                        }
                        failures.Failures.fail("Required value was null.");
                        return null;
                    }
                    failures.Failures.fail("Attached surface resolution cannot be null for already attached use cases.");
                    return null;
                }
                core.Checks.missing("Required value was null.");
                return null;
            }
            failures.Failures.fail("Attached stream spec cannot be null for already attached use cases.");
            return null;
        }
        Pair pair = new Pair<>(attachedSpecs, surfaceToUseCase);
        Object second = pair.second;
        Objects.requireNonNull(second);
        Map surfaceMap = (Map) second;
        // Gives each new use case a SpecPair for mergeConfigs. It uses the camera's resolution
        // mode (DEFAULT when unset), the CameraContext from primary and the target frame rate.
        HashMap specsByUseCase = resolver.ConfigHelper.collectSpecs(newUseCases,
                (ResolutionMode) cameraConfig.retrieveOption(camera.CameraConfig.OPTION_RESOLUTION_MODE,
                        ResolutionMode.DEFAULT),
                (internal.CameraContext) primary, targetFrameRate);
        String currentCameraId = cameraInfo.getCameraId();
        Map suggestedSpecs = new LinkedHashMap<>();
        int limit;
        if (!newUseCases.isEmpty()) {
            LinkedHashMap configToUseCase = new LinkedHashMap<>();
            LinkedHashMap configToSizes = new LinkedHashMap<>();
            Rect rect = null;
            try {
                rect = cameraInfo.getSensorRect();
            } catch (NullPointerException e) {
                // No sensor rect available; sizes are resolved without it.
            }
            Size sensorSize = rect != null ? geometry.Sizes.fromRect(rect) : null;
            // Pairs the camera info with the sensor size, which may be null, and is used to
            // resolve the candidate sizes of each merged config.
            core.Tuple sizeResolver = new core.Tuple(cameraInfo, sensorSize);
            int newCount = newUseCases.size();
            int newIndex = 0;
            boolean hasCaptureType = false;
            while (newIndex < newCount) {
                Object item = newUseCases.get(newIndex);
                newIndex++;
                UseCase useCase = (UseCase) item;
                Object value = specsByUseCase.get(useCase);
                if (value == null) {
                    failures.Failures.fail("Required value was null.");
                    return null;
                }
                resolver.SpecPair specPair = (resolver.SpecPair) value;
                UseCaseConfig mergedConfig = useCase.mergeConfigs(cameraInfo, specPair.first, specPair.second);
                Objects.requireNonNull(mergedConfig);
                configToUseCase.put(mergedConfig, useCase);
                configToSizes.put(mergedConfig, sizeResolver.resolve(mergedConfig));
                // If any merged config has capture type 2, hasCaptureType is set and passed on to
                // resolveSpecs.
                if (mergedConfig.getCaptureType() == 2) {
                    hasCaptureType = true;
                }
            }
            internal.CombinationStore store = (internal.CombinationStore) secondary;
            if (store == null) {
                core.Checks.missing("Required value was null.");
                return null;
            }
            Set set = surfaceMap.keySet();
            ArrayList existingSurfaces = new ArrayList<>(set);
            int checkCount = newUseCases.size();
            int checkIndex = 0;
            boolean hasSpecialRequirement;
            // Stops at the first new use case with a special requirement. If there is none, the
            // flag ends false.
            while (true) {
                if (checkIndex >= checkCount) {
                    hasSpecialRequirement = false;
                    break;
                }
                Object item = newUseCases.get(checkIndex);
                checkIndex++;
                if (resolver.ConfigHelper.hasSpecialRequirement((UseCase) item)) {
                    hasSpecialRequirement = true;
                    break;
                }
            }
            // The precondition fails when no merged configs were collected.
            checks.Preconditions.check("No new use cases to be bound.", !configToSizes.isEmpty());
            CameraCombination combination = (CameraCombination) store.combinations.get(currentCameraId);
            boolean found = combination != null;
            checks.Preconditions.check("No such camera id in supported combination list: ".concat(currentCameraId),
                    found);
            SpecResult specResult = combination.resolveSpecs(cameraMode, existingSurfaces, configToSizes,
                    hasCaptureType, hasSpecialRequirement, allowFeatureCombination);
            HashMap resolvedNew = specResult.newSpecs;
            HashMap resolvedAttached = specResult.attachedSpecs;
            limit = specResult.limit;
            // Every merged config must receive a spec. A missing one reports a failure and returns
            // null.
            for (Map.Entry entry : (Set<Map.Entry>) configToUseCase.entrySet()) {
                Object value = entry.getValue();
                Object spec = resolvedNew.get(entry.getKey());
                if (spec != null) {
                    suggestedSpecs.put(value, spec);
                    continue;
                }
                failures.Failures.fail("Required value was null.");
                return null;
            }
            // Maps specs resolved for attached surfaces back to their use cases. Surfaces that are
            // not in surfaceMap are skipped.
            for (Map.Entry entry : (Set<Map.Entry>) resolvedAttached.entrySet()) {
                if (surfaceMap.containsKey(entry.getKey())) {
                    Object useCase = surfaceMap.get(entry.getKey());
                    if (useCase != null) {
                        suggestedSpecs.put(useCase, entry.getValue());
                        continue;
                    }
                    failures.Failures.fail("Required value was null.");
                    return null;
                }
            }
        } else {
            limit = Integer.MAX_VALUE;
        }
        Object first = pair.first;
        Objects.requireNonNull(first);
        Map attached = (Map) first;
        // Starts from the attached specs and overlays the resolved ones. LinkedHashMap keeps an
        // existing key in its place when it is overwritten. For example, attached A=S1 plus
        // resolved A=S3 and new B=S2 gives {A=S3, B=S2}, with A first.
        AbstractMap merged = new LinkedHashMap<>(attached);
        merged.putAll(suggestedSpecs);
        return new resolver.ResolvedConfigs(merged, limit);
    }

    /**
     * Lists the children of the tree URI in secondary through the activity in primary. It returns
     * the first child whose _display_name equals displayName, or null if none does. Each child is
     * a kind-27 instance holding the same activity and the child's document URI. A failed listing
     * is logged and treated as no children.
     */
    public PlatformHandler findChildDocument(String displayName) {
        try {
            Context context = (MainActivity) primary;
            ContentResolver contentResolver = context.getContentResolver();
            Uri treeUri = (Uri) secondary;
            Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(treeUri,
                    DocumentsContract.getDocumentId(treeUri));
            ArrayList list = new ArrayList<>();
            Cursor cursor = null;
            try {
                cursor = contentResolver.query(childrenUri, new String[]{"document_id"}, null, null, null);
                // If query returns null, moveToNext throws inside the try and the failure is
                // logged like any other, leaving the list empty.
                while (cursor.moveToNext()) {
                    list.add(DocumentsContract.buildDocumentUriUsingTree(treeUri, cursor.getString(0)));
                }
            } catch (Exception e) {
                Log.w("DocumentFile", "Failed query: " + e);
            } finally {
                if (cursor != null) {
                    try {
                        // A RuntimeException while closing propagates; only checked exceptions are
                        // swallowed.
                        CursorUtils.closeCursor(cursor);
                    } catch (RuntimeException e) {
                        throw e;
                    } catch (Exception e) {
                        // Other failures while closing are ignored.
                    }
                }
            }
            Uri[] uris = (Uri[]) list.toArray(new Uri[list.size()]);
            int length = uris.length;
            PlatformHandler[] children = new PlatformHandler[length];
            for (int i = 0; i < uris.length; i++) {
                children[i] = new PlatformHandler(context, uris[i], 27, false);
            }
            for (int i = 0; i < length; i++) {
                PlatformHandler child = children[i];
                // Issues one display-name query per child, so n children cost n more queries. A
                // null name never equals displayName.
                if (displayName.equals(CursorUtils.queryString((MainActivity) child.primary, (Uri) child.secondary,
                        "_display_name"))) {
                    return child;
                }
            }
            return null;
        } catch (Throwable thrown) {
            // rethrow passes the original Throwable on without wrapping it, checked or not.
            throw rethrow(thrown);
        }
    }

    /**
     * Collects the session configs of use cases that are both active and attached, in the
     * insertion order of the map in secondary. It logs their ids with the camera id held in
     * primary.
     */
    public ConfigBuilder getActiveAttachState() {
        ConfigBuilder builder = new ConfigBuilder();
        ArrayList list = new ArrayList<>();
        for (Map.Entry entry : (Set<Map.Entry>) ((LinkedHashMap) secondary).entrySet()) {
            camera.UseCaseEntry value = (camera.UseCaseEntry) entry.getValue();
            if (value.active && value.attached) {
                builder.add(value.sessionConfig);
                list.add(entry.getKey());
            }
        }
        Logger.debug("UseCaseAttachState", "Active and attached use case: " + list + " for camera: " + primary);
        return builder;
    }

    /**
     * Same as the active variant, but it includes every attached use case whether or not it is
     * active.
     */
    public ConfigBuilder getAllAttachState() {
        ConfigBuilder builder = new ConfigBuilder();
        ArrayList list = new ArrayList<>();
        for (Map.Entry entry : (Set<Map.Entry>) ((LinkedHashMap) secondary).entrySet()) {
            camera.UseCaseEntry value = (camera.UseCaseEntry) entry.getValue();
            if (value.attached) {
                builder.add(value.sessionConfig);
                list.add(entry.getKey());
            }
        }
        Logger.debug("UseCaseAttachState", "All use case: " + list + " for camera: " + primary);
        return builder;
    }

    /**
     * Returns a new list behind a read-only wrapper, so later changes to the map do not show in
     * it.
     */
    public Collection getAttachedSessionConfigs() {
        ArrayList list = new ArrayList<>();
        for (Map.Entry entry : (Set<Map.Entry>) ((LinkedHashMap) secondary).entrySet()) {
            if (((camera.UseCaseEntry) entry.getValue()).attached) {
                list.add(((camera.UseCaseEntry) entry.getValue()).sessionConfig);
            }
        }
        return Collections.unmodifiableCollection(list);
    }

    @Override
    public void onCancel() {
        primary = null;
    }

    /**
     * Like getAttachedSessionConfigs, but it collects each attached entry's UseCaseConfig.
     */
    public Collection getAttachedUseCaseConfigs() {
        ArrayList list = new ArrayList<>();
        for (Map.Entry entry : (Set<Map.Entry>) ((LinkedHashMap) secondary).entrySet()) {
            if (((camera.UseCaseEntry) entry.getValue()).attached) {
                list.add(((camera.UseCaseEntry) entry.getValue()).useCaseConfig);
            }
        }
        return Collections.unmodifiableCollection(list);
    }

    /**
     * An id that is not tracked reports false instead of failing.
     */
    public boolean isUseCaseAttached(String useCaseId) {
        LinkedHashMap map = (LinkedHashMap) secondary;
        if (!map.containsKey(useCaseId)) {
            return false;
        }
        return ((camera.UseCaseEntry) map.get(useCaseId)).attached;
    }

    /**
     * Result code 0 posts the typeface to the callback as a kind-2 TaskRunnable on the executor in
     * secondary. Any other code posts a FailureRunnable carrying that code.
     */
    public void onFontRetrieved(fonts.FontResult fontResult) {
        fonts.CallbackExecutor executor = (fonts.CallbackExecutor) secondary;
        callbacks.FontCallback callback = (callbacks.FontCallback) primary;
        int resultCode = fontResult.result;
        if (resultCode == 0) {
            Typeface typeface = fontResult.typeface;
            executor.execute(new TaskRunnable(2, callback, typeface));
            return;
        }
        executor.execute(new fonts.FailureRunnable(callback, resultCode));
    }

    /**
     * Replaces an entry only when the id is already tracked, copying over its attached and active
     * flags so the update leaves attach state unchanged. Unknown ids are ignored.
     */
    public void updateUseCase(String useCaseId, SessionConfig sessionConfig, UseCaseConfig useCaseConfig,
            camera.StreamSpec streamSpec, List captureTypes) {
        LinkedHashMap map = (LinkedHashMap) secondary;
        if (!map.containsKey(useCaseId)) {
            return;
        }
        camera.UseCaseEntry entry = new camera.UseCaseEntry(sessionConfig, useCaseConfig, streamSpec, captureTypes);
        camera.UseCaseEntry previous = (camera.UseCaseEntry) map.get(useCaseId);
        entry.attached = previous.attached;
        entry.active = previous.active;
        map.put(useCaseId, entry);
    }

    /**
     * Stores the second argument in secondary and the third in primary, the reverse order of the
     * four-argument constructor.
     */
    public PlatformHandler(int kind, Object secondaryValue, Object primaryValue) {
        this.kind = kind;
        secondary = secondaryValue;
        primary = primaryValue;
    }

    /**
     * Leaves both slots null; flag is not stored.
     */
    public PlatformHandler(int kind, boolean flag) {
        this.kind = kind;
    }

    /**
     * Stores primary then secondary in argument order. flag is not stored.
     */
    public PlatformHandler(Object primaryValue, Object secondaryValue, int kind, boolean flag) {
        this.kind = kind;
        primary = primaryValue;
        secondary = secondaryValue;
    }

    /**
     * Kind 8: keeps the tuple in primary and a new Registry in secondary. Initializer.init() runs
     * on every construction.
     */
    public PlatformHandler(core.Tuple tuple) {
        kind = 8;
        secondary = new Registry();
        primary = tuple;
        Initializer.init();
    }

    /**
     * Kind 3: secondary is an AtomicLong starting at -1, and primary is a telemetry client built
     * with the mlkit:vision options and default client settings.
     */
    public PlatformHandler(Context context) {
        kind = 3;
        secondary = new AtomicLong(-1L);
        telemetry.TelemetryOptions telemetryOptions = new telemetry.TelemetryOptions("mlkit:vision");
        primary = new client.TelemetryClient(context, client.TelemetryClient.API, telemetryOptions,
                options.ClientSettings.DEFAULT);
    }

    /**
     * Kind 28 drives the share branch of onMethodCall, which dereferences the manager on every
     * call. A null manager therefore fails here at construction.
     */
    public PlatformHandler(share.Sharer sharer, sharing.ShareResultManager manager) {
        kind = 28;
        Objects.requireNonNull(manager);
        primary = sharer;
        secondary = manager;
    }

    /**
     * Kind 23: the handler's delegate becomes a kind-18 CallbackWrapper around this instance.
     */
    public PlatformHandler(keys.KeyEventSource source, core.ChannelHandler handler) {
        kind = 23;
        primary = source;
        secondary = handler;
        handler.delegate = new CallbackWrapper(18, this);
    }

    /**
     * Kind 10 is the keyboard-state responder. primary starts as an empty map, which is the reply
     * given when the wrapper has no keyboard manager.
     */
    public PlatformHandler(CallbackWrapper wrapper) {
        kind = 10;
        secondary = wrapper;
        primary = new HashMap<>();
    }

    /**
     * Kind 4: the set in secondary is backed by an IdentityHashMap, so membership compares
     * references, not equals.
     */
    public PlatformHandler(WorkDatabase_Impl database) {
        kind = 4;
        primary = database;
        secondary = Collections.newSetFromMap(new IdentityHashMap<>());
    }

    /**
     * Kind 25 holds a Handler on the main looper. Kind 26 holds two device quirks looked up by
     * class. Any other kind holds a ReentrantLock and an ordered map.
     */
    public PlatformHandler(int kind) {
        this.kind = kind;
        switch (kind) {
            case 25:
                secondary = new Handler(Looper.getMainLooper());
                return;
            case 26:
                primary = quirks.DeviceQuirks.QUIRKS.get(ImageCaptureFailedForSpecificCombinationQuirk.class);
                secondary = quirks.DeviceQuirks.QUIRKS.get(PreviewGreenTintQuirk.class);
                return;
            default:
                primary = new ReentrantLock();
                secondary = new LinkedHashMap<>();
                return;
        }
    }

    /**
     * Kind 29: on Android 13 (TIRAMISU) and later, handwriting is disabled on the view before it
     * is stored. The handler's delegate then becomes this instance.
     */
    public PlatformHandler(View view, InputMethodManager manager, core.ChannelHandler handler) {
        kind = 29;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            compat.ApiCompat.disableHandwriting(view);
        }
        secondary = view;
        primary = manager;
        handler.delegate = this;
    }

    /**
     * Kind 22: the nested kind-21 instance falls into the default branch of PlatformHandler(int),
     * so it holds a ReentrantLock and a LinkedHashMap.
     */
    public PlatformHandler(work.WorkScheduler scheduler) {
        kind = 22;
        PlatformHandler inner = new PlatformHandler(21);
        primary = scheduler;
        secondary = inner;
    }

    /**
     * Kind 5 is the attach-state tracker. The camera id in primary is used only in log lines, and
     * secondary maps use-case ids to entries in insertion order.
     */
    public PlatformHandler(String cameraId) {
        kind = 5;
        secondary = new LinkedHashMap<>();
        primary = cameraId;
    }

    /**
     * secondary is set to null explicitly, and primary holds the given value.
     */
    public PlatformHandler(int kind, Object primaryValue) {
        this.kind = kind;
        secondary = null;
        primary = primaryValue;
    }

    /**
     * Kind 13 registers flutter/processtext with the standard codec and a kind-9 CallbackWrapper.
     * The channel object is not kept; only the PackageManager is stored, in primary.
     */
    public PlatformHandler(messaging.Messenger messenger, PackageManager manager) {
        kind = 13;
        CallbackWrapper wrapper = new CallbackWrapper(9, this);
        primary = manager;
        new channel.PlatformChannel(messenger, "flutter/processtext", channel.StandardCodec.INSTANCE)
                .setHandler(wrapper);
    }

    /**
     * The unchecked cast to T lets a checked Throwable leave a method that declares none. The
     * RuntimeException return type exists so callers can write throw rethrow(e); the method never
     * actually returns.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
