package com.fenrotia.request.gallery;

import android.content.Context;

import com.fenrotia.Configuration;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;

/**
 * Image loader downloader that fetches the server's pictures with the user's token, given as the
 * display options' extra for the downloader.
 */
public class GalleryImageDownloader extends BaseImageDownloader {

	private final HttpClient httpClient;

	/**
	 * Instantiates a new downloader.
	 *
	 * @param context the context
	 * @param httpClient the client that fetches the images
	 */
	public GalleryImageDownloader(Context context, HttpClient httpClient) {
		super(context);
		this.httpClient = httpClient;
	}

	@Override
	protected InputStream getStreamFromNetwork(String imageUri, Object extra) throws IOException {
		HttpGet get = new HttpGet(imageUri);
		if (extra != null) {
			get.setHeader(Configuration.HEADERS_XWSSE, extra.toString());
		}
		HttpResponse response = httpClient.execute(get);
		if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
			EntityUtils.consume(response.getEntity());
			throw new IOException("HTTP " + response.getStatusLine().getStatusCode() + " for " + imageUri);
		}
		return response.getEntity().getContent();
	}
}
