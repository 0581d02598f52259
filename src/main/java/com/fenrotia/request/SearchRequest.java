/*
 * Sends a text search for one CloudContext. The query string goes out as the single search
 * parameter to the SEARCH_QUERY endpoint under the context URL, and the inherited XMLRequest
 * returns the response as a Document.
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

public class SearchRequest extends BaseRequest {

	public SearchRequest(CloudContext context) {
		super(context);
	}

	/**
	 * The string is passed as given, with no trimming or empty check here.
	 */
	public Document searchByString(String stringToSearch) throws ClientProtocolException, IOException,
			ParserConfigurationException, SAXException {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("search", stringToSearch));
		return XMLRequest(context.getUrl() + Configuration.SEARCH_QUERY, params);
	}

}
