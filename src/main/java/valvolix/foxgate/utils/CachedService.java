/*
 * Holds one service's settings as passed in and derives two values once in the constructor: field
 * names with their dots escaped, and whether any type entry uses an IP placeholder. Null bypass
 * and flag maps become empty maps.
 */
package valvolix.foxgate.utils;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class CachedService {

    public final String name;
    public final String url;
    public final String key;
    public final boolean errors;
    public final String model;
    public final int vls;
    public final Map<String, String> headers;
    public final List<String> processedFields;
    public final boolean typeHasIP;
    public final List<String> fields;
    public final List<String> type;
    public Map<String, List<String>> bypass = Collections.emptyMap();
    public Map<String, List<String>> flag = Collections.emptyMap();

    public CachedService(String name, String url, String key, boolean errors, String model, int vls,
            Map<String, String> headers, List<String> fields, List<String> type,
            Map<String, List<String>> bypass, Map<String, List<String>> flag) {
        this.name = name;
        this.url = url;
        this.key = key;
        this.errors = errors;
        this.model = model;
        this.vls = vls;
        this.headers = headers;
        this.fields = fields;
        this.type = type;
        this.bypass = bypass != null ? bypass : Collections.emptyMap();
        this.flag = flag != null ? flag : Collections.emptyMap();
        // Each dot becomes {.}, e.g. a.b.c becomes a{.}b{.}c; a null fields list gives an empty
        // list.
        this.processedFields = fields != null
                ? fields.stream().map(f -> f.replace(".", "{.}")).toList()
                : Collections.emptyList();
        // True when any non-null type entry contains {IP}; false for a null list.
        this.typeHasIP = type != null && type.stream().anyMatch(t -> t != null && t.contains("{IP}"));
    }
    
}
