/*
 * Fetches folder contents for one CloudContext, either by folder id or by folder path. Each lookup
 * uses its own endpoint constant appended to the context URL and returns the Document from the
 * inherited XMLRequest.
 */
package com.fenrotia.request;

import com.fenrotia.Configuration;
import com.fenrotia.content.user.CloudContext;
import com.fenrotia.request.base.BaseRequest;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.message.BasicNameValuePair;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class SyncRequest extends BaseRequest {

	public SyncRequest(CloudContext context) {
		super(context);
	}

	/**
	 * Although the parameter is named id, its value is sent under the key folder_id.
	 */
	public Document getContentById(String id) throws ClientProtocolException, IOException, ParserConfigurationException,
			SAXException {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("folder_id", id));
		return XMLRequest(context.getUrl() + Configuration.SYNC_GET_CONTENT_BY_ID, params);
	}

	/**
	 * The path is sent unchanged under folder_path, with no normalisation here.
	 */
	public Document getContentByPath(String path) throws ClientProtocolException, IOException,
			ParserConfigurationException, SAXException {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("folder_path", path));
		return XMLRequest(context.getUrl() + Configuration.SYNC_GET_CONTENT_BY_PATH, params);
	}

}
