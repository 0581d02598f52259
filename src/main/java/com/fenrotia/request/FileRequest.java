/*
 * Builds the file-related server calls for one CloudContext. Each method puts its form parameters
 * in a list, appends an endpoint constant to the context's base URL and passes both to an
 * inherited request helper. Downloads go through BinaryRequest and return an HttpEntity, the chunk
 * upload goes through FileRequest with a write listener, and the other calls go through XMLRequest
 * and return a Document. addFile takes the chunk ids as one string, alongside the name, folder,
 * date and hash.
 */
package com.fenrotia.request;

import com.fenrotia.Configuration;
import com.fenrotia.content.user.CloudContext;
import com.fenrotia.request.base.BaseRequest;
import com.fenrotia.request.base.progress.IWriteListener;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.message.BasicNameValuePair;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class FileRequest extends BaseRequest {

	public FileRequest(CloudContext context) {
		super(context);
	}

	/**
	 * The id is sent as file_id. The response comes back as an HttpEntity rather than a parsed
	 * Document, so the caller receives the body as an entity.
	 */
	public HttpEntity downloadFile(String id) throws ClientProtocolException, IOException, ParserConfigurationException,
			SAXException {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("file_id", id));
		return BinaryRequest(context.getUrl() + Configuration.FILES_GET, params);
	}

	/**
	 * Takes the same single parameter as downloadFile. Only the endpoint constant differs,
	 * selecting the preview rather than the full file.
	 */
	public HttpEntity downloadFilePreview(String id) throws ClientProtocolException, IOException,
			ParserConfigurationException, SAXException {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("file_id", id));
		return BinaryRequest(context.getUrl() + Configuration.FILES_GET_PREVIEW, params);
	}

	/**
	 * Sends the given local file with no extra form parameters. The listener is passed unchanged
	 * to FileRequest, the inherited upload helper.
	 */
	public Document putChunck(File file, IWriteListener listener) throws ClientProtocolException, IOException,
			ParserConfigurationException, SAXException {
		return FileRequest(context.getUrl() + Configuration.CHUNCK_ADD, file, listener);
	}

	/**
	 * chunckIds goes out as a single value, so if there are several ids the caller must join them
	 * first. timestamp is sent under the key date.
	 */
	public Document addFile(String name, String folderId, String chunckIds, String timestamp, String hash)
			throws ClientProtocolException, IOException, ParserConfigurationException, SAXException {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("name", name));
		params.add(new BasicNameValuePair("chunck_ids", chunckIds));
		params.add(new BasicNameValuePair("date", timestamp));
		params.add(new BasicNameValuePair("hash", hash));
		params.add(new BasicNameValuePair("folder_id", folderId));
		return XMLRequest(context.getUrl() + Configuration.FILES_ADD, params);
	}

	/**
	 * current_version carries the caller's known version of the file, sent together with the new
	 * name and the folder id.
	 */
	public Document renameFile(String fileId, String newName, String folderId, String fileVersion)
			throws ClientProtocolException, IOException, ParserConfigurationException, SAXException {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("name", newName));
		params.add(new BasicNameValuePair("file_id", fileId));
		params.add(new BasicNameValuePair("folder_id", folderId));
		params.add(new BasicNameValuePair("current_version", fileVersion));
		return XMLRequest(context.getUrl() + Configuration.FILES_RENAME, params);
	}

	/**
	 * force_delete is always sent as false, so this method never asks for a forced delete.
	 */
	public Document deleteFile(String fileId, String currentVersion) throws ClientProtocolException, IOException,
			ParserConfigurationException, SAXException {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("file_id", fileId));
		params.add(new BasicNameValuePair("current_version", currentVersion));
		params.add(new BasicNameValuePair("force_delete", "false"));
		return XMLRequest(context.getUrl() + Configuration.FILES_DELETE, params);
	}

}
