/*
 * Mutable holder for one ContentAdapter reference, read and replaced through a getter and setter.
 */
package com.fenrotia.content.wrapper;

import com.fenrotia.content.ContentAdapter;

public class AdapterWrapper {
	private ContentAdapter adapter;

	public ContentAdapter getAdapter() {
		return adapter;
	}

	public void setAdapter(ContentAdapter adapter) {
		this.adapter = adapter;
	}
}
