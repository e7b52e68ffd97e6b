package de.ralvavo.airportinfo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.List;

import standin.StandInServer;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * Drives the app as a user does, against the stand-in servers: starts MainActivity, answers its
 * dialogs, types in the search field and presses buttons.
 */
final class AppDriver {

	static PausedExecutorService tasks;

	/** The launcher's start, with a clean process state. */
	static MainActivity start() throws Exception {
		StandInServer.start();
		System.clearProperty("standin.dataFile");
		System.clearProperty("standin.appVersion");
		MainActivity.arToken = null;
		MainActivity.arTokenExpire = 0;
		MainActivity.doingUpdate = false;
		MainActivity.loggingFlightName = "";
		tasks = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(tasks);
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/** First start, with the "no data" dialog answered OK and the data imported. */
	static MainActivity startWithData() throws Exception {
		return startWithData(start());
	}

	static MainActivity startWithData(MainActivity main) throws Exception {
		AlertDialog noData = waitForDialog(0);
		noData.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		runTasks();
		return main;
	}

	/** Has the stand-in serve a copy of its data file with another version line and without some lines. */
	static void serveData(String version, String... dropLinesStartingWith) throws Exception {
		StringBuilder b = new StringBuilder();
		next: for (String line : java.nio.file.Files.readAllLines(new java.io.File("stubs/data/airportinfo.txt").toPath())) {
			for (String drop : dropLinesStartingWith) if (line.startsWith(drop)) continue next;
			b.append(line).append('\n');
		}
		java.io.File f = java.io.File.createTempFile("airportinfo", ".txt");
		java.nio.file.Files.write(f.toPath(), b.toString().replaceFirst("^\\d+", version).getBytes());
		System.setProperty("standin.dataFile", f.getPath());
	}

	static void idle() {
		shadowOf(getMainLooper()).idle();
	}

	static void runTasks() {
		idle();
		tasks.runAll();
		idle();
	}

	/** The newest showing alert (not a progress dialog) among those shown after the first {@code since}. */
	static AlertDialog waitForDialog(int since) throws Exception {
		for (int k = 0; k < 400; k++) {
			idle();
			List<Dialog> shown = ShadowDialog.getShownDialogs();
			for (int j = shown.size() - 1; j >= since; j--) {
				Dialog d = shown.get(j);
				if (d instanceof AlertDialog && !(d instanceof ProgressDialog) && d.isShowing()) return (AlertDialog) d;
			}
			Thread.sleep(25);
		}
		throw new AssertionError("no dialog");
	}

	static int dialogCount() {
		return ShadowDialog.getShownDialogs().size();
	}

	static String message(AlertDialog d) {
		return shadowOf(d).getMessage().toString();
	}

	/** The next activity that {@code a} starts, waiting for background threads. */
	static Intent waitForActivity(Activity a) throws Exception {
		for (int k = 0; k < 400; k++) {
			idle();
			Intent i = shadowOf(a).getNextStartedActivity();
			if (i != null) return i;
			Thread.sleep(25);
		}
		throw new AssertionError("no activity started");
	}

	static <T extends Activity> T open(Class<T> type, Intent intent) {
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Types into the search field and picks the suggestion for {@code icao}. */
	static void pick(MainActivity main, String typed, String icao) throws Exception {
		AutoCompleteTextView search = main.findViewById(R.id.airportCode);
		search.requestFocus();
		search.setText(typed);
		for (int k = 0; k < 400; k++) {
			Thread.sleep(25);
			idle();
			android.database.Cursor rows = ((android.widget.CursorAdapter) search.getAdapter()).getCursor();
			if (rows == null || rows.isClosed()) continue;
			for (int p = 0; p < rows.getCount(); p++) {
				if (rows.moveToPosition(p) && rows.getString(1).equals(icao)) {
					search.showDropDown();
					idle();
					search.setListSelection(p);
					idle();
					search.performCompletion();
					idle();
					return;
				}
			}
		}
		throw new AssertionError("no suggestion " + icao + " for " + typed);
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Presses the button that shows the given text. */
	static void press(Activity a, int textId) {
		Button b = find(a.getWindow().getDecorView(), a.getString(textId));
		if (b == null) throw new AssertionError("no button " + a.getString(textId));
		b.performClick();
		idle();
	}

	private static Button find(View v, String label) {
		if (v instanceof Button && label.contentEquals(((Button) v).getText())) return (Button) v;
		if (v instanceof ViewGroup) {
			for (int c = 0; c < ((ViewGroup) v).getChildCount(); c++) {
				Button b = find(((ViewGroup) v).getChildAt(c), label);
				if (b != null) return b;
			}
		}
		return null;
	}
}
