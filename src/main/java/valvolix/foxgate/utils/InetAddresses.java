package valvolix.foxgate.utils;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.regex.Pattern;

/**
 * IP literal helpers. Nothing here resolves a host name.
 */
public class InetAddresses {
	private static final Pattern V4 = Pattern.compile("(0|[1-9]\\d{0,2})(\\.(0|[1-9]\\d{0,2})){3}");
	private static final Pattern V6 = Pattern.compile("[0-9a-fA-F:][0-9a-fA-F:.]*");

	/** Private, shared, loopback, link-local, documentation, benchmarking, multicast and reserved ranges. */
	private static final String[] BOGONS = {
			"0.0.0.0/8", "10.0.0.0/8", "100.64.0.0/10", "127.0.0.0/8", "169.254.0.0/16", "172.16.0.0/12",
			"192.0.0.0/24", "192.0.2.0/24", "192.88.99.0/24", "192.168.0.0/16", "198.18.0.0/15",
			"198.51.100.0/24", "203.0.113.0/24", "224.0.0.0/4", "240.0.0.0/4",
			// IPv6: everything outside global unicast 2000::/3, then reserved blocks inside it
			"::/3", "4000::/2", "8000::/1",
			"2001:2::/48", "2001:10::/28", "2001:db8::/32", "3ffe::/16"
	};

	public static boolean isInetAddress(String ip) {
		try {
			forString(ip);
			return true;
		} catch (IllegalArgumentException e) {
			return false;
		}
	}

	/** Parses an IPv4 or IPv6 literal; throws IllegalArgumentException for anything else. */
	public static InetAddress forString(String ip) {
		try {
			if (ip != null && V4.matcher(ip).matches()) {
				String[] parts = ip.split("\\.");
				byte[] bytes = new byte[4];
				for (int i = 0; i < 4; i++) {
					int part = Integer.parseInt(parts[i]);
					if (part > 255) throw new IllegalArgumentException("Not an IP literal: " + ip);
					bytes[i] = (byte) part;
				}
				// getByAddress with four bytes builds the address with no lookup.
				return InetAddress.getByAddress(bytes);
			}
			// A text with ':' that starts with a hex digit or ':' is only ever parsed as a literal by the JDK
			if (ip != null && ip.indexOf(':') >= 0 && V6.matcher(ip).matches())
				return InetAddress.getByName(ip);
		} catch (UnknownHostException ignored) {}
		throw new IllegalArgumentException("Not an IP literal: " + ip);
	}

	public static boolean isBogon(String ip) {
		if (!isInetAddress(ip)) return false;
		// Entries are only compared with addresses of the same length. The JDK parses
		// '::ffff:a.b.c.d' to an IPv4 address, so such an address is checked against the IPv4
		// ranges.
		byte[] address = forString(ip).getAddress();
		for (String cidr : BOGONS) {
			String[] split = cidr.split("/");
			byte[] network = forString(split[0]).getAddress();
			if (network.length == address.length && inPrefix(address, network, Integer.parseInt(split[1])))
				return true;
		}
		return false;
	}

	private static boolean inPrefix(byte[] address, byte[] network, int bits) {
		for (int i = 0; i < bits; i++) {
			// Bit i sits in byte i/8, counted from the high bit: i = 9 tests mask 0x40 of the
			// second byte.
			int mask = 0x80 >> (i % 8);
			if ((address[i / 8] & mask) != (network[i / 8] & mask)) return false;
		}
		return true;
	}
}
