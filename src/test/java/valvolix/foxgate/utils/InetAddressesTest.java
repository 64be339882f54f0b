/*
 * Checks the address helpers of the utils package: isInetAddress accepts only IPv4 and IPv6
 * literals, forString turns a literal into an InetAddress and rejects host names, and isBogon
 * sorts reserved and non-public ranges of both families from public addresses, including IPv4
 * addresses written in IPv4-mapped IPv6 form.
 */
package valvolix.foxgate.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class InetAddressesTest {

	@Test
	void onlyLiteralsAreAddresses() throws Exception {
		for (String ip : new String[] {"203.0.113.7", "0.0.0.0", "2001:db8::1", "::1", "::ffff:10.0.0.1"})
			assertTrue(InetAddresses.isInetAddress(ip), ip);
		// Host names, a dotted quad with three parts or a part above 255, a leading zero, a port
		// suffix, a non-hex group, the empty string and null must all give false; a thrown
		// exception would fail the test.
		for (String text : new String[] {"localhost", "example.com", "1.2.3", "256.1.1.1", "01.2.3.4", "1.2.3.4:25565", "2001:db8::g", "", null})
			assertFalse(InetAddresses.isInetAddress(text), text);
		assertEquals("203.0.113.7", InetAddresses.forString("203.0.113.7").getHostAddress());
		assertThrows(IllegalArgumentException.class, () -> InetAddresses.forString("localhost"));
	}

	@Test
	void bogonsOfBothFamilies() {
		for (String ip : new String[] {"10.1.2.3", "127.0.0.1", "172.31.255.255", "192.168.1.1", "100.64.0.1", "169.254.1.1",
				"198.51.100.9", "224.0.0.1", "255.255.255.255", "::", "::1", "fe80::1", "fc00::1", "ff02::1", "2001:db8::5", "::ffff:192.168.0.1"})
			assertTrue(InetAddresses.isBogon(ip), ip);
		for (String ip : new String[] {"11.0.0.1", "172.32.0.1", "100.128.0.1", "193.0.2.1", "2606:4700::1111", "2a01:4f8::1", "::ffff:11.0.0.1", "not-an-ip"})
			assertFalse(InetAddresses.isBogon(ip), ip);
	}
}
