package com.fenrotia.request.base;

import com.fenrotia.Configuration;
import com.fenrotia.content.user.CloudContext;
import com.fenrotia.request.base.progress.FileBodyWithProgress;
import com.fenrotia.request.base.progress.IWriteListener;
import com.fenrotia.request.base.ssl.HttpsClientFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.util.EntityUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Posts requests to the cloud server with the user's x-wsse token. A refused login (HTTP 401)
 * gives null; any other failure throws.
 */
public class BaseRequest {

	private final Logger log = Logger.getLogger(BaseRequest.class);
	/**
	 * The user's settings and token.
	 */
	protected CloudContext context;

	/**
	 * Instantiates a new request.
	 *
	 * @param context the user's settings and token
	 */
	public BaseRequest(CloudContext context) {
		this.context = context;
	}

	/**
	 * Posts form parameters and parses the XML reply.
	 *
	 * @param url the full URL
	 * @param params the form parameters
	 * @return the reply, or null when the login is refused
	 */
	protected Document XMLRequest(String url, List<NameValuePair> params) throws ClientProtocolException, IOException,
			ParserConfigurationException, SAXException {
		return parse(post(url, new UrlEncodedFormEntity(params, "UTF-8")));
	}

	/**
	 * Posts form parameters and hands back the reply's body unread, for the caller to stream.
	 *
	 * @param url the full URL
	 * @param params the form parameters
	 * @return the reply's body, or null when the login is refused
	 */
	protected HttpEntity BinaryRequest(String url, List<NameValuePair> params) throws ClientProtocolException,
			IOException {
		return post(url, new UrlEncodedFormEntity(params, "UTF-8"));
	}

	/**
	 * Sends a file as a multipart part, telling the listener of each block written.
	 *
	 * @param url the full URL
	 * @param file the file
	 * @param listener told of the bytes written, may be null
	 * @return the reply, or null when the login is refused
	 */
	protected Document FileRequest(String url, File file, IWriteListener listener) throws ClientProtocolException,
			IOException, ParserConfigurationException, SAXException {
		HttpEntity body = MultipartEntityBuilder.create().addPart("file", new FileBodyWithProgress(file, listener)).build();
		return parse(post(url, body));
	}

	private HttpEntity post(String url, HttpEntity body) throws ClientProtocolException, IOException {
		HttpPost post = new HttpPost(url);
		post.setHeader(Configuration.HEADERS_XWSSE, context.getAuthToken());
		post.setEntity(body);
		HttpResponse response = HttpsClientFactory.getHttpClient().execute(post);
		int code = response.getStatusLine().getStatusCode();
		if (code == HttpStatus.SC_OK) {
			return response.getEntity();
		}
		EntityUtils.consume(response.getEntity());
		if (code == HttpStatus.SC_UNAUTHORIZED) {
			log.debug("login refused by " + url);
			return null;
		}
		throw new IOException("HTTP " + code + " from " + url);
	}

	private Document parse(HttpEntity entity) throws IOException, ParserConfigurationException, SAXException {
		if (entity == null) {
			return null;
		}
		InputStream in = entity.getContent();
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
		} finally {
			in.close();
		}
	}
}
