/*
 * Drives CloudActivity under Robolectric against a local cloud server to check browsing: listing
 * and row sizes, opening folders and going back, pull to refresh, search, sort order, retry after
 * a network error, configuration changes and quitting. Each test seeds the server's root folder
 * "0", where addFolder returns the new folder's id for nesting. It then launches a signed-in
 * activity, acts through views, menus or the explorer fragment, and polls with waitUntil, because
 * listings arrive off the main thread. failThenRetry swaps in a fresh server on the same port, so
 * the signed-in activity reaches it without signing in again.
 */
package com.fenrotia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SearchView;
import android.widget.TextView;

import com.fenrotia.content.user.CloudContext;
import com.fenrotia.content.wrapper.SearchWrapper;
import com.fenrotia.fragment.ExplorerFragment;
import com.fenrotia.stub.CloudServerStub;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

public class BrowseTest extends AppTest {

	/**
	 * Returns the fragment in the activity's frame container as an ExplorerFragment; MediaTest
	 * also uses it to reach the explorer's fields by reflection.
	 */
	static ExplorerFragment explorer(CloudActivity activity) {
		return (ExplorerFragment) activity.getFragmentManager().findFragmentById(R.id.frame_container);
	}

	@Test
	public void browseFoldersAndBack() throws Exception {
		String docs = server.addFolder("0", "Docs", 100);
		server.addFile(docs, "inner.txt", new byte[10], 100);
		server.addFile("0", "a.bin", new byte[1234], 100);
		CloudActivity activity = launchSignedIn(2);

		assertEquals(Arrays.asList("Docs", "a.bin"), names(activity));
		// Row 1 is a.bin because the folder sorts first; 1234 bytes / 1024 = 1.205, shown as "1.2
		// KB".
		View row = list(activity).getAdapter().getView(1, null, list(activity));
		assertEquals("1.2 KB", ((TextView) row.findViewById(R.id.sizeContent)).getText().toString());
		assertEquals(activity.getString(R.string.usage) + " 1.2 KB",
				((TextView) activity.findViewById(R.id.textUsage)).getText().toString());

		tap(activity, "Docs");
		waitUntil(() -> names(activity).equals(Arrays.asList("inner.txt")));
		// The first back press leaves Docs for the root; the second, already at the root, finishes
		// the activity.
		activity.onBackPressed();
		waitUntil(() -> names(activity).equals(Arrays.asList("Docs", "a.bin")));
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void pullToRefreshFetchesTheFolderAgain() throws Exception {
		server.addFile("0", "a.bin", new byte[1], 100);
		CloudActivity activity = launchSignedIn(1);
		// Added after launch, so only the explicit onRefresh below can bring b.bin into the list.
		server.addFile("0", "b.bin", new byte[1], 100);
		explorer(activity).onRefresh();
		waitUntil(() -> names(activity).equals(Arrays.asList("a.bin", "b.bin")));
	}

	/** Stops the server, makes the request fail, then retries once a server holding back.bin is up. */
	void failThenRetry(Runnable request) throws Exception {
		// The port is kept so that the replacement server answers at the address the activity
		// already uses; stopping the server makes the request fail and raise the network_error
		// dialog.
		int port = server.getPort();
		server.stop();
		request.run();
		waitUntil(() -> dialog() != null && dialog().isShowing());
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.network_error),
				shadowOf(dialog()).getMessage().toString());

		// The new server holds only back.bin, so a listing fetched after the retry can be told
		// apart from the old contents.
		server = new CloudServerStub(port, USER, PASSWORD);
		server.addFile("0", "back.bin", new byte[1], 100);
		server.start();
		// The positive button of the error dialog retries the failed request.
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
	}

	@Test
	public void networkErrorThenRetryListsTheOpenFolder() throws Exception {
		server.addFile("0", "other.txt", new byte[1], 100);
		server.addFile("0", "report.txt", new byte[1], 100);
		CloudActivity activity = launchSignedIn(2);
		MenuItem search = shadowOf(activity).getOptionsMenu().findItem(R.id.search_view);
		search.expandActionView();
		SearchView searchView = (SearchView) search.getActionView();
		searchView.setQuery("report", false);
		waitUntil(() -> names(activity).equals(Arrays.asList("report.txt")));
		// The query changes while the server is down; after the retry the list shows other.txt and
		// report.txt, which only the stopped server held, so this listing is not taken from the
		// new server.
		failThenRetry(() -> searchView.setQuery("reports", false));
		waitUntil(() -> names(activity).equals(Arrays.asList("other.txt", "report.txt")));

		search.collapseActionView();
		// Waits for any refresh set off by closing the search to end before the next failure is
		// provoked.
		waitUntil(() -> !((SwipeRefreshLayout) activity.findViewById(R.id.swipe_container)).isRefreshing());
		// This time the retry reaches the new server, hence back.bin alone.
		failThenRetry(() -> explorer(activity).onRefresh());
		waitUntil(() -> names(activity).equals(Arrays.asList("back.bin")));
	}

	@Test
	public void turningThePhoneKeepsTheOpenFolderAndARestoredStartListsTheRoot() throws Exception {
		server.addFile(server.addFolder("0", "Docs", 100), "inner.txt", new byte[1], 100);
		signedIn(PASSWORD);
		ActivityController<CloudActivity> controller = Robolectric.buildActivity(CloudActivity.class, launcher()).setup();
		CloudActivity activity = controller.get();
		waitUntil(() -> names(activity).equals(Arrays.asList("Docs")));
		tap(activity, "Docs");
		waitUntil(() -> names(activity).equals(Arrays.asList("inner.txt")));

		RuntimeEnvironment.setQualifiers("+land");
		// assertSame shows that the landscape change keeps the same activity instance, and the
		// list still shows Docs' contents at once, with no wait.
		controller.configurationChange();
		assertSame(activity, controller.get());
		assertEquals(Arrays.asList("inner.txt"), names(activity));

		// recreate() builds a new instance from saved state, and that instance lists the root
		// again rather than Docs.
		CloudActivity restored = controller.recreate().get();
		waitUntil(() -> names(restored).equals(Arrays.asList("Docs")));
	}

	@Test
	public void sortOrderAppliesAndIsKept() throws Exception {
		server.addFolder("0", "Zeta", 100);
		server.addFile("0", "big.bin", new byte[300], 300);
		server.addFile("0", "small.bin", new byte[100], 100);
		server.addFile("0", "mid.bin", new byte[200], 200);
		CloudActivity activity = launchSignedIn(4);
		// The default order puts folders first, then files by name.
		assertEquals(Arrays.asList("Zeta", "big.bin", "mid.bin", "small.bin"), names(activity));

		Menu menu = shadowOf(activity).getOptionsMenu();
		activity.onOptionsItemSelected(menu.findItem(R.id.action_sort));
		// Picks item 3 of the sort dialog; the sizes and dates given here rank the files the same
		// way, smallest first. Idling the main looper lets the choice apply before the check.
		shadowOf(dialog()).clickOnItem(3);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("Zeta", "small.bin", "mid.bin", "big.bin"), names(activity));
		// The choice is stored in CloudContext, so the fresh launch below starts with the same
		// order.
		assertEquals(3, new CloudContext(RuntimeEnvironment.getApplication()).getSort());

		CloudActivity again = launch(launcher());
		waitUntil(() -> names(again).equals(Arrays.asList("Zeta", "small.bin", "mid.bin", "big.bin")));
	}

	@Test
	public void searchListsMatchesFromEveryFolderThenCloses() throws Exception {
		String docs = server.addFolder("0", "Docs", 100);
		server.addFile(docs, "Report-2024.pdf", new byte[1], 100);
		server.addFile("0", "report.txt", new byte[1], 100);
		server.addFile("0", "other.txt", new byte[1], 100);
		CloudActivity activity = launchSignedIn(3);

		MenuItem search = shadowOf(activity).getOptionsMenu().findItem(R.id.search_view);
		search.expandActionView();
		((SearchView) search.getActionView()).setQuery("report", false);
		// Matching ignores case and also finds the file inside Docs.
		waitUntil(() -> names(activity).equals(Arrays.asList("Report-2024.pdf", "report.txt")));

		search.collapseActionView();
		// Collapsing the search brings back the root listing.
		waitUntil(() -> names(activity).equals(Arrays.asList("Docs", "other.txt", "report.txt")));
	}

	@Test
	public void searchAnsweredAfterQuittingIsDropped() throws Exception {
		server.addFile(server.addFolder("0", "Docs", 100), "notes.txt", new byte[1], 100);
		signedIn(PASSWORD);
		ActivityController<CloudActivity> controller = Robolectric.buildActivity(CloudActivity.class, launcher()).setup();
		CloudActivity activity = controller.get();
		waitUntil(() -> names(activity).equals(Arrays.asList("Docs")));
		MenuItem search = shadowOf(activity).getOptionsMenu().findItem(R.id.search_view);
		search.expandActionView();
		SearchView searchView = (SearchView) search.getActionView();
		// The stand-in answers only once the app is gone.
		synchronized (server) {
			// The query is sent, quit is chosen from drawer entry 5 and the activity is destroyed,
			// all while this thread holds the server's monitor.
			searchView.setQuery("notes", false);
			drawer(activity, 5);
			controller.pause().stop().destroy();
		}
		// Takes the SearchWrapper out of the search view's query listener by reflection, to wait
		// on its AsyncTask.
		SearchWrapper running = ReflectionHelpers.getField(ReflectionHelpers.getField(searchView, "mOnQueryChangeListener"), "wSearch");
		waitUntil(() -> running.getSearch().getStatus() == AsyncTask.Status.FINISHED);
		// Exactly one search request reached the server, and its answer came back after the
		// activity was destroyed.
		assertEquals(1, server.served("/api/search/query"));
	}

	@Test
	public void quitFromTheDrawer() throws Exception {
		CloudActivity activity = launchSignedIn(0);
		drawer(activity, 5);
		// Drawer entry 5 finishes the activity.
		assertTrue(activity.isFinishing());
	}
}
