package de.ralvavo.airportinfo;

import android.app.AlertDialog;
import android.app.Dialog;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The launcher: builds MainActivity as Android's launcher does, with Robolectric as the host, and
 * prints what the screen shows. The stand-in servers (stubs/) are started first. Run with:
 * mvn test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		StandInServer.start();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		System.out.println("== " + main.getTitle());
		System.out.println(((TextView) main.findViewById(R.id.airportInfoTitle)).getText());
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing() && dialog instanceof AlertDialog) {
				System.out.println("[dialog] " + shadowOf(dialog).getTitle());
				System.out.println("[dialog] " + shadowOf((AlertDialog) dialog).getMessage());
			}
		}
	}
}
