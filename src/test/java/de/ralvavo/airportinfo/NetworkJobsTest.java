package de.ralvavo.airportinfo;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.file.Files;

import static de.ralvavo.airportinfo.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The jobs that talk to the servers (stand-ins here), driven from MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class NetworkJobsTest {

	/**
	 * Thirty-two lowercase hex digits, the only form the server's weather handler accepts; the
	 * refused-key test sends a value outside it.
	 */
	private static final String OWM_KEY = "0123456789abcdef0123456789abcdef";

	@Test
	public void firstStartImportsTheDataFile() throws Exception {
		MainActivity main = start();
		// The argument is how many dialogs were shown before; 0 waits for the very first one, the
		// prompt that no aerodrome data is loaded.
		AlertDialog noData = waitForDialog(0);
		assertEquals(main.getString(R.string.strNoDBDataTitle), shadowOf(noData).getTitle());
		noData.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Accepting queues the import; runTasks lets it finish before the stored version is read.
		runTasks();
		// The server reports the first line of its data file as the data version, so this number
		// proves the downloaded file was imported.
		assertEquals(2026121501L, (long) MainActivity.dbHelper.getCurrentDataVersion());
		pick(main, "Egels", "EDFE");
		assertEquals("Frankfurt-Egelsbach", text(main, R.id.nameContent));
	}

	@Test
	public void weatherShowsDecodedMetarTafAndOwm() throws Exception {
		MainActivity main = startWithData();
		// Stored before the weather button so the OWM request is made; the fallback test stores no
		// key and gets no OWM view.
		MainActivity.prefs.edit().putString("owmAPIKey", OWM_KEY).commit();
		pick(main, "EDDF", "EDDF");
		press(main, R.string.weather);
		WeatherActivity w = open(WeatherActivity.class, waitForActivity(main));
		assertEquals(main.getString(R.string.metarTitle), text(w, R.id.metarTitle));
		assertTrue(text(w, R.id.rawMETAR).startsWith("EDDF 171350Z"));
		// The METAR wind and the OWM wind differ, so each assertion pins the output of its own
		// decoder.
		assertTrue(text(w, R.id.metarTranslated).contains("Wind 240° 12 kt gusts 25 kt"));
		assertTrue(text(w, R.id.rawTAF).startsWith("TAF EDDF 171100Z 1712/1818"));
		assertTrue(text(w, R.id.tafTranslated).contains("Valid: 17.12."));
		assertTrue(text(w, R.id.owmTranslated).startsWith("Weather in EDDF (Frankfurt/Main) at 13:50 UTC"));
		assertTrue(text(w, R.id.owmTranslated).contains("Wind 240° 11 kt, gusts 23 kt"));
	}

	@Test
	public void weatherFallsBackToTheNearestCtrAerodrome() throws Exception {
		MainActivity main = startWithData();
		// EDFE has no report of its own, so the screen shows EDDF's under the 'closer' title.
		pick(main, "EDFE", "EDFE");
		press(main, R.string.weather);
		WeatherActivity w = open(WeatherActivity.class, waitForActivity(main));
		assertNull(w.findViewById(R.id.owmTranslated));
		assertEquals(main.getString(R.string.metarTitleCloser), text(w, R.id.metarTitle));
		assertTrue(text(w, R.id.metarTranslated).startsWith("Station: EDDF (Frankfurt/Main)"));
		assertTrue(text(w, R.id.rawTAF).startsWith("TAF EDDF"));
	}

	@Test
	public void weatherWithoutAnyReportAndARefusedOwmKey() throws Exception {
		MainActivity main = startWithData();
		// This value fails the server's hex check and gets 401, which the app passes on as the OWM
		// extra ERROR.
		MainActivity.prefs.edit().putString("owmAPIKey", "not-a-key").commit();
		pick(main, "Straub", "EDMS");
		press(main, R.string.weather);
		Intent i = waitForActivity(main);
		assertEquals("ERROR", i.getStringExtra("OWM"));
		WeatherActivity w = open(WeatherActivity.class, i);
		assertNull(w.findViewById(R.id.owmTranslated));
		// No report and no CTR aerodrome: the raw field carries the message and both decoded
		// fields stay empty.
		assertEquals(main.getString(R.string.noCTRAerodromeFound), text(w, R.id.rawMETAR));
		assertEquals("", text(w, R.id.metarTranslated));
		assertEquals("", text(w, R.id.tafTranslated));
	}

	@Test
	public void notamsAreListedAfterLogin() throws Exception {
		MainActivity main = startWithData();
		// The server gives a bearer token to any non-empty id and secret; the credentials must be
		// stored before NOTAM is pressed.
		MainActivity.prefs.edit().putString("autorouterLogin", "pilot").putString("autorouterPassword", "secret").commit();
		pick(main, "KDEN", "KDEN");
		press(main, R.string.notam);
		NotamActivity n = open(NotamActivity.class, waitForActivity(main));
		assertEquals("NOTAMs for KDEN", text(n, R.id.notamTitle));
		// Items are joined by newlines, Q) first and A) next.
		assertTrue(text(n, R.id.notams).startsWith("Q) KZDV/MXLC/IV/NBO / A /000/999/3952N10440W\nA) KDEN\n"));
		assertTrue(text(n, R.id.notams).contains("E) TWY B CLSD BTN TWY B4 AND TWY B6."));
	}

	@Test
	public void noNotamDialogForAnAerodromeWithoutNotamsAndForMissingCredentials() throws Exception {
		MainActivity main = startWithData();
		pick(main, "EDDF", "EDDF");
		// Counting first makes waitForDialog wait for a dialog newer than any already shown.
		int shown = dialogCount();
		press(main, R.string.notam);
		assertEquals(main.getString(R.string.notamLoginError), message(waitForDialog(shown)));
		// Without credentials no sign-in is made, so no token is kept.
		assertNull(MainActivity.arToken);

		MainActivity.prefs.edit().putString("autorouterLogin", "pilot").putString("autorouterPassword", "secret").commit();
		pick(main, "Egels", "EDFE");
		shown = dialogCount();
		press(main, R.string.notam);
		assertEquals("No NOTAM found for EDFE", message(waitForDialog(shown)));
		// Sign-in worked, yet no stored NOTAM names EDFE in item A, hence the dialog above.
		assertNotNull(MainActivity.arToken);
	}

	@Test
	public void editedDataIsSentToTheDataServer() throws Exception {
		File kept = File.createTempFile("sendupdate", ".txt");
		// The server appends each accepted form body to the file named by this property, so a
		// fresh temp file holds only this test's post.
		System.setProperty("standin.submissions", kept.getPath());
		MainActivity main = startWithData();
		pick(main, "EDFE", "EDFE");
		main.findViewById(R.id.editData).performClick();
		SendNewDataActivity edit = open(SendNewDataActivity.class, shadowOf(main).getNextStartedActivity());
		assertEquals("Egelsbach Info", text(edit, R.id.callsignContentEdit));
		assertEquals("118.405", text(edit, R.id.radioContentEdit));
		assertEquals("LEFT 1300", text(edit, R.id.trafficCircuitContentEdit));
		((android.widget.EditText) edit.findViewById(R.id.radioContentEdit)).setText("118.400");
		int shown = dialogCount();
		// Called directly with a null view rather than through a button click.
		edit.sendData(null);
		// The UI thread does not wait for the answer: it is shown once the request has ended.
		assertEquals(shown, dialogCount());
		assertEquals(main.getString(R.string.strChangeSentMessage), message(waitForDialog(shown)));
		String submission = new String(Files.readAllBytes(kept.toPath()));
		// The body is URL-encoded; surface=A is not on the form's edited fields, so it shows that
		// unedited data is sent too.
		assertTrue(submission.contains("ICAO=EDFE&") && submission.contains("&radio=118.400&") && submission.contains("&surface=A&"));

		serveData("2026121501", "EDFE\t");
		shown = dialogCount();
		// After serveData replaces the served file, the same post is refused: the not-sent message
		// shows and the form stays open for another try.
		press(edit, R.string.sendNewData);
		assertEquals(main.getString(R.string.strChangeNotSentMessage), message(waitForDialog(shown)));
		assertFalse(edit.isFinishing());
	}

	@Test
	public void editFormSelectsTheAerodromesFirAmongAll() throws Exception {
		MainActivity main = startWithData();
		pick(main, "KDEN", "KDEN");
		main.findViewById(R.id.editData).performClick();
		SendNewDataActivity edit = open(SendNewDataActivity.class, shadowOf(main).getNextStartedActivity());
		android.widget.Spinner fir = edit.findViewById(R.id.firContentEdit);
		// All three FIRs are offered, and the aerodrome's own one is preselected.
		assertEquals(3, fir.getCount());
		assertEquals("Denver Center 134.500 MHz", fir.getSelectedItem());
	}

	/**
	 * Set by acceptOffer and read by returnResult, so the result is delivered for the same intent
	 * that was started for result.
	 */
	private static Intent offerCall;

	/** Checks for an update from the menu, expects the offer, accepts it and opens UpdateActivity. */
	private static UpdateActivity acceptOffer(MainActivity main, int offerMessage) throws Exception {
		int shown = dialogCount();
		shadowOf(main).clickMenuItem(R.id.action_checkupdate);
		AlertDialog offer = waitForDialog(shown);
		assertEquals(main.getString(offerMessage), message(offer));
		offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs the main looper so the started activity is recorded before it is read.
		idle();
		offerCall = shadowOf(main).getNextStartedActivityForResult().intent;
		return open(UpdateActivity.class, offerCall);
	}

	private static void returnResult(MainActivity main, UpdateActivity update) {
		// Hands UpdateActivity's result code and intent back as if it had closed; idle then runs
		// MainActivity's reaction.
		shadowOf(main).receiveResult(offerCall, shadowOf(update).getResultCode(), shadowOf(update).getResultIntent());
		idle();
	}

	@Test
	public void newDataVersionIsOfferedAndImported() throws Exception {
		MainActivity main = startWithData();
		serveData("2026121701");
		UpdateActivity update = acceptOffer(main, R.string.strNewDataVersion);
		// The current version is the imported one; the new one is what serveData now serves.
		assertEquals("2026121501", text(update, R.id.txtCurrentVersion));
		assertEquals("2026121701", text(update, R.id.txtNewVersion));
		press(update, R.string.strUpdate);
		returnResult(main, update);
		runTasks();
		assertEquals(2026121701L, (long) MainActivity.dbHelper.getCurrentDataVersion());
	}

	@Test
	public void noNewVersionDialog() throws Exception {
		MainActivity main = startWithData();
		int shown = dialogCount();
		shadowOf(main).clickMenuItem(R.id.action_checkupdate);
		assertEquals(main.getString(R.string.strNoNewVersion), message(waitForDialog(shown)));
	}

	@Test
	public void newAppVersionIsDownloadedAndHandedToTheInstaller() throws Exception {
		MainActivity main = startWithData();
		// Read by the server on each request, so version.txt now offers this app version and the
		// app offer appears.
		System.setProperty("standin.appVersion", "1.0-2");
		UpdateActivity update = acceptOffer(main, R.string.strNewVersion);
		assertEquals("1.0-2", text(update, R.id.txtNewVersion));
		// No APK to download: the progress dialog goes and the screen stays for another try.
		System.setProperty("standin.dir", Files.createTempDirectory("noapk").toString());
		press(update, R.string.strUpdate);
		// Polls at most 400 times every 25 ms, about 10 s, idling the looper so the failed
		// download can close the progress dialog.
		for (int k = 0; k < 400 && ShadowDialog.getLatestDialog().isShowing(); k++) {
			Thread.sleep(25);
			idle();
		}
		// Without the directory override the next press finds the APK under stubs/data.
		System.clearProperty("standin.dir");
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		press(update, R.string.strUpdate);
		Intent installer = waitForActivity(update);
		while (!Intent.ACTION_VIEW.equals(installer.getAction())) installer = waitForActivity(update);
		assertEquals(Intent.ACTION_VIEW, installer.getAction());
		assertEquals("application/vnd.android.package-archive", installer.getType());
		// The file handed to the installer must equal the served APK byte for byte.
		assertArrayEquals(Files.readAllBytes(new File("stubs/data/AirportInfo.apk").toPath()),
				Files.readAllBytes(new File(installer.getData().getPath()).toPath()));
	}

	@Test
	public void visitPageClosesTheAppAndCancelStopsFurtherChecks() throws Exception {
		MainActivity main = startWithData();
		System.setProperty("standin.appVersion", "1.0-2");
		UpdateActivity update = acceptOffer(main, R.string.strNewVersion);
		press(update, R.string.strVisitPage);
		// Visit page opens the update URL; delivering its result closes MainActivity.
		assertEquals(main.getString(R.string.airportInfoUpdateURL), shadowOf(update).getNextStartedActivity().getDataString());
		returnResult(main, update);
		assertTrue(main.isFinishing());

		// A second start, for the cancel case.
		main = start();
		serveData("2026121701");
		update = acceptOffer(main, R.string.strNewDataVersion);
		press(update, R.string.strCancel);
		returnResult(main, update);
		assertFalse(main.isFinishing());
		// After Cancel the activity stays open and doingUpdate stays set.
		assertTrue(MainActivity.doingUpdate);
	}

	@Test
	public void automaticCheckOnResumeFollowsFrequencyAndWlanSetting() throws Exception {
		MainActivity main = startWithData();
		long lastCheck = MainActivity.prefs.getLong("lastCheck", 0);
		// The check made on start records lastCheck, so it is positive.
		assertTrue(lastCheck > 0);
		serveData("2026121701");
		// DAY: the check of this start counts, so a resume does not check again.
		int shown = dialogCount();
		main.onResume();
		// Unchanged, so no second check was made.
		assertEquals(lastCheck, MainActivity.prefs.getLong("lastCheck", 0));

		// ALWAYS, but only on WLAN while on mobile data: no check.
		MainActivity.prefs.edit().putString("updateCheckFrequency", "ALWAYS").putBoolean("justOnWLAN", true).commit();
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, false));
		main.onResume();
		assertEquals(lastCheck, MainActivity.prefs.getLong("lastCheck", 0));

		// On WLAN the check runs and offers the new data.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
		main.onResume();
		// Counted before the first resume, so this waits for the first offer since then.
		assertEquals(main.getString(R.string.strNewDataVersion), message(waitForDialog(shown)));
	}
}
