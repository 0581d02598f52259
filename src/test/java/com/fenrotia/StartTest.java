/*
 * Checks a first launch with no saved account. The launch starts the login screen for a result and
 * creates the log file under external storage. Cancelling that screen leaves the options menu with
 * no visible items.
 */
package com.fenrotia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import java.io.File;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

public class StartTest extends AppTest {

	@Test
	public void firstStartOpensSettingsForResultAndLogs() {
		CloudActivity activity = launch(launcher());

		ShadowActivity.IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
		assertEquals(Configuration.LOGIN_INTENT, login.requestCode);
		// The log file exists straight after launch, before any sign-in has happened.
		assertTrue(new File(external() + Configuration.SD_CARD_PATH_LOGS + "fenrotia.log").exists());

		// Settings left without signing in: the action bar offers nothing to search or sort yet.
		shadowOf(activity).receiveResult(login.intent, Activity.RESULT_CANCELED, null);
		assertFalse(shadowOf(activity).getOptionsMenu().hasVisibleItems());
	}
}
