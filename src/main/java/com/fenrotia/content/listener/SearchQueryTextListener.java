package com.fenrotia.content.listener;

import android.os.AsyncTask;
import android.widget.SearchView;

import com.fenrotia.content.model.AbstractContent;
import com.fenrotia.content.user.CloudContext;
import com.fenrotia.content.wrapper.SearchWrapper;
import com.fenrotia.fragment.ExplorerFragment;
import com.fenrotia.task.search.SearchTask;

import java.util.List;

/**
 * The Search query text listener.
 *
 */
public class SearchQueryTextListener implements SearchView.OnQueryTextListener{
	
	SearchWrapper wSearch = null;
	ExplorerFragment explorer = null;
	CloudContext context = null;
	List<AbstractContent> contents = null;
	
	/**
	 * Instantiates a new search query text listener.
	 *
	 * @param wSearch - The wrapper of search
	 * @param explorer - The explorer fragment
	 * @param context - The cloudwebcontext
	 * @param contents the contents - The contents of all the current folder
	 */
	public SearchQueryTextListener(SearchWrapper wSearch,  ExplorerFragment explorer, CloudContext context, List<AbstractContent> contents){
		this.wSearch = wSearch;
		this.explorer = explorer;
		this.context = context;
		this.contents = contents;
	}
	
	/**
	 * Cancel last.
	 */
	private void cancelLast(){
		if(wSearch.getSearch() != null)
			wSearch.getSearch().cancel(true);
	}

	/**
	 * Sets the last.
	 *
	 * @param search the new last
	 */
	private void setLast(SearchTask search){
		wSearch.setSearch(search);
	}
	
	/**
	 * Search.
	 *
	 * @param search the search
	 */
	private void search(String search){
		// An empty query starts no task and leaves the last search running untouched.
		if(!"".equals(search)){
			// Only one search is tracked at a time, so the previous task is cancelled before the
			// new one replaces it in the wrapper.
			cancelLast();
			SearchTask lastsearch = searchForContents(search);
			setLast(lastsearch);
		}
	}
	
	/**
	 * Search for contents.
	 *
	 * @param toSearch the to search
	 * @return the search task
	 */
	private SearchTask searchForContents(String toSearch){
		SearchTask search = new SearchTask(explorer, context, contents);
		// The thread pool keeps a new search from queueing behind a cancelled one on AsyncTask's
		// default serial executor.
		search.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, toSearch);
		return search;
	}

	/**
	 * Search on submit
	 */
	@Override
	public boolean onQueryTextSubmit(String query) {
		search(query);
		return true;
	}

	/**
	 * Search on change
	 */
	@Override
	public boolean onQueryTextChange(String newText) {
		// Every text change starts a new search; submit just repeats the current text.
		search(newText);
		return true;
	}
}
