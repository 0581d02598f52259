/*
 * Shares a file or a folder with an email address and hands the resulting link to another app.
 * doInBackground picks the request by type and keeps the response in sharing. onPostExecute reads
 * the status from it; on "added" it starts an ACTION_SEND intent carrying the share URL and
 * refreshes the open folder.
 */
package com.fenrotia.task.share;

import android.content.Intent;
import android.os.AsyncTask;
import android.widget.Toast;

import com.fenrotia.CloudActivity;
import com.fenrotia.R;
import com.fenrotia.content.user.CloudContext;
import com.fenrotia.fragment.ExplorerFragment;
import com.fenrotia.request.ShareRequest;
import com.fenrotia.tools.Tools;

import org.w3c.dom.Document;

public class ShareTask extends AsyncTask<String, Void, Integer> {

	private CloudContext context;
	Document sharing = null;
	private ExplorerFragment explorer;
	private CloudActivity activity;

	public ShareTask(ExplorerFragment explorer, CloudContext context) {
		super();
		this.explorer = explorer;
		activity = (CloudActivity) explorer.getActivity();
		this.context = context;
	}

	@Override
	protected Integer doInBackground(String... params) {
		// Params must be type, id and email, in that order.
		String type = params[0];
		String id = params[1];
		String email = params[2];
		try {
			ShareRequest shareRequest = new ShareRequest(context);
			if ("file".equals(type)) {
				sharing = shareRequest.shareFile(id, email);
			} else if ("folder".equals(type)) {
				sharing = shareRequest.shareFolder(id, email);
			}
			// A null sharing, from the request or from a type other than "file" or "folder", gives
			// 0 and sends the user to the login screen.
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
				if ("added".equals(status)) {
					Toast.makeText(activity, R.string.sharing_created, Toast.LENGTH_SHORT).show();
					// Runs at once, being on the UI thread already; the text is the localized
					// message, " : " and the URL from the same response, sent as plain text to an
					// app that accepts it.
					activity.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							// send the url to third app
							Intent sendIntent = new Intent();
							sendIntent.setAction(Intent.ACTION_SEND);
							String msg = activity.getString(R.string.share_sent_to_you) + " : "
									+ Tools.getUrl(sharing);
							sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
							sendIntent.setType("text/plain");
							activity.startActivity(sendIntent);
							explorer.refreshCurrentFolder();
						}
					});
				} else if ("already_existing".equals(status)) {
					Toast.makeText(activity, R.string.sharing_existing, Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(activity, R.string.sharing_not_created, Toast.LENGTH_SHORT).show();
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
