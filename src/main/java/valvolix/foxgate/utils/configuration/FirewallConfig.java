/*
 * Holds the firewall settings section, loaded and saved through the Okaeri config library: a
 * top-level mode string plus a nested section for the proxy software that will do the blocking.
 * Callers read the mode with getType() and, when it is not disabled, read the software type and
 * reason from getSoftware(). Both getters put a default in place of any null left by a loaded
 * file, so callers never receive null strings.
 */
package valvolix.foxgate.utils.configuration;

import valvolix.foxgate.libs.eu.okaeri.configs.OkaeriConfig;
import valvolix.foxgate.libs.eu.okaeri.configs.annotation.Comment;
import valvolix.foxgate.libs.eu.okaeri.configs.annotation.Header;
import valvolix.foxgate.libs.eu.okaeri.validator.annotation.NotBlank;
import valvolix.foxgate.libs.eu.okaeri.validator.annotation.Pattern;
import valvolix.foxgate.libs.eu.okaeri.validator.annotation.Size;

@Header({
        "   ___ _                        _ _ ",
        "  / __(_)_ __ _____      ____ _| | |",
        " / _\\ | | '__/ _ \\ \\ /\\ / / _` | | |",
        "/ /   | | | |  __/\\ V  V / (_| | | |",
        "\\/    |_|_|  \\___| \\_/\\_/ \\__,_|_|_|",
        " ",
        "Block connections using your system firewall instead",
        "using events.",
        "When a player is blocked, instead of blocking them through",
        "the events that server sends, they can be blocked through",
        "the machine's firewall. This is useful when bots are connecting",
        "via a proxy/VPN and reduces resource overload when a bot",
        "attack occurs.",
        " ",
        " ➡ This adds action 'firewall', use it in 'actions' section",
        "    for block in every module that you need.",
        " ",
        "📚 Note: The downside to this is that the detected player may see",
        "the server as down or offline (depending on your firewall configuration).",
        "Using this feature in special cases or with a good configuration where",
        "avoid false flags is recommended.",
        " ",
        "❓ Has questions? Join to the discord server:",
        "- https://invite-a.example/",
        "- https://invite-b.example/",
})
public class FirewallConfig extends OkaeriConfig {
    // The value must be non-blank and, ignoring case, match one of the three mode words, so
    // "disable" and "DISABLE" are both accepted.
    @NotBlank
    @Pattern(value = "(?i)software|root|disable")
    @Comment({
            "",
            "🚩 Determine the mode to use for firewall.",
            "- Available options in type.",
            " ",
            " |=> SOFTWARE",
            " |=> ROOT (Unavailable)",
            " |=> DISABLE",
            " ",
            "➡ Use 'DISABLE' for disable this feature.",
    })
    private String type = "DISABLE";

    // Created eagerly so a fresh config writes the nested section with its defaults, and
    // getSoftware() returns a non-null section unless a loaded file sets it to null.
    @Comment({
            "",
            "📁 Configuration for supported softwares.",
    })
    private SoftwareConfig software = new SoftwareConfig();

    // Falls back to the same "DISABLE" default as the field when loading leaves the value null, so
    // a missing key turns the feature off.
    public String getType() {
        return this.type != null ? this.type : "DISABLE";
    }

    public SoftwareConfig getSoftware() {
        return this.software;
    }

    // Nested section naming which proxy software applies the block and what reason text it should
    // show; it is serialized as a sub-section of the firewall config.
    public static class SoftwareConfig extends OkaeriConfig {
        @NotBlank
        @Pattern(value = "(?i)veloflame|flamecord")
        @Comment({
                "",
                "🚩 Determine here the type to use.",
                " ",
                " Supported softwares:",
                " ➡ VeloFlame",
                " ➡ FlameCord",
        })
        private String type = "VeloFlame";

        /**
         * Validation allows anywhere from 0 to 200 characters, so an empty reason is valid.
         */
        @Size(min = 0, max = 200)
        @Comment({
                "",
                "📁 Determine a customizable reason for",
                "firewall in case the software requires one.",
                "- Useful to make difference about your software",
                "  and FoxGate, only will be used if your software",
                "  supports it; otherwise, will be unusable.",
                " ",
                "📚 Note: Currently we know that 'FlameCord'",
                "supports a custom reason, try to not set a",
                "nullable value to avoid issues.",
        })
        private String reason = "[FoxGate] The connection was denied!";

        /**
         * Returns the same default as the field initializer when the loaded value is null.
         */
        public String getType() {
            return this.type != null ? this.type : "VeloFlame";
        }

        /**
         * Null becomes an empty string rather than the field's default text, so callers get a
         * usable string without a null check.
         */
        public String getReason() {
            return this.reason != null ? this.reason : "";
        }
    }
}
