/*
 * Uploads local gallery images and videos to a remote cloud folder in the background.
 * onStartCommand schedules a one-shot CronTask on a new Timer unless the shared oneTask flag shows
 * a pass is already pending or running. onCreate registers a repeating alarm that restarts the
 * service every six hours. A pass checks Wi-Fi and the configured remote folder, then finds or
 * creates that folder and one subfolder per configured gallery. It then lists new or re-dated
 * media files through MediaStore, deletes outdated remote copies, and uploads each file as a chunk
 * followed by a file-add call, reporting progress in one notification.
 */
package com.fenrotia;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.IBinder;
import android.provider.MediaStore;
import android.support.v4.app.NotificationCompat;

import com.fenrotia.content.user.CloudContext;
import com.fenrotia.request.FileRequest;
import com.fenrotia.request.FolderRequest;
import com.fenrotia.request.SyncRequest;
import com.fenrotia.request.base.progress.IWriteListener;
import com.fenrotia.tools.FileUtils;
import com.fenrotia.tools.Tools;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.client.ClientProtocolException;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class CloudService extends Service {

	/**
	 * Holds the Timer of the latest pass; each accepted start request replaces it with a new one.
	 */
	Timer timer = null;
	CloudContext cloudContext = null;
	private final Logger log = Logger.getLogger(CloudService.class);
	/**
	 * Set by onStartCommand and cleared by each early return and the normal end of CronTask.run,
	 * so start requests arriving while a pass is pending or running schedule nothing.
	 */
	Boolean oneTask = false;

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means the service cannot be bound; it is driven only by start intents.
		return null;
	}

	/**
	 * One synchronization pass; its lists, maps and counters are per-pass state that resetValues
	 * clears at both ends of run.
	 */
	private class CronTask extends TimerTask {

		private Context context;
		private CloudContext cloudContext;

		/**
		 * urisToSend and filesToGallerie are parallel lists: entry i of filesToGallerie is the
		 * remote folder id for entry i of urisToSend, so both must always be appended together and
		 * in the same order.
		 */
		List<Uri> urisToSend = null;
		List<String> filesToGallerie = null;
		/**
		 * Fixed id passed to every notify call, so progress updates replace one notification
		 * instead of adding new ones.
		 */
		private int notificationId = 505089;
		private long currentWrittenByte = 0;
		private long totalByteToSend = 0;
		/**
		 * Starts at -1 so the first progress callback, even at 0 percent, updates the
		 * notification.
		 */
		private int previousPercentageUploaded = -1;
		private int numberOfUploadFailed = 0;
		
		//Information on remote Cloud server
		private String finalFolderId = "";
		private Document baseFoldersAndFiles = null;
		/**
		 * Both maps are keyed by gallery name: one gives the MediaStore bucket id, the other the
		 * remote folder id, and computeFileAndFolderToSend reads both for each name.
		 */
		private Map<String, String> galleryNameToLocalId;
		private Map<String, String> galleryNameToRemoteId;
		
		
		
		SyncRequest syncRequest = null;
		FolderRequest folderRequest = null;
		FileRequest fileRequest = null;
		
		NotificationManager mNotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(getApplicationContext());

		public CronTask(Context context, CloudContext cloudContext) {
			this.context = context;
			this.cloudContext = cloudContext;

			syncRequest = new SyncRequest(this.cloudContext);
			folderRequest = new FolderRequest(this.cloudContext);
			fileRequest = new FileRequest(cloudContext);

			galleryNameToLocalId = new HashMap<String, String>();
			galleryNameToRemoteId = new HashMap<String, String>();
			urisToSend = new ArrayList<Uri>();
			filesToGallerie = new ArrayList<String>();
		}

		/**
		 * Looks only at the Wi-Fi network info, so a pass on mobile data counts as not connected.
		 */
		private boolean isWiFiConnected() {
			ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo mWifi = connManager
					.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

			if (mWifi.isConnected()) {
				return true;
			} else {
				return false;
			}
		}

		private void resetValues(){
			currentWrittenByte = 0;
			totalByteToSend = 0;
			previousPercentageUploaded = -1;
			numberOfUploadFailed = 0;
			
			galleryNameToLocalId.clear();
			galleryNameToRemoteId.clear();
			urisToSend.clear();
			filesToGallerie.clear();
		}
		
		@Override
		public void run() {
			resetValues();
			// The setting is stored as a string; only exactly "true" turns on the Wi-Fi check.
			boolean wifiOnly = this.cloudContext.getWifiOnly().equals("true");			
			if (wifiOnly && !isWiFiConnected()) {
				oneTask = false;
				return;
			}

			String remoteFolder = this.cloudContext.getRemoteFolder();
			if ("".equals(remoteFolder)) {
				oneTask = false;
				return;
			}

			if (!remoteFolder.startsWith("/")) {
				remoteFolder = "/" + remoteFolder;
			}
			remoteFolder = remoteFolder.replace("\\", "/");
			String[] folders = remoteFolder.split("/");
			// Separators alone name no folder to sync into.
			if (folders.length == 0) {
				oneTask = false;
				return;
			}
			// Only the last segment is used: "backup\\phone" becomes "/backup/phone", splits into
			// "", "backup", "phone", and yields "phone", which getCurrentRemoteItems then looks up
			// among the folders at the root.
			String finalFolderName = folders[folders.length - 1];

			/* Get current folders and files on remote Cloud Server */
			try {
				// Any failure while reading or creating the remote folder ends the pass before
				// anything is uploaded.
				getCurrentRemoteItems(finalFolderName);
			} catch (Exception e) {
				oneTask = false;
				return;
			}

			/* Check/Compute gabarit */
			createMissingGalleries();
			computeFileAndFolderToSend();
			if (urisToSend.size() == 0) {
				oneTask = false;
				return;
			}
			
			// The notification is created only once there is at least one file to send.
			mBuilder.setContentTitle(getString(R.string.sync_title)).setContentText(getString(R.string.sync_progress))
			.setProgress(100, 0, false).setSmallIcon(android.R.drawable.ic_menu_upload);
			mNotifyManager.notify(notificationId, mBuilder.build());

			uploadUri();
			
			// The finish text depends on the failure count collected by uploadUri.
			if(numberOfUploadFailed == 0){
				mBuilder.setContentText(getString(R.string.sync_finish)).setProgress(100, 100, false);
			}else{
				mBuilder.setContentText(getString(R.string.sync_finish_with_error)).setProgress(100, 100, false);
			}
			mNotifyManager.notify(notificationId, mBuilder.build());
			resetValues();
			oneTask = false;
		}

		
		/**
		 * Lists the root and takes the id of a folder with a matching name; otherwise it creates
		 * one with parent "0" and the current time in seconds, reading the new id from the first
		 * id element of the reply. Finally it loads that folder's content into baseFoldersAndFiles
		 * for the gallery lookups.
		 */
		private void getCurrentRemoteItems(String finalFolderName)
				throws ClientProtocolException, IOException,
				ParserConfigurationException, SAXException {

			Document folder = syncRequest.getContentByPath("/");
			Map<String, String[]> fold = convertToMap(folder, "folders");
			if (fold.containsKey(finalFolderName)) {
				finalFolderId = fold.get(finalFolderName)[0];
			}

			if ("".equals(finalFolderId)) {
				Date currentDate = new Date();
				Document apiok = folderRequest.addFolder(finalFolderName, "0",
						currentDate.getTime() / 1000 + "");
				NodeList n = apiok.getElementsByTagName("id");
				finalFolderId = n.item(0).getTextContent();
			}

			baseFoldersAndFiles = syncRequest.getContentById(finalFolderId);
		}
		
		
		/**
		 * The gallery setting is a ";"-separated list of name:bucketId entries; "A:12;B:34" gives
		 * two galleries. Each reuses the subfolder of that name under the final folder or creates
		 * it. An entry without a colon throws on values[1] after its remote id is stored, so it
		 * never reaches galleryNameToLocalId and its files are not synced.
		 */
		private void createMissingGalleries(){
			// We split the missing folders
			String[] galleries = this.cloudContext.getGallery().split(";");
			for (String gallerie : galleries) { // For each local gallery
				if (!gallerie.isEmpty()) {
					try {
						String[] values = gallerie.split(":");

						// We check if the folder exists in the cloud,
						// else create it
						Map<String, String[]> foldersMap = convertToMap(
								baseFoldersAndFiles, "folders");
						String folderRemoteId = "";
						if (foldersMap.containsKey(values[0])) {
							folderRemoteId = foldersMap.get(values[0])[0];
						}

						if (folderRemoteId.isEmpty()) {
							// Folder does not exists on cloud server we
							// create it
							Date currentDate = new Date();
							folderRemoteId = folderRequest
									.addFolder(values[0], finalFolderId,
											currentDate.getTime() / 1000 + "")
									.getElementsByTagName("id").item(0)
									.getTextContent();
						}
						galleryNameToRemoteId.put(values[0], folderRemoteId);
						galleryNameToLocalId.put(values[0], values[1]);

					} catch (Exception e) {
						log.error(e.toString());
					}
				}
			}			
		}

		/**
		 * Walks urisToSend with a running index into filesToGallerie. Each file takes two calls:
		 * putChunck sends the bytes and returns an id, then addFile registers that chunk under a
		 * name, folder, modification second and MD5 hash. Only a reply status of "created" counts
		 * as success.
		 */
		private void uploadUri() {
			int currentFileIndex = 0;
			for (Uri uri : urisToSend) {
				try {
					// The URI string is a filesystem path taken from the MediaStore DATA column,
					// so it is used directly as a File path.
					File rawFile = new File(uri.toString());

					String fileDate = (rawFile.lastModified() / 1000) + "";
					final String folderId = filesToGallerie
							.get(currentFileIndex);
					String fileName = FileUtils.getFileName(uri.toString());
					// Incremented before any request, so a failed upload still leaves the index
					// aligned with the next URI.
					currentFileIndex++;

					IWriteListener listener = new IWriteListener() {

						@Override
						public void registerWrite(long byteWrittenSinceLastCall,
								long byteWrittenSinceRequest, long totalBytes) {
							// Adds the bytes written since the last callback to the pass-wide
							// total. The notification is refreshed only when the whole percentage
							// grows, so there is about one notify per percent.
							currentWrittenByte += byteWrittenSinceLastCall;

							int curPercent = getCurrentPercentage();
							if (curPercent > previousPercentageUploaded) {								
								previousPercentageUploaded = curPercent;
								mBuilder.setProgress(100, curPercent, false);
								mNotifyManager.notify(notificationId,
										mBuilder.build());
							}
						}

					};

					log.debug("[run] sending chunck for " + rawFile.toString());
					Document chunck = fileRequest.putChunck(rawFile, listener);

					String chunckId = "";
					NodeList nodesFolder = chunck.getElementsByTagName("id");
					// If the reply holds several id elements, the last one is used; the status
					// loop below works the same way.
					for (int i = 0; i < nodesFolder.getLength(); i++) {
						chunckId = nodesFolder.item(i).getTextContent();
					}

					String hash = Tools.md5FromFile(uri.toString());

					log.debug("[run] Adding " + fileName + ",folderId "
							+ folderId + ",chunck " + chunckId + ", filedate "
							+ fileDate + ", hash:" + hash);

					Document resAdded = fileRequest.addFile(fileName, folderId,
							chunckId, fileDate, hash);
					String status = "";
					NodeList nodesAdd = resAdded.getElementsByTagName("status");
					for (int i = 0; i < nodesAdd.getLength(); i++) {
						status = nodesAdd.item(i).getTextContent();
					}
					log.debug("[run] result is " + status);
					if(!"created".equals(status)){
						numberOfUploadFailed++;
					}
				} catch (Exception e) {
					// A file that could not be sent counts as failed too.
					numberOfUploadFailed++;
					log.error(e.toString());
				}
			}

		}

		/**
		 * For each gallery, fetches the remote folder's files and the local media paths. A file is
		 * queued when no remote file has its name, or when the remote date string differs from the
		 * local modification time in whole seconds (12345678 ms gives "12345"). Each queued file's
		 * size is added to totalByteToSend. A failure in one gallery is logged and the other
		 * galleries still run.
		 */
		private void computeFileAndFolderToSend() {
			for (String gallerie : galleryNameToLocalId.keySet()) {
				try {
					Document filesAndFolders = syncRequest
							.getContentById(galleryNameToRemoteId.get(gallerie));
					List<Uri> files = getListOfFilesByBucketId(galleryNameToLocalId
							.get(gallerie));

					Map<String, String[]> mappedFiles = convertToMap(
							filesAndFolders, "files");

					// We browse local file id SD to check if file exists
					for (Uri uri : files) {

						String fileName = FileUtils.getFileName(uri.toString());
						if (fileName == null) {
							// The file name is null
							// we skip the file
							continue;
						}

						String remoteFileId = "";
						String remoteFileDate = "";
						String remoteFileVersion = "";

						if (mappedFiles.containsKey(fileName)) {
							String[] attr = mappedFiles.get(fileName);
							remoteFileId = attr[0];
							remoteFileDate = attr[1];
							remoteFileVersion = attr[2];
						}

						File file = new File(uri.toString());
						String localFileDate = (file.lastModified() / 1000)
								+ "";

						if (remoteFileId.isEmpty()) {
							// The file does not exists, we add it to the
							// synchronization gabarit
							urisToSend.add(uri);
							filesToGallerie.add(galleryNameToRemoteId
									.get(gallerie));
							totalByteToSend += file.length();
						} else {
	
							// The file exists we have to check the date
							if (!localFileDate.equals(remoteFileDate)) {
								// The file is different from the remote one
								// we add it to the synchronization gabarit
								urisToSend.add(uri);
								filesToGallerie.add(galleryNameToRemoteId
										.get(gallerie));

								// The outdated remote version is deleted
								// before the new one is sent
								fileRequest.deleteFile(
										remoteFileId, remoteFileVersion);

								totalByteToSend += file.length();
							}
						}
					}
				} catch (Exception e) {log.error(e.toString()); }
			}
		}

		// calculates the percentage of bytes uploaded so far
		private int getCurrentPercentage() {
			// Float division: 30 of 120 bytes gives 25.0, truncated to 25.
			Float percent = currentWrittenByte * 100.0F / totalByteToSend;
			return percent.intValue();
		}

		/**
		 * Turns every element with the given tag into an entry keyed by its name child, holding
		 * id, date and version in that order. Missing children stay empty strings, and a repeated
		 * name keeps the last element.
		 */
		private Map<String, String[]> convertToMap(Document document,
				String treeName) {
			Map<String, String[]> map = new HashMap<String, String[]>();
			NodeList files = document.getElementsByTagName(treeName);
			for (int i = 0; i < files.getLength(); i++) {

				NodeList filesAttributes = files.item(i).getChildNodes();

				String fileId = "";
				String fileDate = "";
				String fileVersion = "";
				String fileName = "";

				for (int t = 0; t < filesAttributes.getLength(); t++) {
					Node attribute = filesAttributes.item(t);
					if ("id".equals(attribute.getNodeName())) {
						fileId = attribute.getTextContent();
					} else if ("date".equals(attribute.getNodeName())) {
						fileDate = attribute.getTextContent();
					} else if ("version".equals(attribute.getNodeName())) {
						fileVersion = attribute.getTextContent();
					} else if ("name".equals(attribute.getNodeName())) {
						fileName = attribute.getTextContent();
					}
				}
				map.put(fileName, new String[] { fileId, fileDate, fileVersion });
			}

			return map;
		}


		/**
		 * Collects DATA paths for one bucket id from both the image and video tables; a video path
		 * already found among the images is not added twice.
		 */
		private List<Uri> getListOfFilesByBucketId(String bucketId) {
			final String[] projection = { MediaStore.Images.Media.DATA };

			final String selection = MediaStore.Images.Media.BUCKET_ID
					+ " = ?";

			final String[] selectionArgs = { bucketId };
			// make the query.
			Cursor cursorImage = context.getContentResolver().query(
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection,
					selection, selectionArgs, null);


			Cursor cursorVideo = context.getContentResolver().query(
					MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection,
					selection, selectionArgs, null);

			ArrayList<String> result = new ArrayList<String>();
			if (cursorImage.moveToFirst()) {
				int dataColumn = cursorImage
						.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				do {
					String data = cursorImage.getString(dataColumn);
					result.add(data);
				} while (cursorImage.moveToNext());
			}
			cursorImage.close();

			if (cursorVideo.moveToFirst()) {
				int dataColumn = cursorVideo
						.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
				do {
					String data = cursorVideo.getString(dataColumn);
					if (!result.contains(data)) {
						result.add(data);
					}
				} while (cursorVideo.moveToNext());
			}
			cursorVideo.close();

			ArrayList<Uri> resultUri = new ArrayList<Uri>();
			for (String uri : result) {
				resultUri.add(Uri.parse(uri));
			}
			return resultUri;
		}

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (!oneTask) {
			oneTask = true;
			
			// A fresh CloudContext per pass means settings changed since the last pass are read.
			cloudContext = new CloudContext(getApplicationContext());
			CronTask task = new CronTask(getBaseContext(), this.cloudContext);
			// The previous pass has ended, so its timer is done with.
			if (timer != null) {
				timer.cancel();
			}
			timer = new Timer();
			// Runs once, 500 ms later, on the timer's own thread; START_STICKY below asks the
			// system to recreate the service if it is killed.
			timer.schedule(task, 500L);
		}
		return START_STICKY;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		/* Call an event every six hours */
		int delay = 6 * 60 * 60 * 1000;

		/* Call an event */
		Intent i = new Intent(this, CloudService.class);
		PendingIntent pendingIntent = PendingIntent.getService(this, 0, i, 0);

		AlarmManager alarm = (AlarmManager) getSystemService(ALARM_SERVICE);
		// First fires one interval after creation, then every 21,600,000 ms. RTC_WAKEUP wakes the
		// device, and each firing reaches onStartCommand, which ignores it while a pass is active.
		alarm.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()
				+ delay, delay, pendingIntent);
	}

	@Override
	public void onDestroy() {
		// Cancelling discards a pass not yet started; a pass already running finishes on its
		// thread.
		timer.cancel();
		super.onDestroy();
	}



}
