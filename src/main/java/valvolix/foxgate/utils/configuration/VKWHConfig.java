/*
 * Defines the VK forwarding settings, loaded and saved through the Okaeri config library, for
 * sending player scan results to VK conversations through the messages.send method. The top level
 * holds the API token, the API version, a request URL template and a nested proxy section. Six
 * nested message sections follow, one per outcome: allowed, denied, country, ASN, ISP and IP
 * range. Each has an on/off flag, a target peer ID and a text template. Every getter swaps a null
 * field for a fixed fallback, so callers reading through getters get no null strings or Booleans.
 * The exception is getProxy, which returns the section field as it is.
 */
package valvolix.foxgate.utils.configuration;

import valvolix.foxgate.libs.eu.okaeri.configs.OkaeriConfig;
import valvolix.foxgate.libs.eu.okaeri.configs.annotation.Comment;
import valvolix.foxgate.libs.eu.okaeri.configs.annotation.Header;
import valvolix.foxgate.libs.eu.okaeri.validator.annotation.NotBlank;
import valvolix.foxgate.libs.eu.okaeri.validator.annotation.Pattern;
import valvolix.foxgate.libs.eu.okaeri.validator.annotation.Size;

/**
 * Written as comment lines above the saved settings. The placeholder list here documents the
 * tokens used in the text templates below, but this class stores those templates verbatim and
 * replaces none of them.
 */
@Header({
        "                                        ",
        " /\\   /\\/\\ /\\                           ",
        " \\ \\ / / //_/                           ",
        "  \\ V / __ \\                            ",
        "   ___\\/  \\/                          _ ",
        "  / __\\__  _ ____      ____ _ _ __ __| |",
        " / _\\/ _ \\| '__\\ \\ /\\ / / _` | '__/ _` |",
        "/ / | (_) | |   \\ V  V / (_| | | | (_| |",
        "\\/   \\___/|_|    \\_/\\_/ \\__,_|_|  \\__,_|",
        " ",
        "Manage the usage of VK Forwards for sending notifications",
        "to VK platform.",
        "If the player get scanned, the result will be forwarded",
        "to a VK conversation using the VK Bot API. Useful",
        "for monitoring your server.",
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
        " - {GEO_COUNTRY} - Returns the player's country. (Only works with Plus Edition).",
        " - {GEO_ASN} - Return the player's ASN (Only works with Plus Edition).",
        " ",
        "❓ Has questions? Join to the discord server:",
        "- https://chat-one.example/",
        "- https://chat-two.example/"
})
public class VKWHConfig extends OkaeriConfig {
    // Public, with an empty default; getToken also maps null to empty, so an unset token always
    // reaches callers through the getter as an empty string.
    @Comment({
            "",
            "🚩 Enter here the token.",
            "   - If you leave this empty, will disable this",
            "     feature.",
            " ",
            "📚 How to get it:",
            "   vk.com/YOUR_GROUP → Manage → Additional",
            "   → Work with API →  Access with Token → Create token",
            "   Enable 'Messages' permission when creating it.",
            "🔗 https://dev.vk.com/en/mini-apps/settings/development/keys",
    })
    public String token = "";

    // @NotBlank rejects an empty or whitespace-only version. The same default string is repeated
    // in getVersion, so changing only one of them makes a null field and a freshly written file
    // disagree.
    @Comment({
            "",
            "💼 Enter version of VK-API to use.",
            " ",
            "⭐ Recommended: '5.199'",
            "📚 Check for reference:",
            "🔗 https://dev.vk.com/en/reference/versions"
    })
    @NotBlank
    public String version = "5.199";

    // Unlike the other top-level settings, this field is private and read only through getURL.
    // {PARAMS} stays literally in the stored value, and nothing in this class fills it in.
    @Comment({
            "",
            "🧵 Enter here the URL of VK.",
            "- Change the URL if it's required to do reverse-proxy.",
            "  It's required to still follow the VK format to",
            "  make this works right.",
            " ",
            "📚 Always recommended to use the default value if you doesn't",
            "contains problems. Use '{PARAMS}' for use generated parameters."
    })
    private String url = "https://api.vk.com/method/messages.send?{PARAMS}";

    // Starts as a fresh section, so a new file gets a proxy that is off, typed HTTP, with port
    // 8080 and empty host and credentials.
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

    // All fields are private and reached only through the getters. Each getter returns the field,
    // or, when the loaded value is null, the same default the field starts with; for example, a
    // null port reads as "8080".
    public static class ProxyConfig extends OkaeriConfig {
        /**
         * Boxed Boolean, so a null from the file is possible; getEnabled turns that null into
         * false, which keeps the proxy off unless it is set explicitly.
         */
        @Comment({
                "",
                "🚩 Enable this feature?"
        })
        private Boolean enabled = false;

        /**
         * The case-insensitive flag lets 'socks5' or 'Socks5' pass validation. getType hands back
         * the stored spelling unchanged, so comparing it against fixed names needs a
         * case-insensitive comparison.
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

        @Comment({
                "🚩 Determine the host of the Proxy.",
                "- Type one domain or IP for use the proxy and one port",
                "  for auth.",
                " ",
                "⚠️ Warning! Those values can't be empty."
        })
        private String host = "";

        @NotBlank
        private String port = "8080";

        /**
         * Empty user and password are the defaults, and their getters also turn null into empty,
         * so "no credentials" always reads as an empty string.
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

        public Boolean getEnabled() {
            return enabled != null ? enabled : false;
        }

        /**
         * Falls back to "HTTP", matching the field default, when the loaded value is null.
         */
        public String getType() {
            return type != null ? type : "HTTP";
        }

        public String getHost() {
            return host != null ? host : "";
        }

        public String getPort() {
            return port != null ? port : "8080";
        }

        public String getUser() {
            return user != null ? user : "";
        }

        public String getPassword() {
            return password != null ? password : "";
        }
    }

    public String getToken() {
        return token != null ? token : "";
    }

    public String getVersion() {
        return version != null ? version : "5.199";
    }

    // Returns the template with {PARAMS} still in it; the fallback repeats the field default and
    // must be kept in step with it.
    public String getURL() {
        return url != null ? url : "https://api.vk.com/method/messages.send?{PARAMS}";
    }

    // Unlike the other getters, this one has no null fallback and returns the section object
    // itself, so changes made through the returned object change this config.
    public ProxyConfig getProxy() {
        return reverse_proxy;
    }

    // None of the message sections has a getter in this class, so each is reached through its
    // public field.
    @Comment({
            "",
            "Message when the player was allowed to connect."
    })
    public AllowedWebhookEmbed allowed = new AllowedWebhookEmbed();

    // All six message sections share this layout: enable, peer_id and text, plus getters that map
    // null to true, "" and "N/A". Nothing shares code between them, so a field added to one must
    // be added to each by hand.
    public static class AllowedWebhookEmbed extends OkaeriConfig {
        @Comment("🚩 Enable this forward?")
        public Boolean enable = true;

        /**
         * Stored as text, so the negative community form and the large group-chat values need no
         * number parsing; for example, chat_id 15 gives 2000000015. No format check applies, and
         * the empty default comes back from getPeerId as empty.
         */
        @Comment({
                "📚 Enter the peer ID here.",
                "   Open the conversation in VK and check the URL:",
                "   vk.com/im/convo/2000000001 → peer_id is 2000000001",
                " ",
                "    ➡ For a user, use their numeric ID.",
                "       Example: peer_id: '123456789'",
                "    ➡ For a group chat, use 2000000000 + chat_id.",
                "       Example: peer_id: '2000000001' (chat_id = 1)",
                "    ➡ For a community, use the negative group ID.",
                "       Example: peer_id: '-236762593'",
                " ",
                " ⚠ Make sure to enable community messages:",
                "    Manage → Messages → Enable messages.",
                "    Without this, the API will reject all requests."
        })
        public String peer_id = "";

        @Comment({
                "",
                "🧩 Determine here the content in the message.",
                "- This is required to send the message.",
                " ",
                "📚 Warning! Needs to be less than 9000 characters."
        })
        @NotBlank
        @Size(min = 1, max = 9000)
        public String text =
                "FoxGate: High Quality AntiVPN"
                        + "%nl%"
                        + "%nl%Player '{NAME}' ({IP}) has been verified by FoxGate with a result of {COUNT_DETECTED}/{MAX} detected services."
                        + "%nl%"
                        + "%nl%- Detected in ({COUNT_DETECTED}): {DETECTED}"
                        + "%nl%- Undetected in ({COUNT_UNDETECTED}): {UNDETECTED}"
                        + "%nl%- Country: {GEO_COUNTRY}"
                        + "%nl%- ASN: {GEO_ASN}";

        /**
         * Null reads as true, the opposite of the proxy section's fallback, so a missing enable
         * value leaves this forward on.
         */
        public Boolean getEnabled() {
            return enable != null ? enable : true;
        }

        public String getPeerId() {
            return peer_id != null ? peer_id : "";
        }

        /**
         * The "N/A" fallback differs from the field default: a null text yields that short string,
         * not the built-in template.
         */
        public String getText() {
            return text != null ? text : "N/A";
        }
    }

    @Comment({
            "",
            "Message when the player was denied to connect."
    })
    public DeniedWebhookEmbed denied = new DeniedWebhookEmbed();

    // Same layout and fallbacks as the allowed section; only the default wording differs,
    // reporting a block together with the detection counts.
    public static class DeniedWebhookEmbed extends OkaeriConfig {
        @Comment("🚩 Enable this forward?")
        public Boolean enable = true;

        @Comment({
                "📚 Enter the peer ID here.",
                "   Open the conversation in VK and check the URL:",
                "   vk.com/im/convo/2000000001 → peer_id is 2000000001",
                " ",
                "    ➡ For a user, use their numeric ID.",
                "       Example: peer_id: '123456789'",
                "    ➡ For a group chat, use 2000000000 + chat_id.",
                "       Example: peer_id: '2000000001' (chat_id = 1)",
                "    ➡ For a community, use the negative group ID.",
                "       Example: peer_id: '-236762593'",
                " ",
                " ⚠ Make sure to enable community messages:",
                "    Manage → Messages → Enable messages.",
                "    Without this, the API will reject all requests."
        })
        public String peer_id = "";

        /**
         * Uses the same placeholders as the allowed template, so the denied and allowed messages
         * report identical figures and differ only in the verb.
         */
        @Comment({
                "",
                "🧩 Determine here the content in the message.",
                "- This is required to send the message.",
                " ",
                "📚 Warning! Needs to be less than 9000 characters."
        })
        @NotBlank
        @Size(min = 1, max = 9000)
        public String text =
                "FoxGate: High Quality AntiVPN"
                        + "%nl%"
                        + "%nl%Player '{NAME}' ({IP}) has been blocked by FoxGate for a result of {COUNT_DETECTED}/{MAX} detected services."
                        + "%nl%"
                        + "%nl%- Detected in ({COUNT_DETECTED}): {DETECTED}"
                        + "%nl%- Undetected in ({COUNT_UNDETECTED}): {UNDETECTED}"
                        + "%nl%- Country: {GEO_COUNTRY}"
                        + "%nl%- ASN: {GEO_ASN}";

        /**
         * Null reads as true here as well, so this forward stays on unless it is disabled
         * explicitly.
         */
        public Boolean getEnabled() {
            return enable != null ? enable : true;
        }

        public String getPeerId() {
            return peer_id != null ? peer_id : "";
        }

        public String getText() {
            return text != null ? text : "N/A";
        }
    }

    @Comment({
            "",
            "Message when the player was denied to connect",
            "by their Country."
    })
    public CountryWebhookEmbed country = new CountryWebhookEmbed();

    // Same layout and fallbacks as the allowed section. Its default template leaves out the
    // service lists and detection counts.
    public static class CountryWebhookEmbed extends OkaeriConfig {
        @Comment("🚩 Enable this forward?")
        public Boolean enable = true;

        @Comment({
                "📚 Enter the peer ID here.",
                "   Open the conversation in VK and check the URL:",
                "   vk.com/im/convo/2000000001 → peer_id is 2000000001",
                " ",
                "    ➡ For a user, use their numeric ID.",
                "       Example: peer_id: '123456789'",
                "    ➡ For a group chat, use 2000000000 + chat_id.",
                "       Example: peer_id: '2000000001' (chat_id = 1)",
                "    ➡ For a community, use the negative group ID.",
                "       Example: peer_id: '-236762593'",
                " ",
                " ⚠ Make sure to enable community messages:",
                "    Manage → Messages → Enable messages.",
                "    Without this, the API will reject all requests."
        })
        public String peer_id = "";

        /**
         * The default lists only country and ASN, since a block by country does not depend on
         * service detections.
         */
        @Comment({
                "",
                "🧩 Determine here the content in the message.",
                "- This is required to send the message.",
                " ",
                "📚 Warning! Needs to be less than 9000 characters."
        })
        @NotBlank
        @Size(min = 1, max = 9000)
        public String text =
                "FoxGate: High Quality AntiVPN"
                        + "%nl%"
                        + "%nl%Player '{NAME}' ({IP}) has been blocked by FoxGate for their country."
                        + "%nl%"
                        + "%nl%- Country: {GEO_COUNTRY}"
                        + "%nl%- ASN: {GEO_ASN}";

        /**
         * Null reads as true, matching the other message sections.
         */
        public Boolean getEnabled() {
            return enable != null ? enable : true;
        }

        public String getPeerId() {
            return peer_id != null ? peer_id : "";
        }

        public String getText() {
            return text != null ? text : "N/A";
        }
    }

    @Comment({
            "",
            "Message when the player was denied to connect",
            "by their ASN."
    })
    public ASNWebhookEmbed asn = new ASNWebhookEmbed();

    // Identical in structure to the country section. The two defaults differ only in the word that
    // names the blocking reason.
    public static class ASNWebhookEmbed extends OkaeriConfig {
        @Comment("🚩 Enable this forward?")
        public Boolean enable = true;

        @Comment({
                "📚 Enter the peer ID here.",
                "   Open the conversation in VK and check the URL:",
                "   vk.com/im/convo/2000000001 → peer_id is 2000000001",
                " ",
                "    ➡ For a user, use their numeric ID.",
                "       Example: peer_id: '123456789'",
                "    ➡ For a group chat, use 2000000000 + chat_id.",
                "       Example: peer_id: '2000000001' (chat_id = 1)",
                "    ➡ For a community, use the negative group ID.",
                "       Example: peer_id: '-236762593'",
                " ",
                " ⚠ Make sure to enable community messages:",
                "    Manage → Messages → Enable messages.",
                "    Without this, the API will reject all requests."
        })
        public String peer_id = "";

        /**
         * Country and ASN lines use the {GEO_*} placeholders that the header marks as limited to
         * one edition, so they may render without data.
         */
        @Comment({
                "",
                "🧩 Determine here the content in the message.",
                "- This is required to send the message.",
                " ",
                "📚 Warning! Needs to be less than 9000 characters."
        })
        @NotBlank
        @Size(min = 1, max = 9000)
        public String text =
                "FoxGate: High Quality AntiVPN"
                        + "%nl%"
                        + "%nl%Player '{NAME}' ({IP}) has been blocked by FoxGate for their ASN."
                        + "%nl%"
                        + "%nl%- Country: {GEO_COUNTRY}"
                        + "%nl%- ASN: {GEO_ASN}";

        /**
         * Null reads as true, matching the other message sections.
         */
        public Boolean getEnabled() {
            return enable != null ? enable : true;
        }

        public String getPeerId() {
            return peer_id != null ? peer_id : "";
        }

        public String getText() {
            return text != null ? text : "N/A";
        }
    }

    @Comment({
            "",
            "Message when the player was denied to connect",
            "by their ISP."
    })
    public ISPWebhookEmbed isp = new ISPWebhookEmbed();

    // Same structure and fallbacks as the country and ASN sections; the default text names the ISP
    // as the reason.
    public static class ISPWebhookEmbed extends OkaeriConfig {
        @Comment("🚩 Enable this forward?")
        public Boolean enable = true;

        @Comment({
                "📚 Enter the peer ID here.",
                "   Open the conversation in VK and check the URL:",
                "   vk.com/im/convo/2000000001 → peer_id is 2000000001",
                " ",
                "    ➡ For a user, use their numeric ID.",
                "       Example: peer_id: '123456789'",
                "    ➡ For a group chat, use 2000000000 + chat_id.",
                "       Example: peer_id: '2000000001' (chat_id = 1)",
                "    ➡ For a community, use the negative group ID.",
                "       Example: peer_id: '-236762593'",
                " ",
                " ⚠ Make sure to enable community messages:",
                "    Manage → Messages → Enable messages.",
                "    Without this, the API will reject all requests."
        })
        public String peer_id = "";

        /**
         * The default shows country and ASN rather than an {ISP} placeholder, although the header
         * lists {ISP} as available.
         */
        @Comment({
                "",
                "🧩 Determine here the content in the message.",
                "- This is required to send the message.",
                " ",
                "📚 Warning! Needs to be less than 9000 characters."
        })
        @NotBlank
        @Size(min = 1, max = 9000)
        public String text =
                "FoxGate: High Quality AntiVPN"
                        + "%nl%"
                        + "%nl%Player '{NAME}' ({IP}) has been blocked by FoxGate for their ISP."
                        + "%nl%"
                        + "%nl%- Country: {GEO_COUNTRY}"
                        + "%nl%- ASN: {GEO_ASN}";

        /**
         * Null reads as true, matching the other message sections.
         */
        public Boolean getEnabled() {
            return enable != null ? enable : true;
        }

        public String getPeerId() {
            return peer_id != null ? peer_id : "";
        }

        public String getText() {
            return text != null ? text : "N/A";
        }
    }

    @Comment({
            "",
            "Message when the player was denied to connect",
            "by IPRange module."
    })
    public IPRWebhookEmbed ipr = new IPRWebhookEmbed();

    // Same layout and fallbacks again. Its default text is the shortest: only the player and IP,
    // with no geo details.
    public static class IPRWebhookEmbed extends OkaeriConfig {
        @Comment("🚩 Enable this forward?")
        public Boolean enable = true;

        @Comment({
                "📚 Enter the peer ID here.",
                "   Open the conversation in VK and check the URL:",
                "   vk.com/im/convo/2000000001 → peer_id is 2000000001",
                " ",
                "    ➡ For a user, use their numeric ID.",
                "       Example: peer_id: '123456789'",
                "    ➡ For a group chat, use 2000000000 + chat_id.",
                "       Example: peer_id: '2000000001' (chat_id = 1)",
                "    ➡ For a community, use the negative group ID.",
                "       Example: peer_id: '-236762593'",
                " ",
                " ⚠ Make sure to enable community messages:",
                "    Manage → Messages → Enable messages.",
                "    Without this, the API will reject all requests."
        })
        public String peer_id = "";

        @Comment({
                "",
                "🧩 Determine here the content in the message.",
                "- This is required to send the message.",
                " ",
                "📚 Warning! Needs to be less than 9000 characters."
        })
        @NotBlank
        @Size(min = 1, max = 9000)
        public String text =
                "FoxGate: High Quality AntiVPN"
                        + "%nl%"
                        + "%nl%Player '{NAME}' ({IP}) has been blocked by FoxGate for being banned in IPRange module.";

        /**
         * Null reads as true, matching the other message sections.
         */
        public Boolean getEnabled() {
            return enable != null ? enable : true;
        }

        public String getPeerId() {
            return peer_id != null ? peer_id : "";
        }

        /**
         * Returns "N/A" for null, as every message section does.
         */
        public String getText() {
            return text != null ? text : "N/A";
        }
    }
}
