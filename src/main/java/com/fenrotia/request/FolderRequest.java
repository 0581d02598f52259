/*
 * Builds folder calls for one CloudContext. Add, rename and delete each put their form parameters
 * in a list, append a folder endpoint constant to the context URL and return the Document from the
 * inherited XMLRequest. Folders are addressed by id, and parent_id names the containing folder.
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

public class FolderRequest extends BaseRequest {

	public FolderRequest(CloudContext context) {
		super(context);
	}

	/**
	 * fileName is sent as the folder's name and folderParentId as parent_id. date is passed
	 * through as given, with no formatting here.
	 */
	public Document addFolder(String fileName, String folderParentId, String date) throws ClientProtocolException,
			IOException, ParserConfigurationException, SAXException {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("name", fileName));
		params.add(new BasicNameValuePair("parent_id", folderParentId));
		params.add(new BasicNameValuePair("date", date));
		return XMLRequest(context.getUrl() + Configuration.FOLDERS_ADD, params);
	}

	/**
	 * The new name and newFolderParentId, sent as parent_id, go out in one request together with
	 * folder_id and current_version.
	 */
	public Document renameFolder(String folderId, String name, String newFolderParentId, String currentVersion)
			throws ClientProtocolException, IOException, ParserConfigurationException, SAXException {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("name", name));
		params.add(new BasicNameValuePair("folder_id", folderId));
		params.add(new BasicNameValuePair("current_version", currentVersion));
		params.add(new BasicNameValuePair("parent_id", newFolderParentId));
		return XMLRequest(context.getUrl() + Configuration.FOLDERS_RENAME, params);
	}

	/**
	 * As with files, force_delete is fixed to false.
	 */
	public Document deleteFolder(String folderId, String currentVersion) throws ClientProtocolException, IOException,
			ParserConfigurationException, SAXException {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("folder_id", folderId));
		params.add(new BasicNameValuePair("current_version", currentVersion));
		params.add(new BasicNameValuePair("force_delete", "false"));
		return XMLRequest(context.getUrl() + Configuration.FOLDERS_DELETE, params);
	}

}
