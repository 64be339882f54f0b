/*
 * Defines the geolocation settings tree that the Okaeri config library fills from the config file,
 * with each @Comment and @Header text kept beside its key. The root holds a download-provider
 * section, an update interval string, and matching country and ASN sections. Each of those two
 * sections splits into a bypass part and a blocker part, and the blocker carries database-block
 * settings, exemptions and actions. Every getter covers a null field left after loading by handing
 * back a fixed default string, boolean or immutable empty list. Time-like strings are read only
 * through SharedFunctions.parseTime with a default and a mode, and callers reach nested sections
 * by chaining getters such as getASN().getBlocker().getKnown().
 */
package valvolix.foxgate.utils.configuration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import valvolix.foxgate.libs.eu.okaeri.configs.OkaeriConfig;
import valvolix.foxgate.libs.eu.okaeri.configs.annotation.Comment;
import valvolix.foxgate.libs.eu.okaeri.configs.annotation.Header;
import valvolix.foxgate.libs.eu.okaeri.configs.annotation.TargetType;
import valvolix.foxgate.libs.eu.okaeri.validator.annotation.NotBlank;
import valvolix.foxgate.libs.eu.okaeri.validator.annotation.Pattern;
import valvolix.foxgate.utils.SharedFunctions;

@Header({
        "   ___             __                 _   _             ",
        "  / _ \\___  ___   / /  ___   ___ __ _| |_(_) ___  _ __  ",
        " / /_\\/ _ \\/ _ \\ / /  / _ \\ / __/ _` | __| |/ _ \\| '_ \\ ",
        "/ /_\\|  __| (_) / /__| (_) | (_| (_| | |_| | (_) | | | |",
        "\\____/\\___|\\___/\\____/\\___/ \\___\\__,_|\\__|_|\\___/|_| |_|",
        " ",
        "Manage which countries and ASNs are allowed or blocked",
        "from accessing your server.",
        "When a player joins, their connection is scanned",
        "for their country and ASN using 'MaxMind', 'IPInfo' or",
        "'IPLocate'.",
        "Based on this, you can:",
        " ",
        "➡ Whitelist/blacklist specific countries or ASNs",
        "➡ Bypass AntiVPN checks for trusted networks.",
        " ",
        "❓ Has questions? Join to the discord server:",
        "- https://discord.nexa.example/",
        "- https://discord.team.example/"
})
public class GeoLocationConfig extends OkaeriConfig {
    // Created with defaults in the initialiser, so getProvider returns a ready section even on a
    // fresh instance. It holds the primary provider choice, the fallback order, one key per keyed
    // provider and the custom URLs.
    @Comment({"",
            "🔗 Select the site for downloading the file.",
            "- Use your favorite provider for downloading the",
            "  database for 'Geo Module'. Follow and see the",
            "  instructions of every provider in case it's",
            "  required."})
    private ProviderConfig provider = new ProviderConfig();

    public ProviderConfig getProvider() {
        return this.provider;
    }

    // Groups the download-source choice. use names the primary source, fallback gives the order of
    // the others, and the four nested sections supply a key for each keyed provider plus two URLs
    // for a custom source.
    public static class ProviderConfig extends OkaeriConfig {
        @Comment({"",
                " ",
                " 🚩 DISABLE",
                "    Use this value for disable Geo Module in case",
                "    you don't need this feature.",
                " ",
                " 💼 ZC (Nexa's Central)",
                " 🧩 ZCI (IPInfo alternative)",
                " 🧩 ZCL (IPLocate alternative)",
                "    Download the database from 'Nexa Central', this",
                "    option could be unstable sometimes, for their",
                "    web-hosting. The database it's updated every 12",
                "    hours automatically.",
                "    ⭐ Recommended in case it's first setup or you",
                "      reached ratelimit from 'MaxMind'.",
                "    🔗 https://central.nexa.example/",
                " ",
                " 💼 MaxMind",
                "    Download the database from MaxMind, this is",
                "    the real provider, which offers stable download",
                "    of the database. A key it's required for this.",
                "    ⭐ Recommended in case you want stability and",
                "      has a key.",
                "    🔗 https://maxmind.com/",
                " ",
                " 💼 IPInfo",
                "    Download the database from IPInfo, this is",
                "    the alternative provider, which offers other type",
                "    of the database. A key it's required for this.",
                "    ⭐ Recommended in case you want alternative and",
                "      has a key.",
                "    🔗 https://ipinfo.io/",
                " ",
                " 💼 IPLocate",
                "    Download the database from IPLocate, this is",
                "    the alternative provider, which offers other type",
                "    of the database. A key it's required for this.",
                "    ⭐ Recommended in case you want alternative and",
                "      has a key.",
                "    🔗 https://iplocate.io/",
                " ",
                " 💼 Custom",
                "    You can make your own hosting for downloading the",
                "    database? Put a custom URL for making it downloading,",
                "    but, needs to follow some requeriments.",
                "    ⚠ Requeriments:",
                "       - Needs to be a '.tar.gz' file.",
                "       - Needs to be descompressed.",
                "       - Needs to follow MaxMind format.",
                "       - Needs to return file size in header (avoid issues).",
                "       - Needs to be HTTPS always.",
                "       - Needs to has the '.mmdb' file inside.",
                " ",
                "If you has questions about this selection, please,",
                "join to our discord server.",
                "➡ https://discord.nexa.example/"
        })
        @NotBlank
        public String use = "ZC";

        /**
         * Declared as Object so the file may hold a boolean, a single string or a list;
         * getFallbackList is the only code here that reads it. The default is a five-name list in
         * priority order.
         */
        @Comment({"",
                "🚩 Fallback API in case the primary fails."
        })
        private Object fallback = Arrays.asList("MaxMind", "ZCI", "IPInfo", "ZCL", "IPLocate");

        /**
         * Only the key is configured for this provider; getMaxMind hands back this live section.
         */
        @Comment({"",
                "Configuration in case it's being using MaxMind.",
                "🔗 https://maxmind.com/"
        })
        private MaxMindConfig maxmind = new MaxMindConfig();

        /**
         * One key string per keyed provider. The getter turns a null key into an empty string, so
         * callers can test isEmpty() without a null check; the default is also empty.
         */
        public static class MaxMindConfig extends OkaeriConfig {
            @Comment({"",
                    "🔑 Enter here your key of MaxMind.",
                    "- Insert your key from MaxMind (https://maxmind.com/) in case you",
                    "  don't want to use Nexa's Central for downloading the database.",
                    "  This option it's extremely recommended."
            })
            private String key = "";

            public String getKey() {
                return this.key != null ? this.key : "";
            }
        }

        @Comment({"",
                "Configuration in case it's being using IPInfo.",
                "🔗 https://ipinfo.io/"
        })
        private IPInfoConfig ipinfo = new IPInfoConfig();

        /**
         * Same shape and null rule as the MaxMind section, with its own key field.
         */
        public static class IPInfoConfig extends OkaeriConfig {
            @Comment({"",
                    "🔑 Enter here your key of IPInfo.",
                    "- Insert your key from IPInfo (https://ipinfo.io/) in case you",
                    "  don't want to use MaxMind for the database.",
                    "  This option it's extremely recommended."
            })
            private String key = "";

            public String getKey() {
                return this.key != null ? this.key : "";
            }
        }

        @Comment({"",
                "Configuration in case it's being using IPLocate.",
                "🔗 https://iplocate.io/"
        })
        private IPLocateConfig iplocate = new IPLocateConfig();

        /**
         * Same shape and null rule as the other keyed sections; an empty key is the default.
         */
        public static class IPLocateConfig extends OkaeriConfig {
            @Comment({"",
                    "🔑 Enter here your key of IPLocate.",
                    "- Insert your key from IPLocate (https://iplocate.io/) in case you",
                    "  don't want to use MaxMind and IPInfo for the database."
            })
            private String key = "";

            public String getKey() {
                return this.key != null ? this.key : "";
            }
        }

        @Comment({"",
                "Configuration in case you're sure to use one Custom.",
                "📚 Note: Follow the requeriments from the description."
        })
        private CustomConfig custom = new CustomConfig();

        /**
         * Two separate URLs, one for the country database and one for the ASN database. Both
         * default to empty and both getters map null to empty, so an unset source always reads as
         * an empty string.
         */
        public static class CustomConfig extends OkaeriConfig {
            @Comment({"",
                    "🔗 Put the URL from were download country:"
            })
            private String country = "";

            @Comment({"",
                    "🔗 Put the URL from were download ASN:"
            })
            private String asn = "";

            public String getCountry() {
                return this.country != null ? this.country : "";
            }

            public String getASN() {
                return this.asn != null ? this.asn : "";
            }
        }

        public MaxMindConfig getMaxMind() {
            return this.maxmind;
        }

        public IPInfoConfig getIPInfo() {
            return this.ipinfo;
        }

        public IPLocateConfig getIPLocate() {
            return this.iplocate;
        }

        public CustomConfig getCustom() {
            return this.custom;
        }

        public String get() {
            return this.use != null ? this.use : "ZC";
        }

        // The fallback value may be false, "disabled" or a list of provider names
        public List<String> getFallbackList() {
            // Only a Boolean false matches this test. Example: "fallback: false" loads as
            // Boolean.FALSE, the cast unboxes to false, the negation makes the test true, and an
            // empty list is returned.
            if (fallback instanceof Boolean && !(Boolean) fallback) {
                return Arrays.asList();
            }

            // Compared without regard to case, so "Disabled" or "DISABLED" also turn the fallback
            // off. Any other single string is not treated as a one-name list; it drops through to
            // the empty result at the end.
            if (fallback instanceof String && ((String) fallback).equalsIgnoreCase("disabled")) {
                return Arrays.asList();
            }

            // A list is filtered to its string items and each is lowercased; non-string entries
            // such as numbers are skipped, not converted. Example: [MaxMind, 5, ZCI] becomes
            // [maxmind, zci]. Order and duplicates are kept as they were.
            if (fallback instanceof List<?>) {
                List<?> list = (List<?>) fallback;
                return list.stream()
                        .filter(item -> item instanceof String)
                        .map(String.class::cast)
                        .map(String::toLowerCase)
                        .collect(Collectors.toList());
            }

            // Any other shape, including null, also ends here, so callers never receive null. They
            // cannot tell a malformed value from a disabled one. The empty results from
            // Arrays.asList() are fixed-size, so callers must not add to them.
            return Arrays.asList();
        }
    }

    // Kept as a string so a word such as "DISABLE" can stand in place of a number. @NotBlank lets
    // validation reject empty text, and getUpdate is the only reader, always passing it through
    // parseTime.
    @Comment({"",
            "⏳ How often to update the database (in hours)?",
            "- Determine the time for downloading a new version",
            "  of the database for always use up-to-date infomration",
            "  and for avoid ratelimit.",
            " ",
            "  ➡ Use 'DISABLE' for disable the update.",
            " ",
            "📚 Note: FoxGate checks the file every 2 hours",
            "automatically or when the command '/fg reload' it's",
            "used. If the file it's older than this value,",
            "this will be updated."
    })
    @NotBlank
    private String update = "12";

    // Country rules: a bypass part and a blocker part, both using ISO code strings as the @Comment
    // describes.
    @Comment({"",
            "🌎 Manage the access for Countries.",
            "- Use ISO code for this system, view all ISO codes in",
            "  the list: [A-2]",
            "  https://en.wikipedia.org/wiki/List_of_ISO_3166_country_codes"
    })
    private CountryConfig country = new CountryConfig();

    // ASN rules, shaped like the country section but with its own nested types and an extra
    // known-list part in the blocker.
    @Comment({"",
            "📡 Manage the access for ASN's.",
            "- Use ASN system for this part, you can get ASN from an",
            "  IP with the link:",
            "  https://www.ipvoid.com/ip-to-asn/",
            " ",
            "🧩 Example:",
            "'1.1.1.1' (Cloudflare) is: 'AS13335'",
            "Use the number for this list: '13335'"
    })
    private ASNConfig asn = new ASNConfig();

    public CountryConfig getCountry() {
        return this.country;
    }

    public ASNConfig getASN() {
        return this.asn;
    }

    // Pairs a bypass part, whose listed countries the @Comment says skip VPN detection, with a
    // blocker that allows or denies joins by country. ASNConfig has nested types with the same
    // simple names, so imports and references must name the right outer class.
    public static class CountryConfig extends OkaeriConfig {
        @Comment({"",
                "Bypass detections of FoxGate."
        })
        private BypassConfig bypass = new BypassConfig();

        @Comment({"",
                "Whitelist/blacklist connections from X countries.",
                "The player is blocked from joining but the IP doesn't get verified!"
        })
        private BlockerConfig blocker = new BlockerConfig();

        public BypassConfig getBypass() {
            return this.bypass;
        }

        public BlockerConfig getBlocker() {
            return this.blocker;
        }

        public static class BypassConfig extends OkaeriConfig {
            @Comment({"",
                    "🚩 Add the list of ISO codes allowed for bypass detections",
                    "of VPN in FoxGate. Use the value \"[]\" to disable, like:",
                    " ",
                    " list: []",
                    " ",
                    "📚 Example of this configuration.",
                    " ",
                    "list:",
                    "- AR",
                    "- BR",
                    "- MX",
                    "- ES",
                    "- VE"
            })
            @TargetType(value = ArrayList.class)
            private List<String> list = new ArrayList<>();

            @Comment({
                    "👤 Blacklist the bypass to these name's."
            })
            @TargetType(value = ArrayList.class)
            private List<String> blacklist_name = new ArrayList<>(Arrays.asList("PlayerOne", "PlayerTwo"));

            @Comment({
                    "👤 Blacklist the bypass to these IP's."
            })
            @TargetType(value = ArrayList.class)
            private List<String> blacklist_ip = new ArrayList<>(Arrays.asList("127.0.0.1"));

            /**
             * Stores the given list itself, not a copy, so later changes to that list show through
             * this config. Passing null is allowed because getList then reports an empty list.
             */
            public void setList(List<String> list) {
                this.list = list;
            }

            /**
             * Returns the live field, so a caller that edits it changes this config. Only the null
             * case yields Collections.emptyList(), which is immutable and throws if a caller tries
             * to add to it.
             */
            public List<String> getList() {
                return this.list != null ? this.list : Collections.emptyList();
            }

            /**
             * Same null rule as getList, applied to the name exception list; getBI does the same
             * for the IP list.
             */
            public List<String> getBN() {
                return this.blacklist_name != null ? this.blacklist_name : Collections.emptyList();
            }

            public List<String> getBI() {
                return this.blacklist_ip != null ? this.blacklist_ip : Collections.emptyList();
            }
        }

        /**
         * Chooses through type whether the list allows or denies countries. It also holds the
         * database-block settings, the per-name and per-IP exemptions and the actions run on a
         * match.
         */
        public static class BlockerConfig extends OkaeriConfig {
            @Comment({"",
                    "🧰 Define the type of usage to this list.",
                    "- 'whitelist': Allow the access to certain countries.",
                    "- 'blacklist': Deny the access in certain countries."
            })
            @NotBlank
            @Pattern("(?i)whitelist|blacklist")
            private String type = "blacklist";

            @Comment({
                    "📁 Add the list of ISO codes for block/allow connections",
                    "to the server. Use the value \"[]\" to disable, like:",
                    " ",
                    " list: []"
            })
            @TargetType(value = ArrayList.class)
            private List<String> list = new ArrayList<>(Arrays.asList("PK", "IR", "DZ"));

            /**
             * Controls whether a match is recorded so later joins can be refused from that record,
             * and for how long.
             */
            @Comment({"",
                    "🦊 Block connections from denied IP using the database?",
                    "- This is useful if you want deny connections from future",
                    "  issuers that connects in denied countries and IPs.",
                    " ",
                    "  \"The player is blocked from joining but the IP doesn't get checked!\"",
                    "   FoxGate add's the player to the database like it's \"Blocked\", but",
                    "   doesn't save services detected, because the player isn't scanned for",
                    "   VPN/Proxy or by another module."
            })
            private DatabaseConfig database = new DatabaseConfig();

            public static class DatabaseConfig extends OkaeriConfig {
                @Comment({"",
                        "🚩 Block future connections using the database?"
                })
                private Boolean enable = true;

                @Comment({
                        "Determine the time in hours to mantain the block when a",
                        "player get detected for this module. This avoid to the user from",
                        "joining until the expiration time ends and, saving the server",
                        "resources for not scanning through modules and services.",
                        " ",
                        "⭐ Recommended: 2",
                        "📚 Note: Type 'permanent' for blocking permanent."
                })
                private String time = "2";

                /**
                 * The field is boxed, so loading can leave it null; that case reads as enabled,
                 * matching the field default.
                 */
                public Boolean getEnabled() {
                    return this.enable != null ? this.enable : true;
                }

                /**
                 * Delegates to parseTime with default "2" and the PERMANENT mode, whereas
                 * getUpdate and the known-list timer pass DISABLE. What the result looks like
                 * depends on that helper.
                 */
                public String getTime() {
                    return SharedFunctions.parseTime(this.time, "2", SharedFunctions.TimeParse.PERMANENT);
                }
            }

            @Comment({"",
                    "👤 Whitelist the detection to this name's."
            })
            @TargetType(value = ArrayList.class)
            private List<String> whitelist_name = new ArrayList<>(Arrays.asList("PlayerOne", "PlayerTwo"));

            @Comment({
                    "👤 Whitelist the detection to this IP's."
            })
            @TargetType(value = ArrayList.class)
            private List<String> whitelist_ip = new ArrayList<>(Arrays.asList("127.0.0.1"));

            @Comment({
                    "🚩 Actions to make when is detected.",
                    "- Use this to kick with the plugin instantly:",
                    "    - 'kick'",
                    "- Or add your custom command:",
                    "    - 'ipban {IP} The country is currently banned.'",
                    " ",
                    "Disable this feature by leaving the list empty."
            })
            @TargetType(value = ArrayList.class)
            private List<String> actions = new ArrayList<>(Arrays.asList("kick"));

            public void setList(List<String> list) {
                this.list = list;
            }

            /**
             * Returns the stored text unchanged when it equals either word ignoring case, so
             * "WhiteList" comes back as "WhiteList" and callers must compare ignoring case. Null
             * or anything else, such as "deny", gives "blacklist".
             */
            public String getType() {
                return this.type != null ? (!this.type.equalsIgnoreCase("blacklist") && !this.type.equalsIgnoreCase("whitelist") ? "blacklist" : this.type) : "blacklist";
            }

            /**
             * Hands back the live nested section, not a copy; it is never null on a fresh instance
             * because the field is initialised.
             */
            public DatabaseConfig getDB() {
                return this.database;
            }

            public List<String> getList() {
                return this.list != null ? this.list : Collections.emptyList();
            }

            public List<String> getWN() {
                return this.whitelist_name != null ? this.whitelist_name : Collections.emptyList();
            }

            public List<String> getWI() {
                return this.whitelist_ip != null ? this.whitelist_ip : Collections.emptyList();
            }

            public List<String> getActions() {
                return this.actions != null ? this.actions : Collections.emptyList();
            }
        }
    }

    // Same layout as CountryConfig but keyed by ASN values stored as strings. Its blocker adds the
    // known-list section, which the country blocker lacks.
    public static class ASNConfig extends OkaeriConfig {
        @Comment({"",
                "Bypass detections of FoxGate."
        })
        private BypassConfig bypass = new BypassConfig();

        @Comment({"",
                "Whitelist/blacklist connections from X countries.",
                "The player is blocked from joining but the IP doesn't get verified!"
        })
        private BlockerConfig blocker = new BlockerConfig();

        public BypassConfig getBypass() {
            return this.bypass;
        }

        public BlockerConfig getBlocker() {
            return this.blocker;
        }

        /**
         * Separate type from the country BypassConfig. Its list starts with one preset entry
         * rather than empty; the name and IP exception lists and the getter null rules are the
         * same.
         */
        public static class BypassConfig extends OkaeriConfig {
            @Comment({"",
                    "🚩 Add the list of ASN's allowed for bypass detections",
                    "of VPN in FoxGate. Use the value \"[]\" to disable, like:",
                    " ",
                    " list: []",
                    " ",
                    "📚 Example of this configuration.",
                    " ",
                    "list:",
                    "- 13335",
                    "- 15169"
            })
            @TargetType(value = ArrayList.class)
            private List<String> list = new ArrayList<>(Arrays.asList("000000"));

            @Comment({
                    "👤 Blacklist the bypass to these name's."
            })
            @TargetType(value = ArrayList.class)
            private List<String> blacklist_name = new ArrayList<>(Arrays.asList("PlayerOne", "PlayerTwo"));

            @Comment({
                    "👤 Blacklist the bypass to these IP's."
            })
            @TargetType(value = ArrayList.class)
            private List<String> blacklist_ip = new ArrayList<>(Arrays.asList("127.0.0.1"));

            /**
             * Stores the given list reference as is; null is allowed because getList then falls
             * back to an empty immutable list.
             */
            public void setList(List<String> list) {
                this.list = list;
            }

            public List<String> getList() {
                return this.list != null ? this.list : Collections.emptyList();
            }

            public List<String> getBN() {
                return this.blacklist_name != null ? this.blacklist_name : Collections.emptyList();
            }

            public List<String> getBI() {
                return this.blacklist_ip != null ? this.blacklist_ip : Collections.emptyList();
            }
        }

        /**
         * Same type, list, database, exemption and action settings as the country blocker, plus
         * the known-list section. Here the list starts empty, unlike the country blocker's three
         * preset codes.
         */
        public static class BlockerConfig extends OkaeriConfig {
            @Comment({"",
                    "🧰 Define the type of usage to this list.",
                    "- 'whitelist': Allow the access to certain ASN's.",
                    "- 'blacklist': Deny the access in certain ASN's."
            })
            @NotBlank
            @Pattern("(?i)whitelist|blacklist")
            private String type = "blacklist";

            @Comment({
                    "📁 Add the list of ASN's for block/allow connections",
                    "to the server. Use the value \"[]\" to disable, like:",
                    " ",
                    " list: []"
            })
            @TargetType(value = ArrayList.class)
            private List<String> list = new ArrayList<>();

            /**
             * Created with defaults, so getKnown never returns null on a fresh instance.
             */
            @Comment({
                    "",
                    "✨ Download known malicious ASN's list.",
                    "- Uses Nexa's Central for download a list of known",
                    "  malicious ASN's for blocking, available only for",
                    "  buyers and original plugin.",
                    " ",
                    "📚 Note: You can report for add a malicious or removing",
                    "a false flagged ASN. Some ISP's blocked in this",
                    "feature, are for bad reputation or for providing",
                    "hosting/VPN."
            })
            private KnownConfig known = new KnownConfig();

            public static class KnownConfig extends OkaeriConfig {
                @Comment({"",
                        "🚩 Enable this feature?"
                })
                private Boolean enable = true;

                @Comment({
                        "⌛ Time (in hours) to scanning for downloading new",
                        "information about known ASN's list.",
                        "- Buyers can help in report known malicious ASN's and",
                        "  save in a list, which everyone with Plus Edition can",
                        "  download and prevent more VPN's, Bot's, and others stuff.",
                        " ",
                        "  ➡ Use 'DISABLE' for disable the update."
                })
                @NotBlank
                private String time = "2";

                /**
                 * Boxed and off by default; getSuspicious maps a null left by loading back to
                 * false.
                 */
                @Comment({
                        "🌎 Include all suspecious ISPs?",
                        "- This option will includes some suspecious ISPs for",
                        "  VPNs, Tor, Proxies and others, useful for making strict",
                        "  detections but can make false flags. This feature",
                        "  works with 'excluded' option.",
                        " ",
                        "📚 Note: Ask to our discord server for the list in case",
                        "you want only block specifies."
                })
                private Boolean suspicious_isps = false;

                @Comment({"",
                        "🧰 External provider.",
                        "- Use this option in case you want use another external",
                        "  list of ASNs. The plugin tries to handle it and update",
                        "  it.",
                        "  ⚠ Requeriments:",
                        "    - Needs to be a JSON(5) format.",
                        "    - Needs to be HTTPS always.",
                        "    - Needs to return file size in header (avoid issues, If isn't raw).",
                        "    - Needs to return status 200.",
                        "    - Needs to be a dowloadable file in output (If isn't raw).",
                        "    - Needs to be a array-json format only.",
                        " ",
                        "📚 Note: Supports JSON5, but requires to be a JSON format,",
                        "without a JSON5 feature (plugin uses Gson for load and cache).",
                        "➡ https://discord.nexa.example/"

                })
                private ProviderKL provider = new ProviderKL();

                /**
                 * Both getters map null to a default, false and an empty URL. A section with
                 * enabled set to true but no URL therefore still reads as an empty string, and the
                 * caller has to check for it.
                 */
                public static class ProviderKL extends OkaeriConfig {
                    @Comment({"",
                            "📁 Enable this feature?",
                            "- This feature will break options like 'suspeciois_isps'",
                            "  and in case you bought Extended ASN List, this doesn't",
                            "  will be applied. All options mentioned before, are only",
                            "  available in the original provider, using another provider",
                            "  only will be used their content of ASN List.",
                            " ",
                            "⚠ Warning! FoxGate will try to remove important data from the",
                            "headers while using this option for prevent malicious actors,",
                            "it's always recommended use original provider. USE THIS AT YOUR",
                            "RISK WHILE USING THIS IN UNTRUSTED SOURCES!"
                    })
                    private Boolean enabled = false;

                    @Comment({
                            "🔗 URL to get the downloadable/raw file.",
                            "- Follow all requeriments attached above first",
                            "  for enabling provider. Leaving this empty will",
                            "  make the feature non-functional."
                    })
                    private String url = "";

                    public Boolean getEnabled() {
                        return this.enabled != null ? this.enabled : false;
                    }

                    public String getURL() {
                        return this.url != null ? this.url : "";
                    }
                }

                /**
                 * Starts empty. setExcluded and getExcluded follow the same reference and null
                 * rules as the other list setters and getters.
                 */
                @Comment({"",
                        "💼 Exclude ASN's from the known list in case one",
                        "give's false flags to you.",
                        " ",
                        "📚 Note: You can request for removing in case it's",
                        "a false flag."
                })
                @TargetType(value = ArrayList.class)
                private List<String> excluded = new ArrayList<>();

                /**
                 * Defaults to true on null, the opposite of getSuspicious and of the external
                 * provider's getEnabled, which both default to false.
                 */
                public Boolean getEnabled() {
                    return this.enable != null ? this.enable : true;
                }

                /**
                 * Uses default "2" with the DISABLE mode, unlike the database block time beside
                 * it, which uses PERMANENT.
                 */
                public String getTime() {
                    return SharedFunctions.parseTime(this.time, "2", SharedFunctions.TimeParse.DISABLE);
                }

                public Boolean getSuspicious() {
                    return this.suspicious_isps != null ? this.suspicious_isps : false;
                }

                public ProviderKL getProvider() {
                    return this.provider;
                }

                /**
                 * Replaces the list reference directly; a null here makes getExcluded return an
                 * immutable empty list.
                 */
                public void setExcluded(List<String> excluded) {
                    this.excluded = excluded;
                }

                public List<String> getExcluded() {
                    return this.excluded != null ? this.excluded : Collections.emptyList();
                }
            }

            @Comment({"",
                    "🦊 Block connections from denied IP using the database?",
                    "- This is useful if you want deny connections from future",
                    "  issuers that connects in denied ASNs and IPs.",
                    " ",
                    "  \"The player is blocked from joining but the IP doesn't get checked!\"",
                    "   FoxGate add's the player to the database like it's \"Blocked\", but",
                    "   doesn't save services detected, because the player isn't scanned for",
                    "   VPN/Proxy or by another module."
            })
            private DatabaseConfig database = new DatabaseConfig();

            /**
             * Separate type from the country DatabaseConfig with the same fields, defaults and
             * getters, so a change to one does not carry over to the other.
             */
            public static class DatabaseConfig extends OkaeriConfig {
                @Comment({"",
                        "🚩 Block future connections using the database?"
                })
                private Boolean enable = true;

                @Comment({
                        "Determine the time in hours to mantain the block when a",
                        "player get detected for this module. This avoid to the user from",
                        "joining until the expiration time ends and, saving the server",
                        "resources for not scanning through modules and services.",
                        " ",
                        "⭐ Recommended: 2",
                        "📚 Note: Type 'permanent' for blocking permanent."
                })
                private String time = "2";

                public Boolean getEnabled() {
                    return this.enable != null ? this.enable : true;
                }

                public String getTime() {
                    return SharedFunctions.parseTime(this.time, "2", SharedFunctions.TimeParse.PERMANENT);
                }
            }

            @Comment({"",
                    "👤 Whitelist the detection to this name's."
            })
            @TargetType(value = ArrayList.class)
            private List<String> whitelist_name = new ArrayList<>(Arrays.asList("PlayerOne", "PlayerTwo"));

            @Comment({
                    "👤 Whitelist the detection to this IP's."
            })
            @TargetType(value = ArrayList.class)
            private List<String> whitelist_ip = new ArrayList<>(Arrays.asList("127.0.0.1"));

            /**
             * Same rules as the country actions list: one string per action, an empty list
             * allowed, and null read as empty.
             */
            @Comment({"",
                    "🚩 Actions to make when is detected.",
                    "- Use this to kick with the plugin instantly:",
                    "    - 'kick'",
                    "- Or add your custom command:",
                    "    - 'ipban {IP} The ASN is currently banned.'",
                    " ",
                    "Disable this feature by leaving the list empty."
            })
            @TargetType(value = ArrayList.class)
            private List<String> actions = new ArrayList<>(Arrays.asList("kick"));

            public void setList(List<String> list) {
                this.list = list;
            }

            /**
             * Same rule as the country getType: matching text is returned with its original case,
             * and null or any other word becomes "blacklist".
             */
            public String getType() {
                return this.type != null ? (!this.type.equalsIgnoreCase("blacklist") && !this.type.equalsIgnoreCase("whitelist") ? "blacklist" : this.type) : "blacklist";
            }

            public DatabaseConfig getDB() {
                return this.database;
            }

            /**
             * Returns the live known-list section, which only this ASN blocker has.
             */
            public KnownConfig getKnown() {
                return this.known;
            }

            public List<String> getList() {
                return this.list != null ? this.list : Collections.emptyList();
            }

            public List<String> getWN() {
                return this.whitelist_name != null ? this.whitelist_name : Collections.emptyList();
            }

            public List<String> getWI() {
                return this.whitelist_ip != null ? this.whitelist_ip : Collections.emptyList();
            }

            public List<String> getActions() {
                return this.actions != null ? this.actions : Collections.emptyList();
            }
        }
    }

    // Passes the raw interval to parseTime with default "12" and the DISABLE mode. The field has
    // no other getter, so every reader sees the parsed form and never the raw text.
    public String getUpdate() {
        return SharedFunctions.parseTime(this.update, "12", SharedFunctions.TimeParse.DISABLE);
    }
}
