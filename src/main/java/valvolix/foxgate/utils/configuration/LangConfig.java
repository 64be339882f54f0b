/*
 * Defines the plugin's player and staff message texts as a tree of okaeri-configs objects. Each
 * public field is a key whose initializer is its default text, and each nested OkaeriConfig
 * subclass becomes a nested section. The root holds one message section, which groups kick
 * screens, staff notices, status labels, the console error line, the prefix and one sub-section
 * per command. @Header lines go at the top of the saved file and @Comment lines above their keys;
 * they document the file for server owners and change no values. Every text is a MiniMessage
 * template with brace placeholders; no code here substitutes or renders them.
 */
package valvolix.foxgate.utils.configuration;

import valvolix.foxgate.libs.eu.okaeri.configs.OkaeriConfig;
import valvolix.foxgate.libs.eu.okaeri.configs.annotation.Comment;
import valvolix.foxgate.libs.eu.okaeri.configs.annotation.CustomKey;
import valvolix.foxgate.libs.eu.okaeri.configs.annotation.Header;

/**
 * The header is written line by line above all keys: an ASCII banner, a note on formatting, and
 * reference lines. Backslashes in the banner are doubled only for the Java string literal, so each
 * shows as a single backslash in the file.
 */
@Header({
		"                                            ",
		"  /\\/\\   ___  ___ ___  __ _  __ _  ___  ___ ",
		" /    \\ / _ \\/ __/ __|/ _` |/ _` |/ _ \\/ __|",
		"/ /\\/\\ \\  __/\\__ \\__ \\ (_| | (_| |  __/\\__ \\",
		"\\/    \\/\\___||___/___/\\__,_|\\__, |\\___||___/",
		"                            |___/           ",
		" ",
		"🔨 Configure the plugins messages.",
		"You can use MiniMessage in this section. This also works with",
		"legacy bukkit colors, but isn't recommended, because of",
		"an incompatibility!",
		"Also, PlaceholderAPI is supported only in certain sections.",
		" ",
		"📷 Viewer:",
		"https://webui.advntr.dev/",
		" ",
		"📚 Format:",
		"https://docs.papermc.io/adventure/minimessage/format/"
})
public class LangConfig extends OkaeriConfig {
	// This is the only root key, so every path in the file starts with it. For example, the VPN
	// kick text sits at message, then kick, then vpn.
	public MessageSection message = new MessageSection();

	// This section holds no logic, only grouped defaults. Each field name becomes a key as
	// written, so underscored names such as add_remove keep their underscores in the file.
	public static class MessageSection extends OkaeriConfig {
		/**
		 * The placeholder list here applies to all kick texts in the nested section below, not
		 * only the first one.
		 */
		@Comment({
				"",
				"🦊 Kick message when the plugin blocks a player.",
				" - This at the moment, the unique section that supports",
				"   PlaceholderAPI! Was done for save performance.",
				" ",
				"{PLAYER} - Returns the player's name.",
				"{IP} - Returns the player's IP.",
				"{UUID} - Returns the player's UUID. (BungeeCord doesn't support this)",
				"{ISP} - Returns the ISP of the IP, (in case it's cached/IP), from ISP module.",
				"{HOSTNAME} - Returns the Hostname of the IP, (in case it's cached/IP), from ISP Module.",
				"{COUNTRY} - Returns the player's country. (Only works with Plus Edition).",
				"{ASN} - Return the player's ASN (Only works with Plus Edition)."
		})
		public KickSection kick = new KickSection();
		/**
		 * The notify texts are shorter chat lines that start with {prefix}, unlike the full kick
		 * screens.
		 */
		@Comment(
				"📍 Notification when a player is kicked. You can prevent this message by leaving it blank."
		)
		public NotifySection notify = new NotifySection();
		@Comment(
				"🔎 Message to show when a player it's blocked by a module. (For status command)"
		)
		public BlockedSection blocked = new BlockedSection();
		/**
		 * The tokens in this default are lowercase ({service}, {player}, {error}), unlike the
		 * uppercase tokens in the kick texts. Keep each token's spelling and case exactly as
		 * written when editing.
		 */
		@Comment({
				"🧩 This will only show up in the console.",
				"This can help with debug in case a service is not working correctly.",
				"You can prevent this message by leaving it blank."
		})
		public String error = "{prefix} Error while verifying VPN with <aqua>\"{service}\"</aqua> and <yellow>{player}</yellow>: {error}";
		/**
		 * The {prefix} token used at the start of most replies matches this key's name. The
		 * default ends in a reset tag so the prefix's bold and colours do not carry into the text
		 * after it.
		 */
		@Comment("🪄 Determine the message prefix for the plugin.")
		public String prefix = "<yellow><bold>FGT</bold></yellow><dark_gray> ►<reset>";

		/**
		 * From here on there is one section per command, each holding that command's replies. The
		 * exception is add_remove, which one section shares between two commands.
		 */
		public HelpSection help = new HelpSection();
		public AltsSection alts = new AltsSection();
		/**
		 * Because the field name is the key, this section appears in the file as add_remove, with
		 * its underscore.
		 */
		public AddRemoveSection add_remove = new AddRemoveSection();
		public CheckSection check = new CheckSection();
		public ClearCacheSection clearcache = new ClearCacheSection();
		public DBSection db = new DBSection();
		public DebugSection debug = new DebugSection();
		public ReloadSection reload = new ReloadSection();
		public SetConfigSection setconfig = new SetConfigSection();
		public StatusSection status = new StatusSection();
		public UpdateSection update = new UpdateSection();
		public VerboseSection verbose = new VerboseSection();
		public WhitelistSection whitelist = new WhitelistSection();
		/**
		 * The key is named predebug, but its usage text shows the subcommands as dwdebug and
		 * tgdebug.
		 */
		public PredebugSection predebug = new PredebugSection();

		/**
		 * These are full kick screens, one per blocking check, plus checking for an address still
		 * being verified.
		 */
		public static class KickSection extends OkaeriConfig {
			/**
			 * Each \\n in Java source stores a backslash followed by the letter n, not a newline
			 * character, and it is saved in the file that way. Every multi-line default in this
			 * file uses that form, and adjacent string literals joined with + form one value.
			 */
			public String vpn = "<red><bold>✘</bold> You were blocked by <bold>FoxGate AntiVPN</bold>:\\n\\n" +
					"<white>Your connection was denied for being VPN or Proxy.\\n" +
					"<gray>Try disabling first your VPN/proxy before joining.</gray>\\n\\n" +
					"<gold>Is this an error?</gold> <white>Join our discord server.\\n" +
					"<aqua><underlined>discord.example\\n\\n" +
					"<gray>{IP} - {ISP} ({ASN})</gray>\\n" +
					"<dark_gray>Module: Services</dark_gray>";
			/**
			 * This text shares the layout of vpn; only the reason lines and the module label in
			 * the last line change. The {IP}, {ISP} and {ASN} footer repeats across most kick
			 * texts.
			 */
			public String iplimiter = "<red><bold>✘</bold> You were blocked by <bold>FoxGate AntiVPN</bold>:\\n\\n" +
					"<white>Your connection was denied for joining.\\n" +
					"<gray>We found too much connections in your same IP.</gray>\\n\\n" +
					"<gold>Is this an error?</gold> <white>Join our discord server.\\n" +
					"<aqua><underlined>discord.example\\n\\n" +
					"<gray>{IP} - {ISP} ({ASN})</gray>\\n" +
					"<dark_gray>Module: IPLimiter</dark_gray>";
			public String isp = "<red><bold>✘</bold> You were blocked by <bold>FoxGate AntiVPN</bold>:\\n\\n" +
					"<white>Your connection was denied for being malicious.\\n" +
					"<gray>The Internet Service Provider \"<light_purple>{ISP}</light_purple>\" that you use it's forbidden in this server.</gray>\\n\\n" +
					"<gold>Is this an error?</gold> <white>Join our discord server.\\n" +
					"<aqua><underlined>discord.example\\n\\n" +
					"<gray>{IP} - {ISP} ({ASN})</gray>\\n" +
					"<dark_gray>Module: ISPFilter</dark_gray>";
			/**
			 * This is the only kick text whose module label is itself a placeholder. The notify
			 * and blocked sections instead keep four fixed keys: iprange, iprange_tors,
			 * iprange_proxy and iprange_residential.
			 */
			@Comment(
					{"Use {IPRANGE_MODULE} for convert automatically in the submodule detected.",
			   "Example: IPRange, IPRange (Tor), IPRange (Proxy) and IPRange (Residential Proxy)"}
			)
			public String iprange = "<red><bold>✘</bold> You were blocked by <bold>FoxGate AntiVPN</bold>:\\n\\n" +
					"<white>Your connection was denied for being malicious.\\n" +
					"<gray>The IP are in a blacklist in our database for being in a malicious range.</gray>\\n\\n" +
					"<gold>Is this an error?</gold> <white>Join our discord server.\\n" +
					"<aqua><underlined>discord.example\\n\\n" +
					"<gray>{IP} - {ISP} ({ASN})</gray>\\n" +
					"<dark_gray>Module: {IPRANGE_MODULE}</dark_gray>";
			/**
			 * This text stops after the help line and has no footer, so the default contains no
			 * placeholders at all.
			 */
			public String bogon = "<red><bold>✘</bold> You were blocked by <bold>FoxGate AntiVPN</bold>:\\n\\n" +
					"<white>Your connection was denied for being bogon.\\n" +
					"<gray>The IP are considered a bogon, private network.</gray>\\n\\n" +
					"<gold>Is this an error?</gold> <white>Join our discord server.\\n" +
					"<aqua><underlined>discord.example";
			/**
			 * {COUNTRY} appears inside the reason line, while the footer still shows {IP}, {ISP}
			 * and {ASN} like the other kick texts.
			 */
			public String country = "<red><bold>✘</bold> You were blocked by <bold>FoxGate AntiVPN</bold>:\\n\\n" +
					"<white>Your connection was denied for being malicious.\\n" +
					"<gray>The country that you are \"<light_purple>{COUNTRY}</light_purple>\" it's forbidden in this server.</gray>\\n\\n" +
					"<gold>Is this an error?</gold> <white>Join our discord server.\\n" +
					"<aqua><underlined>discord.example\\n\\n" +
					"<gray>{IP} - {ISP} ({ASN})</gray>\\n" +
					"<dark_gray>Module: Country</dark_gray>";
			/**
			 * {ASN} appears twice in this default, once in the reason line and once in the footer.
			 */
			public String asn = "<red><bold>✘</bold> You were blocked by <bold>FoxGate AntiVPN</bold>:\\n\\n" +
					"<white>Your connection was denied for being VPN or Proxy.\\n" +
					"<gray>The Internet Service Provider ASN \"<light_purple>{ASN}</light_purple>\" it's a known VPN or Tor provider.</gray>\\n\\n" +
					"<gold>Is this an error?</gold> <white>Join our discord server.\\n" +
					"<aqua><underlined>discord.example\\n\\n" +
					"<gray>{IP} - {ISP} ({ASN})</gray>\\n" +
					"<dark_gray>Module: ASN</dark_gray>";
			/**
			 * Like bogon, this default has no footer and uses no placeholders.
			 */
			@Comment({"Some placeholders don't work in this message because it's used to kick",
			   "the player when they try to join and their IP is still being verified in",
			   "a pre-check. This prevents duplicate verification until the previous",
			   "one is complete."
			})
			public String checking = "<red><bold>✘</bold> You were blocked by <bold>FoxGate AntiVPN</bold>:\\n\\n" +
					"<white>We're checking your connection.\\n" +
					"<gray>FoxGate it's scanning your connection, please wait a few seconds.</gray>\\n\\n" +
					"<gold>Is this an error?</gold> <white>Join our discord server.\\n" +
					"<aqua><underlined>discord.example";
		}

		/**
		 * Staff-facing one-line notices, one per check plus blocked. The player is named with
		 * lowercase {player}, while the address uses uppercase {IP}.
		 */
		public static class NotifySection extends OkaeriConfig {
			public String vpn = "{prefix} <aqua>{player} <gray>was detected using a VPN and was kicked! <green>({IP})";
			public String isp = "{prefix} <aqua>{player} <gray>was kicked for joining with a blacklisted ISP: <aqua>{ISP}</aqua>! <green>({IP})";
			public String iprange = "{prefix} <aqua>{player} <gray>was kicked for joining with a blacklisted IPRange! <green>({IP})";
			/**
			 * These three suffixed keys give each IP-range sub-module its own notice. The kick
			 * section has only one iprange text and uses {IPRANGE_MODULE} instead.
			 */
			public String iprange_tors = "{prefix} <aqua>{player} <gray>was kicked for joining with a blacklisted IPRange (Tor)! <green>({IP})";
			public String iprange_proxy = "{prefix} <aqua>{player} <gray>was kicked for joining with a blacklisted IPRange (Proxy)! <green>({IP})";
			public String iprange_residential = "{prefix} <aqua>{player} <gray>was kicked for joining with a blacklisted IPRange (Residential Proxy)! <green>({IP})";
			/**
			 * Unlike the other notices, this one puts the address inside the sentence, not in a
			 * trailing parenthesis.
			 */
			public String bogon = "{prefix} <aqua>{player} <gray>tried to join from a bogon IP: <green>{IP}</green>!";
			public String country = "{prefix} <aqua>{player} <gray>was kicked for joining with a blacklisted country: <aqua>{COUNTRY}</aqua>! <green>({IP})";
			public String asn = "{prefix} <aqua>{player} <gray>was kicked for joining with a blacklisted ASN: <aqua>{ASN}</aqua>! <green>({IP})";
			@Comment({
					" ",
					"Message to send when player tries to join but it's blocked.",
					"Leave empty to disable this thing. Just works {PLAYER} and {IP} placeholders."
			})
			public String blocked = "{prefix} <aqua>{player} <gray>tried to connect but was blocked previously. <green>({IP})";
		}

		/**
		 * Short status labels with the same key names as notify, minus vpn and blocked. None of
		 * them takes a placeholder or {prefix}.
		 */
		public static class BlockedSection extends OkaeriConfig {
			public String isp = "<gold>Blocked by their ISP.";
			public String iprange = "<gold>Blocked by their IPRange.";
			public String iprange_tors = "<gold>Blocked by their IPRange (Tor).";
			public String iprange_proxy = "<gold>Blocked by their IPRange (Proxy).";
			public String iprange_residential = "<gold>Blocked by their IPRange (Residential Proxy).";
			public String bogon = "<gold>Blocked for Bogon IP.";
			public String country = "<gold>Blocked by their Country.";
			public String asn = "<gold>Blocked by their ASN.";
		}

		/**
		 * One plain description per subcommand, with no {prefix} and no placeholders. Add and
		 * remove get separate lines here, although their replies share the add_remove section.
		 */
		public static class HelpSection extends OkaeriConfig {
			public String add = "Add a IP to the database.";
			public String alts = "Check all users in one IP.";
			public String check = "Check an external IP and save in database.";
			public String clearcache = "Clear the cache file of saved usernames.";
			public String db = "Purge or reconnect the database.";
			public String debug = "Debug FoxGate in the console.";
			public String reload = "Reload configuration file.";
			public String remove = "Remove an IP from the database.";
			public String setconfig = "Edit a value of the configuration in-game.";
			public String status = "View information about a cached IP in the database.";
			public String update = "Automatically updates plugin components for you.";
			public String verbose = "Enable/disable verbose mode.";
			public String whitelist = "Whitelist a user or IP.";
			public String predebug = "(Plus) Send a discord webhook or telegram forward to test how they look.";
		}

		/**
		 * Replies and formatting pieces for the alts lookup: error lines, a per-entry output line,
		 * the info block, a date pattern, unit words and two clickable tags.
		 */
		public static class AltsSection extends OkaeriConfig {
			/**
			 * The same invalidip default is repeated in add_remove and check, and a shorter
			 * version is in status. Each command owns its copy, so editing one leaves the others
			 * unchanged.
			 */
			public String invalidip = "{prefix} {IP}<red> is not a valid IP/Username!";
			public String invalidcheck = "{prefix} {IP}<red> we cannot find the IP/user request from cache!";
			public String checking = "{prefix} {IP}<yellow> checking for alts...";
			@Comment({
					"Here you can find these placeholders:",
					" ",
					"{NAME} - Returns the player's names. (only for 'output')",
					"{IP} - Returns the player's IP.",
					"{ISP} - Returns the ISP of the IP, (in case it's cached/IP), from ISP module.",
					"{ALTS} - Returns the alts from the User/IP.",
					"{OUTPUT} - Returns the format of 'output'.",
					"{TIME} - Returns the last time. (only for 'output')",
					"{TIME_AGO} - Returns the last time ago. (only for 'output')",
					"{COUNTRY} - Returns the IP's country. (Only works with Plus Edition.",
					"{ASN} - Return the IP's ASN (Only works with Plus Edition).",
					"{SIMILAR} - Display similar if was found with dynamic IP, otherwise will be blank."
			})
			public String output = " <dark_gray>▪</dark_gray> <reset>{NAME} - Last connection: {TIME} <dark_gray>(</dark_gray>{TIME_AGO}<dark_gray>)</dark_gray> {SIMILAR}";
			/**
			 * This is a multi-line block using backslash-n pairs like the kick texts. {ALTS} marks
			 * the spot where the list of alts goes inside the block.
			 */
			public String info = " \\n <green>Viewing Alts of <aqua>{IP}\\n <dark_gray>▪ <white>ISP: <light_purple>{ISP}</light_purple>\\n <dark_gray>▪ <white>Alts:\\n {ALTS}\\n <dark_gray>▪ <white>ASN: <yellow>{GEO_ASN} \\n <dark_gray>▪ <white>Country: <aqua>{GEO_COUNTRY} \\n ";
			/**
			 * Read as a SimpleDateFormat pattern: yyyy is the year, MM the month (lowercase mm
			 * would mean minutes), dd the day, HH a 0 to 23 hour and ss the seconds. A letter
			 * outside that API's pattern set makes the formatter throw when it is built.
			 */
			@Comment({
					"View about the format date here:",
					"https://docs.oracle.com/javase/8/docs/api/java/text/SimpleDateFormat.html"
			})
			public String format = "yyyy-MM-dd HH:mm:ss";
			/**
			 * Unit words come in singular and plural_ pairs, so both forms of each unit can be
			 * translated.
			 */
			public String day = "day";
			public String hour = "hour";
			public String minute = "minute";
			public String second = "second";
			public String plural_day = "days";
			public String plural_hour = "hours";
			public String plural_minute = "minutes";
			public String plural_second = "seconds";
			/**
			 * click:run_command runs the quoted command as the viewer, and hover:show_text shows
			 * the tooltip. The inner quotes are escaped only for Java, and {IP} sits inside the
			 * command, so the click targets the filled-in address.
			 */
			public String similar = "<click:run_command:\"/foxgate alts {IP}\"><hover:show_text:\"Click for see alts.\"><gold>[Similar]</gold></hover></click>";
			/**
			 * This uses the same click-and-hover pattern as similar, but opens the status view for
			 * the address instead of alts.
			 */
			public String online = "<click:run_command:\"/foxgate status {IP}\"><hover:show_text:\"Click for checking status.\"><green>Online</green></hover></click>";
		}

		/**
		 * Shared by the add and remove commands; only the two success lines tell them apart.
		 */
		public static class AddRemoveSection extends OkaeriConfig {
			public String invalidip = "{prefix} {IP}<red> is not a valid IP/Username!";
			/**
			 * One text covers both directions, which is why its wording says added/removed.
			 */
			public String already = "{prefix} {IP}<red> is already added/removed from the database!";
			public String add = "{prefix} {IP}<green> has been added to the dabatase!";
			public String remove = "{prefix} {IP}<green> has been removed from the database!";
		}

		/**
		 * Replies for the check command. cached and checked both embed a click link that runs the
		 * status command on the same {IP}.
		 */
		public static class CheckSection extends OkaeriConfig {
			public String invalidip = "{prefix} {IP}<red> is not a valid IP/Username!";
			public String cached = "{prefix} {IP}<yellow> is already cached in the database. You can <white><underlined><click:run_command:\"/foxgate status {IP}\">click here to view information saved in the database</click></underlined></white>.";
			public String checking = "{prefix} <yellow>Checking <white>{IP}<yellow>...";
			public String saving = "{prefix} <yellow>Already finish checking for <white>{IP}</white>, waiting for the database in saving data...";
			public String checked = "{prefix} {IP}<green> was successfully checked, view the information obtained in the database with the command <gray>(/foxgate status)</gray> or <white><underlined><click:run_command:\"/foxgate status {IP}\">click here</click></underlined></white>.";
			@CustomKey("pre-checking")
			public String pre_checking = "{prefix} {IP}<yellow> is being scanned for a previous check, wait for the results first before running another in this same IP.";
		}

		/**
		 * In-progress, success and failure texts. The db and whitelist sections reuse the same
		 * purging, purging_correctly and purging_problem key names.
		 */
		public static class ClearCacheSection extends OkaeriConfig {
			public String purging = "{prefix} <white>We are <yellow>purging</yellow> the cache file...";
			public String purging_correctly = "{prefix} <green>The cache file has been purged.";
			public String purging_problem = "{prefix} <red>Error while trying to purge the cache file. Check the console.";
		}

		public static class DBSection extends OkaeriConfig {
			/**
			 * Text such as <purge/reconnect> is not a MiniMessage tag, so it shows as literal
			 * usage text in the rendered message. The same applies to other usage strings in angle
			 * brackets.
			 */
			public String invalid_usage = "{prefix} Use the command <aqua>/foxgate db <purge/reconnect><reset>.";
			public String reconnecting = "{prefix} <yellow>Trying to reconnecting to the database...";
			public String reconnect_correctly = "{prefix} <green>The database was reconnected to.";
			public String reconnect_problem = "{prefix} <red>Error while trying to reconnect to the database. Check the console.";
			public String purging = "{prefix} <yellow>Trying to purging the database...";
			public String purging_correctly = "{prefix} <green>The database has been purged.";
			public String purging_problem = "{prefix} <red>Error while trying to purge the database. Check the console.";
		}

		/**
		 * Enable and disable replies for the debug toggle; neither uses a placeholder beyond
		 * {prefix}.
		 */
		public static class DebugSection extends OkaeriConfig {
			public String enable = "{prefix} <green>Enabled debug mode. Check the console.";
			public String disable = "{prefix} <red>Disabled debug mode.";
		}

		/**
		 * The reply key is named message, the same word as the root key, but it sits at message,
		 * then reload, then message.
		 */
		public static class ReloadSection extends OkaeriConfig {
			public String message = "{prefix} <green>The configuration file has been reloaded.";
			public String problem = "{prefix} <red>Error while trying to reload the configuration file. Check the console.";
		}

		/**
		 * Usage and validation replies for the setconfig command, plus success on a completed
		 * change.
		 */
		public static class SetConfigSection extends OkaeriConfig {
			/**
			 * This general usage lists services as a third choice, while invalid_action below
			 * lists only the first two.
			 */
			public String invalid_usage = "{prefix} Use the command <aqua>/foxgate setconfig <ispfilter/geolocation/services> [...]<reset>.";
			public String already_exists = "{prefix} <yellow>This value already exists, nothing changed.";
			public String not_found = "{prefix} <red>This value was not found, nothing removed.";
			public String invalid_action = "{prefix} You need to introduce <green>add</green> or <red>remove</red>. " +
					"Use the command <aqua>/foxgate setconfig <ispfilter/geolocation> <add/remove> <option> <value><reset>.";
			public String noargs = "{prefix} You need to introduce a <green>value</green> and an <yellow>option</yellow>. " +
					"Use the command <aqua>/foxgate setconfig {TYPE} <add/remove> <option> <value><reset>.";
			public String invalid_args =
					"{prefix} You need to introduce a valid option. " +
							"Use the command <aqua>/foxgate setconfig {TYPE} <add/remove> {OPTIONS} <value><reset>.";
			public String empty_services = "{prefix} <red>The list of services are empty for enable/disable all.";
			public String invalid_args_services = "{prefix} You need to introduce <green>enable</green> or <red>disable</red>. " +
					"Use the command <aqua>/foxgate setconfig services <enable/disable/setkey/seturl/setvls/seterrors> <service/all><reset>.";
			public String nofound_services = "{prefix} <red>We can't found the service in cache or in disk. Please, check your arguments.";
			/**
			 * Each invalid_value_ text names one setting and its accepted values; they are the
			 * vls, errors, model and url keys.
			 */
			public String invalid_value_vls = "{prefix} <white>The value for <green>vls</green> must be a positive integer (e.g. 1, 2, 3). Please, check your arguments.";
			public String invalid_value_errors = "{prefix} <white>The value for <aqua>errors</aqua> must be <green>true</green> or <red>false</red>. Please, check your arguments.";
			public String invalid_value_model = "{prefix} <white>The value for <aqua>model</aqua> must be <green>JSON</green>, <yellow>HTML</yellow> or <light_purple>CONTAINS</light_purple>. Please, check your arguments.";
			public String invalid_value_url = "{prefix} <white>The value for <aqua>url</aqua> must be a valid URL starting with <yellow>http://</yellow> or <yellow>https://</yellow>. Please, check your arguments.";
			/**
			 * The click link runs /foxgate reload, matching the wording that saved changes take
			 * effect only after a reload.
			 */
			public String success = "{prefix} <green>Configuration updated successfully. Use <white><click:run_command:\"/foxgate reload\">/foxgate reload</click></white> to apply.";
		}

		/**
		 * Pieces used to build the status view: colours, state words, a flag suffix and the info
		 * block.
		 */
		public static class StatusSection extends OkaeriConfig {
			public String invalidip = "{prefix} {IP}<red> is not a valid IP!";
			@Comment({
					"Here you can find new placeholders only for this message:",
					" ",
					"{DETECTED} - Return only the services that detected a VPN with an IP.",
					"{UNDETECTED} - Return only the services that didn't detect a VPN with an IP.",
					"{LIST} - Return both lists, but with different colors (customizable).",
					"{MAX} - Return the maximum number of flags required to deny access to a player.",
					"{COUNT_DETECTED} - Return the number of services that a player's IP has been detected with.",
					"{COUNT_UNDETECTED} - Return the number of services that a player's IP hasn't been detected with.",
					"{STATUS} - Return the status of the player.",
					"{ISP} - Returns the ISP of the IP, (in case it's cached/IP), from ISP module.",
					"{HOSTNAME} - Returns the Hostname of the IP, (in case it's cached/IP), from ISP Module.",
					"{GEO_COUNTRY} - Returns the player's country. (Only works with Plus Edition).",
					"{GEO_ASN} - Return the player's ASN (Only works with Plus Edition)."
			})
			public String detected = "<red>";
			/**
			 * detected and undetected are bare opening colour tags with no text: the two colours
			 * the note above says {LIST} uses.
			 */
			public String undetected = "<green>";
			public String none = "<red>None.";
			public String no_cached = "<red>Not cached in the database.";
			/**
			 * allow, deny and saved are state words, a set of possible values for {STATUS} in
			 * info.
			 */
			public String allow = "<green>Verified.";
			public String deny = "<red>Blocked.";
			/**
			 * {VLS} is filled with a number, so a value of 2 renders as "(+2)" in aqua.
			 */
			public String morevls = "<aqua>(+{VLS})</aqua>";
			public String saved = "<yellow>Scanned.";
			/**
			 * The status line shows the flag count against the limit. With 3 detecting services
			 * and a maximum of 5, "({COUNT_DETECTED}/{MAX})" becomes "(3/5)".
			 */
			public String info = " \\n <green>Viewing status of <aqua>{IP}\\n <dark_gray>▪ <white>ISP: <light_purple>{ISP}</light_purple>\\n <dark_gray>▪ <white>Hostname: <yellow>{HOSTNAME}</yellow>\\n <dark_gray>▪ <white>Status: {STATUS} <yellow>({COUNT_DETECTED}/{MAX})</yellow>\\n    <white>Undetected: <green>{COUNT_UNDETECTED} <dark_gray>❙ <white>Detected: <red>{COUNT_DETECTED} \\n <dark_gray>▪ <white>Services: {LIST}\\n <dark_gray>▪ <white>ASN: <yellow>{GEO_ASN} \\n <dark_gray>▪ <white>Country: <aqua>{GEO_COUNTRY} \\n ";
		}

		/**
		 * Replies for the update command: state errors, then a downloading and a downloaded text
		 * per target.
		 */
		public static class UpdateSection extends OkaeriConfig {
			public String invalid_usage = "{prefix} Use the command <dark_gray>'</dark_gray>/fg update <green><asn/plugin/ranges/hostnames></green><dark_gray>'</dark_gray><reset>.";
			public String already_downloading = "{prefix} <red>We are already downloading a file...";
			public String backend_down = "{prefix} <red>Our backend seems to be down or unstable. We can't update and complete the request.";
			public String invalid_license = "{prefix} <red>Your license isn't valid, put a valid key for this action.";
			/**
			 * downloading_ and downloaded_ pairs exist for asn, ranges, hostnames and jar. These
			 * are the four choices in invalid_usage, with plugin named jar here.
			 */
			public String downloading_asn = "{prefix} <yellow>Downloading ASN...";
			public String downloading_ranges = "{prefix} <yellow>Downloading Ranges...";
			public String downloading_hostnames = "{prefix} <yellow>Downloading Hostnames...";
			public String downloading_jar = "{prefix} <yellow>Downloading plugin...";
			public String downloaded_asn = "{prefix} <green>Downloaded latest ASN from our backend/central. Already applied changes.";
			public String downloaded_ranges = "{prefix} <green>Downloaded latest Ranges from our backend/central. Already applied changes.";
			public String downloaded_hostnames = "{prefix} <green>Downloaded latest Hostnames from our backend/central. Already applied changes.";
			/**
			 * This is the only downloaded text that asks for a restart; the other three say the
			 * changes are already applied.
			 */
			public String downloaded_jar = "{prefix} <green>Downloaded latest JAR from our backend/central. Restart your server for apply changes.";
		}

		/**
		 * Toggle replies and per-service verbose lines, shown as each service answers.
		 */
		public static class VerboseSection extends OkaeriConfig {
			public String enable = "{prefix} <green>You enabled verbose mode.";
			public String disable = "{prefix} <red>You disabled verbose mode.";
			@Comment({
					"Here you can find new placeholders only for this message:",
					" ",
					"{PLAYER} - Returns the player's name.",
					"{IP} - Returns the player's IP.",
					"{SERVICE} - Return the service's name.",
					"{FLAGS} - Return the currently amount of Flags.",
					"{FLAGS_ADDED} - Return the amount of Flags added.",
					"{MAXFLAGS} - Return the amount of Flags for being detected."
			})
			public String no_malicious = "{prefix} <green>[VERBOSE] <aqua>{PLAYER} <gray>is not a VPN with service: <aqua>{SERVICE}</aqua> <dark_gray>|</dark_gray> <gray>ip:</gray><yellow>{IP}</yellow> <gray>flags:</gray><red>{FLAGS}</red><dark_gray>/</dark_gray><light_purple>{MAXFLAGS}</light_purple>";
			/**
			 * With {FLAGS} 2, {FLAGS_ADDED} 1 and {MAXFLAGS} 3, the tail of this line reads
			 * "2(+1)/3".
			 */
			public String malicious = "{prefix} <red>[VERBOSE] <aqua>{PLAYER} <gray>is marked as a VPN with service: <aqua>{SERVICE}</aqua> <dark_gray>|</dark_gray> <gray>ip:</gray><yellow>{IP}</yellow> <gray>flags:</gray><red>{FLAGS}</red><green>(+{FLAGS_ADDED})</green><dark_gray>/</dark_gray><light_purple>{MAXFLAGS}</light_purple>";
			/**
			 * {type} here is lowercase, as in the whitelist texts, and is not among the
			 * placeholders listed above.
			 */
			public String ignored = "{prefix} <yellow>[VERBOSE] <aqua>{PLAYER} <gray>has been ignored due to being whitelisted in <green>{type} <dark_gray>({IP})";
		}

		/**
		 * Replies for the whitelist command, its two type words, info block, date pattern and
		 * fill-in words.
		 */
		public static class WhitelistSection extends OkaeriConfig {
			/**
			 * The usage text lists four actions, then name or IP, reason and time.
			 */
			public String invalid_usage = "{prefix} Use the command <dark_gray>'</dark_gray>" +
					"/fg whitelist <green><add/remove/info/purge></green> <yellow>[name/ip]</yellow> <aqua>[reason]</aqua> <light_purple>[time]</light_purple><dark_gray>'</dark_gray><reset>.";
			public String already = "{prefix} {IP}<red> is already whitelisted/unwhitelisted!";
			public String whitelisting = "{prefix} <yellow>Saving to whitelist: <white>{IP}</white>, a moment...";
			/**
			 * Besides {IP} and {type}, this text takes {time}. The click link runs the remove
			 * command on the same {IP}; unwhitelisted below mirrors it with add.
			 */
			public String whitelisted = "{prefix} {IP}<green> was whitelisted with type <white>{type}</white> for <white>{time}</white>. " +
					"You can <white><underlined><click:run_command:\"/foxgate whitelist remove {IP}\">click here to remove it again</click></underlined></white>.";
			public String unwhitelisting = "{prefix} <yellow>Removing to whitelist: <white>{IP}</white>, a moment...";
			public String unwhitelisted = "{prefix} {IP}<green> was unwhitelisted with type <white>{type}</white>. " +
					"You can <white><underlined><click:run_command:\"/foxgate whitelist add {IP}\">click here to add it again</click></underlined></white>.";
			/**
			 * These are the words for the two whitelist types, matching the IP or Name values that
			 * the {TYPE} note below describes.
			 */
			public String type_ip = "IP";
			public String type_name = "Name";
			public String problem = "{prefix} <red>Error while trying to add/remove to the whitelist. Check the console.";
			/**
			 * These are examples of the accepted forms: 1d for one day, 3h for three hours, 15m
			 * for fifteen minutes and 30s for thirty seconds. Epoch and permanent are also named.
			 */
			public String invalid_time = "{prefix} <red>The time format is invalid. Use epoch or formats like <white>1d</white>, <white>3h</white>, " +
					"<white>15m</white>, <white>30s</white> or <white>permanent</white>.";
			public String purging = "{prefix} <yellow>Trying to purging the whitelist...";
			public String purging_correctly = "{prefix} <green>The whitelist has been purged.";
			public String purging_problem = "{prefix} <red>Error while trying to purge the whitelist. Check the console.";
			@Comment({
					"Here you can find new placeholders only for this message:",
					" ",
					"{TYPE} - Return \"IP\"/\"Name\".",
					"{REASON} - Return the reason why this name/IP is whitelisted.",
					"{EXPIRATION} - Return the expiration time.",
					"{ISP} - Returns the ISP of the IP, (in case it's cached/IP), from ISP module.",
					"{HOSTNAME} - Returns the Hostname of the IP, (in case it's cached/IP), from ISP Module.",
					"{GEO_COUNTRY} - Return the country player (Plus Edition and only works enabling the feature).",
					"{GEO_ASN} - Return the ASN player (Plus Edition and only works enabling the feature)."
			})
			public String info = " \\n <green>Whitelist information of <aqua>{IP}\\n <dark_gray>▪ <white>Type: <gold>{TYPE}</gold> \\n " +
					"<dark_gray>▪ <white>Reason: <yellow>{REASON}</yellow>\\n <dark_gray>▪ <white>Expire: <light_purple>{EXPIRATION}</light_purple>" +
					"\\n <dark_gray>▪ <white>ASN: <yellow>{GEO_ASN} \\n <dark_gray>▪ <white>Country: <aqua>{GEO_COUNTRY} \\n ";
			/**
			 * This key is separate from the alts format key, so the two commands can show dates in
			 * different patterns.
			 */
			@Comment({
					"View about the format date here:",
					"https://docs.oracle.com/javase/8/docs/api/java/text/SimpleDateFormat.html"
			})
			public String format = "yyyy-MM-dd HH:mm:ss";
			/**
			 * These are plain words with no {prefix} or tags, unlike the command replies around
			 * them.
			 */
			public String permanent = "Permanent.";
			public String noreason = "No reason.";
			/**
			 * This uses {IP} together with lowercase {type} to say which type was looked up.
			 */
			public String nowhitelist = "{prefix} {IP}<red> isn't saved in the whitelist in type <white>{type}</white>.";
		}

		/**
		 * Replies for the preview commands that send a test message for a chosen mode.
		 */
		public static class PredebugSection extends OkaeriConfig {
			/**
			 * The usage lists five modes: allow, deny, country, asn and isp.
			 */
			public String invalid_usage = "{prefix} Use the command <aqua>/fg <dwdebug/tgdebug> <green><allow/deny/country/asn/isp></green><reset>.";
			/**
			 * The {type} and {mode} tokens are lowercase here; problem below reuses {type}.
			 */
			public String sending = "{prefix} <yellow>Sending to test your <white>{type}</white> in mode <white>{mode}</white>...</yellow>";
			public String sended = "{prefix} <green>Sent!";
			public String problem = "{prefix} <red>Error while trying to send a debug of <white>{type}</white>!";
		}
	}
}
