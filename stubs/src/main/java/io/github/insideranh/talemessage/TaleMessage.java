// Replacement for TaleMessage (io.github.insideranh.talemessage), which no registry serves; relocated by libs/.
// Turns MiniMessage or legacy (&, §) text into a Hytale Message. Only what FoxGate calls.
package io.github.insideranh.talemessage;

import java.util.regex.Pattern;

import com.hypixel.hytale.server.core.Message;

public final class TaleMessage {

    /** MiniMessage tags, legacy colour/format codes and legacy hex colours. */
    private static final Pattern FORMAT = Pattern.compile("(?i)<[^<>]+>|[&§](#[0-9a-f]{6}|[0-9a-fk-orx])");

    private TaleMessage() {
    }

    /** The text with its formatting dropped: the stand-in Message carries plain text. */
    public static Message parse(String text) {
        return Message.raw(FORMAT.matcher(text).replaceAll(""));
    }

    /** The text as it is. */
    public static Message raw(String text) {
        return Message.raw(text);
    }
}
