/*
 * Creates a folder on the server off the UI thread and reports the outcome as a toast.
 * doInBackground sends the request and keeps the response document in the folder field.
 * onPostExecute, which AsyncTask runs later on the UI thread, reads the status from that document,
 * picks a message, then reloads the explorer's open folder on every path.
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

public class FolderCreateTask extends AsyncTask<String, Integer, Boolean> {

	private Document folder;
	private CloudContext context;
	private ExplorerFragment explorer;
	private CloudActivity activity;

	public FolderCreateTask(ExplorerFragment explorer, CloudContext context) {
		super();
		this.context = context;
		this.explorer = explorer;
		// The activity is taken once, here, so the task must be built while the fragment is
		// attached; every toast uses it.
		activity = (CloudActivity) explorer.getActivity();
	}

	@Override
	@SuppressLint("DefaultLocale")
	protected Boolean doInBackground(String... params) {
		FolderRequest folderRequest = new FolderRequest(context);
		try {
			// Unix time in whole seconds as a decimal string: 1234567 ms becomes "1234".
			String ts = Long.toString(System.currentTimeMillis() / 1000);
			folder = folderRequest.addFolder(params[0], params[1], ts);
			return true;
		} catch (Exception e) {
			// Any exception, including fewer than two params, gives false and shows a network
			// error.
			return false;
		}
	}

	@Override
	protected void onPostExecute(Boolean result) {
		if (result) {
			String status = Tools.getStatus(folder);
			if ("created".equals(status)) {
				Toast.makeText(activity, R.string.folder_created, Toast.LENGTH_SHORT).show();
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
