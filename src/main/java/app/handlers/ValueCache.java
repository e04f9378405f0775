/*
 * A process-wide static map of values by key, read through a lookup that accepts null keys.
 */
package app.handlers;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Values kept by key for task sources; an unknown key gives null. */
public final class ValueCache {
    public static final Map<Object, Object> VALUES = new ConcurrentHashMap<>();

    private ValueCache() {
    }

    public static Object lookup(Object key) {
        // A null key returns null before the map is asked, because ConcurrentHashMap rejects null
        // keys.
        return key == null ? null : VALUES.get(key);
    }
}
