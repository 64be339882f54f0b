/*
 * Holds the settings tree for limiting player connections by IPv4 address range. The okaeri config
 * library loads and saves it, and each nested OkaeriConfig class becomes one section of the file.
 * The top level has a master switch, a bypass section and a blocker section. The blocker's type
 * chooses whitelist or blacklist handling for its range list. It also carries downloadable
 * known-range sources, a database block timer, name and IP whitelists and the actions to run. The
 * Boolean and List getters, getType and getURL turn a null field into a fixed default, while the
 * section getters return their field unchecked.
 */
package valvolix.foxgate.utils.configuration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import valvolix.foxgate.libs.eu.okaeri.configs.OkaeriConfig;
import valvolix.foxgate.libs.eu.okaeri.configs.annotation.Comment;
import valvolix.foxgate.libs.eu.okaeri.configs.annotation.Header;
import valvolix.foxgate.libs.eu.okaeri.configs.annotation.ReadOnly;
import valvolix.foxgate.libs.eu.okaeri.configs.annotation.TargetType;
import valvolix.foxgate.libs.eu.okaeri.validator.annotation.NotBlank;
import valvolix.foxgate.libs.eu.okaeri.validator.annotation.Pattern;
import valvolix.foxgate.utils.SharedFunctions;

/**
 * The config library writes this block as the file's leading comment. The CIDR notes describe the
 * format every range list below expects; for example, a /24 keeps 24 fixed bits and covers 2^8 =
 * 256 addresses.
 */
@Header({
        "  _____  ___  __                        ",
        "  \\_   \\/ _ \\/__\\ __ _ _ __   __ _  ___ ",
        "   / /\\/ /_)/ \\/// _` | '_ \\ / _` |/ _ \\",
        "/\\/ /_/ ___/ _  \\ (_| | | | | (_| |  __/",
        "\\____/\\/   \\/ \\_/\\__,_|_| |_|\\__, |\\___|",
        "                             |___/      ",
        " ",
        "Limit the access to certain IP ranges.",
        "This feature will blocks to certain ranges of an ISP.",
        "If you find an ISP but you can't block it because legit",
        "connection but has hosting services, this feature it's",
        "for you. Block only the IP's that you want or make",
        "bypass If neccessary.",
        " ",
        "\ud83d\udcda Note: This feature supports CIDR.",
        "\u23f3 Previously (for nostalgic): Pattern model.",
        "The format for this model it's 'X.X.X.X/b', where 'b' means",
        "the bits of the LAN. Here some examples of this model:",
        " ",
        " \ud83e\udde9 'X.X.X.X' or 'X.X.X.X/32'",
        " Thisformat allows to block one exactly IP.",
        " ",
        " \ud83e\udde9 'X.X.X.X/24'",
        " This will blocks an entirely range from an IP,",
        " in this case, will block from: 'X.X.X.0' to 'X.X.X.255'",
        " ",
        " \ud83e\udde9 'X.X.X.X/21'",
        " This example of bits in 21, will block all ranges in the",
        " next way: '217.26.208.0' it's the range where you want to",
        " start blocking and this will end in '217.26.215.0'.",
        " ",
        "\ud83d\udccd See more of about CIDR in:",
        "https://www.ipxo.com/blog/what-is-cidr/",
        " ",
        "\u26a0\ufe0f Warning! The plugin will convert the old format in CIDR",
        "just for migration, you has time for migrate to CIDR before",
        "removing this system.",
        " ",
        "\u2753 Has questions? Join to the discord server:",
        "- https://discord.support-one.example/",
        "- https://discord.support-two.example/"
})
public class IPRangeConfig extends OkaeriConfig {

    // Declared as a Boolean wrapper rather than a primitive, so a key left null in the file can be
    // told apart and defaulted by getEnabled instead of failing on unboxing.
    @Comment({"", "\ud83d\udcc1 Enable this feature?"})
    private Boolean enable = true;

    public Boolean getEnabled() {
        // A null value counts as enabled, so blanking the key leaves the feature switched on.
        return enable != null ? enable : true;
    }

    // Created eagerly so that a freshly generated file contains the whole bypass subtree with its
    // defaults.
    @Comment({"", "Bypass detections of FoxGate."})
    private IPBypassConfig bypass = new IPBypassConfig();

    // Unlike the value getters, this returns the section exactly as stored, with no null
    // substitution.
    public IPBypassConfig getBypass() {
        return bypass;
    }

    // Bypass section: ranges that skip detection, plus player names and IPs that are refused the
    // bypass even when their address falls inside one of those ranges.
    public static class IPBypassConfig extends OkaeriConfig {
        @Comment({"", "\ud83d\udea9 Add the list of Ranges allowed for bypass detections", "of VPN in FoxGate. Use the value \"[]\" to disable, like:", " ", " list: []", " ", "\ud83d\udcda Example of this configuration.", " ", "list:", "- \"162.159.193.0/24\"", "- \"1.1.1.0/24\""})
        @TargetType(ArrayList.class)
        private List<String> list = new ArrayList<>();

        public List<String> getList() {
            // Returns the field itself, not a copy, so changes made through the result alter the
            // loaded config. The null fallback is the immutable Collections.emptyList(), on which
            // add throws UnsupportedOperationException.
            return list != null ? list : Collections.emptyList();
        }

        /**
         * The two sample names are only written into new files as an example entry; owners replace
         * them.
         */
        @Comment("\ud83d\udc64 Blacklist the bypass to these name's.")
        @TargetType(ArrayList.class)
        private List<String> blacklist_name = new ArrayList<>(Arrays.asList("PlayerOne", "PlayerTwo"));

        public List<String> getBN() {
            // Same null rule as getList: the live list, or an immutable empty list when the key is
            // null.
            return blacklist_name != null ? blacklist_name : Collections.emptyList();
        }

        /**
         * Defaults to the loopback address, so local connections are refused the bypass unless the
         * owner removes it.
         */
        @Comment("\ud83d\udc64 Blacklist the bypass to these IP's.")
        @TargetType(ArrayList.class)
        private List<String> blacklist_ip = new ArrayList<>(Arrays.asList("127.0.0.1"));

        public List<String> getBI() {
            // Returns the live IP list, or an immutable empty list when null.
            return blacklist_ip != null ? blacklist_ip : Collections.emptyList();
        }
    }

    // Created eagerly so the blocker subtree, with its nested known, database and action settings,
    // appears in a new file.
    @Comment({"", "Whitelist/blacklist connections from X IPRange.", "The player is blocked from joining but the IP doesn't get verified!"})
    private IPBlockerConfig blocker = new IPBlockerConfig();

    public IPBlockerConfig getBlocker() {
        // Returns the stored section without a null check.
        return blocker;
    }

    // Blocker section: the list mode, its range list, the downloadable known lists, the
    // database-backed block, the name and IP exclusions and the actions to run on a match.
    public static class IPBlockerConfig extends OkaeriConfig {
        @Comment({"", "\ud83e\uddf0 Define the type of usage to this list.", "- 'whitelist': Allow the access to certain Ranges.", "- 'blacklist': Deny the access in certain Ranges."})
        @NotBlank
        @Pattern("(?i)whitelist|blacklist")
        private String type = "blacklist";

        /**
         * The value is returned unchanged when it matches, so its original capitals survive and
         * callers must compare it ignoring case. Traces: "WhiteList" gives "WhiteList", "allow"
         * gives "blacklist", and null gives "blacklist".
         */
        public String getType() {
            // The null check must come first, because the equalsIgnoreCase calls below would throw
            // on null.
            if (type == null) return "blacklist";

            if (type.equalsIgnoreCase("blacklist") || type.equalsIgnoreCase("whitelist")) {
                return type;
            } else {
                // Any unrecognised text falls back to blacklist mode rather than failing.
                return "blacklist";
            }
        }

        /**
         * The three default /24 ranges cover 256 addresses each, 768 addresses in total.
         */
        @Comment({"", "\ud83d\udcc1 Add the list of Ranges for block/allow connections", "to the server. Use the value \"[]\" to disable, like:", " ", " list: []"})
        @TargetType(ArrayList.class)
        private List<String> list = new ArrayList<>(Arrays.asList("130.185.255.0/24", "145.14.133.0/24", "171.22.254.0/24"));

        public List<String> getList() {
            // Returns the live list, or an immutable empty list when null.
            return list != null ? list : Collections.emptyList();
        }

        /**
         * Known-lists section, created eagerly so all three download categories appear in a new
         * file.
         */
        @Comment({"", "\u2728 Automatically download and block known malicious IP lists.", "- Contains sub-lists for known malicious Ranges, Tors", "  and Residential Proxies. Each one can be toggled individually", "  and supports Alder's Central and custom sources/lists.", " ", "\ud83d\udcda Note: You can report false flags at:", "\u27a1 https://discord.support-one.example/"})
        private KnownConfig known = new KnownConfig();

        public KnownConfig getKnown() {
            return known;
        }

        /**
         * Groups three download categories (malicious ranges, Tor exits and proxies). Each has its
         * own switch and refresh time.
         */
        public static class KnownConfig extends OkaeriConfig {
            @Comment({"", "\u2b55 Known malicious IP Ranges.", "- Block hosting, VPN and others malicious ranges done", "  by the FoxGate community via Alder's Central and/or a", "  custom external provider.", " ", "\ud83d\udcda Note: This list can cause sometimes false flags if you", "are using Alder's Central. Why? Those IPs can change anytime and", "are blacklisted for being malicious, residential proxy or", "others reasons in the moment."})
            private RangesConfig ranges = new RangesConfig();

            public RangesConfig getRanges() {
                return ranges;
            }

            /**
             * Malicious-range category: an on/off switch, a refresh interval, an optional external
             * JSON provider and an exclusion list for false flags.
             */
            public static class RangesConfig extends OkaeriConfig {
                @Comment({"", "\ud83d\udea9 Enable this feature?"})
                private Boolean enable = true;

                public Boolean getEnabled() {
                    // A null value counts as enabled, matching the field default.
                    return enable != null ? enable : true;
                }

                @Comment({"\u231b Time (in hours) to scanning for downloading new", "information about known ranges list.", "- People can help in report known malicious ranges and", "  save in a list, which everyone with the plugin can", "  download and prevent more VPNs, Bots, and others stuff.", " ", "  \u27a1 Use 'DISABLE' for disable the update."})
                @NotBlank
                private String time = "12";
                public String getTime() {
                    // Hands the raw text, the fallback "12" and the DISABLE mode to
                    // SharedFunctions.parseTime. How the text is interpreted, and what comes back,
                    // is decided there.
                    return valvolix.foxgate.utils.SharedFunctions.parseTime(time, "12", valvolix.foxgate.utils.SharedFunctions.TimeParse.DISABLE);
                }

                /**
                 * Created eagerly so the url and enabled keys exist in a new file even though the
                 * provider starts switched off.
                 */
                @Comment({"", "\ud83e\uddf0 External provider.", "- Use this option in case you want use another external", "  list of ranges. The plugin tries to handle it and update", "  it.", "  \u26a0 Requeriments:", "    - Needs to be a JSON(5) format.", "    - Needs to be HTTPS always.", "    - Needs to return file size in header (avoid issues, If isn't raw).", "    - Needs to return status 200.", "    - Needs to be a dowloadable file in output (If isn't raw).", "    - Needs to be a array-json format only.", " ", "\ud83d\udcda Note: Supports JSON5, but requires to be a JSON format,", "without a JSON5 feature (plugin uses Gson for load and cache).", "\u27a1 https://discord.support-one.example/"})
                private ProviderKL provider = new ProviderKL();

                public ProviderKL getProvider() {
                    return provider;
                }

                /**
                 * External provider for the range list: a switch and the address of the file to
                 * fetch.
                 */
                public static class ProviderKL extends OkaeriConfig {
                    @Comment({"", "\ud83d\udcc1 Enable the external provider?"})
                    private Boolean enabled = false;

                    public Boolean getEnabled() {
                        // A null value counts as disabled, so a blank key keeps the external
                        // source switched off.
                        return enabled != null ? enabled : false;
                    }

                    @Comment({"\ud83d\udd17 URL to get the downloadable/raw file.", "- Follow all requeriments attached above first", "  for enabling provider. Leaving this empty will", "  make the feature non-functional."})
                    private String url = "";

                    public String getURL() {
                        // Turns null into an empty string so callers can test emptiness without a
                        // null check. An empty URL is the default state.
                        return url != null ? url : "";
                    }
                }

                /**
                 * Entries here are withheld from the downloaded range list; per the file comment,
                 * either a /24 or a wider /23, which covers 512 addresses, is accepted.
                 */
                @Comment({"", "\ud83d\udcbc Exclude specific Ranges from the known list", "in case of false flags:", " ", " - 1.1.1.0/24", " - 1.1.0.0/23", " ", "\ud83d\udcda Note: You can request removal at: https://discord.support-one.example/"})
                @TargetType(ArrayList.class)
                private List<String> excluded = new ArrayList<>();

                public List<String> getExcluded() {
                    // Returns the live list, or an immutable empty list when null.
                    return excluded != null ? excluded : Collections.emptyList();
                }
            }

            /**
             * Tor category section, created eagerly.
             */
            @Comment({"", "\ud83e\uddc5 Known Tors.", "- Block players connecting through the Tor network.", "  Supports Alder's Central and/or custom sources/lists.", " ", "\ud83d\udcda Note: Block a Tor sometimes can be a bit hard, but", "using a good provider, can block better. This can block", "some connections from 'McOverTor' faster before reach", "to services. Also, some bots uses Tor."})
            private TorsConfig tors = new TorsConfig();

            public TorsConfig getTors() {
                return tors;
            }

            /**
             * Tor-exit category: a switch, a refresh interval, a flag for the built-in backend
             * list and extra source URLs.
             */
            public static class TorsConfig extends OkaeriConfig {
                @Comment({"", "\ud83d\udea9 Enable this feature?"})
                private Boolean enable = true;

                public Boolean getEnabled() {
                    return enable != null ? enable : false;
                }

                @Comment({"\u231b Time (in hours) to scanning for downloading new", "information about Tor lists.", " ", "  \u27a1 Use 'DISABLE' for disable the update."})
                @NotBlank
                private String time = "12";
                public String getTime() {
                    // Uses the same fallback "12" and DISABLE mode as the range category, so all
                    // three download timers share one parsing rule.
                    return valvolix.foxgate.utils.SharedFunctions.parseTime(time, "12", valvolix.foxgate.utils.SharedFunctions.TimeParse.DISABLE);
                }

                /**
                 * Chooses whether the built-in backend list is fetched in addition to the custom
                 * sources below.
                 */
                @Comment({"", "\ud83d\udccd Download from Alder's Central.", "- Make the plugin download our latest cached known malicious", "  tor from our backend. That list updates constantly for adding", "  new malicious IPs and helps to you in block more accurate."})
                private Boolean backend = true;

                public Boolean getBackend() {
                    // A null value keeps the backend download switched on.
                    return backend != null ? backend : true;
                }

                /**
                 * Holds one plain-text source by default. The format rules in the comment concern
                 * how downloads are read, not this list.
                 */
                @Comment({"", "\ud83d\udccb Custom downloadable sources for Tor exit node lists.", "- Add any list that returns IPs or CIDR ranges.", "  The plugin just works with some available formats for the", "  lists, one invalid can just skip from downloading/read.", " ", "\u26a0\ufe0f Supported formats:", "  - Plain-text: one IP/CIDR per line.", "  - JSON array: [\"1.2.3.4\", \"5.6.7.0/24\", ...]", " ", "\ud83d\udcda Note: Use '[]' to disable custom sources.", "\u26a0\ufe0f Warning! Lines starting with '#' are ignored, only in", "plain-text format."})
                @TargetType(ArrayList.class)
                private List<String> sources = new ArrayList<>(Arrays.asList("https://check.torproject.org/torbulkexitlist"));

                public List<String> getSources() {
                    // Returns the live list, or an immutable empty list when null.
                    return sources != null ? sources : Collections.emptyList();
                }
            }

            /**
             * Proxy category section, created eagerly together with its residential-proxy
             * subsection.
             */
            @Comment({"", "\ud83d\udea9 Known Residential Proxies and Proxies.", "- Block Residential proxy IPs. Alder's Central is capable", "  of detecting residential proxies, which are significantly", "  harder to identify than traditional datacenter proxies.", "  Supports Alder's Central and/or custom sources/lists.", " ", "\ud83d\udcda Note: You can too use custom sources/lists to block commonly proxies", "for provide extra layer. By default, FoxGate includes some for protect", "you from malicious actors."})
            private ProxiesConfig proxies = new ProxiesConfig();

            public ProxiesConfig getProxies() {
                return proxies;
            }

            /**
             * Proxy category: a switch, a refresh interval, a residential-proxy subsection and
             * extra source URLs.
             */
            public static class ProxiesConfig extends OkaeriConfig {
                @Comment({"", "\ud83d\udea9 Enable this feature?"})
                private Boolean enable = true;

                public Boolean getEnabled() {
                    return enable != null ? enable : false;
                }

                @Comment({"\u231b Time (in hours) to scanning for downloading new", "information about proxies and residential proxies.", " ", "  \u27a1 Use 'DISABLE' for disable the update."})
                @NotBlank
                private String time = "12";
                public String getTime() {
                    // Same parse call, fallback "12" and DISABLE mode as the other two download
                    // timers.
                    return valvolix.foxgate.utils.SharedFunctions.parseTime(time, "12", valvolix.foxgate.utils.SharedFunctions.TimeParse.DISABLE);
                }

                /**
                 * Created eagerly so the residential-proxy keys are written even when the
                 * key-gated lookup is not available.
                 */
                @Comment({"", "\ud83d\udccd Download from Alder's Central.", "- Make the plugin download our latest cached known malicious", "  proxies from our backend. That list updates constantly for adding", "  new malicious IPs and helps to you in block more accurate.", " ", "\ud83d\udcda Note: This feature doesn't will works until you get a key with", "this feature enable. Anyway, you can use external lists for download lists.", "\u26a0\ufe0f WARNING! Alder's Central contains their own list of residential", "proxies, a tool that have a cost of $1.99 USD. You can bought this in", "the Plus Edition like an addon, you just need to contact in the discord", "server support for receive a key that enables this feature.", " ", " \u2b55 Contact us: https://discord.support-one.example/", "    Alternative: https://discord.support-two.example/", " ", "This can also enable the usage in the API with same key, you will receive", "extra requests and that tool unblocked. Just to clarify, this uses our intelligence", "for detection about this. BYPASS CAN BE EXCEPTED, NOT ALL IT'S CACHED!", " ", "Powered by FoxGate Analyzer \ud83e\udd8a"})
                private ResidentialProxy residential_proxy = new ResidentialProxy();

                public ResidentialProxy getResidentialProxies() {
                    return residential_proxy;
                }

                /**
                 * Residential-proxy options: a switch, a cross-provider filter and a provider list
                 * that code fills in through its setter.
                 */
                public static class ResidentialProxy extends OkaeriConfig {
                    @Comment({"", "\ud83d\udea9 Enable this feature?"})
                    private Boolean enable = true;

                    public Boolean getEnabled() {
                        // A null value counts as enabled, matching the field default.
                        return enable != null ? enable : true;
                    }

                    /**
                     * Off by default. Turning it on narrows matches to addresses reported by at
                     * least two providers, so a single report is no longer enough.
                     */
                    @Comment({"", "\ud83c\udf31 Detect only when the residential proxy are in cross-provider.", "- Enable this feature when you want to only detect the residential proxy", "  if was detected in two or more providers. Useful to reduce false flags", "  because sometimes one provider means that the connection isn't totally", "  \"a risk\", but allows to be more easy to be bypassed if the provider", "  it's detected but only in one service.", " ", "\u2b50 Recommended: false"})
                    private Boolean crossproviders_only = false;

                    public Boolean getCrossProvider() {
                        // A null value counts as off, so single-provider matches are used unless
                        // the key is set explicitly.
                        return crossproviders_only != null ? crossproviders_only : false;
                    }

                    @Comment({"", "\ud83e\uddf5 [PLACEHOLDER] Current and available residential proxies providers", "being cached by our backend.", "- This updates constantly and when checks for a new update, the list can be", "  updated dinamically with a modern result, independent of your version of", "  FoxGate."})
                    @ReadOnly
                    private List<String> providers = new ArrayList<>(List.of("IPRoyal", "Proxy-Seller", "711Proxy"));

                    public void setProviders(List<String> providers) {
                        // Stores the passed reference directly, with no copy and no null check, so
                        // later changes to the caller's list show up here.
                        this.providers = providers;
                    }
                }

                /**
                 * Twelve default sources; each entry is one URL, and the comment above describes
                 * the accepted response formats.
                 */
                @Comment({"", "\ud83d\udccb Custom downloadable sources for Proxies lists.", "- Add any list that returns IPs or CIDR ranges.", "  The plugin just works with some available formats for the", "  lists, one invalid can just skip from downloading/read.", " ", "\u26a0\ufe0f Supported formats:", "  - Plain-text: one IP/CIDR per line.", "  - JSON array: [\"1.2.3.4\", \"5.6.7.0/24\", ...]", " ", "\ud83d\udcda Note: Use '[]' to disable custom sources.", "\u26a0\ufe0f Warning! Lines starting with '#' are ignored, only in", "plain-text format."})
                @TargetType(ArrayList.class)
                private List<String> sources = new ArrayList<>(Arrays.asList(
                        "https://tcpshield.com/blocklist.txt",
                        "https://cinsscore.com/list/ci-badguys.txt",
                        "https://blocklist.greensnow.co/greensnow.txt",
                        "https://lists.blocklist.de/lists/all.txt",
                        "https://api.proxyscrape.com/v2/?request=getproxies&protocol=all&timeout=10000&country=all&ssl=all&anonymity=all",
                        "https://az0-vpnip-public.oooninja.com/ip.txt",
                        "https://raw.githubusercontent.com/X4BNet/lists_vpn/main/output/vpn/ipv4.txt",
                        "https://raw.githubusercontent.com/ShiftyTR/Proxy-List/master/proxy.txt",
                        "https://raw.githubusercontent.com/jetkai/proxy-list/main/online-proxies/txt/proxies.txt",
                        "https://raw.githubusercontent.com/TheSpeedX/PROXY-List/master/http.txt",
                        "https://raw.githubusercontent.com/TheSpeedX/PROXY-List/master/socks4.txt",
                        "https://raw.githubusercontent.com/TheSpeedX/PROXY-List/master/socks5.txt"
                ));

                public List<String> getSources() {
                    // Returns the live list, or an immutable empty list when null.
                    return sources != null ? sources : Collections.emptyList();
                }
            }
        }

        /**
         * Database section, created eagerly so its switch and block time appear in a new file.
         */
        @Comment({"", "\ud83e\udd8a Block connections from denied IP using the database?", "- This is useful if you want deny connections from future", "  issuers that connects in denied ranges of IPs.", " ", "  \"The player is blocked from joining but the IP doesn't get checked!\"", "   FoxGate add's the player to the database like it's \"Blocked\", but", "   doesn't save services detected, because the player isn't scanned for", "   VPN/Proxy or by another module."})
        private DatabaseConfig database = new DatabaseConfig();

        public DatabaseConfig getDB() {
            // Returns the section without a null check.
            return database;
        }

        /**
         * Holds whether a range match is stored as a timed block, and for how long that block
         * lasts.
         */
        public static class DatabaseConfig extends OkaeriConfig {
            @Comment({"", "\ud83d\udea9 Block future connections using the database?"})
            private Boolean enable = true;

            public Boolean getEnabled() {
                // A null value counts as enabled, matching the field default.
                return enable != null ? enable : true;
            }

            /**
             * A String, so that it can hold either an hour count such as "2" or the 'permanent'
             * keyword.
             */
            @Comment({"Determine the time in hours to mantain the block when a", "player get detected for this module. This avoid to the user from", "joining until the expiration time ends and, saving the server", "resources for not scanning through modules and services.", " ", "\u2b50 Recommended: 2", "\ud83d\udcda Note: Type 'permanent' for blocking permanent."})
            private String time = "2";
            public String getTime() {
                // Unlike the download timers, this passes the fallback "2" and the PERMANENT mode,
                // so the keyword it accepts differs from the DISABLE used above.
                return valvolix.foxgate.utils.SharedFunctions.parseTime(time, "2", valvolix.foxgate.utils.SharedFunctions.TimeParse.PERMANENT);
            }
        }

        /**
         * The two sample names are example entries written into new files.
         */
        @Comment({"", "\ud83d\udc64 Whitelist the detection to this name's."})
        @TargetType(ArrayList.class)
        private List<String> whitelist_name = new ArrayList<>(Arrays.asList("PlayerOne", "PlayerTwo"));

        public List<String> getWN() {
            // Returns the live list, or an immutable empty list when null.
            return whitelist_name != null ? whitelist_name : Collections.emptyList();
        }

        /**
         * Defaults to the loopback address, so local connections are excluded from range
         * detection.
         */
        @Comment("\ud83d\udc64 Whitelist the detection to this IP's.")
        @TargetType(ArrayList.class)
        private List<String> whitelist_ip = new ArrayList<>(Arrays.asList("127.0.0.1"));

        public List<String> getWI() {
            // Returns the live list, or an immutable empty list when null.
            return whitelist_ip != null ? whitelist_ip : Collections.emptyList();
        }

        /**
         * Each entry is one action string, either the 'kick' keyword or a command. The single
         * default entry kicks the player.
         */
        @Comment({"", "\ud83d\udea9 Actions to make when is detected.", "- Use this to kick with the plugin instantly:", "    - 'kick'", "- Or add your custom command:", "    - 'ipban {IP} The IP it's in a malicious range.", " ", "Disable this feature by leaving the list empty."})
        @TargetType(ArrayList.class)
        private List<String> actions = new ArrayList<>(Arrays.asList("kick"));

        public List<String> getActions() {
            // Turns null into an immutable empty list, which the comment above treats as switching
            // actions off.
            return actions != null ? actions : Collections.emptyList();
        }
    }
}
