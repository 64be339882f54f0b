/*
 * Describes the layout of config.yml as a tree of OkaeriConfig sections: a general part (metrics,
 * permission, updates, console filter, scanner) and an antivpn part (flags, timeout, user agent,
 * actions, service order, Bedrock and bogon handling). Field initial values are the defaults
 * written for a missing key, each @Comment is written above its key, and @Header heads the file.
 * Value getters guard against a null field by returning a default, and the hour values pass
 * through SharedFunctions.parseTime so that a bad entry falls back to its default instead of
 * reaching callers.
 */
package valvolix.foxgate.utils.configuration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import valvolix.foxgate.libs.eu.okaeri.configs.OkaeriConfig;
import valvolix.foxgate.libs.eu.okaeri.configs.annotation.Comment;
import valvolix.foxgate.libs.eu.okaeri.configs.annotation.Header;
import valvolix.foxgate.libs.eu.okaeri.configs.annotation.TargetType;
import valvolix.foxgate.utils.SharedFunctions;

/**
 * These lines are written at the very top of config.yml; the backslashes are Java escapes, so each
 * double backslash shows as one in the file.
 */
@Header({
        "   ___              ___      _",
        "  / __\\____  __    / _ \\__ _| |_ ___",
        " / _\\/ _ \\ \\/ /   / /_\\/ _` | __/ _ \\",
        "/ /  | (_) >  <  / /_\\\\ (_| | ||  __/",
        "\\/    \\___/_/\\_\\ \\____/\\__,_|\\__\\___|",
        " ",
        "Main configuration of the plugin.",
        "Modules are configured in the folder 'modules', the",
        "services in the folder 'services'.",
        " ",
        "❓ Has questions? Join to the discord server:",
        "- https://invite-a.example/",
        "- https://invite-b.example/",
})
public class FoxGateConfig extends OkaeriConfig {
    // A nested section becomes a nested YAML map under its field name, here 'configuration'.
    @Comment({
            "",
            "⚙ General configuration.",
    })
    private ConfigurationSection configuration = new ConfigurationSection();

    @Comment({
            "",
            "🦊 AntiVPN configuration (services).",
    })
    private AntiVPNSection antivpn = new AntiVPNSection();

    // Unlike the value getters, the section getters have no null fallback and return the field as
    // it is.
    public ConfigurationSection getConfiguration() {
        return this.configuration;
    }

    public AntiVPNSection getAV() {
        return this.antivpn;
    }

    // Settings for the plugin as a whole, reached through getConfiguration.
    public static class ConfigurationSection extends OkaeriConfig {
        @Comment({
                "",
                "📊 Send anonymous statistics (bStats)?",
        })
        private Boolean metrics = true;

        @Comment({
                "",
                "👤 Permission to receive the notifications.",
        })
        private String permission = "foxav.notifications";

        @Comment({
                "",
                "🔔 Updates of the plugin.",
        })
        private UpdatesSection updates = new UpdatesSection();

        @Comment({
                "",
                "🧹 Console filter: hide in the console the server's",
                "connection lines of the blocked players.",
        })
        private ConsoleFilterSection consolefilter = new ConsoleFilterSection();

        @Comment({
                "",
                "🔎 Scanner of the players when they join.",
        })
        private ScannerSection scanner = new ScannerSection();

        /**
         * The fields are boxed and can hold null, so each getter repeats the declared default;
         * here a null metrics gives true.
         */
        public Boolean getMetrics() {
            return this.metrics != null ? this.metrics : true;
        }

        public String getPermission() {
            return this.permission != null ? this.permission : "foxav.notifications";
        }

        /**
         * Read by SharedFunctions.checkForUpdates: when that is called with automatically false, a
         * false enable here makes it return before any request is sent.
         */
        public UpdatesSection getUpdater() {
            return this.updates;
        }

        public ConsoleFilterSection getConsolefilter() {
            return this.consolefilter;
        }

        public ScannerSection getScanner() {
            return this.scanner;
        }

        public static class UpdatesSection extends OkaeriConfig {
            @Comment({
                    "",
                    "🚩 Check for updates when the plugin starts?",
            })
            private Boolean enable = true;

            @Comment({
                    "",
                    "⏳ Check for updates automatically.",
            })
            private AutomaticallySection automatically = new AutomaticallySection();

            public Boolean getEnable() {
                return this.enable != null ? this.enable : true;
            }

            public AutomaticallySection getAutomatically() {
                return this.automatically;
            }

            public static class AutomaticallySection extends OkaeriConfig {
                @Comment({
                        "",
                        "🚩 Check for updates every hour?",
                })
                private Boolean period = true;

                /**
                 * Null falls back to true, matching the declared default of period.
                 */
                public Boolean getPeriod() {
                    return this.period != null ? this.period : true;
                }
            }
        }

        public static class ConsoleFilterSection extends OkaeriConfig {
            @Comment({
                    "",
                    "📍 Show the notifications of the threats in the console?",
            })
            private Boolean show_threats = true;

            @Comment({
                    "",
                    "📁 Show the logs of the modules (downloads, lists...)?",
            })
            private Boolean modules = true;

            /**
             * Only asn carries this heading comment; the keys that follow are written after it
             * without a comment of their own, so in the file they read as one list under the
             * heading.
             */
            @Comment({
                    "",
                    "🧹 Hide the connection lines of the players blocked by:",
            })
            private Boolean asn = true;
            private Boolean country = true;
            private Boolean isp = true;
            private Boolean ipr = true;
            private Boolean ipr_tor = true;
            private Boolean ipr_proxy = true;
            private Boolean ipr_residential = true;
            private Boolean vpn = true;

            /**
             * Reads show_threats even though the getter is named getConsole.
             */
            public Boolean getConsole() {
                return this.show_threats != null ? this.show_threats : true;
            }

            public Boolean getModules() {
                return this.modules != null ? this.modules : true;
            }

            public Boolean getAsn() {
                return this.asn != null ? this.asn : true;
            }

            public Boolean getCountry() {
                return this.country != null ? this.country : true;
            }

            public Boolean getIsp() {
                return this.isp != null ? this.isp : true;
            }

            public Boolean getIpr() {
                return this.ipr != null ? this.ipr : true;
            }

            public Boolean getIprTor() {
                return this.ipr_tor != null ? this.ipr_tor : true;
            }

            public Boolean getIprProxy() {
                return this.ipr_proxy != null ? this.ipr_proxy : true;
            }

            public Boolean getIprResidential() {
                return this.ipr_residential != null ? this.ipr_residential : true;
            }

            public Boolean getVpn() {
                return this.vpn != null ? this.vpn : true;
            }
        }

        public static class ScannerSection extends OkaeriConfig {
            @Comment({
                    "",
                    "🚩 Check the players with the services (folder 'services')?",
            })
            private Boolean toggle_services = true;

            @Comment({
                    "",
                    "💤 Passive mode: the players aren't checked automatically",
                    "when they join.",
            })
            private Boolean passive_mode = false;

            @Comment({
                    "",
                    "✅ Remember the clean IPs in the database (skip their next scans).",
            })
            private BypassSection bypass = new BypassSection();

            @Comment({
                    "",
                    "⛔ Remember the blocked IPs.",
            })
            private BlockSection block = new BlockSection();

            public Boolean getToggleServices() {
                return this.toggle_services != null ? this.toggle_services : true;
            }

            /**
             * Unlike the other scanner switches, a null passive_mode falls back to false, the same
             * as its declared default.
             */
            public Boolean getPassiveMode() {
                return this.passive_mode != null ? this.passive_mode : false;
            }

            public BypassSection getBypass() {
                return this.bypass;
            }

            public BlockSection getBlock() {
                return this.block;
            }

            public static class BypassSection extends OkaeriConfig {
                @Comment({
                        "",
                        "🚩 Enable this feature?",
                })
                private Boolean enable = true;

                /**
                 * Kept as a String so the YAML can hold either a number of hours or the word
                 * 'permanent'.
                 */
                @Comment({
                        "",
                        "⌛ Time in hours to remember a clean IP.",
                        "📚 Note: Type 'permanent' for remembering it permanently.",
                })
                private String time = "2";

                @Comment({
                        "",
                        "⏳ Hours since the first join of an IP after which it",
                        "isn't checked anymore.",
                        "📚 Note: Use 'DISABLE' for disable this feature.",
                })
                private String playtime = "DISABLE";

                public Boolean getEnable() {
                    return this.enable != null ? this.enable : true;
                }

                /**
                 * parseTime returns the text unchanged for a whole number of 0 or more ('2' stays
                 * '2'), 'permanent' for that word in any letter case, and the fallback '2' for
                 * null, negative or non-numeric text such as '-1' or 'two'.
                 */
                public String getTime() {
                    return SharedFunctions.parseTime(this.time, "2", SharedFunctions.TimeParse.PERMANENT);
                }

                /**
                 * No parseTime here: the raw text, 'DISABLE' or a number, reaches the caller
                 * unchecked, with only null replaced by 'DISABLE'.
                 */
                public String getPlaytime() {
                    return this.playtime != null ? this.playtime : "DISABLE";
                }
            }

            public static class BlockSection extends OkaeriConfig {
                @Comment({
                        "",
                        "🚩 Keep the blocked IPs in the cache too?",
                })
                private Boolean cache = true;

                @Comment({
                        "",
                        "⌛ Time in hours to keep an IP blocked.",
                        "📚 Note: Type 'permanent' for blocking permanent.",
                })
                private String time = "36";

                public Boolean getCache() {
                    return this.cache != null ? this.cache : true;
                }

                /**
                 * The only setter in this class; it changes the value in memory, and the file
                 * changes only if the config is saved afterwards.
                 */
                public void setCache(Boolean bool) {
                    this.cache = bool;
                }

                /**
                 * Same parsing as the bypass time with '36' as the fallback, so 'PERMANENT' gives
                 * 'permanent', '0' stays '0' and 'x' becomes '36'.
                 */
                public String getTime() {
                    return SharedFunctions.parseTime(this.time, "36", SharedFunctions.TimeParse.PERMANENT);
                }
            }
        }
    }

    // Settings for the external check services, reached through getAV.
    public static class AntiVPNSection extends OkaeriConfig {
        @Comment({
                "",
                "🚩 Flags needed to detect a VPN (each service that",
                "detects one adds its flags).",
        })
        private Integer max_flags = 5;

        @Comment({
                "",
                "⏳ Timeout of the requests to the services (milliseconds).",
        })
        private Integer timeout = 1750;

        @Comment({
                "",
                "🧩 User-Agent of the requests to the services.",
        })
        private String user_agent = "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.11 (KHTML, like Gecko) Chrome/23.0.1271.95 Safari/537.11";

        @Comment({
                "",
                "🔁 Continuation mode: keep checking all the services",
                "after the maximum of flags is reached.",
        })
        private Boolean continuation = false;

        @Comment({
                "",
                "🚩 Actions to make when is detected.",
                "- Use this to kick with the plugin instantly:",
                "    - 'kick'",
                "- Or add your custom command:",
                "    - 'ipban {IP} VPNs aren't allowed.'",
                " ",
                "Disable this feature by leaving the list empty.",
        })
        @TargetType(ArrayList.class)
        private List<String> actions = new ArrayList<>(Arrays.asList("kick"));

        @Comment({
                "",
                "📋 Order to check the services (names of the files in",
                "the folder 'services'). The others are checked after these.",
        })
        @TargetType(ArrayList.class)
        private List<String> order = new ArrayList<>(Arrays.asList("proxycheck", "ipapi", "iphub"));

        @Comment({
                "",
                "📱 Bedrock players (Geyser/Floodgate) bypass the check.",
        })
        private BedrockConfig geyser = new BedrockConfig();

        @Comment({
                "",
                "🌐 Bogon IPs (private or reserved addresses).",
        })
        private BogonConfig bogon = new BogonConfig();

        /**
         * Returns 5 when max_flags is null, the same value as its declared default.
         */
        public Integer getMF() {
            return this.max_flags != null ? this.max_flags : 5;
        }

        public Integer getTimeout() {
            return this.timeout != null ? this.timeout : 1750;
        }

        /**
         * A null user_agent yields an empty string here, not the long default text held by the
         * field.
         */
        public String getUA() {
            return this.user_agent != null ? this.user_agent : "";
        }

        public Boolean getContinuation() {
            return this.continuation != null ? this.continuation : false;
        }

        /**
         * A null list becomes Collections.emptyList(), which cannot be modified; an empty list
         * disables the actions, as the comment written to the file says.
         */
        public List<String> getActions() {
            return this.actions != null ? this.actions : Collections.emptyList();
        }

        /**
         * A null order yields an empty list, which leaves every service to the 'others' case
         * described in the comment above.
         */
        public List<String> getOrder() {
            return this.order != null ? this.order : Collections.emptyList();
        }

        public BedrockConfig getGeyser() {
            return this.geyser;
        }

        public BogonConfig getBogon() {
            return this.bogon;
        }

        public static class BedrockConfig extends OkaeriConfig {
            @Comment({
                    "",
                    "🚩 Enable this feature?",
            })
            private Boolean enable = true;

            @Comment({
                    "",
                    "🔤 Name prefix of the Bedrock players (Floodgate's",
                    "default is '.'). Leave empty to not check by prefix.",
            })
            private String prefix = "";

            @Comment({
                    "",
                    "🌎 IPs of your standalone Geyser proxies.",
            })
            @TargetType(ArrayList.class)
            private List<String> standalone = new ArrayList<>();

            public Boolean getEnable() {
                return this.enable != null ? this.enable : true;
            }

            /**
             * The default is empty, and an empty prefix means Bedrock players are not recognised
             * by a name prefix.
             */
            public String getPrefix() {
                return this.prefix != null ? this.prefix : "";
            }

            /**
             * IPs are kept as plain strings; nothing in this class checks that they are valid
             * addresses.
             */
            public List<String> getStandalone() {
                return this.standalone != null ? this.standalone : Collections.emptyList();
            }
        }

        public static class BogonConfig extends OkaeriConfig {
            @Comment({
                    "",
                    "🚩 Block the bogon IPs?",
            })
            private Boolean enable = true;

            @Comment({
                    "",
                    "🚩 Actions to make when is detected.",
            })
            @TargetType(ArrayList.class)
            private List<String> actions = new ArrayList<>(Arrays.asList("kick"));

            /**
             * This DatabaseConfig is the class nested inside BogonConfig, which shadows the
             * DatabaseConfig of database.yml in the same package; it only holds an enable switch
             * and a block time.
             */
            @Comment({
                    "",
                    "🦊 Block future connections using the database?",
            })
            private DatabaseConfig database = new DatabaseConfig();

            public Boolean getEnable() {
                return this.enable != null ? this.enable : true;
            }

            public List<String> getActions() {
                return this.actions != null ? this.actions : Collections.emptyList();
            }

            public DatabaseConfig getDB() {
                return this.database;
            }

            public static class DatabaseConfig extends OkaeriConfig {
                @Comment({
                        "",
                        "🚩 Enable this feature?",
                })
                private Boolean enable = true;

                @Comment({
                        "",
                        "⌛ Time in hours to keep the block.",
                        "📚 Note: Type 'permanent' for blocking permanent.",
                })
                private String time = "12";

                /**
                 * Named getEnabled while the key is enable; null gives true.
                 */
                public Boolean getEnabled() {
                    return this.enable != null ? this.enable : true;
                }

                /**
                 * Parsed like the scanner times with '12' as the fallback, so '24' stays '24',
                 * 'permanent' stays 'permanent' and 'abc' becomes '12'.
                 */
                public String getTime() {
                    return SharedFunctions.parseTime(this.time, "12", SharedFunctions.TimeParse.PERMANENT);
                }
            }
        }
    }
}
