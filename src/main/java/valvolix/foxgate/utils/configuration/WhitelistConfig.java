/*
 * Holds two whitelists, one for player names and one for IPs. Each is a list of entries that pair
 * a subject with an optional reason and timestamp, loaded through the Okaeri config library. Until
 * convertLegacyFormat runs, a list may hold plain strings despite its declared element type;
 * afterwards both lists contain only entries. The getters return the live lists, so edits made
 * through them change this config.
 */
package valvolix.foxgate.utils.configuration;

import java.util.ArrayList;
import java.util.List;

import valvolix.foxgate.libs.eu.okaeri.configs.OkaeriConfig;
import valvolix.foxgate.libs.eu.okaeri.configs.annotation.Comment;
import valvolix.foxgate.libs.eu.okaeri.configs.annotation.CustomKey;
import valvolix.foxgate.libs.eu.okaeri.configs.annotation.Header;
import valvolix.foxgate.libs.eu.okaeri.validator.annotation.NotBlank;

@Header({
        " __    __ _     _ _         __ _     _   ",
        "/ / /\\ \\ | |__ (_| |_ ___  / /(_)___| |_ ",
        "\\ \\/  \\/ | '_ \\| | __/ _ \\/ / | / __| __|",
        " \\  /\\  /| | | | | ||  __/ /__| \\__ | |_ ",
        "  \\/  \\/ |_| |_|_|\\__\\___\\____|_|___/\\__|",
        " ",
        "Make certain users/IPs to bypass the AntiVPN.",
        " ",
        "❓ Has questions? Join to the discord server:",
        "- https://chat-one.example/",
        "- https://chat-two.example/",
})
public class WhitelistConfig extends OkaeriConfig {

    @Comment({
            "",
            "📚 Whitelist the detection to these names.",
            "- Add usernames here to allow bypassing the AntiVPN check.",
            "- Case sensitive!",
            " ",
            "🚩 Example:",
            " ",
            "names:",
            "- subject: ExamplePlayer",
            "  reason: Developer",
            "  timestamp: 9999999999999"
    })
    private List<WhitelistEntry> names = new ArrayList<>();

    @Comment({
            "",
            "🌎 Whitelist the detection to these IPs.",
            "- Add IPs here to allow bypassing the AntiVPN check.",
            "- Supports wildcard entries like 192.168.*.*",
            " ",
            "🚩 Example:",
            " ",
            "ips:",
            "- subject: \"127.0.0.1\"",
            "  reason: LocalHost",
            "  timestamp: 9999999999999"
    })
    private List<WhitelistEntry> ips = new ArrayList<>();

    // Returns the field itself, not a copy.
    public List<WhitelistEntry> getNames() { return names; }
    public List<WhitelistEntry> getIps() { return ips; }

    public void setNames(List<WhitelistEntry> names) { this.names = names; }
    public void setIps(List<WhitelistEntry> ips) { this.ips = ips; }

    // Normalizes legacy list entries (strings) into structured entries
    public void convertLegacyFormat() {
        // Each call assigns brand-new lists, so list references obtained earlier from getNames or
        // getIps stop reflecting this config.
        names = normalize(names);
        ips = normalize(ips);
    }

    // Accepts List<?> because the loaded list can contain strings at runtime. A null raw list
    // throws NullPointerException at the loop.
    private List<WhitelistEntry> normalize(List<?> raw) {
        List<WhitelistEntry> result = new ArrayList<>();

        for (Object o : raw) {
            if (o instanceof WhitelistEntry) {
                result.add((WhitelistEntry) o);
            } else if (o instanceof String s) {
                // A bare string becomes the subject, with reason and timestamp left null.
                result.add(new WhitelistEntry(s, null, null));
            }
        }

        return result;
    }

    /**
     * Entry structure for whitelist items.
     * Supports both legacy strings and structured entries in config.
     */
    public static class WhitelistEntry extends OkaeriConfig {

        /**
         * Saved under the key "subject"; the accessors below expose it as ipOrName.
         */
        @CustomKey("subject")
        @NotBlank
        private String subject;

        private String reason;
        private Long timestamp;

        /**
         * Leaves all fields null; the loaded values fill them in.
         */
        public WhitelistEntry() {}

        public WhitelistEntry(String subject, String reason, Long timestamp) {
            this.subject = subject;
            this.reason = reason;
            this.timestamp = timestamp;
        }

        // Returns the subject (a player name or an IP)
        public String getIpOrName() { return subject; }

        public String getReason() { return reason; }
        public Long getTimestamp() { return timestamp; }

        public void setIpOrName(String ipOrName) { this.subject = ipOrName; }
        public void setReason(String reason) { this.reason = reason; }
        public void setTimestamp(Long timestamp) { this.timestamp = timestamp; }
    }
}
