/*
 * Robolectric tests for the main screen's opening state: which tab and fragment are shown first,
 * and that the car tab fills its brand spinner from the seeded data.
 */
package com.jalnovo.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainActivityTest extends AppTest {

	@Test
	public void starts_on_the_car_tab() {
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		assertEquals(R.id.tabcar, ((RadioGroup) main.findViewById(R.id.radio_group)).getCheckedRadioButtonId());
		// The fragments are looked up by tag; the car fragment must be visible while the
		// announcement fragment exists but is hidden.
		FragmentCar car = (FragmentCar) main.getSupportFragmentManager().findFragmentByTag("car_fragment");
		assertTrue(car.isVisible());
		assertTrue(main.getSupportFragmentManager().findFragmentByTag("announce_fragment").isHidden());
	}

	@Test
	public void car_tab_loads_the_seeded_brands() throws Exception {
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		final Spinner brands = (Spinner) main.findViewById(R.id.brand_spinner);
		// The spinner gets its adapter only after the brands have loaded.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return brands.getAdapter() != null;
			}
		});
		assertTrue(brands.getAdapter().getCount() > 2);
		// Row 1 is the one the test treats as the first brand; it must render non-empty text in
		// the item layout.
		TextView first = (TextView) brands.getAdapter().getView(1, null, brands).findViewById(R.id.car_spinner_item_text);
		assertTrue(first.getText().length() > 0);
	}
}
