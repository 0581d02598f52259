/*
 * Stand-in for the user's cloud server, which can't be had here. It keeps one account's folders,
 * files, uploaded chunks and shares in memory and answers the API that the app's request classes
 * (src/main/java/com/fenrotia/request) speak, computing every reply from what it stores. JDK only.
 *
 * Run: java stubs/server/com/fenrotia/stub/CloudServerStub.java <port> <user> <password> [folder]
 */
package com.fenrotia.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/** Stand-in cloud server: one account, kept in memory. */
public class CloudServerStub {

	private static final Pattern TOKEN_FIELD = Pattern.compile("(\\w+)=\"([^\"]*)\"");
	private static final List<String> MUSIC = List.of("mp3", "ogg", "wav", "flac", "m4a", "aac");
	private static final List<String> VIDEO = List.of("mp4", "avi", "mkv", "3gp", "webm", "mov");
	private static final List<String> PICTURE = List.of("jpg", "jpeg", "png", "gif", "bmp", "webp");
	private static final List<String> DOCUMENT = List.of("txt", "doc", "docx", "odt", "rtf");

	/** A folder or a file; the root folder has id 0. */
	private static class Item {
		String id;
		String name;
		String parentId;
		long date;
		int version = 1;
		byte[] bytes;
	}

	private static class Share {
		String id;
		String email;
		String itemId;
	}

	private final HttpServer server;
	private final String user;
	private final String password;
	private final Map<String, Item> folders = new LinkedHashMap<>();
	private final Map<String, Item> files = new LinkedHashMap<>();
	private final Map<String, byte[]> chunks = new HashMap<>();
	private final List<Share> shares = new ArrayList<>();
	private final Map<String, Integer> served = new HashMap<>();
	private int nextId = 1;

	/**
	 * Opens the server on 127.0.0.1.
	 *
	 * @param port the port, 0 for a free one
	 */
	public CloudServerStub(int port, String user, String password) throws IOException {
		this.user = user;
		this.password = password;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/** How many requests to a path (such as /api/files/get) were answered with 200. */
	public synchronized int served(String path) {
		return served.getOrDefault(path, 0);
	}

	/** Adds a folder to the account; gives its id. */
	public synchronized String addFolder(String parentId, String name, long date) {
		Item folder = item(name, parentId, date);
		folders.put(folder.id, folder);
		return folder.id;
	}

	/** Adds a file to the account; gives its id. */
	public synchronized String addFile(String folderId, String name, byte[] bytes, long date) {
		Item file = item(name, folderId, date);
		file.bytes = bytes;
		files.put(file.id, file);
		return file.id;
	}

	/** Loads a local folder's files into a folder of the account, sub-folders as folders. */
	public void load(File dir, String folderId) throws IOException {
		File[] children = dir.listFiles();
		if (children == null) {
			return;
		}
		for (File child : children) {
			if (child.isDirectory()) {
				load(child, addFolder(folderId, child.getName(), child.lastModified() / 1000));
			} else {
				addFile(folderId, child.getName(), Files.readAllBytes(child.toPath()), child.lastModified() / 1000);
			}
		}
	}

	public static void main(String[] args) throws IOException {
		if (args.length < 3) {
			System.err.println("usage: CloudServerStub <port> <user> <password> [folder]");
			System.exit(2);
		}
		CloudServerStub stub = new CloudServerStub(Integer.parseInt(args[0]), args[1], args[2]);
		if (args.length > 3) {
			stub.load(new File(args[3]), "0");
		}
		stub.start();
		System.out.println("cloud server stand-in on http://127.0.0.1:" + stub.getPort());
	}

	private Item item(String name, String parentId, long date) {
		Item item = new Item();
		item.id = String.valueOf(nextId++);
		item.name = name;
		item.parentId = parentId;
		item.date = date;
		return item;
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		int code = 200;
		byte[] reply;
		String type = "text/xml; charset=utf-8";
		try {
			Map<String, String> params = new HashMap<>();
			parseForm(exchange.getRequestURI().getRawQuery(), params);
			byte[] body = exchange.getRequestBody().readAllBytes();
			String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
			if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) {
				parseForm(new String(body, StandardCharsets.ISO_8859_1), params);
			}
			synchronized (this) {
				if (!authorized(exchange.getRequestHeaders().getFirst("x-wsse"))) {
					code = 401;
					reply = new byte[0];
				} else if (path.equals("/api/files/get")) {
					Item file = files.get(params.get("file_id"));
					if (file == null) {
						code = 404;
						reply = new byte[0];
					} else {
						reply = file.bytes;
						type = "application/octet-stream";
					}
				} else if (path.equals("/api/files/get_preview")) {
					reply = preview(files.get(params.get("file_id")), params.get("size"));
					code = reply == null ? 404 : 200;
					reply = reply == null ? new byte[0] : reply;
					type = "application/octet-stream";
				} else if (path.equals("/api/files/put_chunck")) {
					String id = "c" + nextId++;
					chunks.put(id, multipartFile(body, contentType));
					reply = xml("<id>" + id + "</id>");
				} else {
					String answer = answer(path, params);
					code = answer == null ? 404 : 200;
					reply = answer == null ? new byte[0] : xml(answer);
				}
				if (code == 200) {
					served.merge(path, 1, Integer::sum);
				}
			}
		} catch (RuntimeException e) {
			code = 500;
			reply = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
		}
		System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + code);
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.getResponseHeaders().set("Connection", "close");
		exchange.sendResponseHeaders(code, reply.length == 0 ? -1 : reply.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(reply);
		}
	}

	/** The XML body of an API call's reply, or null for an unknown path or folder. */
	private String answer(String path, Map<String, String> p) {
		switch (path) {
		case "/api/sync/get_content_by_id":
			return listing(p.get("folder_id"));
		case "/api/sync/get_content_by_path":
			return listing(folderByPath(p.get("folder_path")));
		case "/api/files/add":
			return addUploadedFile(p);
		case "/api/files/move":
			return move(files, p.get("file_id"), p.get("name"), p.get("folder_id"));
		case "/api/folders/move":
			return move(folders, p.get("folder_id"), p.get("name"), p.get("parent_id"));
		case "/api/files/delete":
			return delete(p.get("file_id"));
		case "/api/folders/delete":
			return delete(p.get("folder_id"));
		case "/api/folders/add": {
			String status = nameStatus(folders, p.get("name"), p.get("parent_id"), null);
			if (status != null) {
				return status;
			}
			return "<status>created</status><id>" + addFolder(p.get("parent_id"), p.get("name"), number(p.get("date")))
					+ "</id>";
		}
		case "/api/search/query": {
			StringBuilder out = new StringBuilder();
			String text = p.getOrDefault("search", "").toLowerCase(Locale.ROOT);
			for (Item file : files.values()) {
				if (file.name.toLowerCase(Locale.ROOT).contains(text)) {
					out.append(fileXml(file));
				}
			}
			return out.toString();
		}
		case "/api/shares/add":
			return addShare(p);
		case "/api/shares/delete":
			for (String id : p.getOrDefault("share_ids", "").split(",")) {
				shares.removeIf(share -> {
					boolean match = share.id.equals(id.trim());
					if (match) {
						touch(share.itemId);
					}
					return match;
				});
			}
			return "<status>deleted</status>";
		default:
			return null;
		}
	}

	private String listing(String folderId) {
		if (folderId == null || !(folderId.equals("0") || folders.containsKey(folderId))) {
			return null;
		}
		long total = 0;
		for (Item file : files.values()) {
			total += file.bytes.length;
		}
		StringBuilder out = new StringBuilder("<total_space>" + total + "</total_space>");
		for (Item folder : folders.values()) {
			if (folder.parentId.equals(folderId)) {
				out.append("<folders>").append(common(folder)).append("<parent_id>").append(folder.parentId)
						.append("</parent_id>").append(sharesXml(folder.id)).append("</folders>");
			}
		}
		for (Item file : files.values()) {
			if (file.parentId.equals(folderId)) {
				out.append(fileXml(file));
			}
		}
		return out.toString();
	}

	private String folderByPath(String path) {
		String id = "0";
		for (String segment : (path == null ? "" : path).split("/")) {
			if (segment.isEmpty()) {
				continue;
			}
			String found = null;
			for (Item folder : folders.values()) {
				if (folder.parentId.equals(id) && folder.name.equals(segment)) {
					found = folder.id;
				}
			}
			if (found == null) {
				return null;
			}
			id = found;
		}
		return id;
	}

	private String addUploadedFile(Map<String, String> p) {
		String folderId = p.get("folder_id");
		String status = nameStatus(files, p.get("name"), folderId, null);
		if (status != null) {
			return status;
		}
		ByteArrayOutputStream joined = new ByteArrayOutputStream();
		for (String id : p.getOrDefault("chunck_ids", "").split(",")) {
			byte[] chunk = chunks.get(id.trim());
			if (chunk == null) {
				return "<status>bad_chunck</status>";
			}
			joined.writeBytes(chunk);
		}
		byte[] bytes = joined.toByteArray();
		if (!md5(bytes).equalsIgnoreCase(p.getOrDefault("hash", ""))) {
			return "<status>bad_hash</status>";
		}
		for (String id : p.get("chunck_ids").split(",")) {
			chunks.remove(id.trim());
		}
		return "<status>created</status><id>" + addFile(folderId, p.get("name"), bytes, number(p.get("date"))) + "</id>";
	}

	private String move(Map<String, Item> items, String id, String name, String parentId) {
		Item item = items.get(id);
		if (item == null) {
			return "<status>not_found</status>";
		}
		String status = nameStatus(items, name, parentId, id);
		if (status != null) {
			return status;
		}
		item.name = name;
		item.parentId = parentId;
		item.version++;
		return "<status>moved</status>";
	}

	private String delete(String id) {
		if (files.remove(id) == null) {
			if (folders.remove(id) == null) {
				return "<status>not_found</status>";
			}
			for (Item child : new ArrayList<>(folders.values())) {
				if (child.parentId.equals(id)) {
					delete(child.id);
				}
			}
			for (Item child : new ArrayList<>(files.values())) {
				if (child.parentId.equals(id)) {
					delete(child.id);
				}
			}
		}
		shares.removeIf(share -> share.itemId.equals(id));
		return "<status>deleted</status>";
	}

	private String addShare(Map<String, String> p) {
		String itemId = p.containsKey("file_id") ? p.get("file_id") : p.get("folder_id");
		Item item = p.containsKey("file_id") ? files.get(itemId) : folders.get(itemId);
		if (item == null) {
			return "<status>not_found</status>";
		}
		String email = p.getOrDefault("email", "");
		for (Share share : shares) {
			if (share.itemId.equals(itemId) && share.email.equalsIgnoreCase(email)) {
				return "<status>already_existing</status>";
			}
		}
		Share share = new Share();
		share.id = "s" + nextId++;
		share.email = email;
		share.itemId = itemId;
		shares.add(share);
		item.version++;
		String url = "http://127.0.0.1:" + getPort() + "/share/" + UUID.randomUUID();
		return "<status>added</status><url>" + url + "</url>";
	}

	/** bad_name or duplicated as a reply, or null when the name may be used in that folder. */
	private String nameStatus(Map<String, Item> items, String name, String parentId, String self) {
		if (name == null || name.isEmpty() || name.contains("/")) {
			return "<status>bad_name</status>";
		}
		for (Item other : items.values()) {
			if (other.parentId.equals(parentId) && other.name.equals(name) && !other.id.equals(self)) {
				return "<status>duplicated</status>";
			}
		}
		return null;
	}

	private void touch(String itemId) {
		Item item = files.containsKey(itemId) ? files.get(itemId) : folders.get(itemId);
		if (item != null) {
			item.version++;
		}
	}

	private String fileXml(Item file) {
		String ext = extension(file.name);
		boolean picture = PICTURE.contains(ext);
		return "<files>" + common(file) + "<size>" + file.bytes.length + "</size><folder_id>" + file.parentId
				+ "</folder_id><has_preview>" + flag(ext.equals("pdf") || DOCUMENT.contains(ext))
				+ "</has_preview><is_music>" + flag(MUSIC.contains(ext)) + "</is_music><is_video>"
				+ flag(VIDEO.contains(ext)) + "</is_video><is_picture>" + flag(picture) + "</is_picture>"
				+ sharesXml(file.id) + "</files>";
	}

	private String common(Item item) {
		return "<id>" + item.id + "</id><name>" + escape(item.name) + "</name><date>" + item.date + "</date><version>"
				+ item.version + "</version>";
	}

	private String sharesXml(String itemId) {
		StringBuilder out = new StringBuilder();
		for (Share share : shares) {
			if (share.itemId.equals(itemId)) {
				out.append("<shares><id>").append(share.id).append("</id><email>").append(escape(share.email))
						.append("</email></shares>");
			}
		}
		return out.toString();
	}

	/** A picture's image (scaled to the width asked), a PDF itself, a document as a one-page PDF. */
	private byte[] preview(Item file, String size) {
		if (file == null) {
			return null;
		}
		String ext = extension(file.name);
		if (ext.equals("pdf")) {
			return file.bytes;
		}
		if (DOCUMENT.contains(ext)) {
			String text = ext.equals("txt") ? new String(file.bytes, StandardCharsets.UTF_8).split("\n")[0] : file.name;
			return pdf(text.replaceAll("[^ -~]", "?"));
		}
		if (!PICTURE.contains(ext)) {
			return null;
		}
		try {
			BufferedImage image = ImageIO.read(new ByteArrayInputStream(file.bytes));
			if (image == null || size == null || Integer.parseInt(size) >= image.getWidth()) {
				return file.bytes;
			}
			int width = Integer.parseInt(size);
			int height = Math.max(1, image.getHeight() * width / image.getWidth());
			BufferedImage scaled = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
			scaled.getGraphics().drawImage(image.getScaledInstance(width, height, Image.SCALE_SMOOTH), 0, 0, null);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(scaled, "png", out);
			return out.toByteArray();
		} catch (IOException | NumberFormatException e) {
			return file.bytes;
		}
	}

	/** A one-page PDF showing one line of text. */
	private static byte[] pdf(String text) {
		String content = "BT /F1 14 Tf 40 780 Td (" + text.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")
				+ ") Tj ET";
		String[] objects = { "<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
				"<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
				"<< /Length " + content.length() + " >>\nstream\n" + content + "\nendstream",
				"<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>" };
		StringBuilder out = new StringBuilder("%PDF-1.4\n");
		StringBuilder xref = new StringBuilder("xref\n0 6\n0000000000 65535 f \n");
		for (int i = 0; i < objects.length; i++) {
			xref.append(String.format("%010d 00000 n \n", out.length()));
			out.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
		}
		int start = out.length();
		out.append(xref).append("trailer\n<< /Size 6 /Root 1 0 R >>\nstartxref\n").append(start).append("\n%%EOF\n");
		return out.toString().getBytes(StandardCharsets.ISO_8859_1);
	}

	private boolean authorized(String header) {
		if (header == null) {
			return false;
		}
		Map<String, String> fields = new HashMap<>();
		Matcher m = TOKEN_FIELD.matcher(header);
		while (m.find()) {
			fields.put(m.group(1), m.group(2));
		}
		String seed = fields.get("Nonce") + fields.get("Created") + password;
		return user.equals(fields.get("Username"))
				&& hex("SHA-1", seed.getBytes(StandardCharsets.ISO_8859_1)).equals(fields.get("PasswordDigest"));
	}

	/** The first part's content of a multipart body. */
	private static byte[] multipartFile(byte[] body, String contentType) {
		String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", "");
		String text = new String(body, StandardCharsets.ISO_8859_1);
		int start = text.indexOf("\r\n\r\n", text.indexOf(boundary)) + 4;
		int end = text.indexOf("\r\n" + boundary, start);
		return text.substring(start, end).getBytes(StandardCharsets.ISO_8859_1);
	}

	private static void parseForm(String form, Map<String, String> params) {
		if (form == null || form.isEmpty()) {
			return;
		}
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
	}

	private static byte[] xml(String inner) {
		return ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><response>" + inner + "</response>")
				.getBytes(StandardCharsets.UTF_8);
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static String flag(boolean value) {
		return value ? "1" : "0";
	}

	private static long number(String text) {
		try {
			return Long.parseLong(text);
		} catch (NumberFormatException e) {
			return System.currentTimeMillis() / 1000;
		}
	}

	private static String extension(String name) {
		int dot = name.lastIndexOf('.');
		return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
	}

	private static String md5(byte[] bytes) {
		return hex("MD5", bytes);
	}

	private static String hex(String algorithm, byte[] bytes) {
		try {
			StringBuilder out = new StringBuilder();
			for (byte b : MessageDigest.getInstance(algorithm).digest(bytes)) {
				out.append(String.format("%02x", b));
			}
			return out.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
