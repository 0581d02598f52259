/*
 * Tests the background sync that uploads chosen phone galleries to a remote folder. MediaProvider
 * stands in for MediaStore: it is registered under the "media" authority before each test and
 * serves rows from two static lists. photo writes matching files with a chosen modification time,
 * and pass runs one CloudService start and waits for its oneTask flag to drop. Results are read
 * back through the app's SyncRequest, the server's per-path counters and the text of the service's
 * notification. Each test sets up rows and files first, then settings, then passes.
 */
package com.fenrotia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;

import com.fenrotia.content.user.CloudContext;
import com.fenrotia.request.SyncRequest;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SyncTest extends AppTest {

	/** The phone's MediaStore, as the host provides it: rows of path, bucket id, bucket name. */
	public static class MediaProvider extends ContentProvider {
		/**
		 * These lists are static so the provider instance that Robolectric creates and the test
		 * share them; phoneMedia clears both before each test.
		 */
		static final List<String[]> images = new ArrayList<String[]>();
		static final List<String[]> videos = new ArrayList<String[]>();

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// The cursor takes the caller's projection, so columns come back in the order the app
			// asked for.
			MatrixCursor cursor = new MatrixCursor(projection);
			// A URI whose path contains "/video/" reads the video rows; any other URI reads the
			// images.
			List<String[]> rows = uri.getPath().contains("/video/") ? videos : images;
			for (String[] row : rows) {
				// selected by bucket id, or by _id (the row's place, from 1)
				String key = "_id=?".equals(selection) ? String.valueOf(rows.indexOf(row) + 1) : row[1];
				// Null args return every row; otherwise only matching keys pass. For example, with
				// images [a in bucket 77, s in bucket 88], bucket id "77" gives a, and _id=? with
				// "2" gives s.
				if (args == null || key.equals(args[0])) {
					Object[] values = new Object[projection.length];
					for (int i = 0; i < projection.length; i++) {
						// "_data" maps to the path and "bucket_id" to the id; every other column,
						// such as the bucket name, gets row[2].
						values[i] = projection[i].equals("_data") ? row[0] : projection[i].equals("bucket_id") ? row[1] : row[2];
					}
					cursor.addRow(values);
				}
			}
			return cursor;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Before
	public void phoneMedia() {
		MediaProvider.images.clear();
		MediaProvider.videos.clear();
		// "media" is MediaStore's authority, so the app's MediaStore queries reach this provider.
		Robolectric.setupContentProvider(MediaProvider.class, "media");
	}

	static File photo(String path, String text, long date) throws Exception {
		File file = new File(external() + path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes());
		// The date is given in seconds and stored in milliseconds. photo(..., 1000) gives a file
		// modified at 1,000,000 ms, and the remote listing is then expected to report "1000".
		file.setLastModified(date * 1000);
		return file;
	}

	static CloudService pass() throws InterruptedException {
		// Each call creates a fresh service and delivers one start (start id 1). The test treats
		// oneTask reading false as the end of that pass.
		CloudService service = Robolectric.buildService(CloudService.class).create().startCommand(0, 1).get();
		waitUntil(() -> !service.oneTask);
		return service;
	}

	/** Name to date of the files in a folder of the server, through the app's own request. */
	Map<String, String> remote(String path) throws Exception {
		// This uses the saved credentials, so the account must be signed in before it is called.
		Document reply = new SyncRequest(new CloudContext(RuntimeEnvironment.getApplication())).getContentByPath(path);
		Map<String, String> files = new TreeMap<String, String>();
		NodeList nodes = reply.getElementsByTagName("files");
		for (int i = 0; i < nodes.getLength(); i++) {
			String name = null;
			String date = null;
			// Scans the children of each files element for its name and date; if a tag repeats,
			// the last one wins.
			for (Node child = nodes.item(i).getFirstChild(); child != null; child = child.getNextSibling()) {
				name = child.getNodeName().equals("name") ? child.getTextContent() : name;
				date = child.getNodeName().equals("date") ? child.getTextContent() : date;
			}
			files.put(name, date);
		}
		return files;
	}

	static boolean notified(int text) {
		Application app = RuntimeEnvironment.getApplication();
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Only the notification with this one id is checked, and its EXTRA_TEXT must equal the
		// given string exactly.
		Notification notification = shadowOf(manager).getNotification(505089);
		return notification != null
				&& app.getString(text).equals(notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
	}

	/**
	 * Writes the three sync settings straight into CloudContext, bypassing the login screen.
	 */
	static void settings(String gallery, String remoteFolder, String wifiOnly) {
		CloudContext context = new CloudContext(RuntimeEnvironment.getApplication());
		context.setGallery(gallery);
		context.setRemoteFolder(remoteFolder);
		context.setWifiOnly(wifiOnly);
	}

	@Test
	public void galleriesChosenInSettingsAreSyncedOnce() throws Exception {
		File a = photo("/DCIM/Camera/a.jpg", "aaa", 1000);
		File b = photo("/DCIM/Camera/b.mp4", "bbb", 2000);
		// Camera (bucket 77) holds the image a.jpg and the video b.mp4. Screenshots (bucket 88)
		// lists s.png, whose file is never written.
		MediaProvider.images.add(new String[] { a.getPath(), "77", "Camera" });
		MediaProvider.videos.add(new String[] { b.getPath(), "77", "Camera" });
		MediaProvider.images.add(new String[] { external() + "/Pictures/s.png", "88", "Screenshots" });

		CloudActivity activity = launch(launcher());
		// The launch starts CloudService before it asks for the login screen.
		assertEquals(CloudService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
		ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		LoginActivity login = SignInTest.open(request.intent);
		SignInTest.type(login, R.id.url, url());
		SignInTest.type(login, R.id.email, USER);
		SignInTest.type(login, R.id.password, PASSWORD);
		login.findViewById(R.id.btChoiceGallery).performClick();
		// The gallery chooser lists each bucket name once, drawn from both images and videos.
		assertEquals(List.of("Camera", "Screenshots"), ContentTest.items(dialog()));
		shadowOf(dialog()).clickOnItem(0);
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		login.findViewById(R.id.btRemoteFolder).performClick();
		((EditText) dialog().findViewById(R.id.remote_folder_name)).setText("Phone\\Backup");
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		login.findViewById(R.id.sign_in_button).performClick();
		shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(login).getResultIntent());
		// Ticking item 0 saves the choice as name:bucket id, here "Camera:77".
		assertEquals("Camera:77", new CloudContext(activity).getGallery());

		pass();
		// Although the folder was typed as Phone\Backup, the files are looked up under
		// /Backup/Camera. Their remote dates are the files' modification seconds.
		assertEquals(Map.of("a.jpg", "1000", "b.mp4", "2000"), remote("/Backup/Camera"));
		assertTrue(notified(R.string.sync_finish));

		pass();
		// A second pass with nothing changed adds nothing: the add count stays at 2.
		assertEquals(2, server.served("/api/files/add"));
		// Moving a.jpg's time to 5000 s makes the third pass send it again. The count reaches 3
		// and the remote date becomes "5000".
		a.setLastModified(5000 * 1000L);
		pass();
		assertEquals(Map.of("a.jpg", "5000", "b.mp4", "2000"), remote("/Backup/Camera"));
		assertEquals(3, server.served("/api/files/add"));
	}

	@Test
	public void refusedUploadEndsWithError() throws Exception {
		// Two different files share the name a.jpg in bucket 5. Only one reaches /Backup/Cam, and
		// the pass ends with the with-error notification.
		MediaProvider.images.add(new String[] { photo("/DCIM/One/a.jpg", "1", 1000).getPath(), "5", "Cam" });
		MediaProvider.images.add(new String[] { photo("/DCIM/Two/a.jpg", "2", 1000).getPath(), "5", "Cam" });
		signedIn(PASSWORD);
		settings("Cam:5", "Backup", "false");
		pass();
		assertEquals(1, remote("/Backup/Cam").size());
		assertTrue(notified(R.string.sync_finish_with_error));

		// A photo that can no longer be sent, gone from storage since the phone listed it.
		MediaProvider.images.add(new String[] { external() + "/DCIM/One/gone.jpg", "5", "Cam" });
		pass();
		assertTrue(notified(R.string.sync_finish_with_error));
	}

	@Test
	public void passSendsNothingWithoutWifiOrRemoteFolder() throws Exception {
		MediaProvider.images.add(new String[] { photo("/DCIM/Cam/a.jpg", "1", 1000).getPath(), "5", "Cam" });
		signedIn(PASSWORD);
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Wi-Fi is reported as disconnected. With Wi-Fi-only on, an empty remote folder or "/",
		// none of the three passes may ask for the remote listing.
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
		settings("Cam:5", "Backup", "true");
		pass();
		settings("Cam:5", "", "false");
		pass();
		settings("Cam:5", "/", "false");
		pass();
		assertEquals(0, server.served("/api/sync/get_content_by_path"));

		// Once Wi-Fi is connected, the same Wi-Fi-only settings let exactly one file be added.
		shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		settings("Cam:5", "Backup", "true");
		pass();
		assertEquals(1, server.served("/api/files/add"));
	}

	@Test
	public void secondStartDuringAPassAddsNone() throws Exception {
		MediaProvider.images.add(new String[] { photo("/DCIM/Cam/a.jpg", "1", 1000).getPath(), "5", "Cam" });
		signedIn(PASSWORD);
		settings("Cam:5", "Backup", "false");
		// Two starts arrive before the first pass ends. The 700 ms sleep gives a second pass time
		// to begin, yet only one listing request may be counted.
		CloudService service = Robolectric.buildService(CloudService.class).create().startCommand(0, 1).startCommand(0, 2).get();
		waitUntil(() -> !service.oneTask);
		Thread.sleep(700);
		assertEquals(1, server.served("/api/sync/get_content_by_path"));
	}

	@Test
	public void bootBroadcastStartsTheServiceWhichSetsItsAlarm() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// The broadcast is delivered on the main looper, so it is idled before the test checks
		// which service was started.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(CloudService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

		Robolectric.buildService(CloudService.class).create();
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
		// Creating the service schedules a repeating alarm every 6 × 60 × 60 × 1000 = 21,600,000
		// ms. Its pending intent targets CloudService.
		assertEquals(6 * 60 * 60 * 1000L, alarm.getIntervalMs());
		assertEquals(CloudService.class.getName(), shadowOf(alarm.operation)
				.getSavedIntent().getComponent().getClassName());
	}
}
