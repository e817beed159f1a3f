package com.taldevo.alwabaasabyan;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

final class FileFetcher {
	interface FetchListener {
		int getChunkSize();

		void setTotalBytes(long totalBytes);

		/**
		 * Returns true to stop the download.
		 */
		boolean onProgress(long downloadedBytes);
	}

	/**
	 * Fetches uri into toFile with an HTTP GET. A failed response or a Content-Type among
	 * unacceptableMimeTypes is an IOException. The listener hears of the progress every chunk and
	 * at the end; a stopped or failed download leaves no file behind.
	 */
	static void download(String uri, File toFile, String acceptHeader, Collection<String> unacceptableMimeTypes,
			FetchListener listener) throws IOException {
		final HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
		try {
			if (acceptHeader != null)
				connection.setRequestProperty("Accept", acceptHeader);
			final int code = connection.getResponseCode();
			if (code < 200 || code >= 300)
				throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + uri);
			final String type = connection.getContentType();
			if (type != null && unacceptableMimeTypes != null
					&& unacceptableMimeTypes.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT)))
				throw new IOException("Unacceptable content type " + type + ": " + uri);
			listener.setTotalBytes(connection.getContentLength());
			boolean stopped = false;
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(toFile)) {
				final byte[] buffer = new byte[8192];
				long total = 0;
				long reported = 0;
				for (int n; !stopped && (n = in.read(buffer)) != -1; ) {
					out.write(buffer, 0, n);
					total += n;
					if (total - reported >= listener.getChunkSize()) {
						reported = total;
						stopped = listener.onProgress(total);
					}
				}
				if (!stopped && total != reported)
					stopped = listener.onProgress(total);
			} catch (IOException e) {
				toFile.delete();
				throw e;
			}
			if (stopped)
				toFile.delete();
		} finally {
			connection.disconnect();
		}
	}
}
