// Stand-in replacement for okaeri-configs (relocated by libs/ to valvolix.foxgate.libs.eu.okaeri). Only what FoxGate calls.
package eu.okaeri.configs;

public final class ConfigManager {

    private ConfigManager() {}

    public interface Initializer<T> {
        void apply(T config) throws Exception;
    }

    /** Constructs the config class (no-arg constructor) and hands it to the initializer (configure, saveDefaults, load...). */
    public static <T extends OkaeriConfig> T create(Class<T> type, Initializer<T> initializer) {
        try {
            var constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            T config = constructor.newInstance();
            initializer.apply(config);
            return config;
        } catch (RuntimeException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new IllegalStateException("Failed to create config " + type.getName(), ex);
        }
    }
}
