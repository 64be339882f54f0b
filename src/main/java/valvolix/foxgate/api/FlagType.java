package valvolix.foxgate.api;

/**
 * Enum representing the various flag types or statuses returned during a validation scan.
 */
public enum FlagType {
    /** Indicates the player is flagged based on the check cache. */
    CACHE,
    /** Indicates the player is currently being checked. */
    IN_CHECKING,
    /** Indicates the player bypasses the checks. */
    BYPASSING,
    /** Indicates the player is blocked by the IP limiter. */
    IPLIMITER,
    /** Indicates the player is flagged by an external service. */
    SERVICES,
    /** Indicates the player is blocked due to their IP range. */
    IPRANGE,
    /** Indicates the player is blocked by the Tor IP range. */
    IPRANGE_TOR,
    /** Indicates the player is blocked by the proxies IP range. */
    IPRANGE_PROXIES,
    /** Indicates the player is blocked by the residential IP range. */
    IPRANGE_RESIDENTIAL,
    /** Indicates the player is blocked due to the ISP filter. */
    ISPFILTER,
    /** Indicates the player is blocked due to their ASN. */
    ASN,
    /** Indicates the player is blocked due to their country. */
    COUNTRY,
    /** Indicates the player's status is still pending. */
    WAITING,
    /** Indicates the player is using a bogon IP. */
    BOGON,
    /** Indicates the user is not detected by any plugin features. */
    NOTHING
}
