package com.jalnovo.agent;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.jalnovo.applib.utils.HtaApplication;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.SalesServer;

/**
 * Each test runs against its own stub sales server, with the app pointed at it, and starts logged
 * out: HtaApplication.htaHelper is static and keeps the last test's login.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	protected SalesServer server;

	@Before
	public void start_server() throws Exception {
		// Port 0 takes any free port, so tests never share a server.
		server = SalesServer.start(0);
		HtaApplication.CURRENT_URL = "127.0.0.1:" + server.getPort();
		// Clearing the token makes each test start logged out.
		HtaApplication.getInstance().setToken(null);
	}

	@After
	public void stop_server() {
		server.stop();
	}

	/** Runs the main looper until done holds; the server's replies come back on other threads. */
	protected static void waitFor(Callable<Boolean> done) throws Exception {
		// Each wait gets 10 s. fail throws, which ends the loop.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			// Replies are posted to the main looper, which only runs when idled here.
			shadowOf(Looper.getMainLooper()).idle();
			if (done.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			Thread.sleep(20);
		}
	}

	protected static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	protected static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/** Logs in through LoginActivity, as the agent does. */
	protected static void login(String mobile, String password) throws Exception {
		final LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
		((EditText) login.findViewById(R.id.user_mobile)).setText(mobile);
		((EditText) login.findViewById(R.id.user_password)).setText(password);
		login.findViewById(R.id.btn_longin).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return login.isFinishing();
			}
		});
	}
}
