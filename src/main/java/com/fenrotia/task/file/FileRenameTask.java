/*
 * Renames or moves a remote file in the background with the four params given to
 * FileRequest.renameFile, then turns the reply status into a toast. "moved" means success,
 * "bad_name" and "duplicated" get their own messages, and any other status is an internal error.
 * An exception during the request is shown as a network error. In every case, the explorer's
 * current folder is refreshed afterwards.
 */
package com.fenrotia.task.file;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.widget.Toast;

import com.fenrotia.CloudActivity;
import com.fenrotia.R;
import com.fenrotia.content.user.CloudContext;
import com.fenrotia.fragment.ExplorerFragment;
import com.fenrotia.request.FileRequest;
import com.fenrotia.tools.Tools;

import org.w3c.dom.Document;

public class FileRenameTask extends AsyncTask<String, Integer, Boolean> {
	private Document file;
	private ExplorerFragment explorer;
	private CloudActivity activity;
	private CloudContext context;
	
	public FileRenameTask(ExplorerFragment explorer, CloudContext context) {
		this.context = context;
		this.explorer = explorer;
		// Cast once at construction, so the fragment must be attached to a CloudActivity when the
		// task is created.
		this.activity = (CloudActivity) explorer.getActivity();
	}
	
	@SuppressLint("DefaultLocale")
	@Override
	protected Boolean doInBackground(String... params) {
		FileRequest fileRequest = new FileRequest(this.context);
		try {
			// All four params are forwarded in order; with fewer than four, the index exception is
			// caught and reported as a network error.
			this.file = fileRequest.renameFile(params[0], params[1], params[2], params[3]);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	@Override
	protected void onPostExecute(Boolean result) {
		if (result) {
			String status = Tools.getStatus(this.file);
			if ("moved".equals(status)) {
				Toast.makeText(this.activity, R.string.file_renamed, Toast.LENGTH_SHORT).show();
			} else if ("bad_name".equals(status)) {
				Toast.makeText(this.activity, R.string.bad_name, Toast.LENGTH_SHORT).show();
			} else if ("duplicated".equals(status)) {
				Toast.makeText(this.activity, R.string.name_duplicated, Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(this.activity, R.string.internal_error, Toast.LENGTH_SHORT).show();
			}
		} else {
			Toast.makeText(this.activity, R.string.network_error, Toast.LENGTH_SHORT).show();
		}
		// Runs after every outcome, so a failed rename also reloads the folder listing.
		this.activity.runOnUiThread(new Runnable() {
		    public void run() {
		    	explorer.refreshCurrentFolder();
		    }
		});
	}
}
