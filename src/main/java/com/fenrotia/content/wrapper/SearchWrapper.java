/*
 * Mutable holder for one SearchTask reference, read and replaced through a getter and setter.
 */
package com.fenrotia.content.wrapper;

import com.fenrotia.task.search.SearchTask;

public class SearchWrapper {
	private SearchTask search;

	public SearchTask getSearch() {
		return search;
	}

	public void setSearch(SearchTask search) {
		this.search = search;
	}
}
