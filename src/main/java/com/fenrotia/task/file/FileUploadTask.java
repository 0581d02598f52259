/*
 * Uploads a local file in two server calls. First the file body is sent as a chunk, with write
 * progress shown in a notification; then a file record is added to the target folder, carrying the
 * chunk id, the given date and the file's MD5. The constructor claims the next notification id
 * from the shared values map but does not post the notification; the first notify happens in
 * doInBackground. onPostExecute shows a toast based on the status of the add reply and refreshes
 * the explorer only if it still shows the upload folder.
 */
package com.fenrotia.task.file;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.Context;
import android.os.AsyncTask;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import com.fenrotia.CloudActivity;
import com.fenrotia.Configuration;
import com.fenrotia.R;
import com.fenrotia.content.user.CloudContext;
import com.fenrotia.fragment.ExplorerFragment;
import com.fenrotia.request.FileRequest;
import com.fenrotia.request.base.progress.IWriteListener;
import com.fenrotia.tools.FileUtils;
import com.fenrotia.tools.Tools;

import java.io.File;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class FileUploadTask extends AsyncTask<String, Integer, Boolean>{
	private Document file;
	private int lastProgress = 0;
	private ExplorerFragment explorer;
	private CloudActivity activity;
	private CloudContext context;
	private Map<String, String> values;
	/**
	 * Set in doInBackground and compared in onPostExecute; it stays null if reading params fails
	 * before the assignment.
	 */
	private String uploadFolderId;
	private Integer notificationId;
	private NotificationManager mNotifyManager;
    private NotificationCompat.Builder mBuilder;
	
	public FileUploadTask(ExplorerFragment explorer, CloudContext context, Map<String, String> values) {
		this.explorer = explorer;
		this.activity = (CloudActivity) explorer.getActivity();
		this.context = context;
		this.values = values;

		// A stored "2" gives id 3 and stores "3", keeping this upload's notification apart from
		// other tasks sharing the map.
		this.notificationId = Integer.parseInt(this.values.get(Configuration.CURRENT_NOTIFICATION)) + 1;
		this.values.put(Configuration.CURRENT_NOTIFICATION, this.notificationId.toString());
	    this.mNotifyManager = (NotificationManager) this.activity.getSystemService(Context.NOTIFICATION_SERVICE);
	    this.mBuilder = new NotificationCompat.Builder(this.activity.getApplicationContext());
	    this.mBuilder.setContentTitle(activity.getString(R.string.app_name))
	    .setContentText(activity.getString(R.string.upload_in_progress))
	    .setSmallIcon(R.drawable.document); 
	}
	
	@Override
	protected void onProgressUpdate(Integer... values) {
	    mBuilder.setProgress(100, values[0], false);
	    mNotifyManager.notify(this.notificationId, mBuilder.build());
	}
	
	@SuppressLint("DefaultLocale")
	@Override
	protected Boolean doInBackground(String... params) {
		FileRequest fileRequest = new FileRequest(this.context);
		try {
			String filePath = params[0];
			String fileName = FileUtils.getFileName(filePath);
			String fileDate = params[1];
			this.uploadFolderId = params[2]; 
			
		    mBuilder.setContentTitle(fileName)
		    .setProgress(0, 0, true);
		    mNotifyManager.notify(this.notificationId, mBuilder.build());
		    
			IWriteListener listener = new IWriteListener() {
				@Override
				public void registerWrite(long byteWrittenSinceLastCall, long byteWrittenSinceRequest, long totalBytes) {
					// Runs on the thread writing the request body; 8,192 of 100,000 bytes gives
					// 8.19, which becomes 8.
					Float percent = (byteWrittenSinceRequest * 100f) / totalBytes;
					int curPercent = percent.intValue();
					// Same throttle as the downloads: only rises of more than 2 points are
					// published, starting from 0.
					if (curPercent > lastProgress + 2) {
						publishProgress(curPercent);
						lastProgress = curPercent; 
					}
				}
			};
			
			publishProgress(0);
			
			Document chunck = fileRequest.putChunck(new File(filePath), listener);
			
			String chunckId = "";
			// If several "id" elements come back, the loop keeps the text of the last one; with
			// none, chunckId stays empty and is still sent to addFile.
			NodeList nodesFolder = chunck.getElementsByTagName("id");
			for (int i = 0; i < nodesFolder.getLength(); i++) {
				chunckId = nodesFolder.item(i).getTextContent();
			}
			
			// Reads the whole file again after the upload to compute its hash.
			String hash = Tools.md5FromFile(filePath);

			// The file status is read from this reply, not from the chunk reply.
			this.file = fileRequest.addFile(fileName, this.uploadFolderId, chunckId, fileDate, hash);
			
			return true;
		} catch (Exception e) {
			return false;
		}
	}
	
	@Override
	protected void onPostExecute(Boolean result) {
	    // The notification shows the finished text whatever the result; only the toast below tells
	    // the outcomes apart.
	    mBuilder.setContentText(activity.getString(R.string.upload_finish)).setProgress(0, 0, false);
	    mNotifyManager.notify(this.notificationId, mBuilder.build());

		if (result) {
			String status = Tools.getStatus(this.file);
			if ("created".equals(status)) {
				Toast.makeText(this.activity, R.string.file_created, Toast.LENGTH_SHORT).show();
			} else if ("bad_name".equals(status)) {
				Toast.makeText(this.activity, R.string.bad_name, Toast.LENGTH_SHORT).show();
			} else if ("duplicated".equals(status)) {
				Toast.makeText(this.activity, R.string.file_already_existing, Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(this.activity, R.string.internal_error, Toast.LENGTH_SHORT).show();
			}
		} else {
			Toast.makeText(this.activity, R.string.network_error, Toast.LENGTH_SHORT).show();
		}
		// The values map must hold CURRENT_FOLDER_ID here. If the user has moved to another folder
		// during the upload, the ids differ and no refresh happens.
		if (this.values.get(Configuration.CURRENT_FOLDER_ID).equals(this.uploadFolderId)) {
			this.activity.runOnUiThread(new Runnable() {
			    public void run() {
			    	explorer.refreshCurrentFolder();
			    }
			});
		}
	}

}
