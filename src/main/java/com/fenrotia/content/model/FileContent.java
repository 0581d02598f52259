package com.fenrotia.content.model;

import android.graphics.Bitmap;

import com.fenrotia.R;
import com.fenrotia.tools.FileUtils;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Model of file context
 *
 */
public class FileContent extends AbstractContent{

	private Long size;
	/**
	 * The flags default to false, so a missing element reads as "no".
	 */
	private Boolean hasPreview = false;
	private Boolean isMusic = false;
	private Boolean isVideo = false;
	private Boolean isPicture = false;
	private String folderId;
	private Bitmap picture = null;
	
	/**
	 * Parse the document to get the properties
	 *
	 * @param childs the child nodes to get properties
	 */
	public FileContent(NodeList childs){
		// One pass over the child elements. Unknown names are ignored, a repeated element
		// overwrites the earlier value, and shares accumulate.
		for(int t=0; t < childs.getLength(); t++){
			Node child = childs.item(t);
			String name = child.getNodeName();
			if("name".equals(name))
				setName(child.getTextContent());
			if("date".equals(name))
				setDate(Long.parseLong(child.getTextContent()));
			if("id".equals(name))
				setId(child.getTextContent());
			if("size".equals(name))
				setSize(Long.parseLong(child.getTextContent()));
			if("has_preview".equals(name))
				setHasPreview("1".equals(child.getTextContent()));
			if("is_music".equals(name))
				setIsMusic("1".equals(child.getTextContent()));
			if("version".equals(name))
				setCurrentVersion(child.getTextContent());
			if("is_video".equals(name))
				setIsVideo("1".equals(child.getTextContent()));
			if("is_picture".equals(name))
				setIsPicture("1".equals(child.getTextContent()));
			if("folder_id".equals(name))
				setFolderId(child.getTextContent());
            if("shares".equals(name))
                addShare(child);
		}
	}
	
	/**
	 * Gets the picture.
	 *
	 * @return the picture
	 */
	public Bitmap getPicture() {
		return picture;
	}

	/**
	 * Sets the picture.
	 *
	 * @param picture the new picture
	 */
	public void setPicture(Bitmap picture) {
		this.picture = picture;
	}

	/**
	 * Gets the checks if is picture.
	 *
	 * @return the checks if is picture
	 */
	public Boolean getIsPicture() {
		return isPicture;
	}

	/**
	 * Sets the checks if is picture.
	 *
	 * @param isPicture the new checks if is picture
	 */
	public void setIsPicture(Boolean isPicture) {
		this.isPicture = isPicture;
	}

	/**
	 * Gets the checks if is video.
	 *
	 * @return the checks if is video
	 */
	public Boolean getIsVideo() {
		return isVideo;
	}

	/**
	 * Sets the checks if is video.
	 *
	 * @param isVideo the new checks if is video
	 */
	public void setIsVideo(Boolean isVideo) {
		this.isVideo = isVideo;
	}

	/**
	 * Gets the array of action.
	 *
	 * @return the array of action
	 */
	public int getArrayOfAction() {
		// Picks one of four long-click menus by two tests: whether any share exists, and whether a
		// preview (also for PDF) is available.
		if(getShares().size() == 0)
			return (getHasPreview()) ? R.array.long_click_file_array : R.array.long_click_file_array_no_pdf;
		else
			return (getHasPreview()) ? R.array.long_click_file_array_with_shares : R.array.long_click_file_array_with_shares_no_pdf;
	}

	/**
	 * Gets the checks if is music.
	 *
	 * @return the checks if is music
	 */
	public Boolean getIsMusic() {
		return isMusic;
	}

	/**
	 * Sets the checks if is music.
	 *
	 * @param isMusic the new checks if is music
	 */
	public void setIsMusic(Boolean isMusic) {
		this.isMusic = isMusic;
	}

	/**
	 * Gets the checks for preview (also for pdf)
	 *
	 * @return the checks for preview
	 */
	public Boolean getHasPreview() {
		return hasPreview;
	}

	/**
	 * Sets the checks for preview (also for pdf).
	 *
	 * @param hasPreview the new checks for preview
	 */
	public void setHasPreview(Boolean hasPreview) {
		this.hasPreview = hasPreview;
	}

	/**
	 * Gets the folder id for the current folder the file.
	 *
	 * @return the folder id
	 */
	public String getFolderId() {
		return folderId;
	}

	/**
	 * Sets the folder id for the current folder the file.
	 *
	 * @param folderId the new folder id
	 */
	public void setFolderId(String folderId) {
		this.folderId = folderId;
	}

	/**
	 * Gets the size.
	 *
	 * @return the size
	 */
	public Long getSize() {
		return size;
	}

	/**
	 * Sets the size.
	 *
	 * @param size the new size
	 */
	public void setSize(Long size) {
		this.size = size;
	}
	
	/**
	 * Gets the size text.
	 *
	 * @return the size text
	 */
	public String getSizeText(){
		// Size is null when no size element was parsed, and an empty text is shown then.
		return (size != null) ? 
			FileUtils.getReadableFileSize(size) 
		: "";
	}
}
