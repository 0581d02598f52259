package com.fenrotia.tools;

import android.util.Patterns;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Helpers shared by the tasks: reading the server's replies, hashing files, checking e-mails.
 */
public class Tools {

	/**
	 * Gets the text of the reply's status element.
	 *
	 * @param document the server's reply
	 * @return the status, or null when the reply has none
	 */
	public static String getStatus(Document document) {
		return getText(document, "status");
	}

	/**
	 * Gets the text of the reply's url element (the link of a new share).
	 *
	 * @param document the server's reply
	 * @return the url, or null when the reply has none
	 */
	public static String getUrl(Document document) {
		return getText(document, "url");
	}

	private static String getText(Document document, String tag) {
		if (document == null) {
			return null;
		}
		NodeList nodes = document.getElementsByTagName(tag);
		return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent();
	}

	/**
	 * Computes the MD5 of a file's bytes.
	 *
	 * @param path the file's path
	 * @return the lowercase hex MD5
	 * @throws IOException when the file can't be read
	 * @throws NoSuchAlgorithmException never on a JVM or Android
	 */
	public static String md5FromFile(String path) throws IOException, NoSuchAlgorithmException {
		MessageDigest md5 = MessageDigest.getInstance("MD5");
		InputStream in = new FileInputStream(path);
		try {
			byte[] buffer = new byte[8192];
			int length;
			while ((length = in.read(buffer)) != -1) {
				md5.update(buffer, 0, length);
			}
		} finally {
			in.close();
		}
		StringBuilder hex = new StringBuilder();
		for (byte b : md5.digest()) {
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}

	/**
	 * Converts a list of strings to an array.
	 *
	 * @param list the list
	 * @return the array, in the list's order
	 */
	public static String[] listToStringArray(List<String> list) {
		return list.toArray(new String[list.size()]);
	}

	/**
	 * Checks an e-mail address's syntax.
	 *
	 * @param email the address
	 * @return true when it is a well-formed address
	 */
	public static boolean isValidEmail(String email) {
		return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
	}
}
