/*
 * Exercises CloudActivity's new-folder drawer entry and its long-click actions against the local
 * server: create, rename, delete, details, share and remove shares, together with the refusals
 * each makes. longClick opens an item's menu and picks an action index (1 rename, 2 delete, 3
 * details, 4 share, 5 remove shares), and the dialog that opens is filled and confirmed with enter
 * or press. Accepted changes show up later, so tests poll the list or a toast with waitUntil.
 * Refusals made before any request are checked at once, together with the server's request count
 * for that endpoint.
 */
package com.fenrotia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.fenrotia.content.model.AbstractContent;
import com.fenrotia.content.model.FileContent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import org.junit.Test;

public class ContentTest extends AppTest {

	/** Types into the open dialog's field and confirms. */
	static void enter(int field, String text) {
		((EditText) dialog().findViewById(field)).setText(text);
		// Confirms with the positive button; the field id decides which dialog input gets the
		// text.
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
	}

	static AbstractContent item(CloudActivity activity, String name) {
		// Finds an item's adapter position through names(), which presumes names lists items in
		// adapter order.
		return (AbstractContent) list(activity).getAdapter().getItem(names(activity).indexOf(name));
	}

	static String detail(int field) {
		// Reads one label of the open details dialog as plain text.
		return ((TextView) dialog().findViewById(field)).getText().toString();
	}

	@Test
	public void createFolder() throws Exception {
		CloudActivity activity = launchSignedIn(0);
		drawer(activity, 1);
		enter(R.id.new_folder_name, "Music");
		waitUntil(() -> names(activity).equals(Arrays.asList("Music")));
		assertTrue(toasted(R.string.folder_created));
	}

	@Test
	public void createFolderRefusesEmptyAndDuplicatedNames() throws Exception {
		server.addFolder("0", "Music", 100);
		CloudActivity activity = launchSignedIn(1);
		drawer(activity, 1);
		enter(R.id.new_folder_name, "");
		// An empty name is refused in the app: the toast appears and no request goes to
		// /api/folders/add.
		assertTrue(toasted(R.string.empty_folder_name));
		assertEquals(0, server.served("/api/folders/add"));

		drawer(activity, 1);
		enter(R.id.new_folder_name, "Music");
		// A name already in the folder is refused; waitUntil allows for that toast arriving later.
		waitUntil(() -> toasted(R.string.name_duplicated));
	}

	@Test
	public void renameFileAndFolder() throws Exception {
		server.addFolder("0", "Docs", 100);
		server.addFile("0", "a.bin", new byte[1], 100);
		CloudActivity activity = launchSignedIn(2);
		longClick(activity, "a.bin", 1);
		// Files are renamed through the same folder_rename field as folders.
		enter(R.id.folder_rename, "b.bin");
		waitUntil(() -> names(activity).equals(Arrays.asList("Docs", "b.bin")));
		assertTrue(toasted(R.string.file_renamed));

		longClick(activity, "Docs", 1);
		enter(R.id.folder_rename, "Papers");
		waitUntil(() -> names(activity).equals(Arrays.asList("Papers", "b.bin")));
		assertTrue(toasted(R.string.folder_renamed));
	}

	@Test
	public void renameRefusesUnchangedAndDuplicatedNames() throws Exception {
		server.addFile("0", "a.bin", new byte[1], 100);
		server.addFile("0", "b.bin", new byte[1], 100);
		CloudActivity activity = launchSignedIn(2);
		longClick(activity, "a.bin", 1);
		// Confirming without typing a new name is refused with invalid_new_content_name.
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		assertTrue(toasted(R.string.invalid_new_content_name));

		longClick(activity, "a.bin", 1);
		enter(R.id.folder_rename, "b.bin");
		waitUntil(() -> toasted(R.string.name_duplicated));
		// The refused rename leaves both names as they were.
		assertEquals(Arrays.asList("a.bin", "b.bin"), names(activity));
	}

	@Test
	public void deleteFileAndFolder() throws Exception {
		server.addFolder("0", "Docs", 100);
		server.addFile("0", "a.bin", new byte[1], 100);
		CloudActivity activity = launchSignedIn(2);
		longClick(activity, "a.bin", 2);
		// Deleting asks for confirmation first; only the positive button sends it.
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		waitUntil(() -> names(activity).equals(Arrays.asList("Docs")));
		assertTrue(toasted(R.string.file_deleted));

		longClick(activity, "Docs", 2);
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		waitUntil(() -> names(activity).isEmpty());
		assertTrue(toasted(R.string.folder_deleted));
	}

	@Test
	public void detailsOfFileAndFolder() throws Exception {
		// Fixes the default time zone so that the formatted dates below do not depend on the
		// machine's zone.
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		server.addFolder("0", "Docs", 86400);
		// 2048 bytes / 1024 gives exactly "2 KB" with no decimal; the last argument is a time in
		// seconds, and the folder's 86400, one day, shows as midnight after the epoch.
		server.addFile("0", "a.bin", new byte[2048], 1700000000);
		CloudActivity activity = launchSignedIn(2);
		longClick(activity, "a.bin", 3);
		assertEquals("a.bin", detail(R.id.detailName));
		assertEquals("2 KB", detail(R.id.detailSize));
		assertEquals("14/11/2023 22:13", detail(R.id.detailDate));
		assertEquals("0", detail(R.id.detailShareNumber));

		longClick(activity, "Docs", 3);
		// Folders show "-" in place of a size.
		assertEquals("-", detail(R.id.detailSize));
		assertEquals("02/01/1970 00:00", detail(R.id.detailDate));
	}

	@Test
	public void shareFileAndFolder() throws Exception {
		server.addFolder("0", "Docs", 100);
		server.addFile("0", "a.bin", new byte[1], 100);
		CloudActivity activity = launchSignedIn(2);
		longClick(activity, "a.bin", 4);
		enter(R.id.share_email, "bob@example.org");
		// The new share appears on the item; the app then starts an ACTION_SEND intent whose text
		// holds a /share/ link on the server, and the file's action array becomes the one with
		// shares.
		waitUntil(() -> item(activity, "a.bin").getShares().size() == 1);
		assertTrue(toasted(R.string.sharing_created));
		Intent send = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(url() + "/share/"));
		assertEquals(R.array.long_click_file_array_with_shares_no_pdf,
				((FileContent) item(activity, "a.bin")).getArrayOfAction());

		longClick(activity, "Docs", 4);
		enter(R.id.share_email, "");
		waitUntil(() -> item(activity, "Docs").getShares().size() == 1);
		// An empty email still creates a share, stored with an empty email.
		assertEquals("", item(activity, "Docs").getShares().get(0).getEmail());
	}

	@Test
	public void shareRefusesExistingAndInvalidEmails() throws Exception {
		server.addFile("0", "a.bin", new byte[1], 100);
		CloudActivity activity = launchSignedIn(1);
		longClick(activity, "a.bin", 4);
		// "bob" has no domain, so it is refused with no request to /api/shares/add.
		enter(R.id.share_email, "bob");
		assertTrue(toasted(R.string.invalid_email));
		assertEquals(0, server.served("/api/shares/add"));

		longClick(activity, "a.bin", 4);
		enter(R.id.share_email, "bob@example.org");
		waitUntil(() -> item(activity, "a.bin").getShares().size() == 1);
		longClick(activity, "a.bin", 4);
		enter(R.id.share_email, "bob@example.org");
		// Sharing again with the same email is refused with sharing_existing.
		waitUntil(() -> toasted(R.string.sharing_existing));
	}

	@Test
	public void removeShares() throws Exception {
		server.addFile("0", "a.bin", new byte[1], 100);
		CloudActivity activity = launchSignedIn(1);
		// Adds an anonymous share, then one with an email; each round waits for the count to grow
		// by one so that the next dialog sees the new share.
		for (String email : new String[] { "", "bob@example.org" }) {
			int shares = item(activity, "a.bin").getShares().size();
			longClick(activity, "a.bin", 4);
			enter(R.id.share_email, email);
			waitUntil(() -> item(activity, "a.bin").getShares().size() == shares + 1);
		}

		longClick(activity, "a.bin", 5);
		// The share with an empty email is listed as "(anonyme)".
		assertEquals(Arrays.asList("(anonyme)", "bob@example.org"), items(dialog()));
		// Confirming with nothing checked deletes nothing and says so.
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		assertTrue(toasted(R.string.no_sharings_deleted));

		longClick(activity, "a.bin", 5);
		// Checks the second share; idling the main looper lets the choice register before
		// confirming.
		shadowOf(dialog()).clickOnItem(1);
		shadowOf(Looper.getMainLooper()).idle();
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		waitUntil(() -> item(activity, "a.bin").getShares().size() == 1);
		assertTrue(toasted(R.string.sharing_deleted));
		// The share left over is the anonymous one.
		assertEquals("", item(activity, "a.bin").getShares().get(0).getEmail());
	}

	static List<String> items(AlertDialog dialog) {
		// Copies the dialog's CharSequence items into strings so they compare equal to a plain
		// list.
		List<String> items = new ArrayList<String>();
		for (CharSequence item : shadowOf(dialog).getItems()) {
			items.add(item.toString());
		}
		return items;
	}
}
