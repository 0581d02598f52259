package com.fenrotia.request.base.ssl;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;

/**
 * Hands out the app's one HTTP client, for http and https alike.
 */
public class HttpsClientFactory {

	private static HttpClient client = null;

	/**
	 * Gets the shared client. Its pooled connections make it safe for the requests, the image
	 * loader's threads and the music proxy at once.
	 *
	 * @return the client
	 */
	public static synchronized HttpClient getHttpClient() {
		if (client == null) {
			PoolingHttpClientConnectionManager manager = new PoolingHttpClientConnectionManager();
			manager.setMaxTotal(20);
			manager.setDefaultMaxPerRoute(10);
			client = HttpClients.custom().setConnectionManager(manager).build();
		}
		return client;
	}
}
