package com.fenrotia.content.listener;

import android.view.MenuItem;

import com.fenrotia.Configuration;
import com.fenrotia.content.wrapper.SearchWrapper;
import com.fenrotia.fragment.ExplorerFragment;

import java.util.Map;

/**
 * The Class search action listener when it is collapse.
 * 
 *
 */
public class SearchActionExpandListener implements MenuItem.OnActionExpandListener{
	
	SearchWrapper wSearch = null;
	Map<String, String> commonValues = null;
	ExplorerFragment explorer = null;
	MenuItem sort = null;
	
	/**
	 * Instantiates a new search action expand listener
	 *
	 * @param wSearch - The search runnable wrapper
	 * @param commonValues - Common Values 
	 * @param explorer - The fragment
	 * @param sort - The sort action
	 */
	public SearchActionExpandListener(SearchWrapper wSearch, Map<String, String> commonValues, ExplorerFragment explorer, MenuItem sort){
		this.wSearch = wSearch;
		this.commonValues = commonValues;
		this.explorer = explorer;
		this.sort = sort;
	}

	/**
	 * Disable the sort action.
	 *
	 * @param item the item
	 */
	@Override
	public boolean onMenuItemActionExpand(MenuItem item) {
		// The shared map records the search view as open with "1"; collapsing resets it to "0".
		commonValues.put(Configuration.SEARCH_VIEW_EXPANDED, "1");
		// Sort is hidden only while the search view is open and is shown again on collapse.
		this.sort.setVisible(false);
		return true;
	}

	/**
	 * Get the contents for the current folder when the search is collapsed.
	 * 
	 * @param item the item
	 */
	@Override
	public boolean onMenuItemActionCollapse(MenuItem item) {
		commonValues.put(Configuration.SEARCH_VIEW_EXPANDED, "0");
		this.sort.setVisible(true);
		// Stop any search still in flight before the current folder's contents are reloaded below.
		if(wSearch.getSearch() != null)
			wSearch.getSearch().cancel(true);
		// Reloads the folder id held in the shared map; returning true lets the action view
		// collapse.
		explorer.getContentByFolderId(commonValues.get(Configuration.CURRENT_FOLDER_ID));
		return true;
	}

}
