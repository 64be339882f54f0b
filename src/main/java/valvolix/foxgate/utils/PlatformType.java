/*
 * Holds one process-wide platform set through setPlatform; until it is set, or after it is set to
 * null, getPlatform reports BUKKIT.
 */
package valvolix.foxgate.utils;

public final class PlatformType {
    public enum T {
        BUKKIT,
        BUNGEECORD,
        NUKKIT,
        SPONGE,
        VELOCITY,
        WATERDOGPE,
        HYTALE
    }

    private static T type = null;

    public static T getPlatform() {
        if (type == null) return T.BUKKIT;
        return type;
    }

    public static void setPlatform(T type) {
        PlatformType.type = type;
    }
}
