package com.fenrotia.menu;

/**
 * One entry of the navigation drawer.
 */
public class FenroTiaMenuItem {

	private String title;
	private int icon;

	/**
	 * Instantiates a new menu item.
	 *
	 * @param title the text shown
	 * @param icon the drawable resource shown before it
	 */
	public FenroTiaMenuItem(String title, int icon) {
		this.title = title;
		this.icon = icon;
	}

	/**
	 * Gets the title.
	 *
	 * @return the title
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * Gets the icon.
	 *
	 * @return the icon's drawable resource
	 */
	public int getIcon() {
		return icon;
	}
}
