/*
 * Describes a configuration file for blocking connections by mobile carrier, loaded and saved
 * through the okaeri config base class. It holds a mode string and a tree of nested OkaeriConfig
 * sections: providers holds one section per country, and each country holds one section per
 * carrier. Each carrier pairs a user-editable block switch with fixed match data, which is a list
 * of provider names and a list of ASN numbers. Each public field becomes a nested key named after
 * it, and the header and comment annotations are written into the file as its documentation.
 * Callers reach the tree only through getProviders.
 */
package valvolix.foxgate.utils.configuration;

import java.util.List;

import valvolix.foxgate.libs.eu.okaeri.configs.OkaeriConfig;
import valvolix.foxgate.libs.eu.okaeri.configs.annotation.Comment;
import valvolix.foxgate.libs.eu.okaeri.configs.annotation.Comments;
import valvolix.foxgate.libs.eu.okaeri.configs.annotation.Header;
import valvolix.foxgate.libs.eu.okaeri.configs.annotation.ReadOnly;

/**
 * These lines are written above the keys as documentation for the file; they are not settings.
 */
@Header(value = {
                "              _     _ _                     ",
                "  /\\/\\   ___ | |__ (_) | ___                ",
                " /    \\ / _ \\| '_ \\| | |/ _ \\               ",
                "/ /\\/\\ \\ (_) | |_) | | |  __/               ",
                "\\/ ___\\/\\___/|_.__/|_|_|\\___|               ",
                "  / _ \\_ __ _____   _(_) __| | ___ _ __ ___ ",
                " / /_)/ '__/ _ \\ \\ / / |/ _` |/ _ \\ '__/ __|",
                "/ ___/| | | (_) \\ V /| | (_| |  __/ |  \\__ \\",
                "\\/    |_|  \\___/ \\_/ |_|\\__,_|\\___|_|  |___/",
                " ",
                "Block connections based on whether the IP belongs to a specific",
                "mobile carrier or not.",
                "The plugin will use an ISP detection method to block connections",
                "according to your needs. Blocking mobile providers will prevent",
                "players from joining, but it helps protect your server from",
                "malicious users who rely on mobile carriers and dynamic IPs.",
                " ",
                "📚 Note: This feature it's a soon function, please, wait", "until this it's finished. This configuration works like a sketch.",
                " ",
                "❓ Has questions? Join to the discord server:",
                "- https://chat-one.example/", "- https://chat-two.example/"
})
public class MobileCarriersConfig extends OkaeriConfig {

    // Stored as a plain string with no pattern check, so the mode names listed above are a
    // convention for the reader, and any text is kept as given.
    @Comments({
            @Comment(""),
            @Comment({
                    "🚩 Determine the model to use for prevent",
                    "   or allow a mobile provider.",
                    " ",
                    " |=> AUTO",
                    " |=> ISPFILTER",
                    " |=> ASN (Premium)",
                    " |=> DISABLE",
                    " ",
                    "➡ Use 'DISABLE' for disable this feature.",
                    "⭐ Use 'AUTO' for select automatically the method."
            })
    })
    private String type = "AUTO";

    // Static, so the field belongs to the class rather than to each instance, and getProviders
    // hands every caller this same object.
    @Comments({
            @Comment(""),
            @Comment({
                    "📁 Configuration for providers in each country.",
                    "- This function will block any mobile carrier where",
                    "  has 'block' value in 'true'."
            })
    })
    private static ProvidersConfig providers = new ProvidersConfig();

    // Groups carrier settings by country; adding a country means adding a nested class and a field
    // here.
    public static class ProvidersConfig extends OkaeriConfig {

        @Comment({
                "",
                "🇦🇷 Argentina (AR)",
                "📚 Known providers: 'Movistar', 'Claro' and 'Personal'."
        })
        public ArgentinaConfig argentina = new ArgentinaConfig();

        /**
         * Holds one subsection per carrier, each with the same shape of block, isp and asns.
         */
        public static class ArgentinaConfig extends OkaeriConfig {

            @Comment("📍 Movistar")
            public Movistar movistar = new Movistar();

            @Comment("📍 Claro")
            public Claro claro = new Claro();

            @Comment("📍 Personal")
            public Personal personal = new Personal();

            /**
             * The block switch is off by default, so the carrier is allowed until a user sets it
             * to true.
             */
            public static class Movistar extends OkaeriConfig {
                @Comment("🚩 Deny connections from this mobile carrier?")
                public boolean block = false;

                /**
                 * List.of makes the default immutable, so code must not add to it; ReadOnly marks
                 * it for the config library as a value users are not meant to change.
                 */
                @Comments({
                        @Comment(""),
                        @Comment("[Ignore] Values for the plugin make in mind. This value can't change.")
                })
                @ReadOnly
                public List<String> isp = List.of("Telefonica de Argentina");
                /**
                 * Has no ReadOnly or comment, unlike isp, and holds ASN numbers as strings rather
                 * than integers.
                 */
                public List<String> asns = List.of("22927");
            }

            /**
             * Same shape as the section above, with one provider name and one ASN.
             */
            public static class Claro extends OkaeriConfig {
                @Comment("🚩 Deny connections from this mobile carrier?")
                public boolean block = false;

                @Comments({
                        @Comment(""),
                        @Comment("[Ignore] Values for the plugin make in mind. This value can't change.")
                })
                @ReadOnly
                public List<String> isp = List.of("Techtel LMDS Comunicaciones Interactivas S.A.");
                public List<String> asns = List.of("11664");
            }

            /**
             * Same shape again, with block off by default.
             */
            public static class Personal extends OkaeriConfig {
                @Comment("🚩 Deny connections from this mobile carrier?")
                public boolean block = false;

                @Comments({
                        @Comment(""),
                        @Comment("[Ignore] Values for the plugin make in mind. This value can't change.")
                })
                @ReadOnly
                public List<String> isp = List.of("Telecom Argentina S.A.");
                public List<String> asns = List.of("7303");
            }
        }
    }

    // Returns the shared static instance itself, not a copy, so changes made through it are
    // visible everywhere.
    public ProvidersConfig getProviders() {
        return providers;
    }
}
