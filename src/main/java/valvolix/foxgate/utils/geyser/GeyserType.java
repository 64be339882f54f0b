/*
 * Reports whether a UUID string belongs to a Geyser Bedrock player; a malformed UUID or any API
 * failure gives false.
 */
package valvolix.foxgate.utils.geyser;

import java.util.UUID;

import org.geysermc.api.Geyser;

public enum GeyserType {

    INSTANCE;

    public static boolean isBedrock(String user) {

        boolean bedrock = false;

        try {

            bedrock = Geyser.api().isBedrockPlayer(UUID.fromString(user));

        } catch (Throwable ignored) {}

        return bedrock;

    }

}
