package valvolix.foxgate.utils;

import valvolix.foxgate.libs.net.kyori.adventure.text.Component;
import valvolix.foxgate.libs.net.kyori.adventure.text.serializer.gson.GsonComponentSerializer;

/**
 * Bridges FoxGate's relocated Adventure components to the host's own (unrelocated) Adventure.
 */
public class AdventureWrapper {

	/** Converts a relocated component into the platform's net.kyori Component through JSON. */
	public static net.kyori.adventure.text.Component toJson(Component component) {
		// The relocated and host Component classes are unrelated types, so the component is
		// converted through JSON instead of cast.
		return net.kyori.adventure.text.serializer.gson.GsonComponentSerializer.gson()
				.deserialize(GsonComponentSerializer.gson().serialize(component));
	}
}
