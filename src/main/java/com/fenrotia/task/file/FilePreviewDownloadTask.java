/*
 * Fetches a PDF preview of a remote file into external storage, with the same notification and
 * viewer flow as FileDownloadTask. Unlike that class, it requests the preview on every run and
 * overwrites any earlier copy, and it creates the storage folder in doInBackground. The
 * constructor claims the next notification id from the shared values map and posts the first
 * notification. onPostExecute reports finished or failed and opens the PDF unless the sleeping
 * flag is set.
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

public class FilePreviewDownloadTask extends AsyncTask<String, Integer, String>{
	private Activity activity;
	private CloudContext context;
	private long totalLength;
	private Map<String, String> values;
	private NotificationManager mNotifyManager;
    private NotificationCompat.Builder mBuilder;
    private Integer notificationId;
    private int lastProgress = 0;
	
	public FilePreviewDownloadTask(Activity applicationActivity, CloudContext context, Map<String, String> values) {
		this.activity = applicationActivity;
		this.context = context;
		this.values = values;
		
		// Same id scheme as the other tasks: read the stored number, add one, store it back. A
		// stored "7" yields id 8.
		this.notificationId = Integer.parseInt(this.values.get(Configuration.CURRENT_NOTIFICATION)) + 1;
		this.values.put(Configuration.CURRENT_NOTIFICATION, this.notificationId.toString());
	    this.mNotifyManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
	    this.mBuilder = new NotificationCompat.Builder(this.activity.getApplicationContext());
	    this.mBuilder.setContentTitle(activity.getString(R.string.app_name))
	    .setContentText(activity.getString(R.string.download_in_progress))
	    .setSmallIcon(R.drawable.document)
	    ;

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
		// Stays empty until the name is built; any failure returns null whatever it holds.
		String fullFileName = "";
		InputStream network = null;
		OutputStream outstream = null;
		
		try {
			HttpEntity file = fileRequest.downloadFilePreview(params[0]);
			// The server is contacted before anything touches storage, so a failed request leaves
			// no file behind.
			this.totalLength = file.getContentLength();
			
			String baseSdCard = Environment.getExternalStorageDirectory().toString();
			
			File directory = new File(baseSdCard + Configuration.SD_CARD_PATH_FILE);
			directory.mkdirs();
			
		    // The title switches from the app name to params[1] only after the server has
		    // answered.
		    mBuilder.setContentTitle(params[1])
		    .setProgress(0, 0, false);
		    mNotifyManager.notify(this.notificationId, mBuilder.build());
			
			// The extension is always ".pdf" whatever the source file's type; "42" becomes
			// "42.pdf". FileOutputStream truncates an existing file of that name.
			String fileName = params[0] + ".pdf";
			fullFileName = baseSdCard + Configuration.SD_CARD_PATH_FILE + fileName;
		
			network = AndroidHttpClient.getUngzippedContent(file);
			
			outstream = new FileOutputStream(fullFileName);
			byte[] buffer = new byte[1024];
			long currentLength = 0;
			int length = network.read(buffer);
			Float percent;

			publishProgress(0);
			while (length != -1) {
				outstream.write(buffer, 0, length);
				currentLength += length;
				// 300 of 1,000 bytes gives 30.0, which becomes 30.
				percent = (currentLength * 100f) / this.totalLength;
				int curPercent = percent.intValue();
				// Publishes only after a rise of more than 2 points over the last published value,
				// so 0 is followed by 3, then 6 or more.
				if (curPercent > this.lastProgress + 2) {
					publishProgress(curPercent);
					this.lastProgress = curPercent; 
				}
				length = network.read(buffer);
			}
			network.close();
			outstream.close();
			
		    Intent notificationIntent = new Intent(this.activity.getApplicationContext(), CloudActivity.class);
		    notificationIntent.putExtra(Configuration.EXTRA_OPEN, fullFileName);
		    notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		    
		    // The pending intent goes only into the builder here; it reaches the notification with
		    // the notify call in onPostExecute.
		    PendingIntent contentIntent = PendingIntent.getActivity(this.activity.getApplicationContext(), this.notificationId, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		    mBuilder.setContentIntent(contentIntent);
		    
			return fullFileName;
			
		} catch (Exception e) {
			// Close what was opened
			try {
				// The stream is closed but any partly written PDF stays on disk; the next run
				// overwrites it from the start.
				if (outstream != null) outstream.close();
				if (network != null) network.close();
			} catch (Exception closing) {
				// the download has failed already
			}
			return null;
		}
	}
	
	@Override
	protected void onPostExecute(String downloadedFilePath) {
	    // A failed download (null path) is shown as a network error.
	    mBuilder.setContentText(this.activity.getString(downloadedFilePath != null ? R.string.download_finished : R.string.network_error)).setProgress(0, 0, false);
	    mNotifyManager.notify(this.notificationId, mBuilder.build());
		
		// With the sleeping flag at "1", only the notification reports the result, and no viewer
		// is launched.
		if (!"1".equals(this.values.get(Configuration.SLEEPING))) {
			if (downloadedFilePath != null) {
				File file = new File(downloadedFilePath);
				String mime = FileUtils.getMimeType(file);
				
				Intent i = new Intent();
	            i.setAction(android.content.Intent.ACTION_VIEW);
	            i.setDataAndType(Uri.fromFile(file), mime);
	            try {
	            	Toast.makeText(this.activity, R.string.file_opening, Toast.LENGTH_SHORT).show();
	            	this.activity.startActivity(i);
				} catch (ActivityNotFoundException e) {
					Toast.makeText(this.activity, R.string.no_file_application, Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

}
