/*
 * Describes one external lookup service. Its settings cover whether the service is on, an optional
 * key, whether to print its errors, how to read the response, how many violation points a hit
 * adds, and the request URL and headers. A nested ValueEntry says which response fields and values
 * count, and it holds bypass and flag condition groups. Several fields are typed Object so the
 * file may hold either a list or a map (headers, fields), or a string or a list (type); the
 * getters turn these into one fixed shape and drop entries of other types. Most getters and
 * setters replace null with a fixed default. The {KEY} placeholder in header values is filled from
 * the key field each time getHeaders runs.
 */
package valvolix.foxgate.utils.configuration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.logging.log4j.core.util.Integers;

import valvolix.foxgate.libs.eu.okaeri.configs.OkaeriConfig;
import valvolix.foxgate.libs.eu.okaeri.configs.annotation.Comment;
import valvolix.foxgate.libs.eu.okaeri.configs.annotation.Comments;
import valvolix.foxgate.libs.eu.okaeri.configs.annotation.Header;
import valvolix.foxgate.libs.eu.okaeri.validator.annotation.NotBlank;
import valvolix.foxgate.utils.annotations.Pattern;

@Header(value = {
                " __                 _              ",
                "/ _\\ ___ _ ____   _(_) ___ ___ ___ ",
                "\\ \\ / _ | '__\\ \\ / | |/ __/ _ / __|",
                "_\\ |  __| |   \\ V /| | (_|  __\\__ \\",
                "\\__/\\___|_|    \\_/ |_|\\___\\___|___/",
                " ",
                "The configuration is generated with our File Manager,",
                "which overrides the real comments. See the description of",
                "every available services in our GitHub repository of",
                "issues and wiki.",
                " ",
                "💼 GitHub:",
                "https://wiki.example/Services",
                " ",
                "📚 Note: Use 'Ctrl+F' to search the service, and put the file",
                "name for search more easy. ^^",
})
public class ServiceEntryConfig extends OkaeriConfig {

        // Boxed so a missing key loads as null; isEnabled and setEnabled both turn null into
        // false.
        @Comment({
                        "",
                        "🔩 Enable this service?"
        })
        private Boolean enabled = false;

        // Empty by default. getHeaders substitutes this value for '{KEY}' in header values, so an
        // empty key simply removes the placeholder text.
        @Comment({
                        "🔑 Add this field in case require key.",
                        "- This is used for '{KEY}' variable in the",
                        "  headers or URL fields."
        })
        private String key = "";

        // Defaults to true, and getErrors and setErrors both map null back to true, unlike the
        // enabled flag, which falls back to false.
        @Comment({
                        "🔗 The plugin should output errors though",
                        "   the console?",
                        "- Enable this option if you want get output",
                        "  in case a service give errors in the console.",
                        "  Useful for debug responses while debugging it's",
                        "  disabled.",
                        " ",
                        "📚 Note: This only works in certain scenearies, like",
                        "an API returning 'nullable' value or another."
        })
        private Boolean output_errors = true;

        // Uses the plugin's own Pattern annotation rather than the validator one imported
        // elsewhere. The expression accepts the three names in any case, for example 'json', and
        // getModel returns the text unchanged, so comparisons against it need to ignore case.
        @Comment({
                        "",
                        "📚 Model of the response.",
                        "- Add the model to handle the response of",
                        "  the API. Check the response type and set one",
                        "  correctly for making this works properly.",
                        " ",
                        "📁 Supported values:",
                        "- HTML",
                        "- JSON",
                        "- CONTAINS",

        })
        @Pattern("(?i)html|json|contains")
        private String model = "JSON";

        // Kept as text. getVls returns it only when it parses as a positive integer: '3' stays
        // '3', while '0', '-2' or 'x' come back as '1'.
        @Comment({
                        "🚩 Flags to add when it's detected in this service.",
                        "- Option for add more VLs to reach the maxFlags",
                        "  in each services. Useful if you trust in a service",
                        "  and want make it count more VLs."
        })
        private String vls = "1";

        @Comment({
                        "🔗 URL of the API.",
                        "- This field is important, insert the URL of",
                        "  the service for response.",
                        " ",
                        "📁 Supported placeholders:",
                        "- {IP} - Return the player's IP.",
                        "- {KEY} - Return 'key' field value."
        })
        @NotBlank
        @Pattern("^(https?|http)://[a-zA-Z0-9.-]+(:[0-9]{1,5})?(/.*)?$")
        private String url = "";

        // Object so the file may hold a map of name to value or a list of 'Name: value' strings;
        // getHeaders accepts both. The default empty map gives no headers.
        @Comment({
                        "⛓ Headers to use.",
                        "- Set custom headers in case it's required.",
                        "  The values can be in List or Map.",
                        " ",
                        "📚 Note: Set to '[]' or '{}' to disable."
        })
        private Object headers = new HashMap<>();

        // Nested section returned by getValues. setBypass and setFlag write into its conditions
        // directly, so it must be non-null when they are called.
        @Comment({
                        "",
                        "💡 Values to check."
        })
        private ValueEntry values = new ValueEntry();

        // Describes how a response is judged: fields names what to read, type holds the expected
        // value or values, and conditions holds the rule groups.
        public static class ValueEntry extends OkaeriConfig {

                /**
                 * Defaults to an empty list. A map such as '{}', or any other non-list value,
                 * makes getFields return an empty list, and non-string list entries are dropped.
                 */
                @Comment({
                                "",
                                "🧩 Fields to check.",
                                "- Disable the fields to check with using",
                                "  the value '{}'. If you exclude this value,",
                                "  field 'type' will check if the final",
                                "  response contains that value."
                })
                private Object fields = new ArrayList<>();

                /**
                 * Either a single string or a list of strings; getTypeAsList turns a string such
                 * as 'boolean' into a one-item list.
                 */
                @Comment({
                                "🚩 Type to determine.",
                                "- Determine which value needs to determine",
                                "  if the connection it's a VPN/Proxy or another,",
                                "  this will check for a String.",
                                " ",
                                "📚 Note: Use 'boolean' for check for any boolean",
                                "boolean, like: 'true'/'false' or '0'/'1'."
                })
                private Object type = "boolean";

                /**
                 * Public, so ServiceEntryConfig's setBypass and setFlag reach into it and replace
                 * its maps in place.
                 */
                @Comment({
                                "",
                                "📚 Custom conditions to determine bypass or detection logic.",
                                "- These conditions allow advanced control based on fields from the",
                                "  API response.",
                                " ",
                                "📁 Structure:",
                                "- Each key (e.g. '1', '2', etc.) holds a list of conditions.",
                                "- Each list works with AND logic (all conditions must match).",
                                "- Multiple keys result in OR logic (at least one group must match).",
                                " ",
                                "🧩 Syntax:",
                                "- Use {field} to refer to response fields (e.g. {score}).",
                                "- Supported operators: '=', '!=', '>', '>=', '<', '<='.",
                                "- Values can be strings (true/false) or numbers.",
                                " ",
                                "📚 Note: This feature only works in 'JSON' and 'HTML' type,",
                                "and for make this works in HTML, always use '{foxgate_check}' for",
                                "use field (only exists this in HTML)."
                })
                public ConditionEntry conditions = new ConditionEntry();

                /**
                 * Returns the nested section itself, not a copy.
                 */
                public ConditionEntry getConditions() {
                        return conditions;
                }

                /**
                 * Each map key names one group, and each group's list holds condition strings. The
                 * defaults are immutable empty maps, so nothing can be put into them; setBypass
                 * and setFlag swap in whole new maps instead.
                 */
                public static class ConditionEntry extends OkaeriConfig {

                        @Comment({
                                        "",
                                        "💼 Conditions for Bypass",
                                        "- If any group of conditions here matches, the player will be",
                                        "  ignored (not flagged). Use this for trusted connections like mobile",
                                        "  users or low score in risk/fraud.",
                                        " ",
                                        "📚 Note: Disable this condition with 'bypass: {}'."
                        })
                        private Map<String, List<String>> bypass = Collections.emptyMap();

                        @Comments({
                                        @Comment(""),
                                        @Comment({
                                                        "🚩 Conditions for Flag.",
                                                        "- If any group of conditions here matches, the player will",
                                                        "  be flagged (detected). Useful for detecting based on high",
                                                        "  risk/fraud score, known abuse, etc.",
                                                        " ",
                                                        "📚 Note: Disable this condition with 'flag: {}'."
                                        })
                        })
                        private Map<String, List<String>> flag = Collections.emptyMap();

                        /**
                         * Returns the stored map as is, which may be the immutable empty default.
                         */
                        public Map<String, List<String>> getBypass() {
                                return bypass;
                        }

                        /**
                         * Same as getBypass: returns the stored map itself, possibly the immutable
                         * empty default.
                         */
                        public Map<String, List<String>> getFlag() {
                                return flag;
                        }
                }

                /**
                 * Builds a new list on each call from the string entries only: ['score', 5,
                 * 'proxy'] gives ['score', 'proxy']. Null, a map or any other type all give an
                 * immutable empty list, so the map and fallback branches behave alike.
                 */
                public List<String> getFields() {
                        if (fields == null)
                                return List.of();

                        if (fields instanceof List) {
                                return ((List<?>) fields).stream()
                                                .filter(String.class::isInstance)
                                                .map(String.class::cast)
                                                .collect(Collectors.toList());
                        } else if (fields instanceof Map) {
                                return List.of();
                        } else {
                                return List.of();
                        }
                }

                /**
                 * Delegates to convertToList, so the result is a list whether type was written as
                 * a string or a list.
                 */
                public List<String> getTypeAsList() {
                        return convertToList(type);
                }

                /**
                 * A string becomes a single-entry immutable list, and a list keeps only its string
                 * entries in a new list. Null or anything else, such as a number or a boolean read
                 * from the file, yields an empty list.
                 */
                private List<String> convertToList(Object value) {
                        if (value == null)
                                return List.of();
                        if (value instanceof String)
                                return List.of((String) value);
                        if (value instanceof List)
                                return ((List<?>) value).stream()
                                                .filter(String.class::isInstance)
                                                .map(String.class::cast)
                                                .collect(Collectors.toList());
                        return List.of();
                }
        }

        // A null field, for example from a missing key, reads as false.
        public Boolean isEnabled() {
                return enabled != null ? enabled : false;
        }

        public String getKey() {
                return key != null ? key : "";
        }

        public Boolean getErrors() {
                return output_errors != null ? output_errors : true;
        }

        // Returned as stored, with no null fallback; setModel is where a null becomes 'JSON'.
        public String getModel() {
                return model;
        }

        // Catches any Throwable from parsing, so null input, text, or a value too large for an int
        // such as '99999999999' all give '1'. The original text is returned, not the parsed
        // number, so '+5' comes back as '+5'.
        public String getVls() {
                try {
                        int parsed = Integer.parseInt(vls);
                        return parsed > 0 ? vls : "1";
                } catch (Throwable ig) {
                        return "1";
                }
        }

        public String getUrl() {
                return url != null ? url : "";
        }

        // Builds a fresh map on each call, so callers may change the result without touching the
        // config.
        @SuppressWarnings("unchecked")
        public Map<String, String> getHeaders() {
                Map<String, String> result = new HashMap<>();
                // The key is read once, already null-safe, and used for every '{KEY}' replacement
                // below.
                String kv = getKey();

                if (headers == null)
                        return result;

                // Keys are converted with toString and are not trimmed, and a null value becomes
                // an empty string before '{KEY}' is replaced. For example, 'Bearer {KEY}' with key
                // 'abc' gives 'Bearer abc'.
                if (headers instanceof Map) {
                        ((Map<?, ?>) headers).forEach((k, v) -> {
                                String key = k.toString();
                                String value = String.valueOf(v != null ? v : "").replace("{KEY}", kv);
                                result.put(key, value);
                        });
                        return result;
                }

                if (headers instanceof List) {
                        for (Object item : (List<?>) headers) {
                                if (item instanceof String) {
                                        String[] parts = ((String) item).split(":", 2);
                                        if (parts.length == 2) {
                                                String key = parts[0].trim();
                                                String value = parts[1].trim().replace("{KEY}", kv);
                                                result.put(key, value);
                                        }
                                }
                        }
                        return result;
                }

                // Any other type, such as a single plain string, yields no headers.
                return result;
        }

        public ValueEntry getValues() {
                return values;
        }

        // Null is stored as false, so isEnabled sees the same value.
        public void setEnabled(Boolean enabled) {
                this.enabled = enabled != null ? enabled : false;
        }

        public void setKey(String key) {
                this.key = key != null ? key : "";
        }

        // Null is stored as true, matching the field default.
        public void setErrors(Boolean error) {
                this.output_errors = error != null ? error : true;
        }

        // Null becomes 'JSON'; any other text is stored without the pattern check that applies
        // when the file is loaded.
        public void setModel(String model) {
                this.model = model != null ? model : "JSON";
        }

        // Only checks that the text parses as an integer, using the log4j Integers helper; text
        // that fails to parse is stored as '1'. Zero or negative values are stored as given, and
        // getVls later turns them into '1'.
        public void setVls(String vls) {
                String vl = null;
                try {
                        Integers.parseInt(vls);
                        vl = vls;
                } catch (Throwable ig) {
                        vl = "1";
                }

                this.vls = vl;
        }

        // Null is stored as an empty string, the same as the default.
        public void setUrl(String url) {
                this.url = url != null ? url : "";
        }

        // Stores the caller's map itself; getHeaders later copies it and fills '{KEY}'. Passing
        // null makes getHeaders return an empty map.
        public void setHeaders(Map<String, String> headers) {
                this.headers = headers;
        }

        // Replaces the whole section. Passing null makes later setBypass or setFlag calls fail
        // with a NullPointerException.
        public void setValues(ValueEntry values) {
                this.values = values;
        }

        // Writes straight into the nested conditions section and replaces its map. Both values and
        // its conditions must be non-null at this point.
        public void setBypass(Map<String, List<String>> bypass) {
                this.values.conditions.bypass = bypass;
        }

        // Same as setBypass, but replaces the flag map.
        public void setFlag(Map<String, List<String>> flag) {
                this.values.conditions.flag = flag;
        }

}
