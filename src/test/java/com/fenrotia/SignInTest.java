/*
 * Drives the sign-in screen through Robolectric. A launch with no saved account makes the cloud
 * activity start the login screen for a result. The test fills that screen, clicks sign in, and
 * hands the login's result intent back to the waiting activity. It then checks the saved
 * CloudContext and the listed root folder. The open and type helpers are also used by SyncTest.
 * The cases cover validation errors that keep the screen open, a wrong saved password that sends
 * the user back to the settings screen, and the drawer entry that opens the screen prefilled.
 */
package com.fenrotia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MenuItem;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SearchView;

import com.fenrotia.content.user.CloudContext;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

public class SignInTest extends AppTest {

	/**
	 * setup() runs the activity through create, start and resume, so its views exist before a test
	 * calls findViewById on them.
	 */
	static LoginActivity open(Intent intent) {
		return Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
	}

	static void type(Activity activity, int field, String text) {
		((EditText) activity.findViewById(field)).setText(text);
	}

	/** Signs in on the settings screen that the activity asked for, with that URL and password. */
	static void signInAgain(CloudActivity activity, ShadowActivity.IntentForResult request, String url, String password) {
		LoginActivity login = open(request.intent);
		type(login, R.id.url, url);
		type(login, R.id.password, password);
		login.findViewById(R.id.sign_in_button).performClick();
		// A finished login does not reach the requesting activity by itself here. receiveResult
		// passes the login's result intent to the activity as Android would when the screen
		// closes.
		shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(login).getResultIntent());
	}

	@Test
	public void signInSavesSettingsAndListsTheRootThenSearches() throws Exception {
		// The root listing should show only the Docs folder, while the one-byte notes.txt inside
		// it can only turn up through search.
		server.addFile(server.addFolder("0", "Docs", 100), "notes.txt", new byte[1], 100);
		CloudActivity activity = launch(launcher());
		// With no saved account, the launch asks for the login screen; the request is kept so its
		// intent can be opened now and answered later.
		ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		LoginActivity login = open(request.intent);

		type(login, R.id.url, url());
		type(login, R.id.email, USER);
		type(login, R.id.password, PASSWORD);
		// The remote folder is chosen in a dialog, so its field is filled and confirmed through
		// the dialog's positive button.
		login.findViewById(R.id.btRemoteFolder).performClick();
		((EditText) dialog().findViewById(R.id.remote_folder_name)).setText("Phone\\Backup");
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		((CheckBox) login.findViewById(R.id.chBoxWifiOnly)).setChecked(true);
		login.findViewById(R.id.sign_in_button).performClick();

		assertTrue(login.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(login).getResultIntent());
		CloudContext saved = new CloudContext(RuntimeEnvironment.getApplication());
		assertEquals(url(), saved.getUrl());
		assertEquals(USER, saved.getUsername());
		assertEquals(PASSWORD, saved.getPassword());
		// The folder name is stored exactly as typed, backslash included.
		assertEquals("Phone\\Backup", saved.getRemoteFolder());
		// The Wi-Fi-only choice is saved as the string "true", not as a boolean.
		assertEquals("true", saved.getWifiOnly());
		// The listing arrives asynchronously, so the test polls until the visible names are
		// exactly [Docs].
		waitUntil(() -> names(activity).equals(Arrays.asList("Docs")));

		MenuItem search = shadowOf(activity).getOptionsMenu().findItem(R.id.search_view);
		search.expandActionView();
		((SearchView) search.getActionView()).setQuery("notes", false);
		waitUntil(() -> names(activity).equals(Arrays.asList("notes.txt")));
		search.collapseActionView();
		waitUntil(() -> names(activity).equals(Arrays.asList("Docs")));
	}

	@Test
	public void missingFieldOrBadEmailKeepsTheScreen() {
		// Opened directly rather than from a captured request, so no result is expected.
		LoginActivity login = open(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
		type(login, R.id.url, url());
		// An address with no at sign gets the invalid-email error and the screen stays open.
		type(login, R.id.email, "ann.example.org");
		type(login, R.id.password, PASSWORD);
		login.findViewById(R.id.sign_in_button).performClick();
		assertFalse(login.isFinishing());
		assertEquals(login.getString(R.string.error_invalid_email), ((EditText) login.findViewById(R.id.email)).getError());

		type(login, R.id.email, USER);
		// On the second click the email is valid and the URL is empty: the stale email error must
		// be cleared and the URL field must carry the required-field error instead.
		type(login, R.id.url, "");
		login.findViewById(R.id.sign_in_button).performClick();
		assertFalse(login.isFinishing());
		assertNull(((EditText) login.findViewById(R.id.email)).getError());
		assertEquals(login.getString(R.string.error_field_required), ((EditText) login.findViewById(R.id.url)).getError());
	}

	@Test
	public void wrongPasswordSendsBackToSettingsWhereTheRightOneSignsIn() throws Exception {
		server.addFolder("0", "Docs", 100);
		// The saved account holds a wrong password, so the first request after launch is refused.
		signedIn("wrong");
		CloudActivity activity = launch(launcher());
		waitUntil(() -> toasted(R.string.incorrect_user));
		ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		assertNotNull(request);
		assertEquals(LoginActivity.class.getName(), request.intent.getComponent().getClassName());
		// The settings screen is requested with the saved password as the com.fenrotia.PASSWORD
		// extra, so the user sees what was stored.
		assertEquals("wrong", request.intent.getStringExtra("com.fenrotia.PASSWORD"));

		// Signing in again with the right password lets the pending listing complete.
		signInAgain(activity, request, url(), PASSWORD);
		waitUntil(() -> names(activity).equals(Arrays.asList("Docs")));
	}

	@Test
	public void drawerSettingsOpensThePrefilledScreen() throws Exception {
		CloudActivity activity = launchSignedIn(0);
		// Drawer entry 4 is the settings entry; it starts the login screen for a result under
		// LOGIN_INTENT, prefilled with the saved URL and email.
		drawer(activity, 4);
		ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Configuration.LOGIN_INTENT, request.requestCode);
		LoginActivity login = open(request.intent);
		assertEquals(url(), ((EditText) login.findViewById(R.id.url)).getText().toString());
		assertEquals(USER, ((EditText) login.findViewById(R.id.email)).getText().toString());
	}
}
