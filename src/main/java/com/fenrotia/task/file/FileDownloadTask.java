/*
 * Downloads a remote file into a folder on external storage, shows progress in its own
 * notification, and then opens the file in a matching viewer app. The constructor creates the
 * folder, claims the next notification id from the shared values map and posts the first
 * notification. doInBackground skips the network when a file with the computed name already
 * exists; otherwise it streams the entity to disk and publishes percentages, which
 * onProgressUpdate draws. onPostExecute marks the notification as finished or failed and, unless
 * the map flags the app as sleeping, launches ACTION_VIEW on the file.
 */
package com.fenrotia.task.file;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.http.AndroidHttpClient;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import com.fenrotia.CloudActivity;
import com.fenrotia.Configuration;
import com.fenrotia.R;
import com.fenrotia.content.user.CloudContext;
import com.fenrotia.request.FileRequest;
import com.fenrotia.tools.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import org.apache.http.HttpEntity;

public class FileDownloadTask extends AsyncTask<String, Integer, String>{
	private Activity activity;
	private CloudContext context;
	private String baseSdCard = "";
	/**
	 * Content length reported by the server entity, used as the denominator of every percentage.
	 */
	private long totalLength;
	private Map<String, String> values;
	private NotificationManager mNotifyManager;
    private NotificationCompat.Builder mBuilder;
    private Integer notificationId;
    /**
     * Last percentage published; updates are sent only when the value moves more than 2 points
     * past it.
     */
    private int lastProgress = 0;
	
	public FileDownloadTask(Activity applicationActivity, CloudContext context, Map<String, String> values) {
		this.activity = applicationActivity;
		this.context = context;
		this.values = values;
		this.baseSdCard = Environment.getExternalStorageDirectory().toString();
		
		File directory = new File(this.baseSdCard + Configuration.SD_CARD_PATH_FILE);
		directory.mkdirs();
		
		// Reads the last used id from the shared map, adds one and writes it back, so each task
		// built from the same map gets its own notification: a stored "4" gives id 5 and stores
		// "5". A missing or non-numeric entry makes parseInt throw here.
		this.notificationId = Integer.parseInt(this.values.get(Configuration.CURRENT_NOTIFICATION)) + 1;
		this.values.put(Configuration.CURRENT_NOTIFICATION, this.notificationId.toString());
	    this.mNotifyManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
	    this.mBuilder = new NotificationCompat.Builder(this.activity.getApplicationContext());
	    this.mBuilder.setContentTitle(activity.getString(R.string.app_name))
	    .setContentText(activity.getString(R.string.download_in_progress))
	    .setSmallIcon(R.drawable.document)
	    ;

	    // Posted at once, so the notification appears before the background work starts.
	    mNotifyManager.notify(this.notificationId, mBuilder.build());
	}
	
	@Override
	protected void onProgressUpdate(Integer... values) {
	    mBuilder.setProgress(100, values[0], false);
	    mNotifyManager.notify(this.notificationId, mBuilder.build());
	}
	
	@SuppressLint("DefaultLocale")
	@Override
	protected String doInBackground(String... params) {
		FileRequest fileRequest = new FileRequest(this.context);
		
		String fullFileName = null;
		InputStream network = null;
		OutputStream outStream = null;
		try {
			// The local name is params[0], an underscore, params[2], a dot and the extension
			// FileUtils takes from params[1] after lowercasing it and turning spaces into
			// underscores; for example "42", "My Doc.PDF", "3" gives "42_3." followed by the
			// extension derived from "my_doc.pdf".
			String fileName = params[0] + "_" + params[2] + "." + FileUtils.getExtension(params[1].replace(' ', '_').toLowerCase());
			fullFileName = this.baseSdCard + Configuration.SD_CARD_PATH_FILE + fileName;
			
			File file = new File(fullFileName);
			// If a file with that name already exists, it is reused without contacting the server,
			// and the notification keeps its initial text.
			if (!file.exists()) {
				HttpEntity fileEntity = fileRequest.downloadFile(params[0]);
				
				this.totalLength = fileEntity.getContentLength();
				
			    mBuilder.setContentTitle(params[1])
			    .setProgress(0, 0, false);
			    mNotifyManager.notify(this.notificationId, mBuilder.build());
			    
			    // Wraps the stream in a gzip decoder when the entity declares gzip encoding, so
			    // the bytes written to disk are the decoded content.
			    network = AndroidHttpClient.getUngzippedContent(fileEntity);
				
				outStream = new FileOutputStream(fullFileName);
				byte[] buffer = new byte[1024];
				long currentLength = 0;
				int length = network.read(buffer);
				Float percent;

				publishProgress(0);
				while (length != -1) {
					outStream.write(buffer, 0, length);
					currentLength += length;
					// Float arithmetic avoids overflow and integer truncation; 5,000 of 20,000
					// bytes gives 25.0, which intValue cuts to 25.
					percent = (currentLength * 100f) / this.totalLength;
					int curPercent = percent.intValue();
					// Starting from 0, the first update is published at 3 and the next at 6 or
					// more, which limits how often the notification is rebuilt.
					if (curPercent > this.lastProgress + 2) {
						publishProgress(curPercent);
						this.lastProgress = curPercent; 
					}
					length = network.read(buffer);
				}
				network.close();
				outStream.close();
				
			    Intent notificationIntent = new Intent(this.activity.getApplicationContext(), CloudActivity.class);
			    notificationIntent.putExtra(Configuration.EXTRA_OPEN, fullFileName);
			    notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			    
			    // The notification id doubles as the request code, and FLAG_CANCEL_CURRENT
			    // replaces any older pending intent with that code. The builder change only
			    // becomes visible with the notify call in onPostExecute.
			    PendingIntent contentIntent = PendingIntent.getActivity(this.activity.getApplicationContext(), this.notificationId, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
			    mBuilder.setContentIntent(contentIntent);
			    
			    return fullFileName;
				
			}
			return fullFileName;
		} catch (Exception e) {
			// Close what was opened, then remove the partially written file
			try {
				if (outStream != null) outStream.close();
				if (network != null) network.close();
			} catch (Exception closing) {
				// the download has failed already
			}
			if (fullFileName != null) {
				// The partial file must go, because on a retry the existence check above would
				// otherwise treat it as complete and skip the download.
				new File(fullFileName).delete();
			}
			return null;
		}
	}
	
	@Override
	protected void onPostExecute(String downloadedFilePath) {
	    // A failed download (null path) is shown as a network error.
	    mBuilder.setContentText(this.activity.getString(downloadedFilePath != null ? R.string.download_finished : R.string.network_error)).setProgress(0, 0, false);
	    mNotifyManager.notify(this.notificationId, mBuilder.build());
		
		// When the sleeping flag is "1", the file is not opened automatically; the notification
		// above is still updated.
		if (!"1".equals(this.values.get(Configuration.SLEEPING))) {
			if (downloadedFilePath != null) {
				File file = new File(downloadedFilePath);
				String mime = FileUtils.getMimeType(file);
				
				Intent i = new Intent();
	            i.setAction(android.content.Intent.ACTION_VIEW);
	            i.setDataAndType(Uri.fromFile(file), mime);
	            try {
	            	// The toast appears before the launch. If no installed app handles the MIME
	            	// type, startActivity throws ActivityNotFoundException, and a different toast
	            	// is shown instead.
	            	Toast.makeText(this.activity, R.string.file_opening, Toast.LENGTH_SHORT).show();
	            	this.activity.startActivity(i);
				} catch (ActivityNotFoundException e) {
					Toast.makeText(this.activity, R.string.no_file_application, Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

}
