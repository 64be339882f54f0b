// Stand-in helper for FoxGate's vendor backend (VendorBackend): writes the ISP database in the MaxMind DB format
// (binary format 2.0), which ISPFilter reads with maxmind-db's Reader. No served package writes this format.
// Layout: an IPv6 search tree (IPv4 ranges under ::/96) with 32-bit records, 16 zero bytes, the data section
// (one map {field: ISP name} per ISP, shared by its ranges), then the metadata marker and the metadata map.
package valvolix.foxgate.stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class MmdbWriter {

	// Records hold a node number, EMPTY (no data), or -2 - offset of a record in the data section
	private static final int EMPTY = -1;
	private final List<int[]> nodes = new ArrayList<>(List.of(new int[] {EMPTY, EMPTY}));
	private final ByteArrayOutputStream data = new ByteArrayOutputStream();
	private final Map<String, Integer> offsets = new HashMap<>();

	/**
	 * Builds a database of {@code ranges} (CIDR → ISP name) as map records {@code {field: name}}. The data section is
	 * padded with unreferenced zero bytes until the database has at least {@code minSize} bytes.
	 */
	public static byte[] build(Map<String, String> ranges, String field, String databaseType, int minSize) {
		MmdbWriter writer = new MmdbWriter();
		// Shorter prefixes first, so a more specific range inserted later splits the record of the wider one
		ranges.entrySet().stream().sorted(Comparator.comparingInt(e -> prefix(e.getKey()))).forEach(e -> {
			String[] cidr = e.getKey().split("/");
			byte[] address = address(cidr[0]);
			writer.insert(address, prefix(e.getKey()), writer.record(field, e.getValue()));
		});
		return writer.toBytes(databaseType, minSize);
	}

	private static byte[] address(String ip) {
		try {
			byte[] raw = InetAddress.getByName(ip).getAddress();
			byte[] v6 = new byte[16];
			System.arraycopy(raw, 0, v6, 16 - raw.length, raw.length);
			return v6;
		} catch (IOException e) {
			throw new IllegalArgumentException("Invalid address: " + ip, e);
		}
	}

	private static int prefix(String cidr) {
		String[] parts = cidr.split("/");
		int bits = parts[0].contains(":") ? 128 : 32;
		return 128 - bits + (parts.length > 1 ? Integer.parseInt(parts[1]) : bits);
	}

	private void insert(byte[] address, int prefix, int value) {
		int node = 0;
		for (int i = 0; i < prefix; i++) {
			int bit = (address[i >> 3] >> (7 - (i & 7))) & 1;
			int[] records = nodes.get(node);
			if (i == prefix - 1) {
				records[bit] = value;
				return;
			}
			if (records[bit] < 0) {
				// Empty or data: a new node whose both halves keep what the record held
				nodes.add(new int[] {records[bit], records[bit]});
				records[bit] = nodes.size() - 1;
			}
			node = records[bit];
		}
	}

	private int record(String field, String name) {
		return -2 - offsets.computeIfAbsent(name, n -> {
			int offset = data.size();
			control(data, 7, 1);
			string(data, field);
			string(data, n);
			return offset;
		});
	}

	private byte[] toBytes(String databaseType, int minSize) {
		int nodeCount = nodes.size();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int[] records : nodes) {
			for (int r : records) {
				long value = r >= 0 ? r : r == EMPTY ? nodeCount : nodeCount + 16L + (-2 - r);
				uintBytes(out, value, 4);
			}
		}
		out.writeBytes(new byte[16]);
		out.writeBytes(data.toByteArray());

		ByteArrayOutputStream meta = new ByteArrayOutputStream();
		meta.writeBytes(new byte[] {(byte) 0xAB, (byte) 0xCD, (byte) 0xEF});
		meta.writeBytes("MaxMind.com".getBytes(StandardCharsets.US_ASCII));
		control(meta, 7, 9);
		string(meta, "binary_format_major_version"); uint(meta, 5, 2, 2);
		string(meta, "binary_format_minor_version"); uint(meta, 5, 0, 2);
		string(meta, "build_epoch"); uint(meta, 9, System.currentTimeMillis() / 1000, 8);
		string(meta, "database_type"); string(meta, databaseType);
		string(meta, "description"); control(meta, 7, 1); string(meta, "en"); string(meta, databaseType);
		string(meta, "ip_version"); uint(meta, 5, 6, 2);
		string(meta, "languages"); control(meta, 11, 1); string(meta, "en");
		string(meta, "node_count"); uint(meta, 6, nodeCount, 4);
		string(meta, "record_size"); uint(meta, 5, 32, 2);

		// Real MaxMind databases put the metadata right after the data section. The zero padding
		// here sits between them, and readers still find the metadata because they search for its
		// marker back from the end of the file.
		out.writeBytes(new byte[Math.max(0, minSize - out.size() - meta.size())]);
		out.writeBytes(meta.toByteArray());
		return out.toByteArray();
	}

	// Control byte: type in the top 3 bits (0 and an extra byte for types above 7), size in the low 5 bits
	private static void control(ByteArrayOutputStream out, int type, int size) {
		int sizeBits = size < 29 ? size : size < 285 ? 29 : size < 65821 ? 30 : 31;
		out.write((type <= 7 ? type << 5 : 0) | sizeBits);
		if (type > 7) out.write(type - 7);
		if (sizeBits == 29) uintBytes(out, size - 29, 1);
		else if (sizeBits == 30) uintBytes(out, size - 285, 2);
		else if (sizeBits == 31) uintBytes(out, size - 65821, 3);
	}

	private static void string(ByteArrayOutputStream out, String s) {
		byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
		control(out, 2, bytes.length);
		out.writeBytes(bytes);
	}

	private static void uint(ByteArrayOutputStream out, int type, long value, int bytes) {
		control(out, type, bytes);
		uintBytes(out, value, bytes);
	}

	private static void uintBytes(ByteArrayOutputStream out, long value, int bytes) {
		for (int i = bytes - 1; i >= 0; i--) out.write((int) (value >>> (8 * i)));
	}
}
