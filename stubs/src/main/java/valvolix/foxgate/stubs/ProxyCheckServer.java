// Stand-in for the proxycheck.io anti-VPN web API (services/proxycheck.yml), for runs and tests without the network.
// A small HTTP server on 127.0.0.1 answering GET /v2/<ip> in proxycheck.io's JSON shape, from the flagged addresses it is given.
package valvolix.foxgate.stubs;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import com.sun.net.httpserver.HttpServer;

public class ProxyCheckServer implements AutoCloseable {

	private final HttpServer server;

	public ProxyCheckServer(int port, Set<String> flagged) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/v2/", exchange -> {
			// The key and vpn parameters are never read, and the status is always ok, even when
			// the path holds no address.
			String ip = exchange.getRequestURI().getPath().substring("/v2/".length());
			boolean proxy = flagged.contains(ip);
			byte[] body = ("{\"status\":\"ok\",\"" + ip + "\":{\"proxy\":\"" + (proxy ? "yes" : "no") + "\",\"type\":\""
					+ (proxy ? "VPN" : "Business") + "\"}}").getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/json");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
	}

	/** The URL to give FoxGate: {@code /foxgate setconfig service seturl proxycheck <url>}. */
	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/v2/{IP}?key={KEY}&vpn=1";
	}

	@Override
	public void close() {
		server.stop(0);
	}

	/** Usage: ProxyCheckServer &lt;port&gt; &lt;file with one flagged address a line&gt; */
	public static void main(String[] args) throws IOException {
		ProxyCheckServer server = new ProxyCheckServer(Integer.parseInt(args[0]), Set.copyOf(Files.readAllLines(Path.of(args[1]))));
		System.out.println("Stand-in proxycheck service: " + server.url());
	}
}
