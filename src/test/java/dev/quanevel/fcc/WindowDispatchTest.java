/*
 * Loads MainDispatcher through a fresh class loader on each run, to see which dispatcher its
 * static main field gets for a given kotlinx.coroutines.main.delay value. The test then checks
 * WindowExtensionsCheck against the real provider class and against a loader where that name
 * resolves to Object. Finally, it checks that WindowLayoutBridge forwards layout info to a
 * consumer only until its registration is removed.
 */
package dev.quanevel.fcc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.app.Activity;

import adapter.ListenerRegistration;
import androidx.window.extensions.WindowExtensionsProvider;
import androidx.window.extensions.layout.WindowLayoutComponent;
import androidx.window.extensions.layout.WindowLayoutInfo;
import window.bridge.WindowExtensionsCheck;
import window.bridge.WindowLayoutBridge;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.JvmClassMappingKt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The main dispatcher's choice at class load, the window extensions check and the layout listener bridge. */
@RunWith(RobolectricTestRunner.class)
public class WindowDispatchTest {
    /**
     * Fully qualified provider name, which the loader in
     * extensionsCheckLoadsProviderAndChecksItsMethod answers with Object.
     */
    private static final String PROVIDER = "androidx.window.extensions.WindowExtensionsProvider";

    /** The class name of MainDispatcher.main as a fresh class loader initializes it under the given property. */
    private static String mainDispatcher(String property) throws Exception {
        // The property is set or cleared before loading, because the choice is read while
        // MainDispatcher is initialized.
        if (property == null) {
            System.clearProperty("kotlinx.coroutines.main.delay");
        } else {
            System.setProperty("kotlinx.coroutines.main.delay", property);
        }
        ClassLoader parent = WindowDispatchTest.class.getClassLoader();
        // Classes in the dispatch, internals and mainhandler packages are defined again from the
        // parent's class files, so their static initializers run again on each call. Every other
        // name is delegated to the parent.
        ClassLoader fresh = new ClassLoader(parent) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                if (!name.matches("(dispatch|internals|mainhandler)\\..*")) {
                    return super.loadClass(name, resolve);
                }
                // The loading lock and findLoadedClass keep this loader from defining the same
                // name twice, which would throw LinkageError.
                synchronized (getClassLoadingLock(name)) {
                    Class<?> loaded = findLoadedClass(name);
                    if (loaded == null) {
                        try (InputStream in = parent.getResourceAsStream(name.replace('.', '/') + ".class")) {
                            byte[] bytes = in.readAllBytes();
                            loaded = defineClass(name, bytes, 0, bytes.length);
                        } catch (java.io.IOException e) {
                            throw new ClassNotFoundException(name, e);
                        }
                    }
                    return loaded;
                }
            }
        };
        // forName with initialize true runs the static initializer, and the simple name of main's
        // value names the chosen dispatcher.
        return Class.forName("dispatch.MainDispatcher", true, fresh).getField("main").get(null).getClass().getSimpleName();
    }

    @Test
    public void mainDispatcherFollowsDelayProperty() throws Exception {
        try {
            // Unset and "false" give FallbackExecutor, and "TRUE" gives HandlerDispatcher. The
            // finally block clears the property so later tests start without it.
            assertEquals("FallbackExecutor", mainDispatcher(null));
            assertEquals("HandlerDispatcher", mainDispatcher("TRUE"));
            assertEquals("FallbackExecutor", mainDispatcher("false"));
        } finally {
            System.clearProperty("kotlinx.coroutines.main.delay");
        }
    }

    @Test
    public void extensionsCheckLoadsProviderAndChecksItsMethod() throws Exception {
        WindowLayoutBridge bridge = new WindowLayoutBridge(getClass().getClassLoader());
        // Check 0 answers the provider class; check 1 answers true when the provider has the
        // method it looks for.
        assertEquals(WindowExtensionsProvider.class, new WindowExtensionsCheck(bridge, 0).invoke());
        assertEquals(true, new WindowExtensionsCheck(bridge, 1).invoke());
        // Answers Object for the provider name, so check 1 finds no such method and throws
        // NoSuchMethodException instead of answering false.
        ClassLoader without = new ClassLoader(getClass().getClassLoader()) {
            @Override
            public Class<?> loadClass(String name) throws ClassNotFoundException {
                return PROVIDER.equals(name) ? Object.class : super.loadClass(name);
            }
        };
        assertThrows(NoSuchMethodException.class, () -> new WindowExtensionsCheck(new WindowLayoutBridge(without), 1).invoke());
    }

    @Test
    public void layoutInfoReachesConsumerUntilRegistrationIsRemoved() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        WindowLayoutComponent component = WindowExtensionsProvider.getWindowExtensions().getWindowLayoutComponent();
        List<Object> received = new ArrayList<>();
        // Registers a consumer for the activity's layout info. The report made before unregister
        // reaches received; the one after doesn't, so received holds exactly that first instance.
        ListenerRegistration registration = new WindowLayoutBridge(getClass().getClassLoader()).addWindowLayoutListener(
                component, JvmClassMappingKt.getKotlinClass(WindowLayoutInfo.class), activity, received::add);
        WindowLayoutInfo info = new WindowLayoutInfo(List.of());
        component.report(activity, info);
        registration.unregister();
        component.report(activity, new WindowLayoutInfo(List.of()));
        assertEquals(List.of(info), received);
    }
}
