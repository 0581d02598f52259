package com.fenrotia.tools;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.text.DecimalFormat;
import java.util.Locale;

import org.apache.log4j.Logger;

/**
 * Helpers on local files: paths of uris, dates, names, extensions, MIME types and sizes.
 */
public class FileUtils {

	private static final Logger log = Logger.getLogger(FileUtils.class);
	private static final String[] UNITS = new String[] { "B", "KB", "MB", "GB", "TB" };
	private static final String EXTERNAL_STORAGE_DOCUMENTS = "com.android.externalstorage.documents";
	private static final String MEDIA_DOCUMENTS = "com.android.providers.media.documents";

	/**
	 * Gets the path of a file: uri, of a content: uri through its MediaStore data column, or of a
	 * document link from Android's picker (internal storage, or the Images, Videos and Audio roots).
	 *
	 * @param context the context
	 * @param uri the uri
	 * @return the path, or null when it can't be resolved
	 */
	public static String getPath(Context context, Uri uri) {
		if ("file".equalsIgnoreCase(uri.getScheme())) {
			return uri.getPath();
		}
		if (EXTERNAL_STORAGE_DOCUMENTS.equals(uri.getAuthority())) {
			// "primary:Download/report.txt" is a path below the external storage
			String[] document = DocumentsContract.getDocumentId(uri).split(":", 2);
			return "primary".equalsIgnoreCase(document[0]) ? Environment.getExternalStorageDirectory() + "/" + document[1] : null;
		}
		if (MEDIA_DOCUMENTS.equals(uri.getAuthority())) {
			// "image:42" is the row of that _id among the MediaStore's images
			String[] document = DocumentsContract.getDocumentId(uri).split(":", 2);
			Uri media = "image".equals(document[0]) ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI
					: "video".equals(document[0]) ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
					: "audio".equals(document[0]) ? MediaStore.Audio.Media.EXTERNAL_CONTENT_URI : null;
			return media == null ? null : getDataColumn(context, media, MediaStore.MediaColumns._ID + "=?", new String[] { document[1] });
		}
		if ("content".equalsIgnoreCase(uri.getScheme())) {
			return getDataColumn(context, uri, null, null);
		}
		return null;
	}

	/**
	 * Gets the MediaStore data column of the first row that a query gives.
	 *
	 * @return the path, or null when there is none
	 */
	private static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(uri, new String[] { MediaStore.MediaColumns.DATA }, selection, selectionArgs, null);
			if (cursor != null && cursor.moveToFirst()) {
				return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
			}
		} catch (Exception e) {
			log.error("unable to resolve " + uri + ", error is " + e.toString());
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}

	/**
	 * Gets the date of the file behind an uri.
	 *
	 * @param context the context
	 * @param uri the uri
	 * @return its last modification, in seconds, as text
	 */
	public static String getFileDate(Context context, Uri uri) {
		return (new File(getPath(context, uri)).lastModified() / 1000) + "";
	}

	/**
	 * Gets the MIME type of a file from its extension.
	 *
	 * @param file the file
	 * @return the MIME type, or null when the extension is unknown
	 */
	public static String getMimeType(File file) {
		String extension = getExtension(file.getName()).toLowerCase(Locale.ROOT);
		return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
	}

	/**
	 * Gets the last segment of a path.
	 *
	 * @param path the path
	 * @return the file's name
	 */
	public static String getFileName(String path) {
		return path.substring(path.lastIndexOf('/') + 1);
	}

	/**
	 * Gets a size as text, such as "1.2 MB".
	 *
	 * @param size the size in bytes
	 * @return the readable size
	 */
	public static String getReadableFileSize(long size) {
		if (size <= 0) {
			return "0 B";
		}
		int unit = Math.min((int) (Math.log10(size) / Math.log10(1024)), UNITS.length - 1);
		return new DecimalFormat("#,##0.#").format(size / Math.pow(1024, unit)) + " " + UNITS[unit];
	}

	/**
	 * Gets the text after a name's last dot.
	 *
	 * @param name the file's name
	 * @return the extension, "" when there is none
	 */
	public static String getExtension(String name) {
		int dot = name.lastIndexOf('.');
		return dot == -1 ? "" : name.substring(dot + 1);
	}
}
