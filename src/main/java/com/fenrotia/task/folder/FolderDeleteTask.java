/*
 * Deletes a folder on the server in the background, then, on the UI thread, shows a toast for the
 * response status and reloads the explorer's open folder. The response document passes from
 * doInBackground to onPostExecute through the folder field.
 */
package com.fenrotia.task.folder;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.widget.Toast;

import com.fenrotia.CloudActivity;
import com.fenrotia.R;
import com.fenrotia.content.user.CloudContext;
import com.fenrotia.fragment.ExplorerFragment;
import com.fenrotia.request.FolderRequest;
import com.fenrotia.tools.Tools;

import org.w3c.dom.Document;

public class FolderDeleteTask extends AsyncTask<String, Integer, Boolean> {

	private Document folder;
	private CloudContext context;
	private ExplorerFragment explorer;
	private CloudActivity activity;

	public FolderDeleteTask(ExplorerFragment explorer, CloudContext context) {
		super();
		this.context = context;
		this.explorer = explorer;
		activity = (CloudActivity) explorer.getActivity();
	}

	@Override
	@SuppressLint("DefaultLocale")
	protected Boolean doInBackground(String... params) {
		FolderRequest folderRequest = new FolderRequest(context);
		try {
			// The two caller strings go straight to the request; any exception, including a
			// missing param, makes the result false.
			folder = folderRequest.deleteFolder(params[0], params[1]);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	@Override
	protected void onPostExecute(Boolean result) {
		if (result) {
			String status = Tools.getStatus(folder);
			if ("deleted".equals(status)) {
				Toast.makeText(activity, R.string.folder_deleted, Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(activity, R.string.internal_error, Toast.LENGTH_SHORT).show();
			}
		} else {
			Toast.makeText(activity, R.string.network_error, Toast.LENGTH_SHORT).show();
		}
		// onPostExecute already runs on the UI thread, so runOnUiThread runs the refresh at once,
		// after the toast, on both paths.
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				explorer.refreshCurrentFolder();
			}
		});
	}
}
