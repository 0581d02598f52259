/*
 * Removes several shares in one request and reports the outcome. The constructor takes the share
 * ids; doInBackground joins them into one string, sends it and returns 1 for a response, 0 for
 * none or -1 for an exception. onPostExecute shows a toast for each case, reloads the folder on
 * success, and prompts a login or shows the network-error view otherwise.
 */
package com.fenrotia.task.share;

import android.os.AsyncTask;
import android.widget.Toast;

import com.fenrotia.CloudActivity;
import com.fenrotia.R;
import com.fenrotia.content.user.CloudContext;
import com.fenrotia.fragment.ExplorerFragment;
import com.fenrotia.request.ShareRequest;
import com.fenrotia.tools.Tools;

import java.util.Arrays;
import java.util.List;

import org.w3c.dom.Document;

public class UnshareTask extends AsyncTask<String, Void, Integer> {

	private CloudContext context;
	Document sharing = null;
	private ExplorerFragment explorer;
	private CloudActivity activity;
	private List<String> shareToDelete;

	public UnshareTask(ExplorerFragment explorer, CloudContext context, List<String> shareToDelete) {
		super();
		this.explorer = explorer;
		activity = (CloudActivity) explorer.getActivity();
		this.context = context;
		this.shareToDelete = shareToDelete;
	}

	@Override
	protected Integer doInBackground(String... params) {
		try {
			// Arrays.toString gives "[12, 34]" for elements 12 and 34; the substring strips the
			// brackets, leaving "12, 34" for unshareById. An empty list gives "[]" and so an empty
			// string.
			String list = Arrays.toString(Tools.listToStringArray(shareToDelete));
			list = list.substring(1, list.length() - 1);
			ShareRequest shareRequest = new ShareRequest(context);
			sharing = shareRequest.unshareById(list);
			return sharing != null ? 1 : 0;
		} catch (Exception e) {
			return -1;
		}
	}

	@Override
	protected void onPostExecute(Integer result) {
		if (result == 1) {
			try {
				String status = Tools.getStatus(sharing);
				// Only "deleted" reloads the folder; any other status leaves the view as is with a
				// failure toast.
				if ("deleted".equals(status)) {
					Toast.makeText(activity, R.string.sharing_deleted, Toast.LENGTH_SHORT).show();
					activity.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							explorer.refreshCurrentFolder();
						}
					});
				} else {
					Toast.makeText(activity, R.string.sharing_not_deleted, Toast.LENGTH_SHORT).show();
				}
			} catch (Exception e) {
				Toast.makeText(activity, R.string.internal_error, Toast.LENGTH_SHORT).show();
			}
		} else if (result == 0) {
			Toast.makeText(activity, R.string.incorrect_user, Toast.LENGTH_SHORT).show();
			activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					activity.startLoginActivity();
				}
			});
		} else if (result == -1) {
			activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					explorer.displayErrorNetwork(null);
				}
			});
		}
	}
}
