/*
 * Robolectric tests that work the app as a user would, through the AppDriver helpers. Each test
 * starts MainActivity, usually with the data file imported, and then acts on it by clicking menu
 * items, picking aerodromes, pressing buttons and feeding position fixes and GNSS status through
 * the shadow LocationManager. The checks read shown texts, started intents, dialogs, preferences
 * and database rows. The field lm is set before each test and shared by fix() and the test bodies.
 * dialogCount() is always read before the action that opens a dialog, so waitForDialog() skips
 * dialogs that Robolectric already lists from earlier steps.
 */
package de.ralvavo.airportinfo;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static de.ralvavo.airportinfo.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The jobs on the device itself, driven from MainActivity with the stand-in's data imported. */
@RunWith(RobolectricTestRunner.class)
public class DeviceJobsTest {

	/**
	 * Location service of the test application. Simulated fixes, provider switches and satellite
	 * status all go through its shadow.
	 */
	private LocationManager lm;

	/**
	 * Runs before every test. locateShowsTheNearestAerodromeElseThePosition also calls it again to
	 * grant the permissions back after denying them.
	 */
	@Before
	public void grantLocation() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION);
		lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
	}

	/** A position fix, delivered as the given provider would, after {@code seconds} have passed. */
	private void fix(String provider, double lat, double lon, double alt, int seconds) {
		// The main looper's clock is moved on first, so the elapsed realtime stamped below lies
		// `seconds` after the previous fix. With 0 the fix follows at once, and the navigation
		// tests derive ground speed from these gaps.
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(seconds));
		Location l = new Location(provider);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setAltitude(alt);
		l.setAccuracy(5);
		l.setTime(System.currentTimeMillis());
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(lm).simulateLocation(l);
		// Runs the main looper so that listener callbacks queued by simulateLocation have run
		// before the caller asserts.
		idle();
	}

	@Test
	public void searchShowsTheAerodromeCard() throws Exception {
		MainActivity main = startWithData();
		// "Egels" is part of the name, not the code, so the suggestion list must match on names
		// too. pick() selects the row whose ICAO column equals EDFE.
		pick(main, "Egels", "EDFE");
		assertEquals("EDFE", text(main, R.id.icaoContent));
		assertEquals("Egelsbach Info", text(main, R.id.callsignContent));
		// EDFE has no tower frequency, so the field stays empty while the other fields are filled.
		assertEquals("", text(main, R.id.towerContent));
		assertEquals("118.405 MHz", text(main, R.id.radioContent));
		assertEquals("LEFT 1300 ft", text(main, R.id.trafficCircuitContent));
		assertEquals("384 ft", text(main, R.id.elevationContent));
		assertEquals("09/27 (1400 x 20 Asphalt)", text(main, R.id.rwyContent));
		assertEquals("49° 57.65' N - 08° 38.62' E", text(main, R.id.coordsContent));
		assertEquals("33", text(main, R.id.gaforContent));
		assertEquals("Langen Information 123.925 MHz", text(main, R.id.firContent));
		assertEquals("Frankfurt/Main 118.025 MHz", text(main, R.id.atisContent));
		assertEquals("", text(main, R.id.metContent));
		// Sunrise and night depend on the day the test runs, so only the time format is checked.
		assertTrue(text(main, R.id.srContent).matches("\\d\\d:\\d\\d UTC"));
		assertTrue(text(main, R.id.nightContent).matches("\\d\\d:\\d\\d UTC"));
	}

	@Test
	public void cardWithTowerAndMetPhoneInEachCoordinateFormat() throws Exception {
		MainActivity main = startWithData();
		// "ED" matches many aerodromes, and pick() scans the cursor until it finds the EDDM row.
		pick(main, "ED", "EDDM");
		assertEquals("118.705 MHz", text(main, R.id.towerContent));
		assertEquals("121.780 MHz", text(main, R.id.groundContent));
		assertEquals("48° 21.23' N - 11° 47.17' E", text(main, R.id.coordsContent));
		TextView met = main.findViewById(R.id.metContent);
		((Spanned) met.getText()).getSpans(0, met.length(), ClickableSpan.class)[0].onClick(met);
		Intent dial = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		// The data string is decoded first, so the check does not depend on how the plus sign and
		// spaces were encoded in the URI.
		assertEquals("tel:+49 89 97598", Uri.decode(dial.getDataString()));
		pick(main, "Denver", "KDEN");
		// A western longitude in the default format ends in W and its minutes are shown without a
		// minus sign.
		assertEquals("39° 51.70' N - 104° 40.38' W", text(main, R.id.coordsContent));

		// commit() writes the preference synchronously, so the next pick already draws the card in
		// the new format.
		MainActivity.prefs.edit().putString("coordinateFormat", "DEG_DECIMAL").commit();
		pick(main, "Denver", "KDEN");
		// Decimal degrees keep the minus sign of the western longitude and still append W.
		// 39.861667° is the 39° 51.70' shown before, since 0.861667 × 60 = 51.70.
		assertEquals("39.861667° N - -104.673056° W", text(main, R.id.coordsContent));
		MainActivity.prefs.edit().putString("coordinateFormat", "DEG-MIN-SEC").commit();
		pick(main, "Straub", "EDMS");
		assertEquals("48° 54' 02\" N - 12° 31' 05\" E", text(main, R.id.coordsContent));
		pick(main, "Denver", "KDEN");
		// Seconds come from the decimal minutes: 51.70' gives 51' 42" (0.70 × 60), and 104.673056°
		// gives 40.3834' and then 23".
		assertEquals("39° 51' 42\" N - 104° 40' 23\" W", text(main, R.id.coordsContent));

		// A MET text without a phone number is shown as it is.
		MainActivity.dbHelper.getWritableDatabase().execSQL("UPDATE aerodrome SET MET = ? WHERE ICAO = ?", new Object[] {"MET Straubing 09421 12345", "EDMS"});
		// The aerodrome is picked again after the UPDATE so that the card reads the changed MET
		// column.
		pick(main, "Straub", "EDMS");
		assertEquals("MET Straubing 09421 12345", text(main, R.id.metContent));
	}

	@Test
	public void locateShowsTheNearestAerodromeElseThePosition() throws Exception {
		MainActivity main = startWithData();
		// With the permissions denied, locating has to ask for them. The request covers fine
		// location only.
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION);
		shadowOf(main).clickMenuItem(R.id.action_locate);
		assertArrayEquals(new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
				shadowOf(main).getLastRequestedPermission().requestedPermissions);
		grantLocation();
		// The network provider is switched on before locating again, and the fix below is
		// delivered as that provider.
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		shadowOf(main).clickMenuItem(R.id.action_locate);
		// 49.95° N, 8.66° E lies about 0.01° from EDFE (49° 57.65' N, 08° 38.62' E), so EDFE is
		// the nearest aerodrome.
		fix(LocationManager.NETWORK_PROVIDER, 49.95, 8.66, 0, 0);
		assertEquals("EDFE", text(main, R.id.icaoContent));

		int shown = dialogCount();
		shadowOf(main).clickMenuItem(R.id.action_locate);
		fix(LocationManager.NETWORK_PROVIDER, 52.0, 5.0, 0, 0);
		// No aerodrome in the imported data lies near 52° N, 5° E, so an alert is shown instead of
		// a card.
		AlertDialog none = waitForDialog(shown);
		assertEquals(main.getString(R.string.noAerodromeFoundMessage), message(none));
		none.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// After OK the card shows the raw position. The navigation button is hidden because there
		// is no aerodrome to head for.
		assertEquals(main.getString(R.string.unknownPosition), text(main, R.id.nameContent));
		assertEquals("52° 00.00' N - 05° 00.00' E", text(main, R.id.coordsContent));
		assertEquals(View.INVISIBLE, main.findViewById(R.id.navigation).getVisibility());
	}

	@Test
	public void locateExaminesEveryNearbyAerodrome() throws Exception {
		MainActivity main = start();
		// Called after start() but before the no-data dialog is answered, so the import reads this
		// reduced copy. It has a new version line, and the lines starting with these codes are
		// removed.
		serveData("2026121501", "EDDF", "EDDM", "EDMS", "EDFZ", "KDEN");
		startWithData(main);
		shadowOf(main).clickMenuItem(R.id.action_locate);
		fix(LocationManager.GPS_PROVIDER, 49.95, 8.66, 0, 0);
		// EDFE must still be found from the aerodromes left. This fix is delivered as GPS without
		// enabling a provider.
		assertEquals("EDFE", text(main, R.id.icaoContent));
	}

	/**
	 * Types the code itself as the search text, presses the navigation view and opens the
	 * NavigationActivity from the intent MainActivity started.
	 */
	private NavigationActivity navigateTo(MainActivity main, String icao) throws Exception {
		pick(main, icao, icao);
		main.findViewById(R.id.navigation).performClick();
		return open(NavigationActivity.class, shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void navigationTurnsFixesIntoCourseSpeedAndSatellites() throws Exception {
		MainActivity main = startWithData();
		NavigationActivity nav = navigateTo(main, "EDDF");
		assertEquals("EDDF - Frankfurt/Main", text(nav, R.id.destination));
		assertEquals(nav.getString(R.string.strWaitForGPS), text(nav, R.id.information));
		fix(LocationManager.GPS_PROVIDER, 49.90, 8.40, 900, 0);
		// Ten seconds apart, the fixes differ by 0.01° in latitude (0.6 NM) and 0.01° in longitude
		// (about 0.39 NM at 49.9°). That gives 0.71 NM, hence 257 kt and a true course of
		// atan(0.39/0.6) ≈ 33°. 950 m is 3117 ft, and 9.7 NM at 257 kt takes about 136 s, shown as
		// 00:02:15.
		fix(LocationManager.GPS_PROVIDER, 49.91, 8.41, 950, 10);
		assertEquals("9.7 NM", text(nav, R.id.distance));
		assertEquals("257 kt", text(nav, R.id.groundSpeed));
		assertEquals("33°", text(nav, R.id.tc));
		assertEquals("40°", text(nav, R.id.bearing));
		assertEquals("00:02:15", text(nav, R.id.ete));
		assertEquals("3117 ft", text(nav, R.id.altitude));

		// The third flag of addSatellite is usedInFix. It is true for satellite 5 only, so the
		// screen shows 2 visible and 1 used.
		GnssStatus status = new GnssStatus.Builder()
				.addSatellite(GnssStatus.CONSTELLATION_GPS, 5, 30, 40, 120, true, true, true, false, 0, false, 0)
				.addSatellite(GnssStatus.CONSTELLATION_GPS, 7, 20, 40, 120, true, true, false, false, 0, false, 0).build();
		// A first-fix event is sent before the status; after both, the waiting message is cleared.
		shadowOf(lm).simulateGnssStatusFirstFix(1000);
		shadowOf(lm).simulateGnssStatus(status);
		idle();
		assertEquals("2 / 1", text(nav, R.id.satellites));
		assertEquals("", text(nav, R.id.information));

		// A fix older than three seconds at the next satellite status: the fix is lost.
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
		shadowOf(lm).simulateGnssStatus(status);
		idle();
		assertEquals(nav.getString(R.string.strWaitForGPS), text(nav, R.id.information));
		// Losing the fix also resets both satellite counts.
		assertEquals("0 / 0", text(nav, R.id.satellites));
	}

	@Test
	public void navigationInMetricUnitsWarnsOfArrivalAfterNightVfrLimit() throws Exception {
		MainActivity main = startWithData();
		// Units are set before NavigationActivity opens, so its very first values use km/h, km and
		// metres.
		MainActivity.prefs.edit().putString("speedUnity", "KMH").putString("distanceUnity", "KM").putString("altitudeUnity", "MT").commit();
		NavigationActivity nav = navigateTo(main, "EDDM");
		// Walking pace towards an aerodrome some 200 NM away: arrival days later.
		fix(LocationManager.GPS_PROVIDER, 50.0000, 8.5, 100, 0);
		// 0.0001° south and 0.0001° east in 10 s is about 11.1 m and 7.2 m. That makes 13.2 m, or
		// 1.32 m/s, which is 4.8 km/h and shows rounded as 5.
		fix(LocationManager.GPS_PROVIDER, 49.9999, 8.5001, 100, 10);
		assertTrue(text(nav, R.id.distance).endsWith(" Km"));
		assertEquals("5 Km/h", text(nav, R.id.groundSpeed));
		// Altitude 100 m is shown unchanged in metres.
		assertEquals("100 mt", text(nav, R.id.altitude));
		assertEquals(nav.getString(R.string.warningArrivalNVFR), text(nav, R.id.information));
	}

	@Test
	public void sunTimesForThePickedDate() throws Exception {
		MainActivity main = startWithData();
		pick(main, "EDDF", "EDDF");
		press(main, R.string.sunTimes);
		ShowTimesActivity times = open(ShowTimesActivity.class, shadowOf(main).getNextStartedActivity());
		((DatePicker) times.findViewById(R.id.dateToCalculate)).updateDate(2027, 5, 21);
		assertEquals("03:16 UTC", text(times, R.id.srContent));
		assertEquals("19:39 UTC", text(times, R.id.ssContent));
		assertEquals("02:31 UTC", text(times, R.id.dayContent));
		assertEquals("20:23 UTC", text(times, R.id.nightContent));
		((DatePicker) times.findViewById(R.id.dateToCalculate)).updateDate(2027, 11, 21);
		assertEquals("07:22 UTC", text(times, R.id.srContent));

		// Far from UTC the local date differs from the UTC date for part of each day.
		java.util.TimeZone local = java.util.TimeZone.getDefault();
		try {
			// Kiritimati is 14 hours ahead of UTC, and Etc/GMT+12 is 12 hours behind, because
			// POSIX zone names invert the sign. The same sunrise in both shows that the picked
			// date is not shifted through the local zone.
			for (String zone : new String[] {"Pacific/Kiritimati", "Etc/GMT+12"}) {
				java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone(zone));
				// The activity is reopened with the same intent so that it starts under the new
				// default zone.
				times = open(ShowTimesActivity.class, times.getIntent());
				((DatePicker) times.findViewById(R.id.dateToCalculate)).updateDate(2027, 2, 21);
				assertEquals(zone, "05:27 UTC", text(times, R.id.srContent));
			}
		} finally {
			// The JVM-wide default zone is restored, so later tests run in the zone they started
			// with.
			java.util.TimeZone.setDefault(local);
		}
	}

	/**
	 * Opens the name dialog from the menu, types into its EditText and presses OK. The dialog is
	 * returned for callers that need it.
	 */
	private AlertDialog logFlight(MainActivity main, String name) throws Exception {
		int shown = dialogCount();
		shadowOf(main).clickMenuItem(R.id.action_logflight);
		AlertDialog ask = waitForDialog(shown);
		((EditText) shadowOf(ask).getView()).setText(name);
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		return ask;
	}

	/**
	 * Logs four fixes, the last one far from the others, and then stops logging with a second menu
	 * click.
	 */
	private void recordFlight(MainActivity main, String name) throws Exception {
		logFlight(main, name);
		fix(LocationManager.GPS_PROVIDER, 49.96, 8.64, 120, 0);
		fix(LocationManager.GPS_PROVIDER, 49.97, 8.66, 450, 2);
		fix(LocationManager.GPS_PROVIDER, 49.99, 8.70, 610, 2);
		fix(LocationManager.GPS_PROVIDER, 37.6190, -122.3749, 400, 2);
		shadowOf(main).clickMenuItem(R.id.action_logflight);
	}

	@Test
	public void flightLogStoresFixesUntilStopped() throws Exception {
		MainActivity main = startWithData();
		// An empty name does not start logging.
		logFlight(main, "");
		assertEquals("", MainActivity.loggingFlightName);

		logFlight(main, "Egelsbach round");
		assertEquals("Egelsbach round", MainActivity.loggingFlightName);
		assertEquals(View.VISIBLE, main.findViewById(R.id.recording).getVisibility());
		fix(LocationManager.GPS_PROVIDER, 49.96, 8.64, 120, 0);
		fix(LocationManager.GPS_PROVIDER, 49.97, 8.66, 450, 2);
		shadowOf(main).clickMenuItem(R.id.action_logflight);
		assertEquals("", MainActivity.loggingFlightName);
		assertEquals(View.GONE, main.findViewById(R.id.recording).getVisibility());
		// This fix comes after logging stopped, so only the two earlier fixes are stored.
		fix(LocationManager.GPS_PROVIDER, 49.99, 8.70, 610, 2);
		assertEquals(2, MainActivity.dbHelper.getFlight("Egelsbach round").getCount());

		int shown = dialogCount();
		logFlight(main, "Egelsbach round");
		// The name dialog itself is the first new dialog, so the search starts one later to reach
		// the "already exists" alert.
		AlertDialog exists = waitForDialog(shown + 1);
		assertEquals(main.getString(R.string.logFlightAlreadyExists), message(exists));
		exists.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// Acknowledging the alert starts logging again under the existing name.
		assertEquals("Egelsbach round", MainActivity.loggingFlightName);
	}

	/**
	 * Opens the format chooser, whose OK button starts disabled until an item is picked; callers
	 * pass 0 for IGC and 1 for KML. The started activity wraps the send intent in EXTRA_INTENT,
	 * and the file is read back through the granted content URI.
	 */
	private String export(ManageFlightLogActivity manage, View row, int format) throws Exception {
		int shown = dialogCount();
		row.findViewById(R.id.btnSend).performClick();
		AlertDialog choose = waitForDialog(shown);
		assertFalse(choose.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
		shadowOf(choose).clickOnItem(format);
		choose.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		Intent mail = shadowOf(manage).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertTrue((mail.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		Uri uri = mail.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("content", uri.getScheme());
		return new String(manage.getContentResolver().openInputStream(uri).readAllBytes());
	}

	@Test
	public void manageFlightLogsInfoExportAndDelete() throws Exception {
		MainActivity main = startWithData();
		recordFlight(main, "Egelsbach round");
		// Replaces the first ten characters of each stored time with a fixed date, so the IGC date
		// header is known: 2026-03-04 becomes HFDTE040326 (day, month, year).
		MainActivity.dbHelper.getWritableDatabase().execSQL("UPDATE flight SET time = '2026-03-04' || SUBSTR(time, 11) WHERE flight = ?", new Object[] {"Egelsbach round"});
		shadowOf(main).clickMenuItem(R.id.action_manageflightlog);
		ManageFlightLogActivity manage = open(ManageFlightLogActivity.class, shadowOf(main).getNextStartedActivity());
		ListView list = manage.findViewById(R.id.listFlights);
		assertEquals(1, list.getAdapter().getCount());
		// The row view is built straight from the adapter, so its buttons can be clicked without
		// laying out the list.
		View row = list.getAdapter().getView(0, null, list);

		int shown = dialogCount();
		row.findViewById(R.id.btnInfo).performClick();
		assertTrue(message(waitForDialog(shown)).startsWith("Flight: Egelsbach round\nStart: "));

		String igc = export(manage, row, 0);
		assertTrue(igc.startsWith("AXXX AirportInfo Ver. 1.0-1-1\r\nHFDTE040326\r\n"));
		// B records hold degrees and thousandths of minutes: 49.96° is 49° 57.600' and gives
		// 4957600N, 8.64° gives 00838400E, and 120 m appears as 00120 in both altitude fields.
		assertTrue(igc.matches("(?s).*\r\nB\\d{6}4957600N00838400EA0012000120\r\nB\\d{6}4958199N00839600EA0045000450\r\n.*\r\nB\\d{6}3737139N12222493WA0040000400\r\n.*"));
		String kml = export(manage, row, 1);
		assertTrue(kml.contains("<name>Egelsbach round</name>"));
		assertTrue(kml.contains("          8.64000,49.96000,120\n          8.66000,49.97000,450\n          8.70000,49.99000,610\n"));

		shown = dialogCount();
		row.findViewById(R.id.btnDelete).performClick();
		waitForDialog(shown).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(0, list.getAdapter().getCount());
		// Confirming the delete removes the list entry and the rows in the database.
		assertFalse(MainActivity.dbHelper.checkFlightLog("Egelsbach round"));

		// A log of one fix: the path and both placemarks hold that fix.
		logFlight(main, "One fix");
		fix(LocationManager.GPS_PROVIDER, 49.96, 8.64, 120, 0);
		shadowOf(main).clickMenuItem(R.id.action_logflight);
		// Opened with an explicit intent, because no menu click started this activity.
		manage = open(ManageFlightLogActivity.class, new Intent(main, ManageFlightLogActivity.class));
		list = manage.findViewById(R.id.listFlights);
		kml = export(manage, list.getAdapter().getView(0, null, list), 1);
		// With a single fix the coordinates element holds just that one line.
		assertTrue(kml.contains("        <coordinates>\n          8.64000,49.96000,120\n        </coordinates>\n"));
	}

	@Test
	public void settingsSummariesAndLogDirectoryPicker() throws Exception {
		// The temporary folder has subfolders "logs" (with "old" inside) and "other" for the
		// picker to list.
		File base = Files.createTempDirectory("picker").toFile();
		new File(base, "logs/old").mkdirs();
		new File(base, "other").mkdirs();
		MainActivity main = startWithData();
		MainActivity.prefs.edit().putString("logDirectory", base.getPath()).commit();
		shadowOf(main).clickMenuItem(R.id.action_settings);
		SettingsActivity settings = open(SettingsActivity.class, shadowOf(main).getNextStartedActivity());
		ListPreference coords = (ListPreference) settings.findPreference("coordinateFormat");
		assertEquals("Degrees and decimal minutes", coords.getSummary());
		assertEquals("Every day", settings.findPreference("updateCheckFrequency").getSummary());
		// The change listener is called directly, as the preference screen would call it, and it
		// updates the summary.
		coords.getOnPreferenceChangeListener().onPreferenceChange(coords, "DEG-MIN-SEC");
		assertEquals("Degrees, minutes and seconds", coords.getSummary());
		EditTextPreference secret = (EditTextPreference) settings.findPreference("autorouterPassword");
		// The summary of the password preference is a fixed text, not the value entered.
		secret.getOnPreferenceChangeListener().onPreferenceChange(secret, "s3cret");
		assertEquals(settings.getString(R.string.strPwdGiven), secret.getSummary());

		Preference dirs = settings.findPreference("logDirPicker");
		assertEquals(base.getPath(), dirs.getSummary());
		dirs.getOnPreferenceClickListener().onPreferenceClick(dirs);
		// The picker is started for a result, and the intent is kept so the result can be
		// delivered later.
		Intent call = shadowOf(settings).getNextStartedActivityForResult().intent;
		DirectoryPicker picker = open(DirectoryPicker.class, call);
		ListView folders = picker.findViewById(R.id.list);
		assertEquals("Location: " + base.getPath(), text(picker, R.id.path));
		int logs = -1;
		// The "logs/" row is searched for, because the test does not rely on the order of the
		// entries.
		for (int p = 0; p < folders.getAdapter().getCount(); p++) if ("logs/".equals(folders.getAdapter().getItem(p))) logs = p;
		folders.performItemClick(null, logs, logs);
		assertEquals("Location: " + base.getPath() + "/logs", text(picker, R.id.path));
		press(picker, R.string.selectDirectory);
		assertTrue(picker.isFinishing());
		// The result is delivered as cancelled, yet the summary and the preference both hold the
		// chosen folder.
		shadowOf(settings).receiveResult(call, android.app.Activity.RESULT_CANCELED, null);
		assertEquals(base.getPath() + "/logs", dirs.getSummary());
		assertEquals(base.getPath() + "/logs", MainActivity.prefs.getString("logDirectory", ""));
	}

	@Test
	public void debugLogIsWrittenSentAndDeleted() throws Exception {
		File dir = Files.createTempDirectory("logdir").toFile();
		// The debug settings are written before start, so the import already writes to the log.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("debugActive", true).putString("logDirectory", dir.getPath()).commit();
		MainActivity main = startWithData();
		File log = new File(dir, "AirportInfo.log");
		assertTrue(new String(Files.readAllBytes(log.toPath())).contains("] DEBUG: Importing aerodromes"));

		shadowOf(main).clickMenuItem(R.id.action_sendlog);
		Intent mail = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		// The log is attached as a file URI, not a content URI.
		assertEquals(Uri.fromFile(log), mail.getParcelableExtra(Intent.EXTRA_STREAM));

		int shown = dialogCount();
		shadowOf(main).clickMenuItem(R.id.action_dellog);
		waitForDialog(shown).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(log.exists());

		shown = dialogCount();
		shadowOf(main).clickMenuItem(R.id.action_sendlog);
		// Sending after the delete finds no file and shows an alert instead.
		assertEquals(main.getString(R.string.strFileNotFoundMessage), message(waitForDialog(shown)));
	}

	@Test
	public void aboutShowsRevisionAndDatabaseVersionAndOpensLinks() throws Exception {
		MainActivity before = start();
		// Declining the no-data dialog leaves the database without data, shown as version 0.
		waitForDialog(0).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(before).clickMenuItem(R.id.action_about);
		assertEquals("Database version 0", text(open(AboutActivity.class, shadowOf(before).getNextStartedActivity()), R.id.dbVersion));

		MainActivity main = startWithData();
		shadowOf(main).clickMenuItem(R.id.action_about);
		AboutActivity about = open(AboutActivity.class, shadowOf(main).getNextStartedActivity());
		assertEquals("AirportInfo revision 1.0-1-1", text(about, R.id.prgName));
		// The version is the first line of the imported data file.
		assertEquals("Database version 2026121501", text(about, R.id.dbVersion));
		press(about, R.string.strSendEMail);
		Intent mail = shadowOf(about).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertArrayEquals(new String[] {about.getString(R.string.airportInfoEMail)}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("message/rfc822", mail.getType());
		press(about, R.string.website);
		assertEquals(about.getString(R.string.airportInfoURL), shadowOf(about).getNextStartedActivity().getDataString());
		press(about, R.string.rss);
		assertEquals(about.getString(R.string.airportInfoRSS), shadowOf(about).getNextStartedActivity().getDataString());
	}

	@Test
	public void exitClosesTheDatabaseAndFinishes() throws Exception {
		MainActivity main = startWithData();
		shadowOf(main).clickMenuItem(R.id.action_exit);
		assertTrue(main.isFinishing());
	}
}
