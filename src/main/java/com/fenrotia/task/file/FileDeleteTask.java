/*
 * Deletes a remote file off the UI thread through FileRequest and keeps the server's reply
 * document. On completion it shows a toast chosen by the reply's status and then refreshes the
 * explorer's current folder. Any exception in the request makes doInBackground return false, which
 * is shown as a network error. A reply whose status is anything other than "deleted" is shown as
 * an internal error.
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

public class FileDeleteTask extends AsyncTask<String, Integer, Boolean> {
	private Document file;
	private ExplorerFragment explorer;
	private CloudActivity activity;
	private CloudContext context;
	
	public FileDeleteTask(ExplorerFragment explorer, CloudContext context) {
		this.context = context;
		this.explorer = explorer;
		// The activity is taken from the fragment when the task is built, so the fragment must
		// already be attached to a CloudActivity.
		this.activity = (CloudActivity) explorer.getActivity();
	}
	
	@SuppressLint("DefaultLocale")
	@Override
	protected Boolean doInBackground(String... params) {
		FileRequest fileRequest = new FileRequest(context);
		try {
			// Both params are passed to deleteFile as they stand; with fewer than two, the index
			// exception is caught and the task reports a network error.
			file = fileRequest.deleteFile(params[0], params[1]);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	@Override
	protected void onPostExecute(Boolean result) {
		if (result) {
			String status = Tools.getStatus(file);
			if ("deleted".equals(status)) {
				Toast.makeText(activity, R.string.file_deleted, Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(activity, R.string.internal_error, Toast.LENGTH_SHORT).show();
			}
		} else {
			Toast.makeText(activity, R.string.network_error, Toast.LENGTH_SHORT).show();
		}
		// The folder is refreshed in every outcome, including failures, so the list reflects
		// whatever the server now holds.
		activity.runOnUiThread(new Runnable() {
		    public void run() {
		    	explorer.refreshCurrentFolder();
		    }
		});
	}
}
