package valvolix.foxgate.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Download helpers.
 */
public class DownloadUtils {

	/**
	 * Streams {@code in} into {@code target} (replacing it), logging the progress under {@code tag}
	 * at 25%, 50% and 75% when the size is known (size may be -1).
	 */
	public static void copyWithProgress(InputStream in, Path target, long size, String tag) throws IOException {
		byte[] buffer = new byte[64 * 1024];
		long copied = 0;
		int logged = 0;
		try (OutputStream out = Files.newOutputStream(target)) {
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
				copied += read;
				// Quarter of the size copied so far: 300 of 1000 KB gives 300*4/1000 = 1, logged
				// as 25%. A size of 0 or -1 keeps it at 0, so nothing is logged.
				int quarter = size > 0 ? (int) (copied * 4 / size) : 0;
				// 100% is left to the summary line after the loop.
				if (quarter > logged && quarter < 4) {
					logged = quarter;
					final int percent = quarter * 25;
					final long done = copied;
					SharedFunctions.logger.info(() -> "[" + tag + "] Downloading... " + percent + "% (" + done / 1024 + "/" + size / 1024 + " KB)");
				}
			}
		}
		final long total = copied;
		SharedFunctions.logger.info(() -> "[" + tag + "] Downloaded " + total / 1024 + " KB.");
	}
}
