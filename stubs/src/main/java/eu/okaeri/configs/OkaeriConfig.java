// Stand-in replacement for okaeri-configs (relocated by libs/ to valvolix.foxgate.libs.eu.okaeri). Only what FoxGate calls.
package eu.okaeri.configs;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.logging.Logger;

import eu.okaeri.configs.annotation.Comment;
import eu.okaeri.configs.annotation.Comments;
import eu.okaeri.configs.annotation.CustomKey;
import eu.okaeri.configs.annotation.Header;
import eu.okaeri.configs.annotation.ReadOnly;
import eu.okaeri.configs.migrate.ConfigMigration;
import eu.okaeri.configs.migrate.builtin.NamedMigration;
import eu.okaeri.configs.yaml.snakeyaml.YamlSnakeYamlConfigurer;

/**
 * A config section mapped field by field (key = field name or @CustomKey, declaration order) to a YAML file.
 * Keys of the file the class does not know (orphans) are kept per section and written back unless removeOrphans.
 */
public abstract class OkaeriConfig {

    private Options options = new Options();
    private Map<Object, Object> raw = new LinkedHashMap<>();

    public static class Options {
        private YamlSnakeYamlConfigurer configurer = new YamlSnakeYamlConfigurer();
        private Path bindFile;
        private boolean removeOrphans;
        private Logger logger = Logger.getLogger(OkaeriConfig.class.getName());

        public void configurer(YamlSnakeYamlConfigurer configurer) { this.configurer = configurer; }
        public void bindFile(Path bindFile) { this.bindFile = bindFile; }
        public void removeOrphans(boolean removeOrphans) { this.removeOrphans = removeOrphans; }
        public void logger(Logger logger) { this.logger = logger; }
    }

    public OkaeriConfig configure(Consumer<Options> configurator) {
        configurator.accept(this.options);
        return this;
    }

    public Path getBindFile() {
        return this.options.bindFile;
    }

    /** Writes the file only when it is missing. */
    public OkaeriConfig saveDefaults() {
        return Files.exists(this.options.bindFile) ? this : this.save();
    }

    public OkaeriConfig load() {
        try {
            this.loadFrom(this.options.configurer.load(Files.readString(this.options.bindFile)));
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
        return this;
    }

    /** Loads, then saves when update is true (keys missing in the file get written with their defaults). */
    public OkaeriConfig load(boolean update) {
        this.load();
        return update ? this.save() : this;
    }

    public OkaeriConfig save() {
        StringBuilder out = new StringBuilder();
        Header header = this.getClass().getAnnotation(Header.class);
        if (header != null) comments(out, header.value(), "");
        this.write(out, "", this.options.configurer, this.options.removeOrphans);
        try {
            Path parent = this.options.bindFile.toAbsolutePath().getParent();
            if (parent != null) Files.createDirectories(parent);
            Files.writeString(this.options.bindFile, out.toString());
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
        return this;
    }

    /** Runs the migrations over the document (fields and orphans); a performed one is logged, then the result is loaded and saved. */
    public OkaeriConfig migrate(ConfigMigration... migrations) {
        Map<String, Object> document = this.document();
        boolean performed = false;
        for (ConfigMigration migration : migrations) {
            if (!migration.migrate(document)) continue;
            performed = true;
            String name = migration.getClass().getSimpleName();
            this.options.logger.info(migration instanceof NamedMigration named ? name + ": " + named.getDescription() : name);
        }
        if (performed) {
            this.loadFrom(document);
            this.save();
        }
        return this;
    }

    // ==================== Mapping ====================

    private List<Field> fields() {
        List<Field> fields = new ArrayList<>();
        for (Field field : this.getClass().getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers()) || field.isSynthetic()) continue;
            field.setAccessible(true);
            fields.add(field);
        }
        return fields;
    }

    private static String key(Field field) {
        CustomKey custom = field.getAnnotation(CustomKey.class);
        return custom != null ? custom.value() : field.getName();
    }

    private void loadFrom(Map<?, ?> source) {
        this.raw = new LinkedHashMap<>(source);
        try {
            for (Field field : this.fields()) {
                String key = key(field);
                if (!source.containsKey(key) || field.isAnnotationPresent(ReadOnly.class)) continue;
                field.set(this, convert(source.get(key), field.getGenericType(), field.get(this)));
            }
        } catch (IllegalAccessException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /** YAML value to the field's type; nested configs load into the instance already there. */
    private static Object convert(Object value, Type type, Object current) {
        Class<?> cls = (Class<?>) (type instanceof ParameterizedType p ? p.getRawType() : type);
        if (value == null) return cls.isPrimitive() || OkaeriConfig.class.isAssignableFrom(cls) ? current : null;
        if (OkaeriConfig.class.isAssignableFrom(cls)) {
            if (!(value instanceof Map<?, ?> map)) return current != null ? current : value;
            OkaeriConfig config = current != null ? (OkaeriConfig) current : ConfigManager.create(cls.asSubclass(OkaeriConfig.class), it -> {});
            config.loadFrom(map);
            return config;
        }
        if (cls == String.class) return String.valueOf(value);
        if (cls == Boolean.class || cls == boolean.class) return value instanceof Boolean ? value : Boolean.parseBoolean(value.toString().trim());
        if (cls == Integer.class || cls == int.class) return value instanceof Number n ? n.intValue() : Integer.parseInt(value.toString().trim());
        if (cls == Long.class || cls == long.class) return value instanceof Number n ? n.longValue() : Long.parseLong(value.toString().trim());
        Type[] args = type instanceof ParameterizedType p ? p.getActualTypeArguments() : new Type[] { Object.class, Object.class };
        if (List.class.isAssignableFrom(cls)) {
            if (!(value instanceof List<?> list)) return current;
            List<Object> result = new ArrayList<>();
            for (Object element : list) result.add(convert(element, args[0], null));
            return result;
        }
        if (Map.class.isAssignableFrom(cls)) {
            if (!(value instanceof Map<?, ?> map)) return current;
            Map<String, Object> result = new LinkedHashMap<>();
            map.forEach((k, v) -> result.put(String.valueOf(k), convert(v, args[1], null)));
            return result;
        }
        // Any other field type, such as double, float or an enum, gets the value exactly as
        // SnakeYAML parsed it, with none of the conversion okaeri-configs applies to those types.
        return value;
    }

    /** Plain maps/lists/scalars of this section, orphans after the fields. */
    private Map<String, Object> document() {
        Map<String, Object> document = new LinkedHashMap<>();
        try {
            for (Field field : this.fields()) document.put(key(field), plain(field.get(this)));
        } catch (IllegalAccessException ex) {
            throw new IllegalStateException(ex);
        }
        this.raw.forEach((k, v) -> document.putIfAbsent(String.valueOf(k), v));
        return document;
    }

    private static Object plain(Object value) {
        if (value instanceof OkaeriConfig config) return config.document();
        if (value instanceof List<?> list) return list.stream().map(OkaeriConfig::plain).toList();
        if (value instanceof Map<?, ?> map) {
            Map<Object, Object> result = new LinkedHashMap<>();
            map.forEach((k, v) -> result.put(k, plain(v)));
            return result;
        }
        return value;
    }

    // ==================== Writing ====================

    private void write(StringBuilder out, String indent, YamlSnakeYamlConfigurer yaml, boolean removeOrphans) {
        List<String> keys = new ArrayList<>();
        try {
            for (Field field : this.fields()) {
                String key = key(field);
                keys.add(key);
                Comments group = field.getAnnotation(Comments.class);
                if (group != null) for (Comment comment : group.value()) comments(out, comment.value(), indent);
                Comment comment = field.getAnnotation(Comment.class);
                if (comment != null) comments(out, comment.value(), indent);
                Object value = field.get(this);
                if (value instanceof OkaeriConfig section) {
                    lines(out, yaml.dump(key, new LinkedHashMap<>()).replace(" {}", ""), indent);
                    section.write(out, indent + "  ", yaml, removeOrphans);
                } else {
                    lines(out, yaml.dump(key, plain(value)), indent);
                }
            }
        } catch (IllegalAccessException ex) {
            throw new IllegalStateException(ex);
        }
        if (removeOrphans) return;
        this.raw.forEach((k, v) -> {
            if (!keys.contains(String.valueOf(k))) lines(out, yaml.dump(k, v), indent);
        });
    }

    /** "" gives an empty line, blank text a bare "#", other text "# text". */
    private static void comments(StringBuilder out, String[] lines, String indent) {
        for (String line : lines) {
            if (line.isEmpty()) out.append('\n');
            else out.append(indent).append(line.isBlank() ? "#" : "# " + line).append('\n');
        }
    }

    private static void lines(StringBuilder out, String yaml, String indent) {
        for (String line : yaml.split("\n")) out.append(indent).append(line).append('\n');
    }
}
