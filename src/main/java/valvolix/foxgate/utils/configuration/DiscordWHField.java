/*
 * Holds one embed field's name, value text and inline flag as a nested config entry; the
 * three-argument constructor sets all three and maps a null inline to false.
 */
package valvolix.foxgate.utils.configuration;

import valvolix.foxgate.libs.eu.okaeri.configs.OkaeriConfig;
import valvolix.foxgate.libs.eu.okaeri.validator.annotation.Size;

public class DiscordWHField extends OkaeriConfig {
    public DiscordWHField() {}
    public DiscordWHField(String name, String description, Boolean inline) {
        this.name = name;
        this.description = description;
        this.inline = (inline != null) ? inline : false;
    }
    @Size(min = 1, max = 256)
    public String name = "";
    @Size(min = 1, max = 1024)
    public String description = "";
    public Boolean inline = false;
}
