package valvolix.foxgate.utils;

import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

/**
 * Update check and download of the latest plugin jar ('/foxgate update plugin'),
 * from the same backend as the ISP database and the known lists.
 */
public class AutoUpdater {

    /**
     * A request to the backend, with the headers every download sends.
     *
     * @param what The download: "version" or "plugin".
     */
    static HttpRequest.Builder request(String what) {
        FoxGateAPI api = FoxGateAPI.INSTANCE;
        // Both downloads send the same headers and have a 10-second timeout.
        return HttpRequest.newBuilder()
                .uri(URI.create("https://central.example/download/" + what))
                .timeout(Duration.ofSeconds(10))
                .header("User-Agent", "FoxGate (" + api.fg_api_type + ") - (API" + api.fg_api_v + ") (v" + api.getVersion() + ")")
                .header("API", api.fg_api_v)
                .header("HWID", AntiMalware.getHWID())
                .header("Version", api.getVersion())
                .GET();
    }

    /**
     * True when {@code latest} is a higher dotted version than {@code current}.
     */
    static boolean isNewer(String latest, String current) {
        // Parts are split on '.' and '-'; missing or non-numeric parts count as 0. "1.10" is newer
        // than "1.9", while "1.2" and "1.2.0-pv" are equal, so the result is false.
        String[] l = latest.split("[.-]"), c = current.split("[.-]");
        for (int i = 0; i < Math.max(l.length, c.length); i++) {
            int a = i < l.length && l[i].matches("\\d+") ? Integer.parseInt(l[i]) : 0;
            int b = i < c.length && c[i].matches("\\d+") ? Integer.parseInt(c[i]) : 0;
            if (a != b) return a > b;
        }
        return false;
    }

    /**
     * Downloads the latest jar over the plugin's jar. Fails with the status code
     * as message ("503": the backend refuses the licence).
     */
    public static CompletableFuture<?> update(boolean log) {
        return FoxPlayer.client.sendAsync(request("plugin").build(), HttpResponse.BodyHandlers.ofInputStream())
                .thenApply(response -> {
                    // The body stream is closed whether or not the status is 200.
                    try (InputStream in = response.body()) {
                        // A non-200 response fails the future with the status code as message, and
                        // nothing is written.
                        if (response.statusCode() != 200)
                            throw new RuntimeException(String.valueOf(response.statusCode()));
                        // The download overwrites the file returned by FoxGateAPI.INSTANCE.get().
                        Path jar = FoxGateAPI.INSTANCE.get().toPath();
                        // The size is -1 when the response has no Content-Length header.
                        DownloadUtils.copyWithProgress(in, jar, response.headers().firstValueAsLong("Content-Length").orElse(-1), "UPDATER");
                        return jar;
                    } catch (Exception e) {
                        // Wrapped so the returned future completes exceptionally with the cause.
                        throw new CompletionException(e);
                    }
                });
    }
}
