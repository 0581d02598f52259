package com.fenrotia.content.model;

import com.fenrotia.R;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The Class for folder model.
 *
 */
public class FolderContent extends AbstractContent {

	private String parentId;

	/**
	 * Parse the document to get the properties
	 *
	 * @param childs the child nodes to get properties
	 */
	public FolderContent(NodeList childs){
		// Same rules as for files: unknown names are skipped, later elements overwrite, shares
		// accumulate, and a non-numeric date throws NumberFormatException.
		for(int t=0; t < childs.getLength(); t++){
			Node child = childs.item(t);
			String name = child.getNodeName();
			if("name".equals(name))
				setName(child.getTextContent());
			if("id".equals(name))
				setId(child.getTextContent());
			if("date".equals(name))
				setDate(Long.parseLong(child.getTextContent()));
			if("version".equals(name))
				setCurrentVersion(child.getTextContent());
			if("parent_id".equals(name))
				setParentId(child.getTextContent());
            if("shares".equals(name))
                addShare(child);
		}
	}

    /**
     * Gets the array of action.
     *
     * @return the array of action
     */
    public int getArrayOfAction() {
        // A folder with at least one share gets the menu that includes share actions.
        if(getShares().size() == 0)
            return R.array.long_click_folder_array;
        else
            return R.array.long_click_folder_array_with_share;
    }

    /**
     * Gets the parent id.
     *
     * @return the parent id
     */
	public String getParentId() {
		return parentId;
	}

	/**
	 * Sets the parent id.
	 *
	 * @param parentId the new parent id
	 */
	public void setParentId(String parentId) {
		this.parentId = parentId;
	}
}
