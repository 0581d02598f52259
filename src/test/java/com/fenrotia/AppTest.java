package com.fenrotia;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.fenrotia.content.model.AbstractContent;
import com.fenrotia.content.user.CloudContext;
import com.fenrotia.stub.CloudServerStub;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Runs the app under Robolectric against the stand-in server, as its launcher starts it. */
@RunWith(AppTest.Runner.class)
public abstract class AppTest {

	/**
	 * Robolectric, with org.apache.http taken from the class path: android-all's few legacy
	 * classes of that package would otherwise hide httpclient's.
	 */
	public static class Runner extends RobolectricTestRunner {
		public Runner(Class<?> testClass) throws InitializationError {
			super(testClass);
		}

		@Override
		protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
			return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
					.doNotAcquirePackage("org.apache.http").build();
		}
	}

	static final String USER = "ann@example.org";
	static final String PASSWORD = "secret";

	CloudServerStub server;

	@Before
	public void startServer() throws Exception {
		server = new CloudServerStub(0, USER, PASSWORD);
		server.start();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	String url() {
		return "http://127.0.0.1:" + server.getPort();
	}

	/** Saves the settings as LoginActivity's result would. */
	CloudContext signedIn(String password) {
		CloudContext context = new CloudContext(RuntimeEnvironment.getApplication());
		context.setUrl(url());
		context.setUsername(USER);
		context.setPassword(password);
		return context;
	}

	static Intent launcher() {
		return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClass(RuntimeEnvironment.getApplication(), CloudActivity.class);
	}

	static CloudActivity launch(Intent intent) {
		return Robolectric.buildActivity(CloudActivity.class, intent).setup().get();
	}

	/** Starts the app signed in and waits for the listing of the root folder. */
	CloudActivity launchSignedIn(int rows) throws InterruptedException {
		signedIn(PASSWORD);
		CloudActivity activity = launch(launcher());
		waitUntil(() -> names(activity).size() == rows);
		return activity;
	}

	static ListView list(Activity activity) {
		return (ListView) activity.findViewById(R.id.listViewContent);
	}

	/** The names the explorer's list shows, in its order. */
	static List<String> names(Activity activity) {
		List<String> names = new ArrayList<String>();
		ListAdapter adapter = list(activity).getAdapter();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			names.add(((AbstractContent) adapter.getItem(i)).getName());
		}
		return names;
	}

	/** Taps the row of that name. */
	static void tap(Activity activity, String name) {
		int position = names(activity).indexOf(name);
		list(activity).performItemClick(null, position, position);
	}

	/** Long-clicks the row of that name and picks the menu entry. */
	static void longClick(Activity activity, String name, int entry) {
		int position = names(activity).indexOf(name);
		list(activity).getOnItemLongClickListener().onItemLongClick(list(activity), null, position, position);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(entry);
	}

	/** Taps an entry of the navigation drawer. */
	static void drawer(Activity activity, int position) {
		ListView menu = (ListView) activity.findViewById(R.id.list_slidermenu);
		menu.performItemClick(null, position, position);
	}

	static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Presses a dialog's button and lets its click run. */
	static void press(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static boolean toasted(int text) {
		return ShadowToast.showedToast(RuntimeEnvironment.getApplication().getString(text));
	}

	static String external() {
		return Environment.getExternalStorageDirectory().toString();
	}

	/** Lets the app's background work and main looper run until the condition holds. */
	static void waitUntil(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue("timed out waiting", condition.getAsBoolean());
	}
}
