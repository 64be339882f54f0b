package valvolix.foxgate.utils;

import java.util.regex.Pattern;

import valvolix.foxgate.libs.net.kyori.adventure.text.Component;
import valvolix.foxgate.libs.net.kyori.adventure.text.event.ClickEvent;
import valvolix.foxgate.libs.net.kyori.adventure.text.event.HoverEvent;
import valvolix.foxgate.libs.net.kyori.adventure.text.minimessage.MiniMessage;
import valvolix.foxgate.libs.net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import valvolix.foxgate.libs.net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

/**
 * Turns MiniMessage texts (with legacy '&'/'§' codes translated to their tags) into components,
 * legacy strings or plain text.
 */
public class ColorAPI {
	/** Set from FoxGateAPI.enable(..., enableForceColor); the Sponge bootstrap passes true. */
	public static boolean force = false;

	private static final MiniMessage MINI = MiniMessage.miniMessage();
	/**
	 * The letter after '&' or '§' is matched case-insensitively; only codes in CODES match.
	 */
	private static final Pattern LEGACY = Pattern.compile("[&§]([0-9a-fk-or])", Pattern.CASE_INSENSITIVE);
	/**
	 * CODES and TAGS line up by index (22 each): 'c' is at index 12, which gives "red".
	 */
	private static final String CODES = "0123456789abcdefklmnor";
	private static final String[] TAGS = {"black", "dark_blue", "dark_green", "dark_aqua", "dark_red", "dark_purple",
			"gold", "gray", "dark_gray", "blue", "green", "aqua", "red", "light_purple", "yellow", "white",
			"obfuscated", "bold", "strikethrough", "underlined", "italic", "reset"};

	/** Loads the parser once, so the first message doesn't pay for it. */
	public static void load() {
		// Parsing a short text here loads MiniMessage ahead of the first real message.
		component("<gray>FoxGate</gray>");
	}

	/** The language texts write line breaks as '\n'. */
	public static Component component(String text) {
		// A literal backslash-n becomes a newline. "&c" and "&C" become "<red>" and "§l" becomes
		// "<bold>"; the tags stay open until reset or the end of the text.
		return MINI.deserialize(LEGACY.matcher(text.replace("\\n", "\n")).replaceAll(m ->
				"<" + TAGS[CODES.indexOf(Character.toLowerCase(m.group(1).charAt(0)))] + ">"));
	}

	public static Component component(String text, HoverEvent<?> hover, ClickEvent click) {
		return component(text).hoverEvent(hover).clickEvent(click);
	}

	/** Plain text of a component, or of a MiniMessage/legacy text. */
	public static String stripColor(Object text) {
		// Anything that isn't a Component is parsed as text, so null becomes the text "null".
		Component component = text instanceof Component ? (Component) text : component(String.valueOf(text));
		return PlainTextComponentSerializer.plainText().serialize(component);
	}

	/** MiniMessage text to a '§' legacy string (kick messages). */
	public static String toLegacy(String text) {
		// Legacy output uses '§' codes.
		return LegacyComponentSerializer.legacySection().serialize(component(text));
	}
}
