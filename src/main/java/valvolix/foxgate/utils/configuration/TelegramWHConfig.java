/*
 * Holds the settings for Telegram notifications sent after a player is checked: a bot token, a
 * request URL template containing {TOKEN}, an optional proxy for those requests, and six message
 * sections, one per outcome (allowed, denied, and blocks by country, ASN, ISP and IP range). Each
 * section is its own nested OkaeriConfig class with the same seven settings, so the loaded file
 * nests them under their field names. The okaeri library fills and validates the fields. Callers
 * read them through getters that replace a null field with a fixed fallback, so every getter
 * except getProxy returns a non-null value.
 */
package valvolix.foxgate.utils.configuration;

import valvolix.foxgate.libs.eu.okaeri.configs.OkaeriConfig;
import valvolix.foxgate.libs.eu.okaeri.configs.annotation.Comment;
import valvolix.foxgate.libs.eu.okaeri.configs.annotation.Header;
import valvolix.foxgate.libs.eu.okaeri.validator.annotation.NotBlank;
import valvolix.foxgate.libs.eu.okaeri.validator.annotation.Pattern;
import valvolix.foxgate.libs.eu.okaeri.validator.annotation.Size;

/**
 * The header strings are written as given at the top of the config file. Backslashes in the banner
 * rows are doubled only for Java escaping. The placeholder list describes the {…} names that the
 * text templates in each section below use.
 */
@Header({
	" _____     _                                ",
	"/__   \\___| | ___  __ _ _ __ __ _ _ __ ___  ",
	"  / /\\/ _ \\ |/ _ \\/ _` | '__/ _` | '_ ` _ \\ ",
	" / / |  __/ |  __/ (_| | | | (_| | | | | | |",
	" \\/___\\___|_|\\___|\\__, |_|  \\__,_|_| |_| |_|",
	"  / __\\__  _ ____ |___/____ _ _ __ __| |    ",
	" / _\\/ _ \\| '__\\ \\ /\\ / / _` | '__/ _` |    ",
	"/ / | (_) | |   \\ V  V / (_| | | | (_| |    ",
	"\\/   \\___/|_|    \\_/\\_/ \\__,_|_|  \\__,_|    ",
	" ",
	"Manage the usage of Telegram Forwards for sending",
	"notifications to telegram.",
	"If the player get scanned, the result will be sended",
	"to a private channel using their API with Bots. Useful",
	"for monitoring.",
	" ",
	" 📚 Learn more about bots in Telegram:",
	" 🔗 https://core.telegram.org/bots#how-do-i-create-a-bot",
	" ",
	"🚩 Supported placeholders for this section:",
	" - {NAME} - Returns the player's name.",
	" - {IP} - Returns the player's IP.",
	" - {UUID} - Returns the player's UUID. (BungeeCord doesn't support this)",
	" - {DETECTED} - Return only the services that detected a VPN with an IP.",
	" - {UNDETECTED} - Return only the services that didn't detect a VPN with an IP.",
	" - {LIST} - Return both lists.",
	" - {MAX} - Return the maximum number of flags required to deny access to a player.",
	" - {COUNT_DETECTED} - Return the number of services that a player's IP has been detected with.",
	" - {COUNT_UNDETECTED} - Return the number of services that a player's IP hasn't been detected with.",
	" - {ISP} - Returns the ISP of the IP, (in case it's cached/IP), from ISP module.",
	" - {HOSTNAME} - Returns the Hostname of the IP, (in case it's cached/IP), from ISP Module.",
	" - {GEO_COUNTRY} - Returns the player's country. (Only works with Plus Edition).",
	" - {GEO_ASN} - Return the player's ASN (Only works with Plus Edition).",
	" ",
	"❓ Has questions? Join to the discord server:",
	"- https://chat.example/",
	"- https://community.example/",
})
public class TelegramWHConfig extends OkaeriConfig {

	// No validator is attached, so any string loads, including one made only of spaces. getToken
	// maps a null entry to the empty string, so a null key and a blank key read back the same.
	@Comment({ "",
		"💼 Enter here the bot's token.",
		"- If you leave this empty, will disable this",
		"  feature.",
		" ",
		"📚 See how to use in:",
		"🔗 https://core.telegram.org/bots/webhooks"
	})
	private String bot_token = "";

	// The {TOKEN} marker is stored literally and getURL returns it unexpanded, so whatever builds
	// the request has to put the token in itself. Nothing checks that the marker is still present
	// after a user edits the value.
	@Comment({ "",
		"🧵 Enter here the URL of Telegram.",
		"- Change the URL if it's required to do reverse-proxy.",
		"  It's required to still follow the Telegram format to",
		"  make this works right.",
		" ",
		"📚 Always recommended to use the default value if you doesn't",
		"contains problems. Use '{TOKEN}' for use 'bot_token' field."
	})
	private String url = "https://api.telegram.org/bot{TOKEN}/sendMessage";

	// The field is public and getProxy returns it without a fallback, so reading the field and
	// calling the getter give the same instance.
	@Comment({ "",
		"🌱 Reverse Proxy for the requests.",
		"- Use this feature in case you want to bypass any restriction",
		"  in your country. This can make the request a bit slow, but can",
		"  make the plugin works fine with this module.",
		" ",
		"  ⚠ Supported types:",
		"   - HTTP",
		"   - SOCKS4",
		"   - SOCKS5",
		" ",
		"📚 Note: Enable this feature when it's required and try to follow",
		"the format-type."
	})
	public ProxyConfig reverse_proxy = new ProxyConfig();

	// Each getter returns the stored value, or, when it is null, the same literal the field starts
	// with. A missing entry and an untouched default therefore look the same to callers.
	public static class ProxyConfig extends OkaeriConfig {

		/**
		 * Boxed Boolean, so a null from the file is possible; getEnabled turns null into false,
		 * which keeps the proxy off unless the entry is explicitly true.
		 */
		@Comment({ "",
			"🚩 Enable this feature?",
		})
		private Boolean enabled = false;

		/**
		 * The (?i) flag makes the pattern ignore case, so "socks5", "Socks5" and "SOCKS5" are all
		 * accepted. getType hands back the text as written, so readers see the user's own casing,
		 * not a normalised one.
		 */
		@Comment({ "💼 Type the proxy type.",
			"- Select one proxy type to use. Chooise right.",
			" ",
			"  ⚠ Supported types:",
			"   - HTTP",
			"   - SOCKS4",
			"   - SOCKS5",
		})
		@NotBlank @Pattern("(?i)http|socks4|socks5")
		private String type = "HTTP";

		/**
		 * getHost returns the empty default when nothing was entered, and a null entry also reads
		 * as empty.
		 */
		@Comment({ "🚩 Determine the host of the Proxy.",
			"- Type one domain or IP for use the proxy and one port",
			"  for auth.",
			" ",
			"⚠️ Warning! Those values can't be empty.",
		})
		private String host = "";

		/**
		 * Port is kept as text, so the only check is that it is not blank, not that it is a
		 * number. A value like "80a" loads, and getPort hands back the raw string for the reader
		 * to convert.
		 */
		@NotBlank
		private String port = "8080";

		/**
		 * Empty strings are the no-credentials value, and both getters also map null to "", so
		 * unset and blanked credentials read the same.
		 */
		@Comment({ "",
			"🧵 Credentials.",
			"- Put any credential for authentication if it's required",
			"  by the proxy provider.",
			" ",
			"📚 Note: Leave empty for don't use any of those fields.",
		})
		private String user = "";
		private String password = "";

		/**
		 * Never null, so callers can unbox it straight into a boolean.
		 */
		public Boolean getEnabled() { return (this.enabled != null ? this.enabled : false); }

		/**
		 * Null falls back to "HTTP", the same as the field default. The text is returned
		 * unchanged, not upper-cased.
		 */
		public String getType() { return (this.type != null ? this.type : "HTTP"); }

		public String getHost() { return (this.host != null ? this.host : ""); }

		/**
		 * Null falls back to "8080", the same as the field default.
		 */
		public String getPort() { return (this.port != null ? this.port : "8080"); }

		public String getUser() { return (this.user != null ? this.user : ""); }

		public String getPassword() { return (this.password != null ? this.password : ""); }
	}

	// Null reads as "", so a single emptiness check covers both an unset token and a blanked one.
	public String getToken() { return (this.bot_token != null ? this.bot_token : ""); }
	// Null reads as the default endpoint template, still containing {TOKEN} for the caller to
	// replace.
	public String getURL() {return (this.url != null ? this.url : "https://api.telegram.org/bot{TOKEN}/sendMessage"); }
	// Unlike the other getters there is no null fallback here; it returns whatever object the
	// field holds.
	public ProxyConfig getProxy() { return (this.reverse_proxy); }

	// The six message sections are separate classes with identical fields. A change to one
	// section's defaults, validators or fallbacks has to be repeated in each class to keep them
	// alike.
	@Comment({ "",
		"Message when the player was allowed to connect."
	})
	public AllowedWebhookEmbed allowed = new AllowedWebhookEmbed();

	// Every getter falls back to the field's own starting value, except getText, which falls back
	// to "N/A" instead of the template.
	public static class AllowedWebhookEmbed extends OkaeriConfig {
		/**
		 * Defaults to true, and getEnabled also reads a null entry as true, so the section is off
		 * only when set to false explicitly.
		 */
		@Comment("🚩 Enable this forward?")
		private Boolean enable = true;

		/**
		 * Empty by default and not validated; getChatID returns "" for null, so an unset chat id
		 * reads as an empty string.
		 */
		@Comment({ "📚 Enter here the channel to send the alert.",
			"- Must be unique identifier for the target chat or",
			"  username of the target channel, ex. '@channel'"
		})
		private String chat_id = "";

		/**
		 * The validators check the stored template: it must not be blank and must be 1 to 4096
		 * characters long. Placeholders are not yet filled in at that point, so the finished
		 * message can be longer once {DETECTED} and similar lists are expanded. The %nl% markers
		 * and {…} placeholders are kept in the string as written.
		 */
		@Comment({ "",
			"🧩 Determine here the content in the message.",
			"- This is required to send the message."
		})
		@NotBlank
		@Size(min=1, max=4096)
		private String text = "*FoxGate: High Quality AntiVPN*%nl%%nl%Player *{NAME}* `({IP})` has been verified by *FoxGate* with a result of `{COUNT_DETECTED}/{MAX}` detected services.%nl%%nl%- Detected in `({COUNT_DETECTED})`: `{DETECTED}`%nl%- Undetected in `({COUNT_UNDETECTED})`: `{UNDETECTED}`%nl%- Country: `{GEO_COUNTRY}`%nl%- ASN: `{GEO_ASN}`";

		/**
		 * The empty string is the off value here, and getThreadID also maps null to "", so both
		 * forms read the same.
		 */
		@Comment({ "🧵 Determine here the thread message ID to send.",
			"Set \"\" to disable this feature.",
			" ",
			"- Use this in case you want send in different",
			"  channel-thread to separate. This must be",
			"  unique identifier for the target message thread",
			"  (topic) of the forum; for forum supergroups only.",
		})
		private String thread_id = "";

		/**
		 * Boxed; getProtection reads null as true, matching the default.
		 */
		@Comment({ "",
			"📍 Protect the message for privacy?",
			"Protects the contents of the sent message from",
			"forwarding and saving.",
		})
		private Boolean protection = true;


		/**
		 * Follows the same rule as protection: null and missing both read back as true.
		 */
		@Comment({ "⚠️ Disable notification sound?",
			"Sends the message silently. Users will receive a",
			"notification with no sound.",
		})
		private Boolean nosound = true;

		/**
		 * getParseMode replaces only null. Any other text, whether or not it is one of the listed
		 * modes, is returned as stored.
		 */
		@Comment({ "💼 Determine the mode of parsing.",
			"Values can be:",
			"- MarkdownV2 (Recommended)",
			"- HTML",
			"- Markdown",
			" ",
			"📚 Note: Invalid value will go to use \"MarkdownV2\".",
			"🔗 https://core.telegram.org/bots/api#formatting-options",
		})
		private String parsemode = "MarkdownV2";

		/**
		 * Never null, so the result can be unboxed directly.
		 */
		public Boolean getEnabled() { return (this.enable != null ? this.enable : true); }

		public String getChatID() { return (this.chat_id != null ? this.chat_id : ""); }

		/**
		 * Null yields the short literal "N/A" with no placeholders, rather than the default
		 * template.
		 */
		public String getText() { return (this.text != null ? this.text : "N/A"); }

		public String getThreadID() { return (this.thread_id != null ? this.thread_id : ""); }

		public Boolean getProtection() { return (this.protection != null ? this.protection : true); }

		public Boolean getNoSound() { return (this.nosound != null ? this.nosound : true); }

		/**
		 * Null reads as "MarkdownV2", the same as the field default.
		 */
		public String getParseMode() { return (this.parsemode != null ? this.parsemode : "MarkdownV2"); }
	}

	// Same layout as the allowed section; only the default text differs, reporting a block instead
	// of a pass.
	@Comment({ "",
		"Message when the player was denied to connect."
	})
	public DeniedWebhookEmbed denied = new DeniedWebhookEmbed();

	// Fields, validators and getter fallbacks match AllowedWebhookEmbed one for one.
	public static class DeniedWebhookEmbed extends OkaeriConfig {
		@Comment("🚩 Enable this forward?")
		private Boolean enable = true;

		@Comment({ "📚 Enter here the channel to send the alert.",
			"- Must be unique identifier for the target chat or",
			"  username of the target channel, ex. '@channel'"
		})
		private String chat_id = "";

		/**
		 * The same 1 to 4096 character rule applies to the raw template. `{COUNT_DETECTED}/{MAX}`
		 * shows detections against the limit; for example, 3 detecting services with a maximum of
		 * 5 reads as 3/5.
		 */
		@Comment({ "",
			"🧩 Determine here the content in the message.",
			"- This is required to send the message."
		})
		@NotBlank
		@Size(min=1, max=4096)
		private String text = "*FoxGate: High Quality AntiVPN*%nl%%nl%Player *{NAME}* `({IP})` has been blocked by *FoxGate* for a result of `{COUNT_DETECTED}/{MAX}` detected services.%nl%%nl%- Detected in `({COUNT_DETECTED})`: `{DETECTED}`%nl%- Undetected in `({COUNT_UNDETECTED})`: `{UNDETECTED}`%nl%- Country: `{GEO_COUNTRY}`%nl%- ASN: `{GEO_ASN}`";

		@Comment({ "🧵 Determine here the thread message ID to send.",
			"Set \"\" to disable this feature.",
			" ",
			"- Use this in case you want send in different",
			"  channel-thread to separate. This must be",
			"  unique identifier for the target message thread",
			"  (topic) of the forum; for forum supergroups only.",
		})
		private String thread_id = "";

		@Comment({ "",
			"📍 Protect the message for privacy?",
			"Protects the contents of the sent message from",
			"forwarding and saving.",
		})
		private Boolean protection = true;


		@Comment({ "⚠️ Disable notification sound?",
			"Sends the message silently. Users will receive a",
			"notification with no sound.",
		})
		private Boolean nosound = true;

		@Comment({ "💼 Determine the mode of parsing.",
			"Values can be:",
			"- MarkdownV2 (Recommended)",
			"- HTML",
			"- Markdown",
			" ",
			"📚 Note: Invalid value will go to use \"MarkdownV2\".",
			"🔗 https://core.telegram.org/bots/api#formatting-options",
		})
		private String parsemode = "MarkdownV2";

		/**
		 * Null reads as true, as in every section class.
		 */
		public Boolean getEnabled() { return (this.enable != null ? this.enable : true); }

		public String getChatID() { return (this.chat_id != null ? this.chat_id : ""); }

		/**
		 * As in the other sections, a null text gives "N/A", not the template.
		 */
		public String getText() { return (this.text != null ? this.text : "N/A"); }

		public String getThreadID() { return (this.thread_id != null ? this.thread_id : ""); }

		public Boolean getProtection() { return (this.protection != null ? this.protection : true); }

		public Boolean getNoSound() { return (this.nosound != null ? this.nosound : true); }

		public String getParseMode() { return (this.parsemode != null ? this.parsemode : "MarkdownV2"); }
	}

	@Comment({ "",
		"Message when the player was denied to connect",
		"by their Country."
	})
	public CountryWebhookEmbed country = new CountryWebhookEmbed();

	// Same fields and fallbacks as the other sections. Its default text uses only the name, IP,
	// country and ASN placeholders, with no detection counts.
	public static class CountryWebhookEmbed extends OkaeriConfig {
		@Comment("🚩 Enable this forward?")
		private Boolean enable = true;

		@Comment({ "📚 Enter here the channel to send the alert.",
			"- Must be unique identifier for the target chat or",
			"  username of the target channel, ex. '@channel'"
		})
		private String chat_id = "";

		@Comment({ "",
			"🧩 Determine here the content in the message.",
			"- This is required to send the message."
		})
		@NotBlank
		@Size(min=1, max=4096)
		private String text = "*FoxGate: High Quality AntiVPN*%nl%%nl%Player *{NAME}* `({IP})` has been blocked by *FoxGate* for their country.%nl%%nl%- Country: `{GEO_COUNTRY}`%nl%- ASN: `{GEO_ASN}`";

		@Comment({ "🧵 Determine here the thread message ID to send.",
			"Set \"\" to disable this feature.",
			" ",
			"- Use this in case you want send in different",
			"  channel-thread to separate. This must be",
			"  unique identifier for the target message thread",
			"  (topic) of the forum; for forum supergroups only.",
		})
		private String thread_id = "";

		@Comment({ "",
			"📍 Protect the message for privacy?",
			"Protects the contents of the sent message from",
			"forwarding and saving.",
		})
		private Boolean protection = true;


		@Comment({ "⚠️ Disable notification sound?",
			"Sends the message silently. Users will receive a",
			"notification with no sound.",
		})
		private Boolean nosound = true;

		@Comment({ "💼 Determine the mode of parsing.",
			"Values can be:",
			"- MarkdownV2 (Recommended)",
			"- HTML",
			"- Markdown",
			" ",
			"📚 Note: Invalid value will go to use \"MarkdownV2\".",
			"🔗 https://core.telegram.org/bots/api#formatting-options",
		})
		private String parsemode = "MarkdownV2";

		/**
		 * Null reads as true, so this section sends unless disabled explicitly.
		 */
		public Boolean getEnabled() { return (this.enable != null ? this.enable : true); }

		public String getChatID() { return (this.chat_id != null ? this.chat_id : ""); }

		public String getText() { return (this.text != null ? this.text : "N/A"); }

		public String getThreadID() { return (this.thread_id != null ? this.thread_id : ""); }

		public Boolean getProtection() { return (this.protection != null ? this.protection : true); }

		public Boolean getNoSound() { return (this.nosound != null ? this.nosound : true); }

		public String getParseMode() { return (this.parsemode != null ? this.parsemode : "MarkdownV2"); }
	}

	@Comment({ "",
		"Message when the player was denied to connect",
		"by their ASN."
	})
	public ASNWebhookEmbed asn = new ASNWebhookEmbed();

	// Same fields and fallbacks as the other sections; its default text also shows only country
	// and ASN.
	public static class ASNWebhookEmbed extends OkaeriConfig {
		@Comment("🚩 Enable this forward?")
		private Boolean enable = true;

		@Comment({ "📚 Enter here the channel to send the alert.",
			"- Must be unique identifier for the target chat or",
			"  username of the target channel, ex. '@channel'"
		})
		private String chat_id = "";

		@Comment({ "",
			"🧩 Determine here the content in the message.",
			"- This is required to send the message."
		})
		@NotBlank
		@Size(min=1, max=4096)
		private String text = "*FoxGate: High Quality AntiVPN*%nl%%nl%Player *{NAME}* `({IP})` has been blocked by *FoxGate* for their ASN.%nl%%nl%- Country: `{GEO_COUNTRY}`%nl%- ASN: `{GEO_ASN}`";

		@Comment({ "🧵 Determine here the thread message ID to send.",
			"Set \"\" to disable this feature.",
			" ",
			"- Use this in case you want send in different",
			"  channel-thread to separate. This must be",
			"  unique identifier for the target message thread",
			"  (topic) of the forum; for forum supergroups only.",
		})
		private String thread_id = "";

		@Comment({ "",
			"📍 Protect the message for privacy?",
			"Protects the contents of the sent message from",
			"forwarding and saving.",
		})
		private Boolean protection = true;


		@Comment({ "⚠️ Disable notification sound?",
			"Sends the message silently. Users will receive a",
			"notification with no sound.",
		})
		private Boolean nosound = true;

		@Comment({ "💼 Determine the mode of parsing.",
			"Values can be:",
			"- MarkdownV2 (Recommended)",
			"- HTML",
			"- Markdown",
			" ",
			"📚 Note: Invalid value will go to use \"MarkdownV2\".",
			"🔗 https://core.telegram.org/bots/api#formatting-options",
		})
		private String parsemode = "MarkdownV2";

		/**
		 * Null reads as true, matching the field default.
		 */
		public Boolean getEnabled() { return (this.enable != null ? this.enable : true); }

		public String getChatID() { return (this.chat_id != null ? this.chat_id : ""); }

		/**
		 * A null text gives "N/A" here as well.
		 */
		public String getText() { return (this.text != null ? this.text : "N/A"); }

		public String getThreadID() { return (this.thread_id != null ? this.thread_id : ""); }

		public Boolean getProtection() { return (this.protection != null ? this.protection : true); }

		public Boolean getNoSound() { return (this.nosound != null ? this.nosound : true); }

		public String getParseMode() { return (this.parsemode != null ? this.parsemode : "MarkdownV2"); }
	}

	@Comment({ "",
		"Message when the player was denied to connect",
		"by their ISP."
	})
	public ISPWebhookEmbed isp = new ISPWebhookEmbed();

	// Same fields and fallbacks as the other sections. Its default text shows {ISP} and leaves out
	// the geo placeholders.
	public static class ISPWebhookEmbed extends OkaeriConfig {
		@Comment("🚩 Enable this forward?")
		private Boolean enable = true;

		@Comment({ "📚 Enter here the channel to send the alert.",
			"- Must be unique identifier for the target chat or",
			"  username of the target channel, ex. '@channel'"
		})
		private String chat_id = "";

		@Comment({ "",
			"🧩 Determine here the content in the message.",
			"- This is required to send the message."
		})
		@NotBlank
		@Size(min=1, max=4096)
		private String text = "*FoxGate: High Quality AntiVPN*%nl%%nl%Player *{NAME}* `({IP})` has been blocked by *FoxGate* for their ISP.%nl%%nl%- ISP: `{ISP}`";

		@Comment({ "🧵 Determine here the thread message ID to send.",
			"Set \"\" to disable this feature.",
			" ",
			"- Use this in case you want send in different",
			"  channel-thread to separate. This must be",
			"  unique identifier for the target message thread",
			"  (topic) of the forum; for forum supergroups only.",
		})
		private String thread_id = "";

		@Comment({ "",
			"📍 Protect the message for privacy?",
			"Protects the contents of the sent message from",
			"forwarding and saving.",
		})
		private Boolean protection = true;


		@Comment({ "⚠️ Disable notification sound?",
			"Sends the message silently. Users will receive a",
			"notification with no sound.",
		})
		private Boolean nosound = true;

		@Comment({ "💼 Determine the mode of parsing.",
			"Values can be:",
			"- MarkdownV2 (Recommended)",
			"- HTML",
			"- Markdown",
			" ",
			"📚 Note: Invalid value will go to use \"MarkdownV2\".",
			"🔗 https://core.telegram.org/bots/api#formatting-options",
		})
		private String parsemode = "MarkdownV2";

		/**
		 * Null reads as true, matching the field default.
		 */
		public Boolean getEnabled() { return (this.enable != null ? this.enable : true); }

		public String getChatID() { return (this.chat_id != null ? this.chat_id : ""); }

		public String getText() { return (this.text != null ? this.text : "N/A"); }

		public String getThreadID() { return (this.thread_id != null ? this.thread_id : ""); }

		public Boolean getProtection() { return (this.protection != null ? this.protection : true); }

		public Boolean getNoSound() { return (this.nosound != null ? this.nosound : true); }

		public String getParseMode() { return (this.parsemode != null ? this.parsemode : "MarkdownV2"); }
	}

	@Comment({ "",
		"Message when the player was denied to connect",
		"by IPRange module."
	})
	public IPRWebhookEmbed ipr = new IPRWebhookEmbed();

	// Same fields and fallbacks as the other sections. Its default text uses no placeholders
	// beyond {NAME} and {IP}.
	public static class IPRWebhookEmbed extends OkaeriConfig {
		@Comment("🚩 Enable this forward?")
		private Boolean enable = true;

		@Comment({ "📚 Enter here the channel to send the alert.",
			"- Must be unique identifier for the target chat or",
			"  username of the target channel, ex. '@channel'"
		})
		private String chat_id = "";

		@Comment({ "",
			"🧩 Determine here the content in the message.",
			"- This is required to send the message."
		})
		@NotBlank
		@Size(min=1, max=4096)
		private String text = "*FoxGate: High Quality AntiVPN*%nl%%nl%Player *{NAME}* `({IP})` has been blocked by *FoxGate* for being banned in IPRange module.";

		@Comment({ "🧵 Determine here the thread message ID to send.",
			"Set \"\" to disable this feature.",
			" ",
			"- Use this in case you want send in different",
			"  channel-thread to separate. This must be",
			"  unique identifier for the target message thread",
			"  (topic) of the forum; for forum supergroups only.",
		})
		private String thread_id = "";

		@Comment({ "",
			"📍 Protect the message for privacy?",
			"Protects the contents of the sent message from",
			"forwarding and saving.",
		})
		private Boolean protection = true;


		@Comment({ "⚠️ Disable notification sound?",
			"Sends the message silently. Users will receive a",
			"notification with no sound.",
		})
		private Boolean nosound = true;

		@Comment({ "💼 Determine the mode of parsing.",
			"Values can be:",
			"- MarkdownV2 (Recommended)",
			"- HTML",
			"- Markdown",
			" ",
			"📚 Note: Invalid value will go to use \"MarkdownV2\".",
			"🔗 https://core.telegram.org/bots/api#formatting-options",
		})
		private String parsemode = "MarkdownV2";

		/**
		 * Null reads as true, matching the field default.
		 */
		public Boolean getEnabled() { return (this.enable != null ? this.enable : true); }

		public String getChatID() { return (this.chat_id != null ? this.chat_id : ""); }

		public String getText() { return (this.text != null ? this.text : "N/A"); }

		public String getThreadID() { return (this.thread_id != null ? this.thread_id : ""); }

		public Boolean getProtection() { return (this.protection != null ? this.protection : true); }

		public Boolean getNoSound() { return (this.nosound != null ? this.nosound : true); }

		/**
		 * Null reads as "MarkdownV2"; any other stored text is returned as it is.
		 */
		public String getParseMode() { return (this.parsemode != null ? this.parsemode : "MarkdownV2"); }
	}
}
