package com.fenrotia.content.model;

/**
 * One share of a file or folder: the server's share id and the e-mail it was sent to.
 */
public class Share {

	private String id;
	private String email;

	/**
	 * Instantiates a new share.
	 *
	 * @param id the share id
	 * @param email the e-mail, "" for an anonymous share
	 */
	public Share(String id, String email) {
		this.id = id;
		this.email = email;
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
	 * Gets the email.
	 *
	 * @return the email
	 */
	public String getEmail() {
		return email;
	}
}
