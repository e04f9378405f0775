/*
 * Chooses once, at class initialization, the DelayProvider stored in main. The fallback executor
 * is used unless the system property kotlinx.coroutines.main.delay reads as true; then the main
 * loader's handler dispatcher is used if present.
 */
package dispatch;

import internals.MainLoader;
import internals.SystemProps;

import mainhandler.HandlerDispatcher;

import scheduling.Scheduler;

public abstract class MainDispatcher {
    public static final DelayProvider main;

    static  {
        DelayProvider selected;
        // Read only so that the class gets initialized first
        int marker = SystemProps.marker;
        String property = null;

        try {
            property = System.getProperty("kotlinx.coroutines.main.delay");
        } catch(SecurityException unused) {
        }

        // An absent or unreadable property, or any value other than "true" in any case, selects
        // the fallback.
        if(property != null ? !Boolean.parseBoolean(property) : true) {
            selected = FallbackExecutor.INSTANCE;
        }
        else {
            // Read only so that the class gets initialized first
            Scheduler scheduler = DispatcherRegistry.scheduler;
            HandlerDispatcher handlerDispatcher = MainLoader.dispatcher;
            DelayProvider candidate = handlerDispatcher;
            if(candidate == null) {
                candidate = FallbackExecutor.INSTANCE;
            }

            selected = candidate;
        }

        main = selected;
    }
}
