/*
 * Holds the settings that limit which backend servers a detected player may join: an on/off
 * switch, a list mode and a list of server-name patterns. The validator annotations constrain the
 * mode text. The getters add a second layer of fallbacks so callers never receive null: a missing
 * switch reads as off, a missing or unrecognised mode reads as blacklist, and a missing list reads
 * as empty.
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
import valvolix.foxgate.libs.eu.okaeri.validator.annotation.Pattern;

/**
 * These banner and note lines are written at the top of the generated file as documentation only.
 */
@Header(value = {
                "   __          _        _      _           _ ",
                "  /__\\ ___ ___| |_ _ __(_) ___| |_ ___  __| |",
                " / \\/// _ / __| __| '__| |/ __| __/ _ \\/ _` |",
                "/ _  |  __\\__ | |_| |  | | (__| ||  __| (_| |",
                "\\__\\_/\\___|___/\\__|_|  |_|\\___|\\__\\___|\\__,_|",
                "/ _\\ ___ _ ____   _____ _ __ ___             ",
                "\\ \\ / _ | '__\\ \\ / / _ | '__/ __|            ",
                "_\\ |  __| |   \\ V |  __| |  \\__ \\            ",
                "\\__/\\___|_|    \\_/ \\___|_|  |___/            ",
                " ",
                "Limit which subservers from your proxy, blocked users can",
                "join or not.",
                "When a player get detected but this feature it's enabled,",
                "the player can log-in correctly without getting denied,",
                "allowing the connection to certains subservers/backends in",
                "your Proxy. This is useful in case you want players can",
                "join to your hub but no in games-mode.",
                " ",
                "   🚩 This is feature it's available only for:",
                "   ➡ BungeeCord",
                "   ➡ Velocity",
                "   ➡ WaterdogPE",
                " ",
                "📚 Note: If you enable this feature but the server isn't",
                "in the list, the player probably can join without getting",
                "denined in certain scenaries.",
                "🚩 Warning! This feature requires option 'scanner.block.cache'",
                "from 'config.yml' enabled. Why? We aiming in reducing",
                "database calls to prevent bot-attacks and saving performance,",
                "this it's a better way.",
                " ",
                "❓ Has questions? Join to the discord server:",
                "- https://chat-one.example/", "- https://chat-two.example/"
})
public class RestrictedServersConfig extends OkaeriConfig {

        // Boxed Boolean, so a missing key can load as null; getEnabled maps that null to false.
        @Comment({
                "",
                "📁 Enable this feature?"
        })
        private Boolean enable = false;

        // The pattern accepts either word in any letter case, for example 'WhiteList', and getType
        // later lowercases it to 'whitelist'.
        @Comment({
                        "", "🧰 Define the type of usage to this list.",
                        "- 'whitelist': Allow the access to certain servers.",
                        "- 'blacklist': Deny the access in certain servers."
        })
        @NotBlank
        @Pattern("(?i)whitelist|blacklist")
        private String type = "whitelist";

        // Defaults to two regex-style patterns in a mutable ArrayList. TargetType asks the library
        // to load into an ArrayList as well, so the list stays modifiable after loading.
        @Comment({
                "📍 Add the list of servers names for block/allow connections.",
                "- Uses RegEx if you needs. The list of under, only was",
                "  examples using RegEx, you can change with your servers",
                "  names (the name used for connect the proxy to backends).",
                " ",
                "📚 Note: If you leave whitelist/blacklist type and this is",
                "empty, will disable the feature.",
        })
        @TargetType(ArrayList.class)
        private List<String> list = new ArrayList<>(Arrays.asList("auth.*", "lobby.*"));

        // Stores the value as given, null included; reading still yields false in that case.
        public void setEnabled(Boolean v) {
                enable = v;
        }

        public Boolean getEnabled() {
                return enable != null ? enable : false;
        }

        // Falls back to 'blacklist' for null or any other word, even though the field default is
        // 'whitelist'. For example, 'Allow' gives 'blacklist' and 'WHITELIST' gives 'whitelist'.
        public String getType() {
                return type != null
                                ? (!type.equalsIgnoreCase("blacklist") && !type.equalsIgnoreCase("whitelist"))
                                                ? "blacklist"
                                                : type.toLowerCase()
                                : "blacklist";
        }

        // Returns the stored list itself, so caller edits change the config. When the field is
        // null, an immutable empty list is returned, which rejects additions.
        public List<String> getList() {
                return list != null ? list : Collections.emptyList();
        }

}
