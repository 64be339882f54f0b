/*
 * Holds the per-IP connection limiter settings, loaded and saved through the Okaeri config
 * library. Each field is a boxed or reference type that a loaded file can leave null, so every
 * getter substitutes the field's own default (or an empty list) in that case. The setters store
 * values exactly as given, with no validation, so a null set here is also answered by the getter's
 * fallback. The whitelist getters hand back the stored lists themselves, not copies, so changes
 * made through them change the config's state.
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
import valvolix.foxgate.libs.eu.okaeri.validator.annotation.NotBlank;

@Header({
        "  _____  ___  __ _           _ _            ",
        "  \\_   \\/ _ \\/ /(_)_ __ ___ (_| |_ ___ _ __ ",
        "   / /\\/ /_)/ / | | '_ ` _ \\| | __/ _ | '__|",
        "/\\/ /_/ ___/ /__| | | | | | | | ||  __| |   ",
        "\\____/\\/   \\____|_|_| |_| |_|_|\\__\\___|_|   ",
        " ",
        "Limit maximum connections per IP to avoid multi-accounts",
        "or bots.",
        "When a player join, this start a count in their IP, where",
        "a new connection in the IP it's 1 point more, and if",
        "that IP reachs a certain amount of points, the connection",
        "will be denied. But, if the player leave the server, the IP",
        "discount 1 point.",
        " ",
        "📚 Note: This feature it's experimental and could be unstable",
        "in some cases, try using this with precaution. Every update,",
        "this tries to be more stable while tries to be optimized.",
        " ",
        "❓ Has questions? Join to the discord server:",
        "- https://invite-a.example/",
        "- https://invite-b.example/",
})
public class IPLimiterConfig extends OkaeriConfig {
    // Boxed so an absent or null value can be told apart; getEnabled() maps null to true, matching
    // this default.
    @Comment({
            "",
            "📁 Enable this feature?",
    })
    private Boolean enable = true;

    // Per its comment, with 3 the fourth connection from one IP is the first one refused;
    // getMaximum() turns a null into 3.
    @Comment({
            "",
            "👤 Determine the maximum limit of points per",
            "IP to start blocking coming new connections",
            "from that IP.",
            "- Avoid using a low value, because exists rare",
            "  cases where an user joins with a duplicate IP",
            "  in the same city from same provider of ISP.",
            " ",
            "⭐ Recommended: 3",
    })
    private Integer maximum = 3;

    // Off by default; getIgnoreBogon() also turns a null into false.
    @Comment({
            "🚩 Ignore bogon connections in this module?",
            "- Enable this feature only when is necessasy, like any",
            "  type of fake players plugin that connects through a bogon",
            "  IP or any other special case.",
            " ",
            "⭐ Recommended: false",
            "📚 Note: Try always use legitimate IPs for fake players in",
            "any instance of your server, otherwise the plugin can block",
            "these bots in any other module too."
    })
    private Boolean ignore_bogon = false;

    // Kept as text, either "DISABLE" or a duration such as the "30m" its comment uses; only
    // non-blankness is validated here, so the format is checked wherever the string is read.
    @NotBlank
    @Comment({
            "⏳ Base in time.",
            "- When enabled, the IP counter will automatically reset",
            "  after the specified time period. This prevents permanent",
            "  IP blocks and allows users from the same network",
            "  (like family, school, or workplace) to join again",
            "  after the time expires.",
            " ",
            "  With '30m' and maximum=3: If 3 players from the same",
            "  IP join within 30 minutes, the 4th will be blocked.",
            "  After 30 minutes, the counter resets to 0.",
            "  If the module it's disabled, the counter never resets",
            "  automatically, only will allow if one player leaves the",
            "  server, this discount 1 from the counter and the 4th",
            "  can enter.",
            " ",
            "⭐ Recommended: 30m",
            "📚 Note: Use 'DISABLE' for disable this feature."
    })
    private String time = "DISABLE";

    // Wrapped in a new ArrayList because Arrays.asList alone is fixed-size, and @TargetType makes
    // Okaeri load the list as an ArrayList too, so the list stays growable.
    @Comment({
            "",
            "👤 Whitelist the detection to this name's.",
    })
    @TargetType(ArrayList.class)
    private List<String> whitelist_name = new ArrayList<>( Arrays.asList("PlayerOne", "PlayerTwo"));

    // Same mutable ArrayList setup as the name whitelist, with a single loopback address as the
    // default entry.
    @Comment({
            "👤 Whitelist the detection to this IP's.",
    })
    @TargetType(ArrayList.class)
    private List<String> whitelist_ip = new ArrayList<>( Arrays.asList("127.0.0.1"));

    public Boolean getEnabled() {
        return this.enable != null ? this.enable : true;
    }

    public Integer getMaximum() {
        return this.maximum != null ? this.maximum : 3;
    }

    public Boolean getIgnoreBogon() {
        return this.ignore_bogon != null ? this.ignore_bogon : false;
    }

    // Returns the stored list itself, so edits by the caller change this config; when the field is
    // null it returns an immutable empty list instead, and adding to that throws
    // UnsupportedOperationException.
    public List<String> getWN() {
        return this.whitelist_name != null ? this.whitelist_name : Collections.emptyList();
    }

    // Works like getWN(): the live list when set, otherwise an immutable empty list.
    public List<String> getWI() {
        return this.whitelist_ip != null ? this.whitelist_ip : Collections.emptyList();
    }

    // Getter and setter names differ (getTimer and setTime) but both use the "time" field; null
    // reads back as "DISABLE".
    public String getTimer() {
        return this.time != null ? this.time : "DISABLE";
    }

    // Stores the value as given; passing null makes getEnabled() report true again.
    public void setEnabled(Boolean bool) {
        this.enable = bool;
    }

    public void setMaximum(Integer num) {
        this.maximum = num;
    }

    public void setIgnoreBogon(Boolean bool) {
        this.ignore_bogon = bool;
    }

    public void setTime(String time) {
        this.time = time;
    }

    // Keeps the caller's list reference rather than copying it, so later changes to that list show
    // up in getWN().
    public void setWN(List<String> list) {
        this.whitelist_name = list;
    }

    public void setWI(List<String> list) {
        this.whitelist_ip = list;
    }
}
