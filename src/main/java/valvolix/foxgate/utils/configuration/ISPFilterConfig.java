/*
 * Holds the ISP filter module's settings as a tree of OkaeriConfig subclasses; the okaeri library
 * maps these to and from the config file, using each field's initializer as its default and the
 * @Comment and @Header text as file comments. The root holds the provider choice, the update
 * interval, the hostname lookup settings, and the bypass and blocker sections, each reached
 * through a getter that returns the nested object itself. Most scalar and list getters turn a null
 * field into the same default as its initializer, or into an immutable empty list. Time values
 * stay Strings and are handed to SharedFunctions.parseTime with a default and a mode per field.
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
import valvolix.foxgate.libs.eu.okaeri.configs.annotation.ReadOnly;
import valvolix.foxgate.libs.eu.okaeri.configs.annotation.TargetType;
import valvolix.foxgate.libs.eu.okaeri.validator.annotation.Max;
import valvolix.foxgate.libs.eu.okaeri.validator.annotation.Min;
import valvolix.foxgate.libs.eu.okaeri.validator.annotation.NotBlank;
import valvolix.foxgate.libs.eu.okaeri.validator.annotation.Pattern;
import valvolix.foxgate.utils.SharedFunctions;

/**
 * The header lines are written above every key when the config is saved, so any text change here
 * changes the top of the file the server owner sees.
 */
@Header({
	"  _____ __   ___  ___ _ _ _            ",
	"  \\_   / _\\ / _ \\/ __(_| | |_ ___ _ __ ",
	"   / /\\\\ \\ / /_)/ _\\ | | | __/ _ | '__|",
	"/\\/ /_ _\\ / ___/ /   | | | ||  __| |   ",
	"\\____/ \\__\\/   \\/    |_|_|\\__\\___|_|   ",
	" ",
	"Limit connections and/or allow bypass if a player is using",
	"an allowed or disallowed ISP.",
	"This feature works by downloading a file from Vela Central/IPInfo/",
	"IPLocate containing a list of ISPs based on their IP addresses.",
	" ",
	"\ud83d\udcda Note: This is a Lite \"ASN\" module, you could purchase our",
	"Plus Edition for a complete and perfect alternative of this.",
	"The complete module, works with MaxMind DB, which works faster,",
	"more optimized, complete list of IP's, extensive support, etc.",
	" ",
	"\u2753 Still questions? Join to the discord server:",
	"- https://discord.vela.example/",
	"- https://discord.team.example/",
	" ",
	"\ud83d\udcbc GitHub:",
	"https://docs.team.example/wiki/Configuration#2-how-to-configure-the-module-isp-provider-detection-lite-asn-module"
})
public class ISPFilterConfig extends OkaeriConfig {
	
	// Nested section; the file holds use, fallback, and one sub-block per keyed or custom provider
	// under a single key.
	@Comment({
		"",
		"\ud83d\udd17 Select the site for downloading the file.",
		"- Use your favorite provider for downloading the",
		"  database 'for ISP Module'. Follow and see the",
		"  instructions of every provider in case it's",
		"  required."
	})
	private ProviderConfig provider = new ProviderConfig();
	
	// Returns the live nested object, not a copy, so callers read current values after a reload of
	// the same instance.
	public ProviderConfig getProvider() {
		return provider;
	}
	
	// Groups the provider choice with the per-provider credentials so that one key in the file
	// holds them all. The only logic here is in get and getFallbackList.
	public static class ProviderConfig extends OkaeriConfig {
		
		@Comment({
			"",
			" ",
			" \ud83d\udea9 DISABLE",
			"    Use this value for disable ISP Module in case",
			"    you don't need this feature.",
			" ",
			" \ud83d\udcbc ZC (Vela's Central)",
			" \ud83e\udde9 ZCL (IPLocate alternative)",
			"    Download the database from 'Vela Central', this",
			"    option could be unstable sometimes, for their",
			"    web-hosting. The database it's updated every 12",
			"    hours automatically.",
			"    \u2b50 Recommended in case it's first setup or you",
			"      reached ratelimit from 'IPInfo'.",
			"    \ud83d\udd17 https://central.vela.example/",
			" ",
			" \ud83d\udcbc IPInfo",
			"    Download the database from IPInfo, this is",
			"    the real provider, which offers stable download",
			"    of the database. A key it's required for this.",
			"    \u2b50 Recommended in case you want stability and",
			"      has a key.",
			"    \ud83d\udd17 https://ipinfo.io/",
			" ",
			" \ud83d\udcbc IPLocate",
			"    Download the database from IPLocate, this is",
			"    the alternative provider, which offers other type",
			"    of the database. A key it's required for this.",
			"    \u2b50 Recommended in case you want alternative and",
			"      has a key.",
			"    \ud83d\udd17 https://iplocate.io/",
			" ",
			" \ud83d\udcbc Custom",
			"    You can make your own hosting for downloading the",
			"    database? Put a custom URL for making it downloading,",
			"    but, needs to follow some requeriments.",
			"    \u26a0 Requeriments:",
			"       - Needs to be a '.mmdb' file.",
			"       - Needs to be descompressed.",
			"       - Needs to follow IPInfo format.",
			"       - Needs to return file size in header (avoid issues).",
			"       - Needs to be HTTPS always.",
			"       - Needs to return status 200.",
			" ",
			"If you has questions about this selection, please,",
			"join to our discord server.",
			"\u27a1 https://discord.vela.example/"
		})
		@NotBlank
		public String use = "ZC";
		
		/**
		 * Declared as Object rather than List so the file may hold false, the word "disabled", or
		 * a list of names; getFallbackList is the only reader and turns each shape into a list.
		 */
		@Comment({
			"",
			"\ud83d\udea9 Fallback API in case the primary fails."
		})
		private Object fallback = Arrays.asList(new String[]{"IPInfo", "ZCL", "IPLocate"});
		
		/**
		 * Each provider block is its own class so its key sits in a separate YAML section; the
		 * block is read whatever value use holds.
		 */
		@Comment({
			"",
			"Configuration in case it's being using IPInfo.",
			"\ud83d\udd17 https://ipinfo.io/"
		})
		private IPInfoConfig ipinfo = new IPInfoConfig();
		
		/**
		 * Carries only the key; an empty string is the default and is what getKey returns for
		 * null.
		 */
		public static class IPInfoConfig extends OkaeriConfig {
			
			@Comment({
				"",
				"\ud83d\udd11 Enter here your key of IPInfo.",
				"- Insert your key from IPInfo (https://ipinfo.io/) in case you",
				"  don't want to use Vela's Central for downloading the database.",
				"  This option it's extremely recommended.",
				" ",
				"\ud83d\udcbc GitHub:",
				"https://docs.team.example/wiki/Configuration#-how-to-setup-it"
			})
			private String key = "";
			
			/**
			 * Returns "" instead of null, so callers can test for a missing key with isEmpty and
			 * need no null check.
			 */
			public String getKey() {
				return (key != null) ? key : "";
			}
			
		}
		
		@Comment({
			"",
			"Configuration in case it's being using IPLocate.",
			"\ud83d\udd17 https://iplocate.io/"
		})
		private IPLocateConfig iplocate = new IPLocateConfig();
		
		public static class IPLocateConfig extends OkaeriConfig {
			
			@Comment({
				"",
				"\ud83d\udd11 Enter here your key of IPLocate.",
				"- Insert your key from IPLocate (https://iplocate.io/) in case you",
				"  don't want to use IPInfo for the database."
			})
			private String key = "";
			
			/**
			 * Same null-to-empty rule as the other keyed provider, so both blocks are handled the
			 * same way.
			 */
			public String getKey() {
				return (key != null) ? key : "";
			}
			
		}
		
		/**
		 * Holds the address used when the provider is set to Custom; the file-format requirements
		 * in its comment are not checked by this class.
		 */
		@Comment({
			"",
			"Configuration in case you're sure to use one Custom.",
			"\ud83d\udcda Note: Follow the requeriments from the description."
		})
		private CustomConfig custom = new CustomConfig();
		
		public static class CustomConfig extends OkaeriConfig {
			
			@Comment({
				"",
				"\ud83d\udd17 Put the URL from were download this database."
			})
			private String url = "";
			
			/**
			 * Returns "" for null, so an unset address and an empty one look the same to callers.
			 */
			public String getURL() {
				return (url != null) ? url : "";
			}
			
		}
		
		/**
		 * Returns the nested object itself; it is not null-checked, unlike the String getters.
		 */
		public IPInfoConfig getIPInfo() {
			return ipinfo;
		}
		
		public IPLocateConfig getIPLocate() {
			return iplocate;
		}
		
		public CustomConfig getCustom() {
			return custom;
		}
		
		/**
		 * Returns the raw text as stored, with no case folding or check against the listed names,
		 * so a value like "zc" comes back unchanged.
		 */
		public String get() {
			return (use != null) ? use : "ZC";
		}
		
		// -------------------------------------
		// Fallback: Convierte el fallback en una lista de strings
		// -------------------------------------
		public List<String> getFallbackList() {
			// Explicit false means no fallback providers. The Boolean cast is safe because
			// instanceof has already matched.
			if (fallback instanceof Boolean && !((Boolean) fallback)) return Arrays.asList(new String[0]);
			// The word is compared case-insensitively, so "Disabled" or "DISABLED" also give an
			// empty list; any other single string falls through to the last return.
			if (fallback instanceof String && ((String) fallback).equalsIgnoreCase("disabled")) return Arrays.asList(new String[0]);
			// Keeps only String elements and lowercases them, so callers compare against lowercase
			// names. Example: the default [IPInfo, ZCL, IPLocate] becomes [ipinfo, zcl, iplocate];
			// a list such as ["ZC", 5] becomes ["zc"], since the number is dropped.
			if (fallback instanceof List) {
				return ((List<?>) fallback).stream()
					.filter(item -> item instanceof String)
					.map(String.class::cast)
					.map(String::toLowerCase)
					.collect(Collectors.toList());
			}
			// Si es Boolean true, o String, o cualquier otra cosa → devolver lista vacía
			return Arrays.asList(new String[0]);
		}
		
	}
	
	// Kept as a String so the DISABLE keyword fits beside numbers; getUpdate turns it into a value
	// with "12" as its default.
	@Comment({
		"",
		"\u23f3 How often to update the database (in hours)?",
		"- Determine the time for downloading a new version",
		"  of the database for always use up-to-date infomration",
		"  and for avoid ratelimit.",
		" ",
		"  \u27a1 Use 'DISABLE' for disable the update.",
		" ",
		"\ud83d\udcda Note: FoxGate checks the file every 2 hours",
		"automatically or when the command '/fg reload' it's",
		"used. If the file it's older than this value,",
		"this will be updated."
	})
	@NotBlank
	private String update = "12";
	
	// Nested section for how hostnames are found; its getters mirror each field's initializer for
	// null.
	@Comment({
		"",
		"\ud83d\udcda Configure the method to obtain hostnames."
	})
	private HostnameConfig hostnames = new HostnameConfig();
	
	// Four settings, each with a null-safe getter; the default in each getter must match the field
	// initializer, or a null value would act differently from a fresh file.
	public static class HostnameConfig extends OkaeriConfig {
		
		@Comment("\ud83d\udea9 Enable detection with hostnames?")
		private Boolean enable = true;
		
		@Comment({
			"",
			"\ud83d\udcc1 Check hostname using Reverse DNS?",
			"- Could has delay for checking, but with a perfect",
			"  resolver could reduce a lot the delay. It's perfect",
			"  use this to has efficient and accurate detection",
			"  of the hostnames.",
			" ",
			"\ud83d\udcda Note: Not using this method, will go to use",
			"InetAddress#getCanonicalHostName which it's faster",
			"but could fail in obtaining hostnames."
		})
		private Boolean reverse_dns = false;
		
		@Comment({
			"\ud83c\udf0e Resolver to use.",
			"- Setting a correctly resolver, will increase",
			"  the speed of obtaining the hostname. Chooise",
			"  one and test with multiple IP's to determine",
			"  the last decision.",
			" ",
			"\ud83e\udd8a Vela gives to you: some DNS for using like reverse,",
			"YAY! (IPv4, better found IPv6 DNS if you're using it)",
			"- 8.8.8.8 (Google Primary DNS)",
			"- 8.8.4.4 (Google Secondary DNS)",
			"- 1.1.1.1 (Cloudflare Primary DNS)",
			"- 1.0.0.1 (Cloudflare Secondary DNS)",
			"- 9.9.9.9 (Quad9 Primary DNS)",
			"- 149.112.112.112 (Quad9 Secondary DNS)",
			"- 208.67.222.222 (OpenDNS Primary DNS)",
			"- 208.67.220.220 (OpenDNS Secondary DNS)",
			" ",
			" For russian people:",
			"- 77.88.8.8 (Yandex Primary DNS)",
			"- 77.88.8.1 (Yandex Secondary DNS)"
		})
		@NotBlank
		private String resolver = "1.1.1.1";
		
		@Comment({
			"\u231b Timeout for resolver.",
			"- Determine a timeout for a resolver,",
			"  useful to prevent stuck in a checking for",
			"  detect the hostname. Increase for allow",
			"  more opportunity to the plugin in obtain",
			"  with ReverseDNS. Use milliseconds.",
			" ",
			"\u2b50 Recommended: 2000"
		})
		@Min(100)
		@Max(5000)
		private Integer timeout = 300;
		
		/**
		 * Boxed Boolean fields allow null from the file; this unboxes safely to true, the same as
		 * the initializer.
		 */
		public Boolean getEnabled() {
			return (enable != null) ? enable : true;
		}
		
		public Boolean useReverseDNS() {
			return (reverse_dns != null) ? reverse_dns : false;
		}
		
		public String getResolver() {
			return (resolver != null) ? resolver : "1.1.1.1";
		}
		
		/**
		 * Returns 300 for null; the range annotations apply to the stored field, not to this
		 * fallback.
		 */
		public Integer getTimeout() {
			return (timeout != null) ? timeout : 300;
		}
		
	}
	
	// Bypass settings: lists of ISP names and hostnames that skip VPN detection, minus blacklisted
	// names and IPs.
	@Comment({
		"",
		"Bypass detections of FoxGate."
	})
	private ISPBypassConfig bypass = new ISPBypassConfig();
	
	// Blocker settings: the list mode, ISP and hostname lists, the remote known list, the database
	// block, whitelists and the actions to run.
	@Comment({
		"",
		"Whitelist/blacklist connections from X ISPs.",
		"The player is blocked from joining but the IP doesn't get verified!"
	})
	private ISPBlockerConfig blocker = new ISPBlockerConfig();
	
	public HostnameConfig getHostname() {
		return hostnames;
	}
	
	public ISPBypassConfig getBypass() {
		return bypass;
	}
	
	public ISPBlockerConfig getBlocker() {
		return blocker;
	}
	
	// Each list getter returns the stored list itself when it is set, so callers that add to it
	// change this config. When the list is null they get Collections.emptyList, which throws
	// UnsupportedOperationException on add.
	public static class ISPBypassConfig extends OkaeriConfig {
		
		@Comment({
			"",
			"\ud83d\udea9 Add the list of ISP(s) allowed for bypass detections",
			"of VPN in FoxGate. Use the value \"[]\" to disable, like:",
			" ",
			" list: []",
			" ",
			"\ud83d\udcda Example of this configuration.",
			" ",
			"list:",
			"- \"Cloudflare, Inc.\"",
			"- \"Google LLC\""
		})
		@TargetType(ArrayList.class)
		private List<String> list = new ArrayList<>();
		
		@Comment({
			"\ud83d\udcc1 Works like the option from above, but using hostname.",
			"Use list format to put a hostname or disabling feature."
		})
		@TargetType(ArrayList.class)
		private List<String> hostnames = new ArrayList<>(Arrays.asList(
				"one.one.one.one"
			));
		
		/**
		 * Names and IPs here take away the bypass even when the ISP or hostname matches a bypass
		 * entry.
		 */
		@Comment({
			"",
			"\ud83d\udc64 Blacklist the bypass to these name's."
		})
		@TargetType(ArrayList.class)
		private List<String> blacklist_name = new ArrayList<>(Arrays.asList(
			"ExampleUser",
			"SampleUser"
		));
		
		@Comment({
			"\ud83d\udc64 Blacklist the bypass to these IP's."
		})
		@TargetType(ArrayList.class)
		private List<String> blacklist_ip = new ArrayList<>(Arrays.asList(
			"127.0.0.1"
		));
		
		/**
		 * Replaces the reference without copying, and null is accepted; getList then returns an
		 * empty list.
		 */
		public void setList(List<String> list) {
			this.list = list;
		}
		
		public void setListHostname(List<String> hostnames) {
			this.hostnames = hostnames;
		}
		
		/**
		 * Returns the live list, so edits by callers go straight into the config until it is saved
		 * or reloaded.
		 */
		public List<String> getList() {
			return (list != null) ? list : Collections.emptyList();
		}
		
		public List<String> getListHostname() {
			return (hostnames != null) ? hostnames : Collections.emptyList();
		}
		
		/**
		 * Returns the bypass name blacklist, or an immutable empty list if the field is null.
		 */
		public List<String> getBN() {
			return (blacklist_name != null) ? blacklist_name : Collections.emptyList();
		}
		
		public List<String> getBI() {
			return (blacklist_ip != null) ? blacklist_ip : Collections.emptyList();
		}
		
	}
	
	// Only type and the backup list carry read-side rules beyond null checks; type is re-checked
	// in getType even though @Pattern already limits it.
	public static class ISPBlockerConfig extends OkaeriConfig {
		
		@Comment({
			"",
			"\ud83e\uddf0 Define the type of usage to this list.",
			"- 'whitelist': Allow the access to certain ISPs.",
			"- 'blacklist': Deny the access in certain ISPs."
		})
		@NotBlank
		@Pattern("(?i)whitelist|blacklist")
		private String type = "blacklist";
		
		@Comment({
			"",
			"\ud83d\udcd6 Configuration of blocked/allowed ISPs list."
		})
		private ListConfig lists = new ListConfig();
		
		/**
		 * Pairs the ISP list with its auto-update switch and a backup slot; the setters let other
		 * code replace the list and store the old copy.
		 */
		public static class ListConfig extends OkaeriConfig {
			
			/**
			 * Boxed, so null reads as true in getAutoUpdate, the same as the initializer.
			 */
			@Comment({
				"",
				"\ud83d\udcda Auto-update the list in base of our Cloud list?",
				"- Enabling this feature, the plugin will update thist list",
				"  automatically from our cloud when checks for database or known",
				"  hostname list. This it's useful if you want to keep up-to-date",
				"  list from ISPFilter instead of update manually.",
				" ",
				"\u26a0\ufe0f WARNING! FoxGate will save a backup of your list before update",
				"automatically. This saves one-time only when you enable this feature,",
				"so if you want to update the list manually, it's required always disable",
				"this feature, but will be required update manually after that."
			})
			private Boolean auto_update = true;
			
			@Comment({
				"",
				"\ud83d\udcc1 Add the list of ISP names for block/allow connections",
				"to the server. Use the value \"[]\" to disable, like:",
				" ",
				" list: []",
				" ",
				"\ud83d\udcda Note: The latest version contains a list of blocked",
				"ISPs where are used for crawler/portscanner bots; if you",
				"has less than 90 ISPs blocked by default, we recommend",
				"to you reset this configuration for receive latest ISPs.",
				"Otherwise, join to our discord server and ask for latest",
				"blocked ISPs list."
			})
			private List<String> list = new ArrayList<>(Arrays.asList(
				"InMotion Hosting, Inc.",
				"root SA",
				"Datacamp Limited",
				"M247 Europe SRL",
				"Sentris Network LLC",
				"Total Server Solutions L.L.C.",
				"Performive LLC",
				"Todas LAS Redes SA",
				"Hostingforex S.A",
				"LeaseWeb Netherlands B.V.",
				"EGIHosting",
				"IP- Accelerated IT Services GmbH",
				"WorldStream B.V.",
				"Packet Host, Inc.",
				"OVH SAS",
				"IONOS SE",
				"Microsoft Corporation",
				"Google LLC",
				"Church of Cyberology",
				"ReliableSite.Net LLC",
				"Layer7 Networks GmbH",
				"Go Host Ltd",
				"GTHost",
				"Flyservers S.A.",
				"Censys, Inc.",
				"Private Layer INC",
				"Netiface",
				"MAXKO d.o.o.",
				"DigitalOcean, LLC",
				"UCLOUD INFORMATION TECHNOLOGY (HK) LIMITED",
				"Pfcloud UG",
				"ALEXHOST SRL",
				"HostPapa",
				"IP Volume inc",
				"UNMANAGED LTD",
				"The Constant Company, LLC",
				"Akamai Connected Cloud",
				"Tamatiya EOOD",
				"TECHOFF SRV LIMITED",
				"tzulo, inc.",
				"Zenlayer Inc",
				"ONYPHE SAS",
				"Colocation America Corporation",
				"UK-2 Limited",
				"Proton AG",
				"LogicWeb Inc.",
				"Internet Utilities Europe and Asia Limited",
				"Clouvider",
				"DMIT Cloud Services",
				"LIBERTY NETWORKS DE COLOMBIA S.A.S",
				"VpsQuan L.L.C.",
				"Respina Networks & Beyond PJSC",
				"PT Aplikanusa Lintasarta",
				"Cloud Services Kazakhstan LLP",
				"Petersburg Internet Network ltd.",
				"Tech Tide Portugal Unipessoal LDA",
				"John Sample trading as DedicatedNodes",
				"AirRabbit, LLC",
				"UDomain Web Hosting Company Ltd",
				"Datacenta Hosting Ltd",
				"Baffin Bay Networks AB",
				"Beijing Baidu Netcom Science and Technology Co., Ltd.",
				"Biterika Group LLC",
				"TEAM-HOST AS RU",
				"Ivan Samplov Petrovich",
				"EANCENTER TELECOM LLC",
				"Ippon Hosting SARL",
				"Unitas Global",
				"InfoObjects Inc.",
				"DataBank Holdings, Ltd.",
				"PlanetHoster",
				"White Sands Hosting",
				"NetEnterprise Inc.",
				"ULTRA ONE",
				"TierPoint, LLC",
				"Synergy Dynamics Ltd",
				"GCI Network Solutions Limited", 
				"GHOSTnet GmbH",
				"Atom Hosting SRL",
				"Core-Backbone GmbH",
				"Brongus",
				"Zone Networks Pty Ltd, Managed Hosting Solutions",
				"Suqian Pugongying Network Service Co.,Ltd",
				"DEVCHAND TELESOFT",
				"Naki Host Limited",
				"Medihost Solutions Pty Ltd",
				"Conscia Danmark A/S",
				"PeaceWeb",
				"ASN dedicated to HostUnited network services",
				"Neutral Data Centers Corp.",
				"Cyber Sainik",
				"Driftnet Ltd",
				"VPSVAULT.HOST LTD",
				"Kraken Network ISP LTD",
				"Emerald Onion",
				"QuxLabs AB",
				"Stiftung Erneuerbare Freiheit",
				"LLC APPLIED COMPUTATIONAL TECHNOLOGIES",
				"F3 Netze e.V.",
				"The Infrastructure Group B.V.",
				"HOSTKEY B.V.",
				"SERVERS TECH FZCO",
				"AROSSCLOUD INC.",
				"Sculk Ltd.",
				"Accenture LLP",
				"Accenture SAS",
				"Accenture UK Limited"
			));
			
			@Comment({
				"",
				"\ud83d\uddc3\ufe0f [PLACEHOLDER] Backup of your older list.",
				"- The plugin saves a copy of your older list of ISPs when",
				"  you enable the option of 'auto_update', so you can recovery",
				"  and use it in case you want to put manually again."
			})
			@ReadOnly
			private List<String> backup = new ArrayList<>();
			
			/**
			 * Stores the given list by reference, with no copy and no null check; a null makes
			 * getList return an immutable empty list.
			 */
			public void setList(List<String> list) {
				this.list = list;
			}
			
			public void setBackupList(List<String> backup) {
				this.backup = backup;
			}
			
			/**
			 * A null switch counts as on, the same as the field's default.
			 */
			public Boolean getAutoUpdate() {
				return (auto_update != null) ? auto_update : true;
			}
			
			/**
			 * Returns the live blocked or allowed ISP list; whether it allows or denies depends on
			 * getType.
			 */
			public List<String> getList() {
				return (list != null) ? list : Collections.emptyList();
			}
			
			public List<String> getBackupList() {
				return (backup != null) ? backup : Collections.emptyList();
			}
			
		}
		
		/**
		 * Hostname entries used like the ISP list above; the default has one entry.
		 */
		@Comment({
			"",
			"\ud83d\udcc1 Works like the option from ISP list, but using hostname.",
			"Use list format to put a hostname or disabling feature."
		})
		private List<String> hostnames = new ArrayList<>(Arrays.asList(
			"23-94-28-163-host.colocrossing.com"
		));
		
		/**
		 * Settings for downloading a shared list of hostnames to block, with a refresh time, an
		 * optional outside source and local exclusions.
		 */
		@Comment({
			"",
			"\u2728 Download known malicious Hostname's list.",
			"- Uses Vela's Central for download a list of known",
			"  malicious Hostname's for blocking, available for",
			"  everyone that uses our plugin.",
			" ",
			"\ud83d\udcda Note: You can report for add a malicious or removing",
			"a false flagged hostname. Some Hostnames blocked in this",
			"feature, are for bad reputation or for providing",
			"hosting/VPN/Tor."
		})
		private KnownConfig known = new KnownConfig();
		
		public static class KnownConfig extends OkaeriConfig {
			
			@Comment({
				"",
				"\ud83d\udea9 Enable this feature?"
			})
			private Boolean enable = true;
			
			/**
			 * A String so the DISABLE keyword fits; getTime parses it with "8" as the default.
			 */
			@Comment({
				"\u231b Time (in hours) to scanning for downloading new",
				"information about known Hostname's list.",
				"- People can help in report known malicious Hostname's and",
				"  save in a list, which everyone with the plugin can",
				"  download and prevent more VPN's, Bot's, and others stuff.",
				" ",
				"  \u27a1 Use 'DISABLE' for disable the update."
			})
			@NotBlank
			private String time = "8";
			
			@Comment({
				"",
				"\ud83e\uddf0 External provider.",
				"- Use this option in case you want use another external",
				"  list of Hostnames. The plugin tries to handle it and update",
				"  it.",
				"  \u26a0 Requeriments:",
				"    - Needs to be a JSON(5) format.",
				"    - Needs to be HTTPS always.",
				"    - Needs to return file size in header (avoid issues, If isn't raw).",
				"    - Needs to return status 200.",
				"    - Needs to be a dowloadable file in output (If isn't raw).",
				"    - Needs to be a array-json format only.",
				" ",
				"\ud83d\udcda Note: Supports JSON5, but requires to be a JSON format,",
				"without a JSON5 feature (plugin uses Gson for load and cache).",
				"\u27a1 https://discord.vela.example/"
			})
			private ProviderKL provider = new ProviderKL();
			
			/**
			 * Optional outside source for the known-hostname list; enabled is off by default and
			 * url is empty.
			 */
			public static class ProviderKL extends OkaeriConfig {
				
				@Comment({
					"",
					"\ud83d\udcc1 Enable this feature?",
					" ",
					"\u26a0\ufe0f WARNING1 FoxGate will try to remove important data from the",
					"headers while using this option for prevent malicious actors,",
					"it's always recommended use original provider. USE THIS AT YOUR",
					"RISK WHILE USING THIS IN UNTRUSTED SOURCES!"
				})
				private Boolean enabled = false;
				
				/**
				 * Kept as "" rather than null through getURL, so callers can test with isEmpty
				 * before using it.
				 */
				@Comment({
					"\ud83d\udd17 URL to get the downloadable/raw file.",
					"- Follow all requeriments attached above first",
					"  for enabling provider. Leaving this empty will",
					"  make the feature non-functional."
				})
				private String url = "";
				
				/**
				 * Null counts as disabled, the same as the initializer, unlike the other enable
				 * switches, which default to true.
				 */
				public Boolean getEnabled() {
					return (enabled != null) ? enabled : false;
				}
				
				public String getURL() {
					return (url != null) ? url : "";
				}
				
			}
			
			/**
			 * The wildcard form in the comment is only described here; how "*" is matched is left
			 * to the code that reads getExcluded.
			 */
			@Comment({
				"",
				"\ud83d\udcbc Exclude Hostnames from the known list in case one",
				"give's false flags to you. Normally the list are",
				"attached like:",
				" ",
				" - one.one.one.one",
				" - *host.example ('123.host.example', '125.host.example', ...)",
				" ",
				"\ud83d\udcda Note: You can request for removing in case it's",
				"a false flag."
			})
			@TargetType(ArrayList.class)
			private List<String> excluded = new ArrayList<>();
			
			public Boolean getEnabled() {
				return (enable != null) ? enable : true;
			}
			
			/**
			 * Hands the raw text to SharedFunctions.parseTime with "8" as the default and the
			 * DISABLE mode.
			 */
			public String getTime() {
				return SharedFunctions.parseTime(time, "8", SharedFunctions.TimeParse.DISABLE);
			}
			
			public ProviderKL getProvider() {
				return provider;
			}
			
			public void setExcluded(List<String> excluded) {
				this.excluded = excluded;
			}
			
			public List<String> getExcluded() {
				return (excluded != null) ? excluded : Collections.emptyList();
			}
			
		}
		
		/**
		 * Controls whether a blocked player is stored as blocked so later joins skip scanning
		 * until the time ends.
		 */
		@Comment({
			"",
			"\ud83e\udd8a Block connections from denied IP using the database?",
			"- This is useful if you want deny connections from future",
			"  issuers that connects in denied ISPs and IPs.",
			" ",
			"  \"The player is blocked from joining but the IP doesn't get checked!\"",
			"   FoxGate add's the player to the database like it's \"Blocked\", but",
			"   doesn't save services detected, because the player isn't scanned for",
			"   VPN/Proxy or by another module."
		})
		private DatabaseConfig database = new DatabaseConfig();
		
		public static class DatabaseConfig extends OkaeriConfig {
			
			@Comment({
				"",
				"\ud83d\udea9 Block future connections using the database?"
			})
			private Boolean enable = true;
			
			/**
			 * A String so the word 'permanent' fits beside hour counts; getTime parses it with the
			 * PERMANENT mode and a default of "2".
			 */
			@Comment({
				"Determine the time in hours to mantain the block when a",
				"player get detected for this module. This avoid to the user from",
				"joining until the expiration time ends and, saving the server",
				"resources for not scanning through modules and services.",
				" ",
				"\u2b50 Recommended: 2",
				"\ud83d\udcda Note: Type 'permanent' for blocking permanent."
			})
			private String time = "2";
			
			public Boolean getEnabled() {
				return (enable != null) ? enable : true;
			}
			
			/**
			 * Uses TimeParse.PERMANENT where the other time fields use DISABLE, matching the
			 * keyword each field's comment documents.
			 */
			public String getTime() {
				return SharedFunctions.parseTime(time, "2", SharedFunctions.TimeParse.PERMANENT);
			}
			
		}
		
		/**
		 * Names and IPs here are exempt from the blocker, the reverse of the bypass blacklists.
		 */
		@Comment({
			"",
			"\ud83d\udc64 Whitelist the detection to this name's."
		})
		@TargetType(ArrayList.class)
		private List<String> whitelist_name = new ArrayList<>(Arrays.asList(
			"ExampleUser",
			"SampleUser"
		));
		
		@Comment({
			"\ud83d\udc64 Whitelist the detection to this IP's."
		})
		@TargetType(ArrayList.class)
		private List<String> whitelist_ip = new ArrayList<>(Arrays.asList(
			"127.0.0.1"
		));
		
		/**
		 * An empty list means nothing is run; each entry is either the word kick or a command
		 * text, with a placeholder such as {IP}.
		 */
		@Comment({
			"",
			"\ud83d\udea9 Actions to make when is detected.",
			"- Use this to kick with the plugin instantly:",
			"    - 'kick'",
			"- Or add your custom command:",
			"    - 'ipban {IP} The ISP (Internet Service Provider) is currently banned.'",
			" ",
			"Disable this feature by leaving the list empty."
		})
		@TargetType(ArrayList.class)
		private List<String> actions = new ArrayList<>(Arrays.asList("kick"));
		
		/**
		 * Returns the ListConfig section, which is stored in the field named lists.
		 */
		public ListConfig getList() {
			return lists;
		}
		
		// -------------------------------------------------------------------------
		// Devuelve el tipo de lista a utilizar.
		//   - Retorna por defecto "blacklist" en caso que sea invalida.
		// -------------------------------------------------------------------------
		public String getType() {
			// Rejects values outside the two words even if validation did not run. Example:
			// "WhiteList" is returned unchanged, "allow" gives "blacklist" and null gives
			// "blacklist".
			if(type != null) {
				// The matched value keeps its original case, so callers must compare with
				// equalsIgnoreCase rather than equals.
				return (type.equalsIgnoreCase("blacklist") || type.equalsIgnoreCase("whitelist")) ? type : "blacklist";
			} else {
				return "blacklist";
			}
		}
		
		/**
		 * Replaces the hostname list by reference; a null here makes getListHostname return an
		 * immutable empty list.
		 */
		public void setListHostname(List<String> hostnames) {
			this.hostnames = hostnames;
		}
		
		public List<String> getListHostname() {
			return (hostnames != null) ? hostnames : Collections.emptyList();
		}
		
		public KnownConfig getKnown() {
			return known;
		}
		
		/**
		 * Returns the database section object itself, with no null check.
		 */
		public DatabaseConfig getDB() {
			return database;
		}
		
		/**
		 * Returns the name whitelist, or an immutable empty list if it is null.
		 */
		public List<String> getWN() {
			return (whitelist_name != null) ? whitelist_name : Collections.emptyList();
		}
		
		public List<String> getWI() {
			return (whitelist_ip != null) ? whitelist_ip : Collections.emptyList();
		}
		
		/**
		 * An empty result, from an empty or null list, means no actions are taken on detection.
		 */
		public List<String> getActions() {
			return (actions != null) ? actions : Collections.emptyList();
		}
		
	}
	
	// Passes the stored text to SharedFunctions.parseTime with "12", the same as the field
	// default, and the DISABLE mode.
	public String getUpdate() {
		return SharedFunctions.parseTime(update, "12", SharedFunctions.TimeParse.DISABLE);
	}
	
}
