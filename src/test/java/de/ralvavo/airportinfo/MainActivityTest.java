package de.ralvavo.airportinfo;

import android.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void firstStartAsksToImportData() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		boolean noData = false;
		for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
			if (d instanceof AlertDialog && d.isShowing()
					&& main.getString(R.string.strNoDBDataTitle).equals(shadowOf(d).getTitle())) {
				noData = true;
			}
		}
		assertTrue(noData);
	}
}
