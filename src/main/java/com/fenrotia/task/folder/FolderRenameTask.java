/*
 * Renames a folder on the server in the background, then on the UI thread shows a toast for the
 * response status and reloads the explorer's open folder. The response document passes from
 * doInBackground to onPostExecute through the folder field, so onPostExecute reads it only after a
 * true result.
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

public class FolderRenameTask extends AsyncTask<String, Integer, Boolean> {

	private Document folder;
	private CloudContext context;
	private ExplorerFragment explorer;
	private CloudActivity activity;

	public FolderRenameTask(ExplorerFragment explorer, CloudContext context) {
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
			// Needs four strings from execute, passed on in order; fewer throws inside the try and
			// is shown as a network error.
			folder = folderRequest.renameFolder(params[0], params[1], params[2],
					params[3]);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	@Override
	protected void onPostExecute(Boolean result) {
		if (result) {
			String status = Tools.getStatus(folder);
			// The server answers "moved" for a successful rename; "bad_name" and "duplicated" get
			// their own messages, any other status an internal error.
			if ("moved".equals(status)) {
				Toast.makeText(activity, R.string.folder_renamed, Toast.LENGTH_SHORT).show();
			} else if ("bad_name".equals(status)) {
				Toast.makeText(activity, R.string.bad_name, Toast.LENGTH_SHORT).show();
			} else if ("duplicated".equals(status)) {
				Toast.makeText(activity, R.string.name_duplicated, Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(activity, R.string.internal_error, Toast.LENGTH_SHORT).show();
			}
		} else {
			Toast.makeText(activity, R.string.network_error, Toast.LENGTH_SHORT).show();
		}
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				explorer.refreshCurrentFolder();
			}
		});
	}
}
