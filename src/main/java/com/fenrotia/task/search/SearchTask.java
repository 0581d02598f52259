/*
 * Runs a text search on the server and replaces the explorer's list contents with the matching
 * files. doInBackground stores the response document and returns a code: 1 for a document, 0 for
 * none, -1 for an exception. onPostExecute turns 1 into list items and a redraw, 0 into a login
 * prompt and -1 into the explorer's network-error view.
 */
package com.fenrotia.task.search;

import android.os.AsyncTask;
import android.widget.Toast;

import com.fenrotia.CloudActivity;
import com.fenrotia.R;
import com.fenrotia.content.model.AbstractContent;
import com.fenrotia.content.model.FileContent;
import com.fenrotia.content.user.CloudContext;
import com.fenrotia.fragment.ExplorerFragment;
import com.fenrotia.request.SearchRequest;

import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class SearchTask extends AsyncTask<String, Void, Integer> {

	private String toSearch = "";
	/**
	 * The explorer's own list, passed in; this task clears and refills it on the UI thread.
	 */
	private List<AbstractContent> items;
	private ExplorerFragment explorer;
	private CloudActivity activity;
	private CloudContext context;
	// All result from the webservice
	private Document contents = null;

	public SearchTask(ExplorerFragment explorer, CloudContext context, List<AbstractContent> items) {
		super();
		this.explorer = explorer;
		activity = (CloudActivity) explorer.getActivity();
		this.items = items;
		this.context = context;
	}

	@Override
	protected Integer doInBackground(String... params) {
		toSearch = params[0];
		try {
			contents = new SearchRequest(context).searchByString(toSearch);
			// A null document without an exception counts as a rejected user.
			return contents != null ? 1 : 0;
		} catch (Exception e) {
			return -1;
		}
	}

	@Override
	protected void onPostExecute(Integer result) {
		// An explorer that is gone (the activity closed, or a new sign-in replaced it) shows nothing.
		if (!explorer.isAdded()) {
			return;
		}
		if (result == 1) {
			items.clear();
			// Each "files" element becomes one FileContent built from its child nodes; an element
			// with no children is skipped, so the list can end shorter than the node count, or
			// empty.
			NodeList nodesFile = contents.getElementsByTagName("files");
			for (int i = 0; i < nodesFile.getLength(); i++) {
				NodeList childs = nodesFile.item(i).getChildNodes();
				if (childs.getLength() > 0) {
					items.add(new FileContent(childs));
				}
			}
			explorer.getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					explorer.updateListView(true);
				}
			});
			return;
		}
		if (result == 0) {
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
					// Retry lists the open folder.
					explorer.displayErrorNetwork(null);
				}
			});
		}
	}
}
