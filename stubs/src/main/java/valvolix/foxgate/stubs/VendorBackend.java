// Stand-in for FoxGate's own backend (central.example and hub.example), for runs and tests without the network.
// An HTTPS server on 127.0.0.1 answering, from the files of a folder (lists: one entry a line, '#' comments, a missing list is empty):
//   central.example  /download/ipinfo     ISP database (MaxMind DB, field "as_name") built at start from isp.txt ("<cidr> <ISP name>" lines)
//                    /download/iplocate   the same ranges with field "org"
//                    /download/hostnames  hostnames.txt as a JSON array
//                    /download/version    version.txt, the latest version as plain text
//                    /download/plugin     503: the Free edition sends no licence key
//   hub.example      /download/ranges     ranges.txt as a JSON array
//                    /tors                tors.txt as a JSON array
// A request without an HWID header gets 418, as the real backend refuses it.
// FoxGate's URLs carry no port, so a real run listens on 443. FoxGate is pointed at it with JVM settings only:
//   -Djdk.net.hosts.file=<folder>/hosts                       (127.0.0.1 central.example hub.example)
//   -Djavax.net.ssl.trustStore=<folder>/truststore.p12 -Djavax.net.ssl.trustStorePassword=changeit
// stubs/backend.sh <folder> [port] creates the key store, trust store and hosts file in the folder and starts it.
package valvolix.foxgate.stubs;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class VendorBackend implements AutoCloseable {

	// ISPFilter takes a database under 1 MiB for a cut-short download, so the built one is padded up to it
	private static final int MIN_DATABASE_SIZE = 1 << 20;

	private final HttpsServer server;
	private final Map<String, byte[]> served = new LinkedHashMap<>();
	private final Map<String, String> types = new LinkedHashMap<>();

	public VendorBackend(int port, Path folder, Path keyStore, char[] password) throws IOException, GeneralSecurityException {
		Map<String, String> isp = new LinkedHashMap<>();
		for (String line : lines(folder.resolve("isp.txt"))) {
			String[] parts = line.split("\\s+", 2);
			isp.put(parts[0], parts[1].trim());
		}
		serve("central.example/download/ipinfo", "application/octet-stream", MmdbWriter.build(isp, "as_name", "FoxGate-ISP-ipinfo", MIN_DATABASE_SIZE));
		serve("central.example/download/iplocate", "application/octet-stream", MmdbWriter.build(isp, "org", "FoxGate-ISP-iplocate", MIN_DATABASE_SIZE));
		serve("central.example/download/hostnames", "application/json", json(lines(folder.resolve("hostnames.txt"))));
		serve("central.example/download/version", "text/plain", Files.readString(folder.resolve("version.txt")).trim().getBytes(StandardCharsets.UTF_8));
		serve("central.example/download/plugin", null, null);
		serve("hub.example/download/ranges", "application/json", json(lines(folder.resolve("ranges.txt"))));
		serve("hub.example/tors", "application/json", json(lines(folder.resolve("tors.txt"))));

		KeyStore keys = KeyStore.getInstance(keyStore.toFile(), password);
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, password);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(kmf.getKeyManagers(), null, null);

		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(tls));
		server.setExecutor(Executors.newVirtualThreadPerTaskExecutor());
		server.createContext("/", exchange -> {
			String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).split(":")[0];
			String key = host + exchange.getRequestURI().getPath();
			byte[] body = served.get(key);
			int status = !served.containsKey(key) ? 404
					: exchange.getRequestHeaders().getFirst("HWID") == null ? 418
					: body == null ? 503 : 200;
			if (status == 200) exchange.getResponseHeaders().set("Content-Type", types.get(key));
			exchange.sendResponseHeaders(status, status == 200 ? body.length : -1);
			try (OutputStream out = exchange.getResponseBody()) {
				if (status == 200) out.write(body);
			}
		});
		server.start();
	}

	private void serve(String key, String type, byte[] body) {
		served.put(key, body);
		types.put(key, type);
	}

	private static List<String> lines(Path file) throws IOException {
		if (Files.notExists(file)) return List.of();
		return Files.readAllLines(file).stream().map(String::trim)
				.filter(l -> !l.isEmpty() && !l.startsWith("#")).toList();
	}

	private static byte[] json(List<String> entries) {
		return entries.stream().map(e -> "\"" + e.replace("\\", "\\\\").replace("\"", "\\\"") + "\"")
				.collect(Collectors.joining(",\n  ", "[\n  ", "\n]\n")).getBytes(StandardCharsets.UTF_8);
	}

	@Override
	public void close() {
		server.stop(0);
	}

	/** Usage: VendorBackend &lt;port&gt; &lt;folder&gt; &lt;key store&gt; &lt;key store password&gt; */
	public static void main(String[] args) throws Exception {
		VendorBackend backend = new VendorBackend(Integer.parseInt(args[0]), Path.of(args[1]), Path.of(args[2]), args[3].toCharArray());
		System.out.println("Stand-in FoxGate backend on 127.0.0.1:" + args[0] + ", serving:");
		backend.served.forEach((key, body) -> System.out.println("  https://" + key + " -> "
				+ (body == null ? "503" : body.length + " bytes (" + backend.types.get(key) + ")")));
	}
}
