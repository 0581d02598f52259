package com.fenrotia;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.fenrotia.content.user.CloudContext;
import com.fenrotia.stub.CloudServerStub;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Runs the app under Robolectric against the stand-in server, as its launcher starts it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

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
