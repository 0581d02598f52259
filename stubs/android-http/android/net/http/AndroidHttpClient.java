/*
 * Stand-in for android.net.http.AndroidHttpClient, which Android no longer ships and no package
 * serves. It holds only the one member the app calls.
 */
package android.net.http;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;

/**
 * Stand-in: reads a reply's body, ungzipped when its Content-Encoding says gzip.
 */
public final class AndroidHttpClient {

	private AndroidHttpClient() {
	}

	/**
	 * Gets an entity's content, ungzipped when it is gzip-encoded.
	 *
	 * @param entity the entity
	 * @return its content stream
	 * @throws IOException when the content can't be opened
	 */
	public static InputStream getUngzippedContent(HttpEntity entity) throws IOException {
		InputStream in = entity.getContent();
		Header encoding = entity.getContentEncoding();
		if (in != null && encoding != null && encoding.getValue().toLowerCase().contains("gzip")) {
			return new GZIPInputStream(in);
		}
		return in;
	}
}
