package valvolix.foxgate.utils;

/**
 * A block kept in {@link FoxPlayer#blocks}: the kick reason already formed for the platform,
 * when it expires (epoch ms, null = permanent) and the block type ("deny", "isp", "bogon", ...).
 */
public class CacheBlock {
	/**
	 * Set once in the constructor; the class has no setters.
	 */
	private final Object reason;
	private final Long expiration;
	private final String status;

	public CacheBlock(Object reason, Long expiration, String status) {
		this.reason = reason;
		this.expiration = expiration;
		this.status = status;
	}

	public Long getExpiration() {
		return expiration;
	}

	/**
	 * Unchecked: the caller's type must match the stored reason, or the assignment at the caller
	 * throws ClassCastException.
	 */
	@SuppressWarnings("unchecked")
	public <T> T getReason() {
		return (T) reason;
	}

	public String getStatus() {
		return status;
	}

	@Override
	public String toString() {
		return "CacheBlock{status=" + status + ", expiration=" + expiration + ", reason=" + reason + "}";
	}
}
