/*
 * Holds app-wide constants: request codes, API endpoint paths, folders under external storage, a
 * cache size threshold, and keys for notifications, view state, intent extras and a request
 * header.
 */
package com.fenrotia;

public class Configuration {
	public static final int LOGIN_INTENT = 10;
	public static final int SORT_FILTER = 8;
	public static final int IMPORT_INTENT = 15;

	// API
	protected static String BASE_URL = "/api";

	/**
	 * Paths are joined once during class initialization, top to bottom, so each prefix must be
	 * declared above the paths built from it. The fields are not final, and reassigning a prefix
	 * later leaves paths already built unchanged.
	 */
	protected static String SYNC_URL = BASE_URL+"/sync";
	public static String SYNC_GET_CONTENT_BY_ID = SYNC_URL
			+"/get_content_by_id";
	public static String SYNC_GET_CONTENT_BY_PATH = SYNC_URL
			+"/get_content_by_path";

	protected static String FILES_URL = BASE_URL+"/files";
	/**
	 * Each endpoint is a prefix plus an action; FILES_ADD resolves to "/api/files/add".
	 */
	public static String FILES_GET = FILES_URL
			+"/get";
	public static String FILES_GET_PREVIEW = FILES_URL
			+"/get_preview";
	public static String FILES_ADD = FILES_URL
			+"/add";
	/**
	 * Renaming is sent to the move endpoint, as is FOLDERS_RENAME.
	 */
	public static String FILES_RENAME = FILES_URL
			+"/move";
	public static String FILES_DELETE = FILES_URL
			+"/delete";
	public static String CHUNCK_ADD = FILES_URL
			+"/put_chunck";

	protected static String FOLDERS_URL = BASE_URL+"/folders";
	public static String FOLDERS_RENAME = FOLDERS_URL
			+"/move";
	public static String FOLDERS_DELETE = FOLDERS_URL
			+"/delete";
	public static String FOLDERS_ADD = FOLDERS_URL
			+"/add";

	protected static String SEARCHS_URL = BASE_URL+"/search";
	public static String SEARCH_QUERY = SEARCHS_URL
			+"/query";

	protected static String SHARES_URL = BASE_URL+"/shares";
	public static String SHARE_ADD = SHARES_URL
			+"/add";
	public static String SHARE_DELETE = SHARES_URL
			+"/delete";
	// SD Card
	protected static String SD_CARD_PATH = "/FenroTia/";
	/**
	 * Each subfolder sits under "/FenroTia/". For example, the thumbnail path is
	 * "/FenroTia/Thumbs/".
	 */
	public static String SD_CARD_PATH_FILE = SD_CARD_PATH + "Files/";
	public static String SD_CARD_PATH_MUSIC = SD_CARD_PATH + "Music/";
	public static String SD_CARD_PATH_PICTURE = SD_CARD_PATH + "Picture/";
	public static String SD_CARD_PATH_THUMBS = SD_CARD_PATH + "Thumbs/";
	public static String SD_CARD_PATH_LOGS = SD_CARD_PATH + "Logs/";

	/**
	 * 200 * 1024 * 1024 = 209,715,200 bytes; the product fits in int before widening to long.
	 */
	public static long CACHE_MIN_SIZE = 200 * 1024 * 1024;
	// Notifications
	public static String SLEEPING = "sleeping";
	public static String CURRENT_FOLDER_ID = "curFolderId";
	public static String CURRENT_NOTIFICATION = "curNotification";

	// Top search view
	public static String SEARCH_VIEW_EXPANDED = "searchViewExpanded";

	// Activity Extra
	public static String EXTRA_OPEN = "com.fenrotia.open";
	/**
	 * Extra keys carry the package name as a prefix, e.g. "com.fenrotia.xwsse".
	 */
	public static String EXTRA_XWSSE = "com.fenrotia.xwsse";
	public static String EXTRA_IMAGES = "com.fenrotia.images";
	public static String EXTRA_IMAGE_POSITION = "com.fenrotia.image_position";
	public static String EXTRA_VIDEO_LINK = "com.fenrotia.video_link";

	// Headers
	public static String HEADERS_XWSSE = "x-wsse";
}
