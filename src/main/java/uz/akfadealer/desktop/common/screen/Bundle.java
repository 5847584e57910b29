package uz.akfadealer.desktop.common.screen;

import java.util.HashMap;
import java.util.Map;

/**
 * Named values passed to a screen when it starts and back to its caller as a result. Values may
 * be null; has() tells a null value from a missing key.
 */
public class Bundle {

    /**
     * HashMap accepts null values, which is why has() is needed to tell a stored null from a
     * missing key.
     */
    private final Map<String, Object> values = new HashMap<>();

    public static Bundle create() {
        return new Bundle();
    }

    public Bundle put(String key, Object value) {
        values.put(key, value);
        return this;
    }

    public Object get(String key) {
        return values.get(key);
    }

    public boolean has(String key) {
        return values.containsKey(key);
    }

    /** The value as a long, or 0 when it is missing or not a number. */
    public long getLong(String key) {
        return getLong(key, 0L);
    }

    public long getLong(String key, long defaultValue) {
        Object value = values.get(key);
        // Any Number type is accepted and truncated, e.g. 2.9 gives 2. A String "5" gives the
        // default.
        return value instanceof Number ? ((Number) value).longValue() : defaultValue;
    }

    /** True only for a stored Boolean.TRUE. */
    public boolean getBoolean(String key) {
        // A String "true" or a null value gives false.
        return Boolean.TRUE.equals(values.get(key));
    }
}
