package compat;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.SyncFence;
import android.media.ImageReader;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.SurfaceControl;
import android.view.View;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import java.util.ArrayList;

/**
 * Each method wraps one platform call that exists only on newer Android releases, so callers must
 * check the SDK level first.
 */
public abstract class ApiCompat {
    public static void awaitFence(SyncFence fence) {
        // Blocks the calling thread with no timeout until the fence signals.
        fence.awaitForever();
    }

    public static PackageManager.ResolveInfoFlags defaultResolveFlags() {
        return PackageManager.ResolveInfoFlags.of(0L);
    }

    public static void disableHandwriting(View view) {
        view.setAutoHandwritingEnabled(false);
    }

    public static void limitImageCount(ImageReader.Builder builder) {
        // At most 7 images can be acquired from the reader at once.
        builder.setMaxImages(7);
    }

    public static PackageManager.ResolveInfoFlags matchDefaultOnlyFlags() {
        return PackageManager.ResolveInfoFlags.of(65536L);
    }

    public static void noOp() {
    }

    public static void registerBackCallback(OnBackInvokedDispatcher dispatcher, OnBackInvokedCallback callback) {
        // Priority 0 is the default priority, so overlays at higher priority get back events
        // first.
        dispatcher.registerOnBackInvokedCallback(0, callback);
    }

    public static ImageReader.Builder newImageReaderBuilder(int width, int height) {
        return new ImageReader.Builder(width, height);
    }

    public static PackageManager.PackageInfoFlags packageInfoFlags() {
        return PackageManager.PackageInfoFlags.of(4096L);
    }

    public static ArrayList getSelectedItems(Bundle bundle) {
        // Returns null when the bundle has no "selectedItems" entry.
        return bundle.getParcelableArrayList("selectedItems", Parcelable.class);
    }

    public static Object getChosenComponent(Intent intent) {
        return intent.getParcelableExtra("android.intent.extra.CHOSEN_COMPONENT", ComponentName.class);
    }

    public static void setPrivateFormat(ImageReader.Builder builder) {
        builder.setImageFormat(34);
    }

    public static void setUsageFlags(ImageReader.Builder builder) {
        builder.setUsage(256L);
    }

    public static void showSurface(SurfaceControl.Builder builder) {
        // The surface becomes visible once the built control is used in an applied transaction.
        builder.setHidden(false);
    }
}
