package com.fenrotia.content.model;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The Class abstract content for a File and Folder (because they have common properties)
 *
 */
public abstract class AbstractContent {
	
	/**
	 * Fields shared by files and folders, filled by the subclasses' XML constructors; any field
	 * without an element stays null.
	 */
	private Long date;
	/**
	 * Never null: starts empty and only grows through addShare.
	 */
	private List<Share> shares = new ArrayList<Share>();
	private String currentVersion;
	private String id;
	private String name;

	/**
	 * Gets the date.
	 *
	 * @return the date
	 */
	public Long getDate() {
		return date;
	}
	
	/**
	 * Sets the date.
	 *
	 * @param date the new date
	 */
	public void setDate(Long date) {
		this.date = date;
	}

    /**
     * Gets the shares.
     *
     * @return the shares
     */
    public List<Share> getShares() {
		// Returns the live list, so a caller's changes affect this content.
		return shares;
	}

	/**
	 * Gets the current version.
	 *
	 * @return the current version
	 */
	public String getCurrentVersion() {
		return currentVersion;
	}

	/**
	 * Sets the current version.
	 *
	 * @param currentVersion the new current version
	 */
	public void setCurrentVersion(String currentVersion) {
		this.currentVersion = currentVersion;
	}

	/**
	 * Gets the id.
	 *
	 * @return the id
	 */
	public String getId() {
		return id;
	}

	/**
	 * Sets the id.
	 *
	 * @param id the new id
	 */
	public void setId(String id) {
		this.id = id;
	}

	/**
	 * Gets the name.
	 *
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * Sets the name.
	 *
	 * @param name the new name
	 */
	public void setName(String name) {
		this.name = name;
	}

    /**
     * Add a share to the content
     *
     * @param node the new share
     */
    public void addShare(Node node) {
        // A share node with no children is ignored. Otherwise one Share is always added, with ""
        // for a missing id or email.
        NodeList nodes = node.getChildNodes();
        if(nodes.getLength() == 0)
            return;
        String id = "";
        String email = "";
        for(int t=0; t < nodes.getLength(); t++) {
            Node child = nodes.item(t);
            String name = child.getNodeName();
            // If id or email appears more than once, the last one wins.
            if("id".equals(name))
                id = child.getTextContent();
            if("email".equals(name))
                email = child.getTextContent();
        }
        this.shares.add(new Share(id, email));
    }
}
