/*
 * Creates and removes shares for one CloudContext. Folder shares and file shares post to the same
 * SHARE_ADD endpoint and differ only in whether folder_id or file_id is sent along with the
 * recipient email. Unsharing posts share ids to SHARE_DELETE. Every call returns the Document from
 * the inherited XMLRequest.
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

public class ShareRequest extends BaseRequest {

	public ShareRequest(CloudContext context) {
		super(context);
	}

	/**
	 * expirein is fixed to "3" for every share, here and in shareFile, so callers cannot set it.
	 */
	public Document shareFolder(String folderId, String email) throws ClientProtocolException, IOException,
			ParserConfigurationException, SAXException {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("folder_id", folderId));
		params.add(new BasicNameValuePair("email", email));
		params.add(new BasicNameValuePair("expirein", "3"));
		return XMLRequest(context.getUrl() + Configuration.SHARE_ADD, params);
	}

	public Document shareFile(String fileId, String email) throws ClientProtocolException, IOException,
			ParserConfigurationException, SAXException {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("file_id", fileId));
		params.add(new BasicNameValuePair("email", email));
		params.add(new BasicNameValuePair("expirein", "3"));
		return XMLRequest(context.getUrl() + Configuration.SHARE_ADD, params);
	}

	/**
	 * ids travels as one share_ids value, so several ids must already be combined by the caller
	 * into this single string.
	 */
	public Document unshareById(String ids) throws ClientProtocolException, IOException, ParserConfigurationException,
			SAXException {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("share_ids", ids));
		return XMLRequest(context.getUrl() + Configuration.SHARE_DELETE, params);
	}

}
