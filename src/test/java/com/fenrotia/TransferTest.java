/*
 * Exercises file transfers between the cloud listing and the phone. It covers opening downloads
 * with ACTION_VIEW, saving PDF previews, and reporting failed downloads. It also covers uploads
 * from the system picker, share intents and a document-provider link, opening a file named in a
 * launch extra, and cache cleaning driven by free space from ShadowStatFs. Downloads are checked
 * at their saved path under SD_CARD_PATH_FILE, named from the server's file id rather than the
 * display name. Helpers write local files under DCIM and scan the posted notifications by text.
 */
package com.fenrotia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.fenrotia.content.model.AbstractContent;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

public class TransferTest extends AppTest {

	static File local(String name, String text) throws Exception {
		File file = new File(external() + "/DCIM/" + name);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	/**
	 * Returns true as soon as any posted notification's EXTRA_TEXT equals the string;
	 * notifications without text are skipped.
	 */
	static boolean notified(Activity activity, int text) {
		NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		for (Notification notification : shadowOf(manager).getAllNotifications()) {
			CharSequence shown = notification.extras.getCharSequence(Notification.EXTRA_TEXT);
			if (shown != null && shown.toString().equals(activity.getString(text))) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void downloadOpensTheFileAndReusesTheLocalCopy() throws Exception {
		byte[] bytes = "meeting at noon".getBytes(StandardCharsets.UTF_8);
		String id = server.addFile("0", "My Notes.TXT", bytes, 100);
		CloudActivity activity = launchSignedIn(1);
		// The expected copy is named from the file id, then "_1", then the lower-cased extension:
		// for "My Notes.TXT" that is id_1.txt.
		File saved = new File(external() + Configuration.SD_CARD_PATH_FILE + id + "_1.txt");

		tap(activity, "My Notes.TXT");
		waitUntil(() -> notified(activity, R.string.download_finished));
		assertArrayEquals(bytes, Files.readAllBytes(saved.toPath()));
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.fromFile(saved), view.getData());
		assertEquals("text/plain", view.getType());

		// Long-click option 0 opens the same file again. The files/get count staying at 1 shows
		// that the local copy was reused rather than downloaded again.
		longClick(activity, "My Notes.TXT", 0);
		waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
		assertEquals(1, server.served("/api/files/get"));
	}

	@Test
	public void downloadPreviewSavesThePdfAndPicturesOfferNone() throws Exception {
		byte[] pdf = "%PDF-1.4 report".getBytes(StandardCharsets.ISO_8859_1);
		String id = server.addFile("0", "report.pdf", pdf, 100);
		server.addFile("0", "photo.png", MediaTest.png(), 100);
		CloudActivity activity = launchSignedIn(2);
		int photo = names(activity).indexOf("photo.png");
		// The listener is called directly at the picture's position. A picture offers the menu
		// without the PDF entry.
		list(activity).getOnItemLongClickListener().onItemLongClick(list(activity), null, photo, photo);
		assertArrayEquals(activity.getResources().getStringArray(R.array.long_click_file_array_no_pdf),
				shadowOf(dialog()).getItems());

		// Option 1 saves a PDF preview as id.pdf, with no "_1", and opens it as application/pdf.
		longClick(activity, "report.pdf", 1);
		waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
		File saved = new File(external() + Configuration.SD_CARD_PATH_FILE + id + ".pdf");
		assertArrayEquals(pdf, Files.readAllBytes(saved.toPath()));
		assertEquals("application/pdf", shadowOf(activity).getNextStartedActivity().getType());
	}

	@Test
	public void failedDownloadAndPreviewAreNotShownAsFinished() throws Exception {
		server.addFile("0", "report.pdf", "%PDF-1.4 report".getBytes(StandardCharsets.ISO_8859_1), 100);
		CloudActivity activity = launchSignedIn(1);
		// The server stops after the listing, so both the download and the preview fail. Once the
		// in-progress notification is gone, a network error must be showing and no finished
		// notice.
		server.stop();
		tap(activity, "report.pdf");
		longClick(activity, "report.pdf", 1);
		waitUntil(() -> !notified(activity, R.string.download_in_progress));
		assertTrue(notified(activity, R.string.network_error));
		assertFalse(notified(activity, R.string.download_finished));
	}

	@Test
	public void uploadPickedFiles() throws Exception {
		CloudActivity activity = launchSignedIn(0);
		drawer(activity, 0);
		// Drawer entry 0 starts the system picker for a result under IMPORT_INTENT.
		ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
		assertEquals(Configuration.IMPORT_INTENT, picker.requestCode);

		// An OK result with no data must upload nothing; the next wait expects only one.jpg.
		shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, null);
		Intent one = new Intent().setData(Uri.fromFile(local("one.jpg", "1")));
		shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, one);
		waitUntil(() -> names(activity).equals(Arrays.asList("one.jpg")));
		assertTrue(toasted(R.string.file_created));

		Intent several = new Intent();
		// Several picked files arrive as ClipData items rather than as the intent's data. The
		// listing then shows all three in name order.
		ClipData clip = ClipData.newRawUri("picked", Uri.fromFile(local("two.mp3", "22")));
		clip.addItem(new ClipData.Item(Uri.fromFile(local("three.txt", "333"))));
		several.setClipData(clip);
		shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, several);
		waitUntil(() -> names(activity).equals(Arrays.asList("one.jpg", "three.txt", "two.mp3")));
	}

	@Test
	public void importADocumentLinkFromTheSystemPicker() throws Exception {
		local("picked.txt", "picked bytes");
		CloudActivity activity = launchSignedIn(0);
		drawer(activity, 0);
		ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
		// The document id names DCIM/picked.txt on primary storage, the file written above. The
		// upload is then fetched back by its id and must match byte for byte.
		Uri link = Uri.parse("content://com.android.externalstorage.documents/document/primary%3ADCIM%2Fpicked.txt");
		shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(link));
		waitUntil(() -> names(activity).equals(Arrays.asList("picked.txt")));
		String id = ((AbstractContent) list(activity).getAdapter().getItem(0)).getId();
		assertArrayEquals("picked bytes".getBytes(StandardCharsets.UTF_8), MediaTest.fetch(url() + Configuration.FILES_GET
				+ "?file_id=" + id, Map.of("x-wsse", signedIn(PASSWORD).getAuthToken())));
	}

	@Test
	public void uploadFilesSharedFromAnotherApp() throws Exception {
		signedIn(PASSWORD);
		// A single file shared from another app is announced with a toast. The first listing shows
		// an empty root.
		Intent send = launcher().setAction(Intent.ACTION_SEND).setType("image/jpeg")
				.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(local("shared.jpg", "s")));
		CloudActivity activity = launch(send);
		assertTrue(toasted(R.string.upload_description));
		waitUntil(() -> list(activity).getAdapter().getCount() == 0 && server.served("/api/sync/get_content_by_id") == 1);
		drawer(activity, 0);
		// With a share pending, drawer entry 0 uploads the shared file instead of opening the
		// picker.
		assertNull(shadowOf(activity).getNextStartedActivityForResult());
		waitUntil(() -> names(activity).equals(Arrays.asList("shared.jpg")));

		ArrayList<Uri> uris = new ArrayList<Uri>(Arrays.asList(Uri.fromFile(local("x.txt", "x")), Uri.fromFile(local("y.txt", "y"))));
		// A multiple share waits until the first listing (shared.jpg) appears. Drawer entry 0 then
		// adds both text files.
		CloudActivity second = launch(launcher().setAction(Intent.ACTION_SEND_MULTIPLE).setType("*/*")
				.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris));
		waitUntil(() -> names(second).size() == 1);
		drawer(second, 0);
		waitUntil(() -> names(second).equals(Arrays.asList("shared.jpg", "x.txt", "y.txt")));
	}

	@Test
	public void openDownloadedFileFromItsNotification() throws Exception {
		File file = local("song.mp3", "m");
		signedIn(PASSWORD);
		// The EXTRA_OPEN path opens that file at once. The .mp3 extension gives the type
		// audio/mpeg.
		CloudActivity activity = launch(launcher().putExtra(Configuration.EXTRA_OPEN, file.getPath()));
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.fromFile(file), view.getData());
		assertEquals("audio/mpeg", view.getType());
	}

	@Test
	public void cacheIsCleanedOnlyWhenStorageIsLow() throws Exception {
		// 150 of 1000 blocks free counts as low storage, so even with nothing cached the launch
		// reports a successful clean and no internal error.
		ShadowStatFs.registerStats(external(), 1000, 150, 150);
		launch(launcher());
		assertFalse(toasted(R.string.internal_error));
		assertTrue(toasted(R.string.clean_file_ok));
		// Clears the recorded toasts so that later checks see only new ones.
		ShadowToast.reset();

		File cached = new File(external() + Configuration.SD_CARD_PATH_FILE + "7_1.txt");
		cached.getParentFile().mkdirs();
		Files.write(cached.toPath(), new byte[10]);
		// With 500 of 1000 blocks free, the cached file stays and no clean is reported. Going back
		// to 150 removes it.
		ShadowStatFs.registerStats(external(), 1000, 500, 500);
		launch(launcher());
		assertTrue(cached.exists());
		assertFalse(toasted(R.string.clean_file_ok));

		ShadowStatFs.registerStats(external(), 1000, 150, 150);
		launch(launcher());
		assertFalse(cached.exists());
		assertTrue(toasted(R.string.clean_file_ok));
	}
}
