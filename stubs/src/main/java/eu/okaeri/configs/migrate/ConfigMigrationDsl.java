// Stand-in replacement for okaeri-configs (relocated by libs/ to valvolix.foxgate.libs.eu.okaeri). Only what FoxGate calls.
package eu.okaeri.configs.migrate;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

/** Migration steps over dot paths ("a.b.c") into the nested maps of the document. */
public final class ConfigMigrationDsl {

    private ConfigMigrationDsl() {}

    /** Moves the value when the source exists (replacing the target). */
    public static ConfigMigration move(String from, String to) {
        return doc -> {
            if (!has(doc, from)) return false;
            Object value = get(doc, from);
            remove(doc, from);
            set(doc, to, value);
            return true;
        };
    }

    public static ConfigMigration delete(String key) {
        return doc -> has(doc, key) && remove(doc, key);
    }

    public static ConfigMigration when(ConfigMigration condition, ConfigMigration then) {
        return doc -> condition.migrate(doc) && then.migrate(doc);
    }

    public static ConfigMigration when(ConfigMigration condition, ConfigMigration then, ConfigMigration otherwise) {
        return doc -> condition.migrate(doc) ? then.migrate(doc) : otherwise.migrate(doc);
    }

    public static ConfigMigration exists(String key) {
        return doc -> has(doc, key);
    }

    public static ConfigMigration match(String key, Predicate<String> predicate) {
        return doc -> get(doc, key) != null && predicate.test(String.valueOf(get(doc, key)));
    }

    public static ConfigMigration update(String key, Function<String, Object> function) {
        return doc -> {
            if (!has(doc, key)) return false;
            set(doc, key, function.apply(String.valueOf(get(doc, key))));
            return true;
        };
    }

    public static ConfigMigration noop(boolean result) {
        return doc -> result;
    }

    /** Sets the value only when the key is absent. */
    public static ConfigMigration supply(String key, Supplier<Object> supplier) {
        return doc -> {
            if (has(doc, key)) return false;
            set(doc, key, supplier.get());
            return true;
        };
    }

    // ==================== Paths ====================

    @SuppressWarnings("unchecked")
    private static Map<Object, Object> parent(Map<String, Object> doc, String path, boolean create) {
        Map<Object, Object> map = (Map<Object, Object>) (Map<?, ?>) doc;
        String[] parts = path.split("\\.");
        for (int i = 0; i < parts.length - 1; i++) {
            Object next = map.get(parts[i]);
            if (!(next instanceof Map)) {
                if (!create) return null;
                next = new LinkedHashMap<>();
                map.put(parts[i], next);
            }
            map = (Map<Object, Object>) next;
        }
        return map;
    }

    private static String last(String path) {
        return path.substring(path.lastIndexOf('.') + 1);
    }

    private static boolean has(Map<String, Object> doc, String path) {
        Map<Object, Object> parent = parent(doc, path, false);
        return parent != null && parent.containsKey(last(path));
    }

    private static Object get(Map<String, Object> doc, String path) {
        Map<Object, Object> parent = parent(doc, path, false);
        return parent != null ? parent.get(last(path)) : null;
    }

    private static void set(Map<String, Object> doc, String path, Object value) {
        parent(doc, path, true).put(last(path), value);
    }

    private static boolean remove(Map<String, Object> doc, String path) {
        Map<Object, Object> parent = parent(doc, path, false);
        if (parent != null) parent.remove(last(path));
        return true;
    }
}
