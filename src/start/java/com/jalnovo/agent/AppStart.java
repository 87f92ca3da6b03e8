/*
 * Runs the app under Robolectric against a local SalesServer and reports what the main screen
 * shows. It starts the server, points HtaApplication.CURRENT_URL at the server's port and builds
 * MainActivity. It then drives the main looper until the brand spinner gets an adapter or ten
 * seconds pass. Finally it prints the checked tab, each brand row's text and the latest toast,
 * draws the window into a bitmap saved as a PNG, and stops the server.
 */
package com.jalnovo.agent;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.jalnovo.applib.utils.HtaApplication;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import stubserver.SalesServer;

/**
 * The start: runs the stub sales server and the app in Robolectric as Android would, prints what
 * the main screen shows and saves it as target/main-screen.png. Run with: mvn -Pstart test
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		// The port comes from the sales.port system property, or 0 when that is unset; the port
		// actually used is read back with getPort.
		SalesServer server = SalesServer.start(Integer.getInteger("sales.port", 0));
		HtaApplication.CURRENT_URL = "127.0.0.1:" + server.getPort();
		System.out.println("stub sales server: https://" + HtaApplication.CURRENT_URL);
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		Spinner brands = (Spinner) main.findViewById(R.id.brand_spinner);
		long end = System.currentTimeMillis() + 10000;
		// idle() runs the callbacks posted to the main looper, and the 20 ms sleep gives
		// background work time to post more.
		while (brands.getAdapter() == null && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		RadioGroup tabs = (RadioGroup) main.findViewById(R.id.radio_group);
		System.out.println("checked tab: " + ((RadioButton) main.findViewById(tabs.getCheckedRadioButtonId())).getText());
		StringBuilder entries = new StringBuilder();
		// Also checks the adapter, so a spinner that still has none after the timeout prints an
		// empty list.
		for (int i = 0; brands.getAdapter() != null && i < brands.getAdapter().getCount(); i++) {
			// Each row is inflated fresh through the adapter rather than read from the spinner.
			View row = brands.getAdapter().getView(i, null, brands);
			entries.append(i == 0 ? "" : ", ").append(((TextView) row.findViewById(R.id.car_spinner_item_text)).getText());
		}
		System.out.println("brand spinner: " + entries);
		Toast toast = ShadowToast.getLatestToast();
		System.out.println("toast: " + (toast == null ? "none" : ShadowToast.getTextOfLatestToast()));
		View decor = main.getWindow().getDecorView();
		// Uses the decor view's laid-out size; the NATIVE graphics mode lets the draw produce real
		// pixels.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		FileOutputStream out = new FileOutputStream("target/main-screen.png");
		// The quality of 100 has no effect for PNG, which is lossless.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("screenshot: target/main-screen.png");
		server.stop();
	}
}
