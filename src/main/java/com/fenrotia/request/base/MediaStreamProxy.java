package com.fenrotia.request.base;

import android.os.Environment;

import com.fenrotia.Configuration;
import com.fenrotia.content.user.CloudContext;
import com.fenrotia.request.base.ssl.HttpsClientFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.log4j.Logger;

/**
 * Loopback HTTP server for the media player, which can't send the user's token itself. Each
 * request names the file's URL on the server in header REMOTE_ADDR and its cache key (id_version)
 * in header TO_CACHE; a cached copy is served from external storage, else the file is fetched
 * with the token, streamed back and kept.
 */
public class MediaStreamProxy implements Runnable {

	private final Logger log = Logger.getLogger(MediaStreamProxy.class);
	private CloudContext context;
	private ServerSocket serverSocket;
	private volatile boolean running = false;

	/**
	 * Instantiates a new proxy.
	 *
	 * @param context the user's settings and token
	 */
	public MediaStreamProxy(CloudContext context) {
		this.context = context;
	}

	/**
	 * Opens the proxy's socket on a free loopback port.
	 *
	 * @throws IOException when no socket can be opened
	 */
	public void init() throws IOException {
		serverSocket = new ServerSocket(0, 8, InetAddress.getByName("127.0.0.1"));
	}

	/**
	 * Starts serving on a thread of its own.
	 */
	public void start() {
		running = true;
		Thread thread = new Thread(this, "MediaStreamProxy");
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * Gets the port.
	 *
	 * @return the loopback port the proxy listens on
	 */
	public int getPort() {
		return serverSocket.getLocalPort();
	}

	/**
	 * Stops serving and closes the socket.
	 */
	public void stop() {
		running = false;
		try {
			serverSocket.close();
		} catch (IOException e) {
			log.error("closing proxy, error is " + e.toString());
		}
	}

	@Override
	public void run() {
		while (running) {
			try {
				final Socket client = serverSocket.accept();
				if (!running) {
					// Accepted while stop() closed the socket: served no more.
					client.close();
					break;
				}
				new Thread(new Runnable() {
					@Override
					public void run() {
						serve(client);
					}
				}, "MediaStreamProxyClient").start();
			} catch (IOException e) {
				if (running) {
					log.error("accepting, error is " + e.toString());
				}
			}
		}
	}

	private void serve(Socket client) {
		try {
			Map<String, String> headers = readHeaders(client.getInputStream());
			String key = headers.get("to_cache");
			File cached = new File(Environment.getExternalStorageDirectory().toString()
					+ Configuration.SD_CARD_PATH_MUSIC + key);
			OutputStream out = client.getOutputStream();
			if (cached.exists()) {
				log.debug("[serve] from cache " + cached);
				writeHead(out, 200, "audio/mpeg", cached.length());
				copy(new FileInputStream(cached), out, null);
			} else {
				fetch(headers.get("remote_addr"), cached, out);
			}
		} catch (Exception e) {
			log.error("[serve] error is " + e.toString());
		} finally {
			try {
				client.close();
			} catch (IOException e) {
				log.error("[serve] closing, error is " + e.toString());
			}
		}
	}

	private void fetch(String remote, File cached, OutputStream out) throws IOException {
		HttpGet get = new HttpGet(remote);
		get.setHeader(Configuration.HEADERS_XWSSE, context.getAuthToken());
		HttpResponse response = HttpsClientFactory.getHttpClient().execute(get);
		HttpEntity entity = response.getEntity();
		int code = response.getStatusLine().getStatusCode();
		if (code != 200) {
			entity.getContent().close();
			writeHead(out, code, "text/plain", 0);
			return;
		}
		String type = entity.getContentType() != null ? entity.getContentType().getValue() : "audio/mpeg";
		writeHead(out, 200, type, entity.getContentLength());
		cached.getParentFile().mkdirs();
		File part = new File(cached.getPath() + ".part");
		try {
			copy(entity.getContent(), out, new FileOutputStream(part));
			part.renameTo(cached);
		} finally {
			// Left only when the copy broke off: an incomplete file is never served.
			part.delete();
		}
	}

	private Map<String, String> readHeaders(InputStream in) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, "ISO-8859-1"));
		Map<String, String> headers = new HashMap<String, String>();
		String line = reader.readLine();
		while ((line = reader.readLine()) != null && !line.isEmpty()) {
			int colon = line.indexOf(':');
			if (colon > 0) {
				headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
			}
		}
		return headers;
	}

	private void writeHead(OutputStream out, int code, String type, long length) throws IOException {
		String head = "HTTP/1.1 " + code + (code == 200 ? " OK" : " Error") + "\r\nContent-Type: " + type + "\r\n"
				+ (length >= 0 ? "Content-Length: " + length + "\r\n" : "") + "Connection: close\r\n\r\n";
		out.write(head.getBytes("ISO-8859-1"));
	}

	private void copy(InputStream in, OutputStream out, OutputStream copy) throws IOException {
		try {
			byte[] buffer = new byte[8192];
			int length;
			while ((length = in.read(buffer)) != -1) {
				out.write(buffer, 0, length);
				if (copy != null) {
					copy.write(buffer, 0, length);
				}
			}
			out.flush();
		} finally {
			in.close();
			if (copy != null) {
				copy.close();
			}
		}
	}
}
