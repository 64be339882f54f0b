/*
 * Reports whether a UUID string belongs to a Floodgate player; a malformed UUID or any Floodgate
 * failure gives false instead of throwing.
 */
package valvolix.foxgate.utils.geyser;

import java.util.UUID;

import org.geysermc.floodgate.api.FloodgateApi;

public enum FloodgateType {

    INSTANCE;

    public static boolean isBedrock(String user) {

        boolean bedrock = false;

        try {

            bedrock = FloodgateApi.getInstance().isFloodgateId(UUID.fromString(user));

        } catch (Throwable ignored) {}

        return bedrock;

    }

}
