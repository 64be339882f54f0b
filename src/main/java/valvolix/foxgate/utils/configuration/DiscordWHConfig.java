/*
 * Defines the nested configuration tree for webhook notifications: one outbound proxy section and
 * five embed sections. One embed section is for allowed joins and four are for joins denied by
 * different checks. Each section extends OkaeriConfig, so its fields become config keys whose
 * defaults are the field initializers, and the @Comment and @Header text is written beside them in
 * the file. The five embed classes share one shape (switch, endpoint, sender name and avatar,
 * content, title, description, thumbnail, ordered fields, color, footer) and differ only in their
 * defaults. DiscordWHField supplies the entries of each fields map, and validator annotations
 * bound the text lengths, the color range and the proxy type.
 */
package valvolix.foxgate.utils.configuration;

import java.util.LinkedHashMap;
import java.util.Map;

import valvolix.foxgate.libs.eu.okaeri.configs.OkaeriConfig;
import valvolix.foxgate.libs.eu.okaeri.configs.annotation.Comment;
import valvolix.foxgate.libs.eu.okaeri.configs.annotation.Header;
import valvolix.foxgate.libs.eu.okaeri.validator.annotation.Max;
import valvolix.foxgate.libs.eu.okaeri.validator.annotation.Min;
import valvolix.foxgate.libs.eu.okaeri.validator.annotation.NotBlank;
import valvolix.foxgate.libs.eu.okaeri.validator.annotation.Pattern;
import valvolix.foxgate.libs.eu.okaeri.validator.annotation.Size;

@Header({
        "    ___ _                       _          ",
        "   /   (_)___  ___ ___  _ __ __| |         ",
        "  / /\\ / / __|/ __/ _ \\| '__/ _` |         ",
        " / /_//| \\__ \\ (_| (_) | | | (_| |         ",
        "/___,' __|___/____\\___/|_|  \\__,_|    _    ",
        "/ / /\\ \\ \\___| |__ | |__   ___   ___ | | __",
        "\\ \\/  \\/ / _ \\ '_ \\| '_ \\ / _ \\ / _ \\| |/ /",
        " \\  /\\  /  __/ |_) | | | | (_) | (_) |   < ",
        "  \\/  \\/ \\___|_.__/|_| |_|\\___/ \\___/|_|\\_\\",
        " ",
        "Manage the usage of Discord Webhooks for sending",
        "notifications to discord.",
        "If the player get scanned, the result will be sended",
        "to a private channel using Webhooks in Discord. Useful",
        "for monitoring.",
        " ",
        " 📚 Learn more about Discord Webhooks:",
        " 🔗 https://support.discord.com/hc/en-us/articles/228383668-Intro-to-Webhooks",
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
        "- https://discord.community.example/",
        "- https://discord.team.example/"
})
public class DiscordWHConfig extends OkaeriConfig {

    // Initialized here so a fresh config already has a proxy section with every default in place;
    // getProxy returns this same object, so a change made through either path is seen by both.
    @Comment({
            "",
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
    // Unlike the embed sections, its values are private and are read only through the getters
    // below, which swap any null for the same default as the initializer, so callers never get
    // null from this section.
    public static class ProxyConfig extends OkaeriConfig {
        /**
         * Boxed Boolean rather than boolean, so the field itself can hold null; getEnabled turns
         * that into false.
         */
        @Comment({
                "",
                "🚩 Enable this feature?"
        })
        private Boolean enabled = false;
        /**
         * The (?i) flag makes the pattern ignore case, so http, Socks4 and SOCKS5 are all
         * accepted; NotBlank also rejects an empty or whitespace-only value.
         */
        @Comment({
                "💼 Type the proxy type.",
                "- Select one proxy type to use. Chooise right.",
                " ",
                "  ⚠ Supported types:",
                "   - HTTP",
                "   - SOCKS4",
                "   - SOCKS5"
        })
        @NotBlank
        @Pattern("(?i)http|socks4|socks5")
        private String type = "HTTP";
        /**
         * Starts empty and, unlike port, carries no validator annotation; getHost returns an empty
         * string rather than null when the value is missing.
         */
        @Comment({
                "🚩 Determine the host of the Proxy.",
                "- Type one domain or IP for use the proxy and one port",
                "  for auth.",
                " ",
                "⚠️ Warning! Those values can't be empty."
        })
        private String host = "";
        /**
         * Kept as text, not an int, so code that needs a numeric port has to parse it; NotBlank
         * ensures only that the text is not empty or whitespace.
         */
        @NotBlank
        private String port = "8080";
        /**
         * Both user and password default to empty strings, which the section comment treats as no
         * authentication; their getters never return null.
         */
        @Comment({
                "",
                "🧵 Credentials.",
                "- Put any credential for authentication if it's required",
                "  by the proxy provider.",
                " ",
                        "📚 Note: Leave empty for don't use any of those fields."
        })
        private String user = "";
        private String password = "";

        // Getters fall back to the defaults when a value is missing
        public Boolean getEnabled() {
            // Returns a non-null Boolean, so a caller that unboxes it into boolean cannot hit a
            // NullPointerException from a null field.
            return enabled != null ? enabled : false;
        }

        public String getType() {
            // Falls back to HTTP, the same value as the initializer and one the type pattern
            // accepts.
            return type != null ? type : "HTTP";
        }

        public String getHost() {
            // Returns an empty string for null, so a caller can test isEmpty() without a separate
            // null check.
            return host != null ? host : "";
        }

        public String getPort() {
            // Falls back to the text 8080, matching the initializer.
            return port != null ? port : "8080";
        }

        public String getUser() {
            // Empty credentials come back as empty strings, never null, so a length check is
            // enough to decide whether to use them.
            return user != null ? user : "";
        }

        public String getPassword() {
            // Same null-to-empty rule as getUser, so both credentials can be tested the same way.
            return password != null ? password : "";
        }
    }

    // Alias for the public reverse_proxy field; it returns the live object, so changes made
    // through it affect this configuration.
    public ProxyConfig getProxy() {
        return this.reverse_proxy;
    }

    // Section used for players who passed the checks; it is the only embed section whose default
    // title says verified rather than blocked.
    @Comment({
            "",
            "Message when the player was allowed to connect."
    })
    public AllowedWebhookEmbed allowed = new AllowedWebhookEmbed();

    // Public, mutable fields with no getters, read directly by callers; Title and Footer are inner
    // classes, so each instance is tied to the embed that created it.
    public static class AllowedWebhookEmbed extends OkaeriConfig {

        /**
         * Primitive boolean, so unlike ProxyConfig.enabled this value can never be null; the
         * default is on.
         */
        @Comment("🚩 Enable this webhook?")
        public boolean enable = true;

        /**
         * Empty by default, so the section is switched on but has no endpoint until one is set.
         */
        @Comment({"📎 Determine the URL of webhook to send.",
                "- See the documentation of Discord in how create a",
                "  webhook."})
        public String webhook = "";

        /**
         * Size min 1 rejects an empty name, so unlike content this part cannot be blanked with an
         * empty string; 80 characters is the username limit of the webhook API.
         */
        @Comment({"",
                "Username to show.",
                "- Determine here a custom username for the webhook."
        })
        @Size(min = 1, max = 80)
        public String username = "FoxGate: High Quality AntiVPN";

        /**
         * Image address for the sender's avatar; no validator limits it, so any text is kept as
         * typed.
         */
        @Comment({
                "Username to show.",
                "- Determine here a custom avatar for the webhook."
        })
        public String avatar = "https://i.imgur.com/86T0cIF.png";

        /**
         * Min 0 allows the empty default; the 2000 limit, the message content limit of a webhook
         * post, applies to this stored template with its placeholders as written.
         */
        @Comment({"",
                "Determine here the content in the message.",
                "Set \"\" to disable the content."
        })
        @Size(min = 0, max = 2000)
        public String content = "";

        /**
         * Nested object rather than a string, so the title text and its link sit as two keys under
         * one title entry.
         */
        @Comment({
                "Determine here the title of the embed.",
                "Set \"\" to disable the title or url."
        })
        public Title title = new Title();

        /**
         * Non-static inner class: constructing it needs an enclosing AllowedWebhookEmbed, which
         * the title field initializer supplies implicitly through this.
         */
        public class Title extends OkaeriConfig {
            /**
             * 256 matches the embed title limit; url has no validator.
             */
            @Size(min = 0, max = 256)
            public String text = "An IP was verified by FoxGate.";
            public String url = "https://modrinth.com/plugin/foxgate";
        }

        /**
         * Empty by default here, while the country, ASN, ISP and IP range sections give a default
         * sentence.
         */
        @Comment({
                "Determine here the description of the embed.",
                "Set \"\" to disable the description."
        })
        @Size(min = 0, max = 4096)
        public String description = "";

        /**
         * The default address embeds the {UUID} placeholder, which the header lists as unsupported
         * on BungeeCord.
         */
        @Comment({
                "Show thumbnail in the embed.",
                "Set \"\" to disable the content."
        })
        public String thumbnail = "https://api.creepernation.net/avatar/{UUID}";

        /**
         * LinkedHashMap keeps insertion order, so the entries stay in the order of the puts below;
         * the keys 1 to 6 only name the entries and impose no order of their own.
         */
        @Comment({
                "Add fields.",
                "Use {} or remove to disable."
        })
        public Map<String, DiscordWHField> fields = new LinkedHashMap<>();

        {
            // Instance initializers run in textual order after the fields declaration above, so
            // the map already exists here; moving this block above that declaration would not
            // compile, because it would read fields before it is declared. Each put uses the
            // three-argument DiscordWHField constructor with inline true.
            fields.put("1", new DiscordWHField("User", "`{NAME}`", true));
            fields.put("2", new DiscordWHField("IP", "`{IP}`", true));
            // Per the header's placeholder list, with two services flagging the address and a
            // threshold of three this value reads 2/3, each number in backticks so it renders as
            // inline code.
            fields.put("3", new DiscordWHField("Count", "`{COUNT_DETECTED}`/`{MAX}`", true));
            fields.put("4", new DiscordWHField("Detected ({COUNT_DETECTED})", "`{DETECTED}`", true));
            fields.put("5", new DiscordWHField("Undetected ({COUNT_UNDETECTED})", "`{UNDETECTED}`", true));
            // The header marks both geo placeholders as available only in a particular edition.
            fields.put("6", new DiscordWHField("Country & ASN", "`{GEO_COUNTRY}`/`{GEO_ASN}`", true));
        }

        /**
         * Packed 24-bit RGB written as one decimal number: the Max of 16777215 is 0xFFFFFF, which
         * is 255 for each of red, green and blue, and 0xFF0000 would be written as 16711680. This
         * default differs from the color of every denied section.
         */
        @Comment({"",
                "Determine here the color in decimal."
        })
        @Min(0)
        @Max(16777215)
        public int color = 5793266;

        /**
         * Footer text and icon are grouped under one footer key, as title is.
         */
        @Comment({
                "Determine the footer to use."
        })
        public Footer footer = new Footer();

        /**
         * Inner class like Title; 2048 on text matches the embed footer limit, and icon has no
         * validator.
         */
        public class Footer extends OkaeriConfig {
            @Size(min = 0, max = 2048)
            public String text = "Powered by FoxGate";
            public String icon = "https://i.imgur.com/86T0cIF.png";
        }

    }

    // Section for players turned away by the detection checks; its classes repeat the allowed
    // section field for field, changing only the default title text and color.
    @Comment({
            "",
            "Message when the player was denied to connect."
    })
    public DeniedWebhookEmbed denied = new DeniedWebhookEmbed();

    // Has its own Title and Footer inner classes rather than shared ones, so editing one section's
    // types leaves the others unchanged even where their defaults match.
    public static class DeniedWebhookEmbed extends OkaeriConfig {

        @Comment("🚩 Enable this webhook?")
        public boolean enable = true;

        @Comment({"📎 Determine the URL of webhook to send.",
                "- See the documentation of Discord in how create a",
                "  webhook."})
        public String webhook = "";

        @Comment({"",
                "Username to show.",
                "- Determine here a custom username for the webhook."})
        @Size(min = 1, max = 80)
        public String username = "FoxGate: High Quality AntiVPN";

        @Comment({
                "Username to show.",
                "- Determine here a custom avatar for the webhook."})
        public String avatar = "https://i.imgur.com/86T0cIF.png";

        @Comment({
                "",
                "Determine here the content in the message.",
                "Set \"\" to disable the content."})
        @Size(min = 0, max = 2000)
        public String content = "";

        @Comment({
                "Determine here the title of the embed.",
                "Set \"\" to disable the title or url."
        })
        public Title title = new Title();

        public class Title extends OkaeriConfig {
            @Size(min = 0, max = 256)
            public String text = "An IP was blocked by FoxGate.";
            public String url = "https://modrinth.com/plugin/foxgate";
        }

        @Comment({
                "Determine here the description of the embed.",
                "Set \"\" to disable the description."})
        @Size(min = 0, max = 4096)
        public String description = "";

        @Comment({
                "Show thumbnail in the embed.",
                "Set \"\" to disable the content."})
        public String thumbnail = "https://api.creepernation.net/avatar/{UUID}";

        @Comment({
                "Add fields.",
                "Use {} or remove to disable."})
        public Map<String, DiscordWHField> fields = new LinkedHashMap<>();

        {
            fields.put("1", new DiscordWHField("User", "`{NAME}`", true));
            fields.put("2", new DiscordWHField("IP", "`{IP}`", true));
            fields.put("3", new DiscordWHField("Count", "`{COUNT_DETECTED}`/`{MAX}`", true));
            fields.put("4", new DiscordWHField("Detected ({COUNT_DETECTED})", "`{DETECTED}`", true));
            fields.put("5", new DiscordWHField("Undetected ({COUNT_UNDETECTED})", "`{UNDETECTED}`", true));
            fields.put("6", new DiscordWHField("Country & ASN", "`{GEO_COUNTRY}`/`{GEO_ASN}`", true));
        }

        /**
         * Differs from the allowed default and from the default shared by the four narrower denial
         * sections; the same 0 to 16777215 range applies.
         */
        @Comment({"",
                "Determine here the color in decimal."})
        @Min(0)
        @Max(16777215)
        public int color = 15548997;

        @Comment({
                "Determine the footer to use."})
        public Footer footer = new Footer();

        public class Footer extends OkaeriConfig {
            @Size(min = 0, max = 2048)
            public String text = "Powered by FoxGate";
            public String icon = "https://i.imgur.com/86T0cIF.png";
        }

    }
    // Section for joins refused because of the player's country; same shape as denied, but with a
    // default description and three fields.
    @Comment({
            "",
            "Message when the player was denied to connect",
            "by their Country."
    })
    public CountryWebhookEmbed country = new CountryWebhookEmbed();

    public static class CountryWebhookEmbed extends OkaeriConfig {

        @Comment("🚩 Enable this webhook?")
        public boolean enable = true;

        @Comment({"📎 Determine the URL of webhook to send.",
                "- See the documentation of Discord in how create a",
                "  webhook."})
        public String webhook = "";

        @Comment({"",
                "Username to show.",
                "- Determine here a custom username for the webhook."})
        @Size(min = 1, max = 80)
        public String username = "FoxGate: High Quality AntiVPN";

        @Comment({
                "Username to show.",
                "- Determine here a custom avatar for the webhook."})
        public String avatar = "https://i.imgur.com/86T0cIF.png";

        @Comment({
                "",
                "Determine here the content in the message.",
                "Set \"\" to disable the content."})
        @Size(min = 0, max = 2000)
        public String content = "";

        @Comment({
                "Determine here the title of the embed.",
                "Set \"\" to disable the title or url."})
        public Title title = new Title();

        public class Title extends OkaeriConfig {
            @Size(min = 0, max = 256)
            public String text = "An IP was blocked by FoxGate.";
            public String url = "https://modrinth.com/plugin/foxgate";
        }

        /**
         * Non-empty default description, unlike allowed and denied; it is still capped at 4096
         * characters, the embed description limit.
         */
        @Comment({
                "Determine here the description of the embed.",
                "Set \"\" to disable the description."})
        @Size(min = 0, max = 4096)
        public String description = "A player tried to join from banned country.";

        @Comment({
                "Show thumbnail in the embed.",
                "Set \"\" to disable the content."})
        public String thumbnail = "https://api.creepernation.net/avatar/{UUID}";

        @Comment({
                "Add fields.",
                "Use {} or remove to disable."})
        public Map<String, DiscordWHField> fields = new LinkedHashMap<>();

        {
            // Three fields instead of six: the detection counters are left out, while user,
            // address and the country and ASN pair remain.
            fields.put("1", new DiscordWHField("User", "`{NAME}`", true));
            fields.put("2", new DiscordWHField("IP", "`{IP}`", true));
            fields.put("3", new DiscordWHField("Country & ASN", "`{GEO_COUNTRY}`/`{GEO_ASN}`", true));
        }

        /**
         * Same default color as the ASN, ISP and IP range sections.
         */
        @Comment({"",
                "Determine here the color in decimal."})
        @Min(0)
        @Max(16777215)
        public int color = 16741120;

        @Comment({
                "Determine the footer to use."})
        public Footer footer = new Footer();

        public class Footer extends OkaeriConfig {
            @Size(min = 0, max = 2048)
            public String text = "Powered by FoxGate";
            public String icon = "https://i.imgur.com/86T0cIF.png";
        }

    }

    // Section for joins refused by ASN; its defaults match the country section except for the
    // description sentence.
    @Comment({
            "",
            "Message when the player was denied to connect",
            "by their ASN."
    })
    public ASNWebhookEmbed asn = new ASNWebhookEmbed();

    public static class ASNWebhookEmbed extends OkaeriConfig {

        @Comment("🚩 Enable this webhook?")
        public boolean enable = true;

        @Comment({"📎 Determine the URL of webhook to send.",
                "- See the documentation of Discord in how create a",
                "  webhook."})
        public String webhook = "";

        @Comment({"",
                "Username to show.",
                "- Determine here a custom username for the webhook."})
        @Size(min = 1, max = 80)
        public String username = "FoxGate: High Quality AntiVPN";

        @Comment({
                "Username to show.",
                "- Determine here a custom avatar for the webhook."})
        public String avatar = "https://i.imgur.com/86T0cIF.png";

        @Comment({
                "",
                "Determine here the content in the message.",
                "Set \"\" to disable the content."})
        @Size(min = 0, max = 2000)
        public String content = "";

        @Comment({
                "Determine here the title of the embed.",
                "Set \"\" to disable the title or url."})
        public Title title = new Title();

        public class Title extends OkaeriConfig {
            @Size(min = 0, max = 256)
            public String text = "An IP was blocked by FoxGate.";
            public String url = "https://modrinth.com/plugin/foxgate";
        }

        @Comment({
                "Determine here the description of the embed.",
                "Set \"\" to disable the description."})
        @Size(min = 0, max = 4096)
        public String description = "A player tried to join from banned ASN.";

        @Comment({
                "Show thumbnail in the embed.",
                "Set \"\" to disable the content."})
        public String thumbnail = "https://api.creepernation.net/avatar/{UUID}";

        @Comment({
                "Add fields.",
                "Use {} or remove to disable."})
        public Map<String, DiscordWHField> fields = new LinkedHashMap<>();

        {
            fields.put("1", new DiscordWHField("User", "`{NAME}`", true));
            fields.put("2", new DiscordWHField("IP", "`{IP}`", true));
            // Keeps the combined country and ASN field, the same as the country section.
            fields.put("3", new DiscordWHField("Country & ASN", "`{GEO_COUNTRY}`/`{GEO_ASN}`", true));
        }

        @Comment({"",
                "Determine here the color in decimal."})
        @Min(0)
        @Max(16777215)
        public int color = 16741120;

        @Comment({
                "Determine the footer to use."})
        public Footer footer = new Footer();

        public class Footer extends OkaeriConfig {
            @Size(min = 0, max = 2048)
            public String text = "Powered by FoxGate";
            public String icon = "https://i.imgur.com/86T0cIF.png";
        }

    }

    // Section for joins refused by ISP; its third default field shows {ISP} instead of the geo
    // pair.
    @Comment({
            "",
            "Message when the player was denied to connect",
            "by their ISP."
    })
    public ISPWebhookEmbed isp = new ISPWebhookEmbed();

    public static class ISPWebhookEmbed extends OkaeriConfig {

        @Comment("🚩 Enable this webhook?")
        public boolean enable = true;

        @Comment({"📎 Determine the URL of webhook to send.",
                "- See the documentation of Discord in how create a",
                "  webhook."})
        public String webhook = "";

        @Comment({"",
                "Username to show.",
                "- Determine here a custom username for the webhook."})
        @Size(min = 1, max = 80)
        public String username = "FoxGate: High Quality AntiVPN";

        @Comment({
                "Username to show.",
                "- Determine here a custom avatar for the webhook."})
        public String avatar = "https://i.imgur.com/86T0cIF.png";

        @Comment({
                "",
                "Determine here the content in the message.",
                "Set \"\" to disable the content."})
        @Size(min = 0, max = 2000)
        public String content = "";

        @Comment({
                "Determine here the title of the embed.",
                "Set \"\" to disable the title or url."})
        public Title title = new Title();

        public class Title extends OkaeriConfig {
            @Size(min = 0, max = 256)
            public String text = "An IP was blocked by FoxGate.";
            public String url = "https://modrinth.com/plugin/foxgate";
        }

        @Comment({
                "Determine here the description of the embed.",
                "Set \"\" to disable the description."})
        @Size(min = 0, max = 4096)
        public String description = "A player tried to join from banned ISP.";

        @Comment({
                "Show thumbnail in the embed.",
                "Set \"\" to disable the content."})
        public String thumbnail = "https://api.creepernation.net/avatar/{UUID}";

        @Comment({
                "Add fields.",
                "Use {} or remove to disable."})
        public Map<String, DiscordWHField> fields = new LinkedHashMap<>();

        {
            fields.put("1", new DiscordWHField("User", "`{NAME}`", true));
            fields.put("2", new DiscordWHField("IP", "`{IP}`", true));
            // The header ties {ISP} to the ISP module's data for the address.
            fields.put("3", new DiscordWHField("ISP", "`{ISP}`", true));
        }

        @Comment({"",
                "Determine here the color in decimal."})
        @Min(0)
        @Max(16777215)
        public int color = 16741120;

        @Comment({
                "Determine the footer to use."})
        public Footer footer = new Footer();

        public class Footer extends OkaeriConfig {
            @Size(min = 0, max = 2048)
            public String text = "Powered by FoxGate";
            public String icon = "https://i.imgur.com/86T0cIF.png";
        }

    }

    // Section for joins refused by the IP range module; it has the fewest default fields, only
    // user and address.
    @Comment({
            "",
            "Message when the player was denied to connect",
            "by IPRange module."
    })
    public IPRWebhookEmbed ipr = new IPRWebhookEmbed();

    public static class IPRWebhookEmbed extends OkaeriConfig {

        @Comment("🚩 Enable this webhook?")
        public boolean enable = true;

        @Comment({"📎 Determine the URL of webhook to send.",
                "- See the documentation of Discord in how create a",
                "  webhook."})
        public String webhook = "";

        @Comment({"",
                "Username to show.",
                "- Determine here a custom username for the webhook."})
        @Size(min = 1, max = 80)
        public String username = "FoxGate: High Quality AntiVPN";

        @Comment({
                "Username to show.",
                "- Determine here a custom avatar for the webhook."})
        public String avatar = "https://i.imgur.com/86T0cIF.png";

        @Comment({
                "",
                "Determine here the content in the message.",
                "Set \"\" to disable the content."})
        @Size(min = 0, max = 2000)
        public String content = "";

        @Comment({
                "Determine here the title of the embed.",
                "Set \"\" to disable the title or url."})
        public Title title = new Title();

        public class Title extends OkaeriConfig {
            @Size(min = 0, max = 256)
            public String text = "An IP was blocked by FoxGate.";
            public String url = "https://modrinth.com/plugin/foxgate";
        }

        /**
         * The default description names the range module; the color below matches the other narrow
         * denial sections.
         */
        @Comment({
                "Determine here the description of the embed.",
                "Set \"\" to disable the description."})
        @Size(min = 0, max = 4096)
        public String description = "A player tried to join but their IP was banned by IPRanges.";

        @Comment({
                "Show thumbnail in the embed.",
                "Set \"\" to disable the content."})
        public String thumbnail = "https://api.creepernation.net/avatar/{UUID}";

        @Comment({
                "Add fields.",
                "Use {} or remove to disable."})
        public Map<String, DiscordWHField> fields = new LinkedHashMap<>();

        {
            // Two fields, name and address, both from placeholders the header lists without an
            // edition or module condition.
            fields.put("1", new DiscordWHField("User", "`{NAME}`", true));
            fields.put("2", new DiscordWHField("IP", "`{IP}`", true));
        }

        @Comment({"",
                "Determine here the color in decimal."})
        @Min(0)
        @Max(16777215)
        public int color = 16741120;

        @Comment({
                "Determine the footer to use."})
        public Footer footer = new Footer();

        /**
         * The last Footer copy; editing this class affects only the IP range section's footer.
         */
        public class Footer extends OkaeriConfig {
            @Size(min = 0, max = 2048)
            public String text = "Powered by FoxGate";
            public String icon = "https://i.imgur.com/86T0cIF.png";
        }

    }

}
