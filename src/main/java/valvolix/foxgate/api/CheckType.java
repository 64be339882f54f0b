package valvolix.foxgate.api;

/**
 * Enum representing the type of check being performed.
 */
public enum CheckType {
    /** Standard check type. */
    CHECK,
    /** Check type used during the joining phase. */
    JOINING
}
