/*
 * Main screen of an aerodrome lookup app. An auto-complete box searches the local database, and
 * picking an entry fills a panel with frequencies, runway, coordinates, a dialable MET phone
 * number, and sunrise, sunset and civil twilight times in UTC. The options menu covers network
 * geolocation of a nearby aerodrome, settings, sending or deleting the log file, update checks and
 * GPS flight logging; during logging this activity is itself the LocationListener that stores each
 * fix under the current flight name. Weather and NOTAM downloads run on worker threads. The NOTAM
 * thread and the update checker report back through messageHandler, and navigationDestination, set
 * when an aerodrome is shown, is the ICAO code passed to each detail screen.
 */
package de.ralvavo.airportinfo;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.text.util.Linkify;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.FilterQueryProvider;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import de.ralvavo.airportinfo.util.DataBaseHelper;
import de.ralvavo.airportinfo.util.Logger;
import de.ralvavo.airportinfo.util.Notam;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import net.osmand.SunriseSunset;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The LocationListener callbacks below serve only flight logging, while startLocate uses its own
 * one-shot listener; the GpsStatus.Listener callback does nothing.
 */
public class MainActivity extends Activity implements
GpsStatus.Listener, LocationListener {
	public static final String PROGRAM="AirportInfo";
	/**
	 * These version strings are filled in onCreate from the package info. currentVersion joins
	 * name and code, so versionName 1.2 with versionCode 7 gives "1.2-7", which is passed to the
	 * about screen.
	 */
	public static String versionName="";
	public static String versionCode="";
	public static String currentVersion="";
	public static String remoteVersion="";
	public static String currentDataVersion="";
	/**
	 * Request code for UpdateActivity, matched in onActivityResult.
	 */
	private static final int UPDATERESULT = 0;
	/**
	 * Static and assigned in onCreate, so every method that reads a preference relies on onCreate
	 * having run first.
	 */
	public static SharedPreferences prefs;
	/**
	 * ICAO code of the aerodrome on screen. It is null until one is displayed, and
	 * displayPositionData leaves it unchanged.
	 */
	private String navigationDestination;
	private String curAerodromeName;
	/**
	 * Position of the aerodrome on screen, used by the weather request; both values stay 0 until
	 * an aerodrome has been displayed.
	 */
	private double curLat,curLng;
	/**
	 * An empty string means no flight is being logged. Otherwise it names the flight under which
	 * each GPS fix is saved, and the menu action stops logging instead of starting it.
	 */
	public static String loggingFlightName="";
	/**
	 * Holds the typed flight name for the nested confirmation listener in startLogFlight.
	 */
	private String tmpName="";
	/**
	 * Set by onCreateOptionsMenu. startLog and stopLogFlight read the logging menu item from it.
	 */
	private Menu mainMenu=null;
	public static DataBaseHelper dbHelper;
	/**
	 * Used for flight logging, while startLocate fetches its own manager.
	 */
	private LocationManager lm;
	/**
	 * Has no overridden methods, so it only keeps the GNSS status callback registered while a
	 * flight is logged.
	 */
	private final GnssStatus.Callback gnssCallback = new GnssStatus.Callback() {};
	/**
	 * The bearer token and its expiry time in epoch milliseconds are static, so a login is reused
	 * across NOTAM requests and activity instances until it expires.
	 */
	public static String arToken;
	public static long arTokenExpire;
	/**
	 * While true, the "ALWAYS" automatic update check is skipped; onActivityResult sets it after
	 * UpdateActivity returns without success.
	 */
	public static boolean doingUpdate;

	// precise geolocalization
	private String gotAerodromeICAO=null;
	/**
	 * Set by startLocate's listener to the fix it received, and shown by the "no aerodrome found"
	 * dialog when nothing lies within 50 km.
	 */
	private Location gotLocation=null;
	/**
	 * Receives results from worker threads and the update checker, so the dialogs and activity
	 * starts they trigger run on the thread that created the handler.
	 */
	private Handler messageHandler;

	//--------------------------------------------------------------------------
	//	create and initialize the activity
	//--------------------------------------------------------------------------
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// Reset the state that describes the aerodrome on screen; nothing is shown until the user
		// picks or locates one.
		navigationDestination = null;
		curLng=curLat=0;
		curAerodromeName = null;

		// Any exception in this block is only logged, so the code after it still runs, but fields
		// set later in the block may then stay unset.
		try {
			// Version fields are derived from the installed package; the title shows versionName
			// through the mainTitle format string.
			pkgInfo=this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
			currentVersion=String.format("%s-%s", pkgInfo.versionName,pkgInfo.versionCode);
			versionName=pkgInfo.versionName;
			versionCode=Integer.toString(pkgInfo.versionCode);
			((TextView)findViewById(R.id.airportInfoTitle)).setText(String.format(getString(R.string.mainTitle),pkgInfo.versionName));
			prefs= PreferenceManager.getDefaultSharedPreferences(this);
			// The database is created before the first query. If the helper reports that data must
			// be imported, the user is told and the import starts when they confirm.
			dbHelper=new DataBaseHelper(this);
			dbHelper.createDataBase();
			if (dbHelper.hasToImportData()) {
				forceDBImport();
			}

			// The adapter starts with no cursor; the filter provider below supplies a new one for
			// each typed text, and each row shows the "result" column in resultSearch.
			acText=(AutoCompleteTextView)findViewById(R.id.airportCode);
			acAdapter=new SimpleCursorAdapter(
					this,
					R.layout.list_item,
					null,
					new String[] {"result"},
					new int[] {R.id.resultSearch});
			if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB) {
				acText.setDropDownBackgroundResource(R.color.fgColor);
			}
			// Text placed in the box when a row is picked, for example ICAO EDDF with name
			// Frankfurt gives "[EDDF] Frankfurt".
			acAdapter.setCursorToStringConverter(new SimpleCursorAdapter.CursorToStringConverter(){
				public CharSequence convertToString(Cursor cur){
					return String.format("[%s] %s",cur.getString(cur.getColumnIndexOrThrow("ICAO")),
							cur.getString(cur.getColumnIndexOrThrow("name")));
				}
			});
			// A null constraint is searched as the empty string, so the database helper always
			// receives a non-null argument.
			acAdapter.setFilterQueryProvider(new FilterQueryProvider() {
				public Cursor runQuery(CharSequence name) {
					return dbHelper.searchAerodrome((name!=null ? name.toString() : ""));
				}
			});
			// Tapping the box clears it, so a new search starts without deleting the previous
			// "[ICAO] name" text by hand.
			acText.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					acText.setText("");
				}
			});
			acText.setOnItemClickListener(new AdapterView.OnItemClickListener() {	
				public void onItemClick(AdapterView<?> adapter, View arg1, int position,
						long arg3) {
					// The clicked item is a cursor positioned on the chosen row. Its ICAO column
					// is read before the keyboard is hidden and the panel is filled, and the
					// cursor is closed afterwards.
					Cursor currentItem=(Cursor)adapter.getItemAtPosition(position);
					Logger.debug("Clicked on ["+currentItem.getString(currentItem.getColumnIndexOrThrow("ICAO"))+"]");
					InputMethodManager imm=(InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(acText.getWindowToken(), 0);
					displayAerodromeData(currentItem.getString(currentItem.getColumnIndexOrThrow("ICAO")));
					currentItem.close();
				}
			});
			acText.setAdapter(acAdapter);
			// Create a Handler to handle messages
			messageHandler=new Handler() {
				// Messages carry a Bundle whose TYPE is "NOTAM" or "UPDATER". NOTAM messages carry
				// HASNOTAM, LOGINERROR and, when there are NOTAMs, the NOTAMS list; UPDATER
				// messages carry NEWVERSION. Any other type is only logged.
				@Override
				public void handleMessage (Message newMsg) {
					if (newMsg.getData().getString("TYPE").compareTo("NOTAM")==0) {
						Logger.debug("Message NOTAM");
						// With NOTAMs, the list is forwarded to NotamActivity with the current
						// destination. Without any, the dialog names either a failed login or the
						// destination that has none.
						if (newMsg.getData().getBoolean("HASNOTAM")) {
							ArrayList<Notam> notams=(ArrayList<Notam>)newMsg.getData().getSerializable("NOTAMS");
							Intent showNotam=new Intent(MainActivity.this,NotamActivity.class);
							showNotam.putExtra("DESTINATION", navigationDestination);
							showNotam.putExtra("NOTAMS", notams);
							startActivity(showNotam);
						}
						else {
							AlertDialog.Builder msg=new AlertDialog.Builder(MainActivity.this);
							msg.setTitle(getString(R.string.app_name));
							msg.setMessage(newMsg.getData().getBoolean("LOGINERROR") ? getString(R.string.notamLoginError)
									: String.format(getString(R.string.noNotam),navigationDestination));
							msg.setPositiveButton(getString(R.string.strOK),new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dlg, int which) {
									dlg.dismiss();
								}
							});
							AlertDialog dlg3=msg.create();
							dlg3.show();
						}
					}
					else {
						if (newMsg.getData().getString("TYPE").compareTo("UPDATER")==0) {
							Logger.debug("Message UPDATER");
							// NEWVERSION is compared against UpdateChecker.NONEWVERSION; any other
							// value is passed on to choose the new-version popup text.
							int nv=newMsg.getData().getInt("NEWVERSION");
							if (nv==UpdateChecker.NONEWVERSION) {
								displayNoNewVersion();
							}
							else {
								notificateNewVersionWithPopup(newMsg.getData().getInt("NEWVERSION"));
							}
						}
						else
							Logger.notice("Invalid message type '"+newMsg.getData().getString("TYPE")+"'");
					}
				}
			};
		}
		catch(Exception e) {
			Logger.emergency(e);
		}

		// Runs after the try block, so file logging follows the preferences on every start, as
		// long as prefs was assigned.
		loggerOnOff();

		lm=(LocationManager)getSystemService(Context.LOCATION_SERVICE);
	}

	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
		// Only for the options panel of the platform's MenuBuilder class: its
		// setOptionalIconsVisible method is called through reflection so that menu icons are
		// shown. If the method is missing this is only logged, and any other reflection failure is
		// rethrown as a RuntimeException.
		if(featureId == Window.FEATURE_OPTIONS_PANEL && menu != null){
			if(menu.getClass().getSimpleName().equals("MenuBuilder")){
				try{
					Method m = menu.getClass().getDeclaredMethod(
							"setOptionalIconsVisible", Boolean.TYPE);
					m.setAccessible(true);
					m.invoke(menu, true);
				}
				catch(NoSuchMethodException e){
					Logger.notice(e);
				}
				catch(Exception e){
					throw new RuntimeException(e);
				}
			}
		}

		return super.onMenuOpened(featureId, menu);
	}

	/**
	 * Fills the panel for one aerodrome and records it as the navigation destination and weather
	 * position. Every field is cleared first, so fields whose value is zero or null do not keep
	 * text from the previously shown aerodrome.
	 */
	private void displayAerodromeData(String ICAO) {
		SimpleDateFormat sdf=new SimpleDateFormat("HH:mm");
		TimeZone tz=TimeZone.getTimeZone("UTC");
		navigationDestination=ICAO;
		sdf.setTimeZone(tz);
		((TextView)findViewById(R.id.icaoContent)).setText("");
		((TextView)findViewById(R.id.nameContent)).setText("");
		((TextView)findViewById(R.id.callsignContent)).setText("");
		((TextView)findViewById(R.id.towerContent)).setText("");
		((TextView)findViewById(R.id.radioContent)).setText("");
		((TextView)findViewById(R.id.groundContent)).setText("");
		((TextView)findViewById(R.id.trafficCircuitContent)).setText("");
		((TextView)findViewById(R.id.elevationContent)).setText("");
		((TextView)findViewById(R.id.rwyContent)).setText("");
		((TextView)findViewById(R.id.coordsContent)).setText("");
		((TextView)findViewById(R.id.gaforContent)).setText("");
		((TextView)findViewById(R.id.firContent)).setText("");
		((TextView)findViewById(R.id.metContent)).setText("");
		((TextView)findViewById(R.id.atisContent)).setText("");
		((TextView)findViewById(R.id.srContent)).setText("");
		((TextView)findViewById(R.id.ssContent)).setText("");
		((TextView)findViewById(R.id.dayContent)).setText("");
		((TextView)findViewById(R.id.nightContent)).setText("");

		// ATIS data is optional: when getATIS returns null the ATIS field stays empty, otherwise
		// it shows "name 123.450 MHz" and its cursor is closed here.
		Cursor aeroInfo=dbHelper.getAerodrome(ICAO);
		Cursor atis=dbHelper.getATIS(ICAO);
		String atisInfo="";
		if (atis!=null) {
			atisInfo=String.format("%s %.3f MHz", 
					atis.getString(atis.getColumnIndex("name")),
					atis.getFloat(atis.getColumnIndex("frequency")));
			atis.close();
		}
		((TextView)findViewById(R.id.airportInfoTitle)).setVisibility(View.INVISIBLE);
		((RelativeLayout)findViewById(R.id.airportData)).setVisibility(View.VISIBLE);
		// The navigation and edit buttons are shown here and hidden by displayPositionData,
		// because they need an aerodrome ICAO code.
		ImageButton navigation=((ImageButton)findViewById(R.id.navigation));
		ImageButton editData=((ImageButton)findViewById(R.id.editData));
		navigation.setVisibility(View.VISIBLE);
		editData.setVisibility(View.VISIBLE);
		((TextView)findViewById(R.id.icaoContent)).setText(ICAO);
		((TextView)findViewById(R.id.nameContent)).setText(aeroInfo.getString(aeroInfo.getColumnIndex("name")));
		((TextView)findViewById(R.id.callsignContent)).setText(aeroInfo.getString(aeroInfo.getColumnIndex("callsign")));
		// Frequencies are formatted to three decimals, so 118.5 becomes "118.500 MHz"; a stored
		// value of 0 means the frequency is left blank.
		String tower=String.format("%.3f MHz",aeroInfo.getFloat(aeroInfo.getColumnIndex("tower")));
		String radio=String.format("%.3f MHz",aeroInfo.getFloat(aeroInfo.getColumnIndex("info")));
		String ground=String.format("%.3f MHz",aeroInfo.getFloat(aeroInfo.getColumnIndex("ground")));
		TextView t=(TextView)findViewById(R.id.towerContent);
		TextView r=(TextView)findViewById(R.id.radioContent);
		if (aeroInfo.getFloat(aeroInfo.getColumnIndex("tower"))!=0)
			t.setText(tower);
		if (aeroInfo.getFloat(aeroInfo.getColumnIndex("info"))!=0)
			r.setText(radio);
		// Underlines are cleared first because the same TextViews are reused between aerodromes.
		// When bearing is 1, the tower frequency is underlined, or the info frequency when the
		// tower column is empty or null.
		t.setPaintFlags(t.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
		r.setPaintFlags(r.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
		if (aeroInfo.getInt(aeroInfo.getColumnIndex("bearing"))==1) {
			if (aeroInfo.getString(aeroInfo.getColumnIndex("tower")) == null || aeroInfo.getString(aeroInfo.getColumnIndex("tower")).length()==0) {
				r.setPaintFlags(r.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
			}
			else {
				t.setPaintFlags(t.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
			}
		}
		if (aeroInfo.getFloat(aeroInfo.getColumnIndex("ground"))!=0)
			((TextView)findViewById(R.id.groundContent)).setText(ground);	
		// The circuit field is set only when a traffic direction exists, e.g. direction "left"
		// with altitude 1000 gives "left 1000 ft".
		String trffc=String.format("%s %d ft",aeroInfo.getString(aeroInfo.getColumnIndex("traffic_direction")),
				aeroInfo.getInt(aeroInfo.getColumnIndex("traffic_altitude")));
		if (aeroInfo.getString(aeroInfo.getColumnIndex("traffic_direction"))!=null)
			((TextView)findViewById(R.id.trafficCircuitContent)).setText(trffc);
		String elev=String.format("%d ft",aeroInfo.getInt(aeroInfo.getColumnIndex("elevation")));
		((TextView)findViewById(R.id.elevationContent)).setText(elev);
		// Runway text looks like "07/25 (800 x 20 Asphalt)", with the surface code translated by
		// getSurface.
		String rwyText=String.format("%s (%d x %d %s)", 
				aeroInfo.getString(aeroInfo.getColumnIndex("runways")),
				aeroInfo.getInt(aeroInfo.getColumnIndex("length")),
				aeroInfo.getInt(aeroInfo.getColumnIndex("width")),
				getSurface(aeroInfo.getString(aeroInfo.getColumnIndex("surface")))
				);
		((TextView)findViewById(R.id.rwyContent)).setText(rwyText);
		double lat=aeroInfo.getDouble(aeroInfo.getColumnIndex("latitude"));
		double lng=aeroInfo.getDouble(aeroInfo.getColumnIndex("longitude"));
		curLat=lat; curLng=lng;
		curAerodromeName=aeroInfo.getString(aeroInfo.getColumnIndex("name"));
		String coords;
		// The coordinateFormat preference chooses the layout: "DEG_DECIMAL" gives six decimal
		// degrees, the default "DEG-MIN_DECIMAL" gives degrees with decimal minutes, and any other
		// value gives degrees, minutes and seconds. The hemisphere letter comes from the sign,
		// because the converters drop it.
		if (prefs.getString("coordinateFormat", "DEG-MIN_DECIMAL").compareTo("DEG_DECIMAL")==0)
		{
			coords=String.format("%.6f° %c - %.6f° %c",
					lat,
					(lat<0 ? 'S' : 'N'),
					lng,
					(lng<0 ? 'W' : 'E'));
		}
		else{
			if (prefs.getString("coordinateFormat", "DEG-MIN_DECIMAL").compareTo("DEG-MIN_DECIMAL")==0)
				coords=String.format("%s %c - %s %c",
						DEC2DMD(lat),
						(lat<0 ? 'S' : 'N'),
						DEC2DMD(lng),
						(lng<0 ? 'W' : 'E'));
			else
				coords=String.format("%s %c - %s %c",
						DEC2DMS(lat),
						(lat<0 ? 'S' : 'N'),
						DEC2DMS(lng),
						(lng<0 ? 'W' : 'E'));
		}
		((TextView)findViewById(R.id.coordsContent)).setText(coords);
		((TextView)findViewById(R.id.gaforContent)).setText(aeroInfo.getString(aeroInfo.getColumnIndex("GAFOR")));
		// The FIR line shows callsign and frequency together; a null callsign is formatted as the
		// text "null".
		String fir=String.format("%s %.3f MHz", 
				aeroInfo.getString(aeroInfo.getColumnIndex("FIRCallsign")),
				aeroInfo.getFloat(aeroInfo.getColumnIndex("FIRFrequency")));
		((TextView)findViewById(R.id.firContent)).setText(fir);
		((TextView)findViewById(R.id.atisContent)).setText(atisInfo);
		String met=aeroInfo.getString(aeroInfo.getColumnIndex("MET"));
		// A MET text without a '+' is shown as is. Otherwise everything from the first '+' to the
		// end is treated as a phone number: it is underlined, coloured blue and made clickable,
		// and the text before it keeps the ATIS field's colour.
		if (met != null && met.indexOf('+') < 0) {
			((TextView)findViewById(R.id.metContent)).setText(met);
		} else if (met != null) {
			// For "MET +123 456" the number is "+123 456" and tapping it opens the dialer with
			// "tel:+123 456"; the call itself is left to the user.
			final String metPhone=met.substring(met.indexOf('+'), met.length());
			SpannableString text=new SpannableString(met);
			text.setSpan(new UnderlineSpan(), 
					met.indexOf('+'), 
					text.length(), 
					0);
			text.setSpan(new ForegroundColorSpan(((TextView)findViewById(R.id.atisContent)).getCurrentTextColor()), 
					0, 
					met.indexOf('+'), 
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			text.setSpan(new ForegroundColorSpan(Color.BLUE), 
					met.indexOf('+'), 
					text.length(), 
					Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			ClickableSpan cs=new ClickableSpan() {
				@Override
				public void onClick(View widget) {
					try {
						Logger.debug("Starting phone Intent for number "+metPhone);
						Intent callIntent = new Intent(Intent.ACTION_DIAL);
						callIntent.setData(Uri.parse("tel:"+metPhone));
						startActivity(callIntent);
					}
					catch(Exception e) {
						Logger.notice(e);
					}
				}
			};
			text.setSpan(cs, met.indexOf('+'), 
					text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			((TextView)findViewById(R.id.metContent)).setText(text);
			((TextView)findViewById(R.id.metContent)).setMovementMethod(LinkMovementMethod.getInstance());
			Linkify.addLinks(text, Linkify.PHONE_NUMBERS);
		}

		// Times are for today at the aerodrome position and printed as HH:mm in UTC through the
		// timeFormat string; the second calculation passes an explicit zenith angle for the day
		// and night fields.
		SunriseSunset sse=new SunriseSunset(lat, lng,new Date(),tz);
		TextView ssR = (TextView)findViewById(R.id.srContent);
		TextView ssS = (TextView)findViewById(R.id.ssContent);
		ssR.setText(String.format(getString(R.string.timeFormat),sdf.format(sse.getSunrise())));
		ssS.setText(String.format(getString(R.string.timeFormat),sdf.format(sse.getSunset())));
		ssR.setTypeface(null, Typeface.BOLD);
		ssS.setTypeface(null, Typeface.BOLD);
		// zenith angle of civil twilight
		sse=new SunriseSunset(lat, lng,new Date(),tz,96.0);
		ssR = (TextView)findViewById(R.id.dayContent);
		ssS = (TextView)findViewById(R.id.nightContent);
		ssR.setText(String.format(getString(R.string.timeFormat),sdf.format(sse.getSunrise())));
		ssR.setTypeface(null, Typeface.BOLD);
		ssS.setText(String.format(getString(R.string.timeFormat),sdf.format(sse.getSunset())));
		ssS.setTypeface(null, Typeface.BOLD);

		// The aerodrome cursor is closed only here, after every field has been read from it.
		aeroInfo.close();		
	}

	/**
	 * Shows a bare position when no aerodrome was found near it: the name field reads
	 * unknownPosition, and only coordinates and sun times are filled. The ICAO-based buttons are
	 * hidden, and navigationDestination and curLat/curLng keep their previous values.
	 */
	private void displayPositionData(Location l) {
		SimpleDateFormat sdf=new SimpleDateFormat("HH:mm");
		TimeZone tz=TimeZone.getTimeZone("UTC");
		sdf.setTimeZone(tz);
		((TextView)findViewById(R.id.icaoContent)).setText("");
		((TextView)findViewById(R.id.nameContent)).setText(getString(R.string.unknownPosition));
		((TextView)findViewById(R.id.callsignContent)).setText("");
		((TextView)findViewById(R.id.towerContent)).setText("");
		((TextView)findViewById(R.id.radioContent)).setText("");
		((TextView)findViewById(R.id.groundContent)).setText("");
		((TextView)findViewById(R.id.trafficCircuitContent)).setText("");
		((TextView)findViewById(R.id.elevationContent)).setText("");
		((TextView)findViewById(R.id.rwyContent)).setText("");
		((TextView)findViewById(R.id.coordsContent)).setText("");
		((TextView)findViewById(R.id.gaforContent)).setText("");
		((TextView)findViewById(R.id.firContent)).setText("");
		((TextView)findViewById(R.id.metContent)).setText("");
		((TextView)findViewById(R.id.atisContent)).setText("");
		((TextView)findViewById(R.id.srContent)).setText("");
		((TextView)findViewById(R.id.ssContent)).setText("");
		((TextView)findViewById(R.id.dayContent)).setText("");
		((TextView)findViewById(R.id.nightContent)).setText("");
		((TextView)findViewById(R.id.airportInfoTitle)).setVisibility(View.INVISIBLE);
		((RelativeLayout)findViewById(R.id.airportData)).setVisibility(View.VISIBLE);
		ImageButton navigation=((ImageButton)findViewById(R.id.navigation));
		ImageButton editData=((ImageButton)findViewById(R.id.editData));
		navigation.setVisibility(View.INVISIBLE);
		editData.setVisibility(View.INVISIBLE);

		// Coordinates and sun times use the same formatting rules as displayAerodromeData.
		double lat=l.getLatitude();
		double lng=l.getLongitude();
		String coords;
		if (prefs.getString("coordinateFormat", "DEG-MIN_DECIMAL").compareTo("DEG_DECIMAL")==0)
		{
			coords=String.format("%.6f° %c - %.6f° %c",
					lat,
					(lat<0 ? 'S' : 'N'),
					lng,
					(lng<0 ? 'W' : 'E'));
		}
		else{
			if (prefs.getString("coordinateFormat", "DEG-MIN_DECIMAL").compareTo("DEG-MIN_DECIMAL")==0)
				coords=String.format("%s %c - %s %c",
						DEC2DMD(lat),
						(lat<0 ? 'S' : 'N'),
						DEC2DMD(lng),
						(lng<0 ? 'W' : 'E'));
			else
				coords=String.format("%s %c - %s %c",
						DEC2DMS(lat),
						(lat<0 ? 'S' : 'N'),
						DEC2DMS(lng),
						(lng<0 ? 'W' : 'E'));
		}
		((TextView)findViewById(R.id.coordsContent)).setText(coords);
		SunriseSunset sse=new SunriseSunset(lat, lng,new Date(),tz);
		TextView ssR = (TextView)findViewById(R.id.srContent);
		TextView ssS = (TextView)findViewById(R.id.ssContent);
		ssR.setText(String.format(getString(R.string.timeFormat),sdf.format(sse.getSunrise())));
		ssS.setText(String.format(getString(R.string.timeFormat),sdf.format(sse.getSunset())));
		ssS.setTypeface(null, Typeface.BOLD);
		ssR.setTypeface(null, Typeface.BOLD);
		// zenith angle of civil twilight
		sse=new SunriseSunset(lat, lng,new Date(),tz,96.0);
		ssR = (TextView)findViewById(R.id.dayContent);
		ssS = (TextView)findViewById(R.id.nightContent);
		ssR.setText(String.format(getString(R.string.timeFormat),sdf.format(sse.getSunrise())));
		ssR.setTypeface(null, Typeface.BOLD);
		ssS.setText(String.format(getString(R.string.timeFormat),sdf.format(sse.getSunset())));
		ssS.setTypeface(null, Typeface.BOLD);
	}

	/**
	 * Maps the runway surface code to a display name. Combined codes are matched in order as
	 * written, so "A/B" and "B/A" give different texts, and unknown codes give an empty string.
	 */
	private String getSurface(String surface) {
		if (surface.compareTo("A")==0)
			return "Asphalt";
		if (surface.compareTo("B")==0)
			return "Beton";
		if (surface.compareTo("G")==0)
			return "Grass";
		if (surface.compareTo("W")==0)
			return "Wasser";
		if (surface.compareTo("A/B")==0)
			return "Asphalt/Beton";
		if (surface.compareTo("A/G")==0)
			return "Asphalt/Grass";
		if (surface.compareTo("B/A")==0)
			return "Beton/Asphalt";
		if (surface.compareTo("B/G")==0)
			return "Beton/Grass";
		if (surface.compareTo("G/A")==0)
			return "Grass/Asphalt";
		if (surface.compareTo("G/B")==0)
			return "Grass/Beton";
		return "";
	}

	/**
	 * Degrees with decimal minutes, sign dropped. For -48.7525 the degrees are 48 and the minutes
	 * 0.7525*60 = 45.15, giving "48° 45.15'"; for 8.1 the minutes are 6.00 and get a leading zero,
	 * giving "08° 06.00'".
	 */
	private String DEC2DMD(double d) {
		d=Math.abs(d);
		long gr=(long)d;
		double min=(d-gr)*60.0D;

		return String.format("%02d° %s%.2f'",
				gr,
				((min<10) ? "0" : ""),
						min);
	}

	/**
	 * Degrees, minutes and seconds, sign dropped and seconds truncated. For 48.7525 the fraction
	 * is 0.7525*3600 = 2709 seconds, minutes floor(2709/60) = 45 and seconds 2709-2700 = 9, giving
	 * "48° 45' 09\"".
	 */
	private String DEC2DMS(double d) {
		d=Math.abs(d);
		long gr=(long) d;
		double min=(d-gr)*3600.0D;
		double min2=Math.floor(min/60.0);
		double sec=min-(min2*60.0);
		return String.format("%02d° %02d' %02d\"",
				gr,
				(long)min2,
				(long) sec);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// An APK left in the cache by an earlier update is removed each time the screen resumes.
		File f=new File(this.getCacheDir()+File.separator+UpdateActivity.APKFILENAME);
		if (f.exists()) {
			Logger.debug("Removing old downloaded APK");
			f.delete();
		}
		// The automatic check is on unless the user turned it off; autoCheckNewVersion then
		// decides by frequency and connection.
		if (prefs.getBoolean("checkForUpdate", true)) {
			autoCheckNewVersion();
		}
	}

	//--------------------------------------------------------------------------
	//	Setup the Option Menu
	//--------------------------------------------------------------------------
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Different menu layouts are inflated below and from Honeycomb on; the menu is kept
		// because the logging item is changed later.
		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB)
			getMenuInflater().inflate(R.menu.main11, menu);
		else
			getMenuInflater().inflate(R.menu.main8, menu);
		mainMenu=menu;
		return true;
	}
	//--------------------------------------------------------------------------
	//	Handles the selection of an option in the Option Menu
	//	@param item The selected item
	//--------------------------------------------------------------------------
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.action_locate:
			startLocate();
			return true;
		case R.id.action_settings:
			Intent intent=new Intent(this,SettingsActivity.class);
			startActivity(intent);
			return true;
		case R.id.action_exit:
			// Exit closes the static database helper before finishing the activity.
			dbHelper.close();
			finish();
			return true;
		case R.id.action_about:
			intent=new Intent(this,AboutActivity.class);
			intent.putExtra("REVISION", currentVersion);
			startActivity(intent);
			return true;
		case R.id.action_sendlog:
			try {
				// The log path is built from the logDirectory preference, defaulting to external
				// storage, plus "AirportInfo.log"; loggerOnOff and the delete action build the
				// same path, so the three must stay in step.
				String file=prefs.getString("logDirectory", Environment.getExternalStorageDirectory().toString())+File.separator+"AirportInfo.log";
				File fd=new File(file);
				if (fd.exists()) {
					// The file is made world-readable before it is shared as a file Uri, so the
					// receiving mail app can open it.
					Runtime.getRuntime().exec("chmod 644 "+file);
					Logger.debug("Preparing to send E-Mail. File dimension: "+fd.length());
					Intent email = new Intent(android.content.Intent.ACTION_SEND);
					email.setType("application/octet-stream");
					email.putExtra(android.content.Intent.EXTRA_STREAM, Uri.fromFile(new File(file)));
					startActivity(Intent.createChooser(email, getString(R.string.strSendEMail)));
				}
				else {
					AlertDialog.Builder alert=new AlertDialog.Builder(this);
					alert.setTitle(getString(R.string.strFileNotFoundTitle));
					alert.setMessage(getString(R.string.strFileNotFoundMessage));
					alert.setPositiveButton(getString(R.string.strOK), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					AlertDialog ad=alert.create();
					ad.show();
				}
			}
			catch (Exception e1) {
				Logger.notice(e1);
			}
			return true;
		case R.id.action_dellog:
			AlertDialog.Builder alert=new AlertDialog.Builder(this);
			alert.setTitle(getString(R.string.strConfirmDeleteTitle));
			alert.setMessage(getString(R.string.strConfirmDeleteMessage));
			// Deletion happens only after the user confirms; a missing file is simply not deleted.
			alert.setPositiveButton(getString(R.string.strYES), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					String file=prefs.getString("logDirectory", Environment.getExternalStorageDirectory().toString())+File.separator+"AirportInfo.log";
					(new File(file)).delete();
					dialog.dismiss();
				}
			});
			alert.setNegativeButton(getString(R.string.strNO), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			AlertDialog ad=alert.create();
			ad.show();
			return true;
		case R.id.action_checkupdate:
			startCheckNewVersion();
			return true;
		case R.id.action_logflight:
			// The same menu item starts or stops logging, depending on whether a flight name is
			// set.
			if (loggingFlightName.length()!=0)
				stopLogFlight();
			else
				startLogFlight();
			return true;
		case R.id.action_manageflightlog:
			intent=new Intent(this,ManageFlightLogActivity.class);
			startActivity(intent);
			return true;
		default:
			return false;
		}
	}
	//--------------------------------------------------------------------------
	//	Setup and activate the logger according to user preferences
	//--------------------------------------------------------------------------
	private void loggerOnOff() {
		// When debugActive is on, log output goes to the shared log file; otherwise file logging
		// is stopped. Called from onCreate, so changes take effect on the next start.
		if (prefs.getBoolean("debugActive", false)) {
			Logger.logToFile(prefs.getString("logDirectory", Environment.getExternalStorageDirectory().toString())+File.separator+"AirportInfo.log");
		}
		else {
			Logger.stopLogToFile();
		}
	}
	//--------------------------------------------------------------------------
	//	Search for nearest aerodromes by position using network services (wifi or mobile)
	//--------------------------------------------------------------------------
	public void startLocate() {
		// A local manager is captured by the listener, which removes itself after the first fix,
		// so each call asks for exactly one location.
		final  LocationManager lm = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
		AlertDialog.Builder ad=new AlertDialog.Builder(this);
		ad.setTitle(getString(R.string.noAerodromeFoundTitle));
		ad.setMessage(getString(R.string.noAerodromeFoundMessage));
		// The "no aerodrome" dialog is built in advance and shown by the listener; confirming it
		// shows the raw fix through displayPositionData.
		ad.setPositiveButton(getString(R.string.strOK),new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dlg, int which) {
				dlg.dismiss();
				displayPositionData(gotLocation);
			}
		});
		final AlertDialog alert=ad.create();

		LocationListener ll=new LocationListener() {
			public void onLocationChanged(Location newLocation) {
				Location airp=new Location(LocationManager.NETWORK_PROVIDER);
				gotLocation=newLocation;
				lm.removeUpdates(this);
				// Candidate rows are scanned from the cursor's position until the first one within
				// 50,000 m, the unit distanceTo returns. A row 30 km away is chosen; if none is
				// closer than 50 km the dialog appears instead.
				Cursor aeros=dbHelper.searchAerodromeByCoordinates(newLocation);
				gotAerodromeICAO=null;
				while (gotAerodromeICAO==null && !aeros.isAfterLast()) {
					airp.setLatitude(aeros.getDouble(aeros.getColumnIndex("latitude")));
					airp.setLongitude(aeros.getDouble(aeros.getColumnIndex("longitude")));
					if (newLocation.distanceTo(airp)<50000)
						gotAerodromeICAO=aeros.getString(aeros.getColumnIndex("ICAO"));
					aeros.moveToNext();
				}
				aeros.close();
				if (gotAerodromeICAO==null) {
					Logger.debug("No aerodrome in 50Km radius");
					alert.show();
				}
				else {
					Logger.debug("ICAO: "+gotAerodromeICAO);
					displayAerodromeData(gotAerodromeICAO);
				}
			}

			public void onProviderDisabled(String provider) {}
			public void onProviderEnabled(String provider) {}
			public void onStatusChanged(String provider, int status, Bundle extras) {}
		};
		// The toast is shown before the permission check, so it also appears when only a
		// permission request follows.
		Toast toast=Toast.makeText(this, getString(R.string.startingGeolocation), Toast.LENGTH_LONG);
		toast.show();
		boolean networkEnabled=false;
		// A failure to query the network provider counts as disabled.
		try {
			networkEnabled=lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		}
		catch(Exception e) {}
		// The network provider is used when it is enabled, with GPS as the fallback. Without
		// either location permission no request is made: the permission is asked for instead, and
		// the user locates again once it is granted.
		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, 0);
			return;
		}
		if (networkEnabled) {
			lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, ll);
		}
		else
			lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, ll);
	}
	//--------------------------------------------------------------------------
	//	Start active check for a new program or data version.
	//--------------------------------------------------------------------------
	public void startCheckNewVersion() {
		// launch check to find local and remote revision and act accordingly
		final UpdateChecker uc=new UpdateChecker(this, messageHandler);
		// true marks this as a check the user started, unlike the false passed by
		// autoCheckNewVersion; the result arrives as an UPDATER message.
		uc.checkForNewVersion(true);
	}
	//--------------------------------------------------------------------------
	//	Show an alert when there is no new program or data version available
	//--------------------------------------------------------------------------
	public void displayNoNewVersion() {
		AlertDialog.Builder msg=new AlertDialog.Builder(this);
		msg.setTitle(getString(R.string.app_name));
		msg.setMessage(getString(R.string.strNoNewVersion));
		msg.setPositiveButton(getString(R.string.strOK),new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dlg, int which) {
				dlg.dismiss();
			}
		});
		AlertDialog dlg3=msg.create();
		dlg3.show();
	}
	//--------------------------------------------------------------------------
	//	Start automatic check for a new program or data version.
	//--------------------------------------------------------------------------
	public void autoCheckNewVersion() {
		// Decides from updateCheckFrequency and lastCheck whether enough time has passed. For
		// "HOUR" the next check is allowed 3,600,000 ms after the last one, and for "WEEK" after
		// 604,800,000 ms, which still fits in an int. A lastCheck of 0 lets the first check pass.
		boolean checkFrequencyOk=false;
		// get check frequency and time of last check
		String frequency=prefs.getString("updateCheckFrequency", "DAY");
		long lastCheck=prefs.getLong("lastCheck", 0);
		// evaluate optimal waiting time
		checkFrequencyOk=(frequency.compareTo("ALWAYS")==0 && !doingUpdate);
		checkFrequencyOk=(checkFrequencyOk || (frequency.compareTo("HOUR")==0 && System.currentTimeMillis()>lastCheck+(60*60*1000)));
		checkFrequencyOk=(checkFrequencyOk || (frequency.compareTo("DAY")==0 && System.currentTimeMillis()>lastCheck+(24*3600*1000)));
		checkFrequencyOk=(checkFrequencyOk || (frequency.compareTo("WEEK")==0 &&  System.currentTimeMillis()>lastCheck+(7*24*3600*1000)));
		// if right time for a search and a connection is available (on WLAN only, if requested)
		if (checkFrequencyOk) {
			// Requires an active connection, and Wi-Fi when justOnWLAN is set. lastCheck is stored
			// before the check starts, so a failing check still waits a full interval.
			if (isConnected() && !(prefs.getBoolean("justOnWLAN", false) && !isOnWifi())) {
				prefs.edit().putLong("lastCheck", System.currentTimeMillis()).commit();
				// check for new version
				final UpdateChecker uc=new UpdateChecker(this,messageHandler);
				uc.checkForNewVersion(false);
			}
			else
				Logger.debug("No allowed connection. Don't check for new version");
		}
	}
	//--------------------------------------------------------------------------
	//	Build an alert for a new version. Suggest to update
	//--------------------------------------------------------------------------
	public void notificateNewVersionWithPopup(final int updType) {
		Logger.debug("Sending advice about new version");
		AlertDialog.Builder msg=new AlertDialog.Builder(this);
		msg.setTitle(getString(R.string.app_name));
		// NEWAPPVERSION gets the program-update text and any other type the data-update text; the
		// type is passed on to UpdateActivity.
		if (updType==UpdateChecker.NEWAPPVERSION) {
			msg.setMessage(getString(R.string.strNewVersion));
		}
		else {
			msg.setMessage(getString(R.string.strNewDataVersion));
		}
		msg.setPositiveButton(getString(R.string.strOK),new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dlg, int which) {
				Logger.debug("Starting UpdateActivity");
				dlg.dismiss();
				Intent ua=new Intent(MainActivity.this, UpdateActivity.class);
				ua.putExtra("UPDATE_TYPE", updType);
				MainActivity.this.startActivityForResult(ua,UPDATERESULT);
			}
		});
		AlertDialog dlg2=msg.create();
		dlg2.show();
	}
	//--------------------------------------------------------------------------
	//	Return point when calling an activity for result
	//	@param requestCode Id passed to activity called to identify it after return
	//	@param resultCode Id returned by called activity
	//	@param data Data returned by called activity
	//--------------------------------------------------------------------------
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// RESULT_OK from UpdateActivity closes this activity. Any other result code sets
		// doingUpdate, and only code 3 also starts a database update.
		switch (requestCode) {
		case UPDATERESULT:
			if (resultCode==RESULT_OK) {
				Logger.debug("Update successfully. Closing program");
				finish();
			}
			else {
				// result code 3: database update requested
				if (resultCode==3) {
					Logger.debug("Updating data");
					doingUpdate=true;
					dbHelper.updateDatabase();
				}
				else {
					doingUpdate=true;
					Logger.debug("Update cancelled");
				}
			}
			break;
		default:
			Logger.debug("Unknown activity");
		}
		// The superclass is called for every request code, after this handling.
		super.onActivityResult(requestCode, resultCode, data);
	}
	//--------------------------------------------------------------------------
	//	Show an alert when there is no Data available to import.
	//--------------------------------------------------------------------------
	private void forceDBImport() {
		// Shown from onCreate when the database reports that data must be imported; the import
		// runs only after the user confirms.
		AlertDialog.Builder noData = new AlertDialog.Builder(MainActivity.this);
		noData.setTitle(getString(R.string.strNoDBDataTitle));
		noData.setMessage(getString(R.string.strNoDBDataMessage));
		noData.setPositiveButton(
				getString(R.string.strOK),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						try {
							dbHelper.updateDatabase();
						}
						catch(Exception e2) {
							Logger.crit(e2);
						}
					}
				});
		AlertDialog alert2 = noData.create();
		alert2.show();
	}

	private AutoCompleteTextView acText;
	private SimpleCursorAdapter acAdapter;
	public PackageInfo pkgInfo;
	/**
	 * True only when there is an active network and it reports itself connected.
	 */
	public boolean isConnected() {
		ConnectivityManager cm=(ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo ni=cm.getActiveNetworkInfo();
		return (ni!=null) && (ni.isConnected()); 
	}

	/**
	 * Reads the Wi-Fi network info and asks whether it is connected; used to honour the justOnWLAN
	 * preference.
	 */
	public boolean isOnWifi() {
		ConnectivityManager cm=(ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo ni=cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		return ni.isConnected();
	}
	/**
	 * These button handlers pass navigationDestination as DESTINATION, so they depend on an
	 * aerodrome having been displayed first.
	 */
	public void doNavigation(View v) {
		Intent call=new Intent(this,NavigationActivity.class);
		call.putExtra("DESTINATION", navigationDestination);
		startActivity(call);
	}

	public void doEditData(View v) {
		Intent senddata=new Intent(this,SendNewDataActivity.class);
		senddata.putExtra("DESTINATION", navigationDestination);
		startActivity(senddata);
	}

	public void doShowTimes(View v) {
		Intent showtimes=new Intent(this,ShowTimesActivity.class);
		showtimes.putExtra("DESTINATION", navigationDestination);
		startActivity(showtimes);
	}

	public void doShowWeather(View v) {
		// The spinner stays up while a worker thread fetches the optional weather JSON, the METAR
		// and the TAF, then starts WeatherActivity with the results and status flags.
		final ProgressDialog pd=new ProgressDialog(this);
		final Intent showmap=new Intent(this,WeatherActivity.class);
		showmap.putExtra("DESTINATION", navigationDestination);
		showmap.putExtra("AERODROMENAME", curAerodromeName);
		pd.setMessage(getString(R.string.receivingData));
		pd.setIndeterminate(true);
		pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pd.show();
		new Thread () {
			public void run() {
				String json=null;
				boolean tafError=false, metarError=false;
				String d=navigationDestination;
				String tafText=null, metarText=null;
				boolean noCTR=false, nearestCTRAerodrome=false, NOMETAR=false, NOTAF=false;	
				// Weather JSON is fetched only when owmAPIKey is set; it stays null without a key
				// and becomes "ERROR" when the request fails.
				if (prefs.getString("owmAPIKey", "").length()!=0) {
					try {
						String owmUrl=String.format(getString(R.string.OPENWEATHERMAP_URL),curLat,curLng,prefs.getString("owmAPIKey",""));
						URL owm=new URL(owmUrl);

						Logger.debug(String.format("Getting OpenWeatherMap data for %f %f", curLat,curLng));

						InputStream is=owm.openConnection().getInputStream();
						InputStreamReader isr=new InputStreamReader(is);
						BufferedReader br=new BufferedReader(isr);
						String tmp;
						while ((tmp=br.readLine())!=null) {
							if (json==null)
								json=tmp.trim();
							else
								json+=tmp.trim();
						}
						br.close();
						is.close();
						Logger.debug(String.format("JSON: %s",json));
					} catch (MalformedURLException e) {
						Logger.debug("No OWMData for "+d);
						json="ERROR";
					} catch (IOException e) {
						Logger.debug("No OWMData for "+d);
						json="ERROR";
					}
				}
				// METAR requests the metarURL resource plus the ICAO code and ".TXT". The first
				// response line is read and dropped, and the remaining lines are trimmed and
				// joined with single spaces.
				try {
					Logger.debug("Calling: ["+getString(R.string.metarURL)+d+".TXT]");
					URL metar=new URL(getString(R.string.metarURL)+d+".TXT");
					URLConnection mtr=metar.openConnection();
					try {
						InputStream mis=mtr.getInputStream();
						InputStreamReader misr=new InputStreamReader(mis);
						BufferedReader mbr=new BufferedReader(misr);
						String tmp=mbr.readLine();
						while ((tmp=mbr.readLine())!=null) {
							if (metarText==null)
								metarText=tmp.trim();
							else
								metarText+=" "+tmp.trim();
						}
						mbr.close();
						mis.close();
					} catch (FileNotFoundException e) {
						Logger.debug("No METAR for "+d);
						metarText=null;
					}
					Logger.debug("METAR: ["+metarText+"]");
					// Without a METAR for the destination, the nearest CTR aerodrome is tried if
					// it lies within 50 km. If it has a METAR, d switches to it so the TAF comes
					// from the same place; otherwise NOMETAR is set, or NOCTR when no such
					// aerodrome is near enough.
					if (metarText==null || metarText.isEmpty()) {
						Location a=new Location(LocationManager.NETWORK_PROVIDER);
						Cursor arpt=dbHelper.getAerodrome(d);
						a.setLatitude(arpt.getDouble(arpt.getColumnIndex("latitude")));
						a.setLongitude(arpt.getDouble(arpt.getColumnIndex("longitude")));
						arpt.close();
						Cursor nac=dbHelper.getNearestCTRAerodrome(d);
						Location nav=new Location(LocationManager.NETWORK_PROVIDER);
						nav.setLatitude(nac.getDouble(nac.getColumnIndex("latitude")));
						nav.setLongitude(nac.getDouble(nac.getColumnIndex("longitude")));
						if (a.distanceTo(nav)<50000) {
							final String hp=nac.getString(nac.getColumnIndex("ICAO"));
							Logger.debug("Found aerodrome within 50Km from "+d+": "+hp);
							Logger.debug("Calling: ["+getString(R.string.metarURL)+hp+".TXT]");
							nearestCTRAerodrome=true;
							metar=new URL(getString(R.string.metarURL)+hp+".TXT");
							mtr=metar.openConnection();
							try {
								InputStream mis=mtr.getInputStream();
								InputStreamReader misr=new InputStreamReader(mis);
								BufferedReader mbr=new BufferedReader(misr);
								String tmp=mbr.readLine();
								while ((tmp=mbr.readLine())!=null) {
									if (metarText==null)
										metarText=tmp.trim();
									else
										metarText+=" "+tmp.trim();
								}
								mbr.close();
								mis.close();
							} catch (FileNotFoundException e) {
								Logger.debug("No METAR for "+hp);
								metarText=null;
							}
							Logger.debug("METAR CTR: ["+metarText+"]");
							if (metarText==null || metarText.isEmpty()) {
								Logger.debug("No valid METAR found");
								NOMETAR=true;
							}
							else
								// the TAF is then requested for the CTR aerodrome too
								d=hp;
						}
						else {
							Logger.debug("No ctr-aerodrome found");
							noCTR=true;
						}
						nac.close();
					}
				} catch (Exception e) {
					Logger.debug("Unable to read data");
					Logger.debug(e);
					metarError=true;
				}
				try {
					Logger.debug("Calling: ["+getString(R.string.tafURL)+d+".TXT]");
					URL taf=new URL(getString(R.string.tafURL)+d+".TXT");
					URLConnection tfs=taf.openConnection();
					InputStream tis=tfs.getInputStream();
					InputStreamReader tisr=new InputStreamReader(tis);
					BufferedReader tbr=new BufferedReader(tisr);
					// The TAF is read the same way as the METAR, first line dropped, and a doubled
					// "TAF TAF" becomes "TAF". An empty result sets NOTAF, and a failed request
					// sets ERRORTAF.
					String tmp=tbr.readLine();
					while ((tmp=tbr.readLine())!=null) {
						if (tafText==null)
							tafText=tmp.trim();
						else
							tafText+=" "+tmp.trim();
					}
					if (tafText!=null)
						tafText=tafText.replaceAll("TAF TAF", "TAF");
					Logger.debug("TAF: ["+tafText+"]");
					if (tafText==null || tafText.isEmpty()) {
						Logger.debug("No valid TAF found");
						NOTAF=true;
					}
					tbr.close();
					tis.close();
				} catch (Exception e) {
					Logger.debug("Unable to read data");
					Logger.debug(e);
					tafError=true;
				}
				// WeatherActivity receives the status flags, METAR and TAF texts (null when
				// absent) and the weather JSON.
				showmap.putExtra("NEAR", nearestCTRAerodrome);
				showmap.putExtra("NOMETAR", NOMETAR);
				showmap.putExtra("NOCTR", noCTR);
				showmap.putExtra("ERRORMETAR", metarError);
				showmap.putExtra("NOTAF", NOTAF);
				showmap.putExtra("ERRORTAF", tafError);
				showmap.putExtra("METAR", metarText);
				showmap.putExtra("TAF", tafText);
				showmap.putExtra("OWM", json);
				pd.dismiss();
				startActivity(showmap);
			}
		}.start();
	}

	/**
	 * Logs in to the NOTAM service if no valid bearer token is cached, downloads the NOTAMs for
	 * navigationDestination, and turns each row into a Notam with a title and Q/A/B/C/E text. It
	 * ends by posting a NOTAM message to messageHandler.
	 */
	public void doShowNotams(View v) {
		final ProgressDialog pd=new ProgressDialog(this);
		pd.setMessage(getString(R.string.receivingData));
		pd.setIndeterminate(true);
		pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pd.show();
		new Thread () {
			public void run() {
				String raw="";
				InputStream tis = null;
				final SimpleDateFormat sdf1=new SimpleDateFormat("yyMMddHHmm");
				final SimpleDateFormat sdf2=new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
				// The login body uses the client-credentials grant with login and password from
				// the preferences, written as UTF-8.
				String clientId=prefs.getString("autorouterLogin", "");
				String post=String.format("grant_type=client_credentials&client_id=%s&client_secret=%s",
						clientId,
						prefs.getString("autorouterPassword", ""));
				BufferedWriter bw;
				// A cached token is reused until arTokenExpire has passed; only then is a new
				// login made.
				if (arToken==null || arTokenExpire<System.currentTimeMillis()) {
					Logger.debug(String.format("Login on Autorouter as '%s'",clientId));
					try {
					    String responseBody="";
					    HttpURLConnection hc = (HttpURLConnection) new URL(getString(R.string.notamLoginURL)).openConnection();
					    hc.setRequestMethod("POST");
					    hc.setDoOutput(true);
					    OutputStream os = hc.getOutputStream();
					    bw = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
					    bw.write(post);
					    bw.flush();
					    bw.close();
					    os.close();
					    try {
					    	InputStream in = new BufferedInputStream(hc.getInputStream());
					    	BufferedReader br = new BufferedReader(new InputStreamReader(in));
					    	String tmp="";
					    	while ((tmp=br.readLine())!=null) {
					    		responseBody+=tmp.trim();
					    	}
					    	br.close();
					    	in.close();
					    } catch (FileNotFoundException e) {
					    	Logger.debug("Invalid answer");
					    	responseBody=null;
					    }
					    // A failed login body is null, which makes the JSONObject constructor
					    // throw. The catch below then clears the token, as it does for a reply
					    // without access_token.
					    JSONObject reply=new JSONObject(responseBody);
					    if (reply.has("access_token")) {
					    	arToken=reply.getString("access_token");
					    	// expires_in is in seconds, so a value of 3600 sets the expiry
					    	// 3,600,000 ms from now.
					    	arTokenExpire=System.currentTimeMillis()+(reply.getLong("expires_in")*1000);
					    	Logger.debug(String.format("Bearer received. Valid until %d",arTokenExpire));
					    }
					    else {
				    		throw new Exception("Unable to login");
					    }
					}
					catch (Exception e) {
				    	e.printStackTrace();
				    	arToken=null;
					}
				}
				sdf1.setTimeZone(TimeZone.getTimeZone("UTC"));
				sdf2.setTimeZone(TimeZone.getTimeZone("UTC"));
				ArrayList<Notam> notams=new ArrayList<Notam>(); 
				Logger.debug("Getting NOTAMs for aerodrome "+navigationDestination);
				// The ICAO code is inserted into the notamURL format wrapped in double quotes.
				final String surl=
						String.format(getString(R.string.notamURL),
								"\""+navigationDestination+"\""
						);
				Map<String,String> headers=new HashMap<String, String>();
				headers.put("Content-Type","application/json");
				headers.put("Authorization",String.format("Bearer %s",arToken));
				Logger.debug("NOTAM URL: ["+surl+"]");
				try {
					// Without a bearer the NOTAMs are not requested; the user is told of the failed login.
					if (arToken==null)
						throw new Exception("Not logged in");
					URL servletUrl=new URL(surl);
					URLConnection notamConnection=servletUrl.openConnection();
					for (Map.Entry<String,String> h:headers.entrySet()) {
						notamConnection.setRequestProperty(h.getKey(), h.getValue());
					}
					try {
						tis=notamConnection.getInputStream();
						BufferedReader br=new BufferedReader(new InputStreamReader(tis));
						String tmp;
						while ((tmp=br.readLine())!=null) {
							raw+=tmp.trim();
						}
						br.close();
						tis.close();
					} catch (FileNotFoundException e) {
						Logger.debug("No NOTAMs for "+navigationDestination);
						raw=null;
					}
					Logger.debug("NOTAMs JSON: ["+raw+"]");
					JSONObject jso=new JSONObject(raw);
					double LAT,LON;
					JSONArray notamData=jso.getJSONArray("rows");
					for (int c=0;c<notamData.length();c++) {
						Notam n=new Notam();
						JSONObject chunk=notamData.getJSONObject(c);
						// Coordinates arrive scaled so that 2^30 stands for 90 degrees. A lat of
						// 536870912 (2^29) becomes 45.0; 45.5 then splits into 45 degrees and
						// round(0.5*60) = 30 minutes.
						LAT=(90*(chunk.getDouble("lat")))/Math.pow(2, 30);
						LON=(90*(chunk.getDouble("lon")))/Math.pow(2, 30);
						int lD=(int) Math.floor(Math.abs(LAT));
						int lM=(int) Math.round((Math.abs(LAT)-lD)*60);
						int GD=(int) Math.floor(Math.abs(LON));
						int GM=(int) Math.round((Math.abs(LON)-GD)*60);
						// Builds the Q line from FIR, the two code parts, traffic, purpose, scope,
						// lower and upper levels as three digits, and the position as DDMM plus
						// N/S and DDDMM plus E/W.
						String q=String.format("Q) %s/%s%s/%s/%s / %s /%03d/%03d/%02d%02d%s%02d%02d%s\n",
								chunk.getString("fir"),
								chunk.getString("code23").trim(),
								chunk.getString("code45").trim(), 
								chunk.getString("traffic").trim(),
								chunk.getString("purpose").trim(),
								chunk.getString("scope").trim(),
								chunk.getInt("lower"),
								chunk.getInt("upper"),
								Math.abs(lD),
								lM, (LAT>=0 ? "N" : "S"),
								Math.abs(GD),
								GM, (LON>=0 ? "E" : "W")
						);
						n.description=q;
						q=String.format("A) %s\n", chunk.getJSONArray("itema").getString(0));
						n.description+=q;
						// Validity times are Unix seconds multiplied as long to avoid int
						// overflow, then printed as yyMMddHHmm in UTC; the B) part ends with a
						// space so C) follows on the same line.
						q=String.format("B) %s ",sdf1.format(new Date((chunk.getInt("startvalidity"))*1000L)));
						n.description+=q;
						q=String.format("C) %s\n",sdf1.format(new Date((chunk.getInt("endvalidity"))*1000L)));
						n.description+=q;
						q=String.format("E) %s\n", chunk.getString("iteme"));
						n.description+=q;
						q=String.format(
								"CREATED: %s\n",
								sdf2.format(new Date(chunk.getInt("modified")*1000L))
								);
						n.description+=q;
						q=String.format("SOURCE: %s\n",chunk.getString("nof"));
						n.description+=q;
						// The title joins series, a four-digit number, year and type, so series
						// "A" with number 123 gives "A0123/" followed by the year and "NOTAM" plus
						// the type.
						n.title=String.format("%s%04d/%d NOTAM%s",
								chunk.getString("series"),
								chunk.getInt("number"),
								chunk.getInt("year"),
								chunk.getString("type")
								);
						notams.add(n);
					}
				} catch (Exception e1) {
					e1.printStackTrace();
				}
				Message msg;
				Bundle mData;
				pd.dismiss();
				msg=new Message();
				mData=new Bundle();
				mData.putString("TYPE", "NOTAM");
				// LOGINERROR is true exactly when no token is available after the login step; the
				// handler uses it to choose between the login-error and no-NOTAM texts.
				mData.putBoolean("LOGINERROR", arToken==null);
				if (notams.isEmpty())
					mData.putBoolean("HASNOTAM", false);
				else {
					mData.putBoolean("HASNOTAM", true);
					mData.putSerializable("NOTAMS", notams);
				}
				msg.setData(mData);
				messageHandler.sendMessage(msg);
			}
		}.start();
	}

	public void startLogFlight() {
		// Asks for a flight name. An empty name does nothing, an existing name needs confirmation
		// before logging resumes under it, and a new name starts logging at once.
		final EditText input=new EditText(this);
		AlertDialog.Builder ad=new AlertDialog.Builder(this);
		ad.setTitle(getString(R.string.logFlightTitle))
		.setMessage(getString(R.string.logFlightMessage))
		.setView(input)
		.setPositiveButton(getString(R.string.strOK),new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dlg, int which) {
				String name=input.getText().toString();
				if (name.length()!=0) {
					if (dbHelper.checkFlightLog(name)) {
						tmpName=name;
						AlertDialog.Builder msg=new AlertDialog.Builder(MainActivity.this);
						msg.setTitle(getString(R.string.logFlightTitle));
						msg.setMessage(getString(R.string.logFlightAlreadyExists));
						msg.setPositiveButton(getString(R.string.strYES), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dlg, int which) {
								dlg.dismiss();
								startLog(tmpName);
							}
						});
						msg.setNegativeButton(getString(R.string.strNO), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dlg, int which) {
								dlg.dismiss();
							}
						});
						AlertDialog dial=msg.create();
						dial.show();
					}
					else
						startLog(name);
				}
			}
		})
		.setNegativeButton(getString(R.string.strCancel),new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dlg, int which) {
			}
		})
		.show();
	}

	/**
	 * Switches the menu item to "stop" and requests GPS fixes at most every 1000 ms and 10 m,
	 * delivered to this activity's onLocationChanged. A blinking recording icon is started.
	 */
	public void startLog(String name) {
		// Without the location permission no log is started: the permission is asked for instead.
		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, 0);
			return;
		}
		// Relies on mainMenu having been set by onCreateOptionsMenu.
		MenuItem mi=mainMenu.findItem(R.id.action_logflight);
		Logger.debug("Starting flight log as '"+name+"'");
		mi.setTitle(R.string.action_stoplogflight);
		mi.setIcon(getResources().getDrawable(R.drawable.logflightend));
		// The name is set before updates are requested, so the first fix is already saved under
		// it.
		loggingFlightName=name;
		lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 10, this);
		lm.registerGnssStatusCallback(gnssCallback);
		ImageView recording=(ImageView)MainActivity.this.findViewById(R.id.recording);
		recording.setVisibility(View.VISIBLE);
		Animation tween=AnimationUtils.loadAnimation(MainActivity.this, R.anim.tween);
		recording.startAnimation(tween);
	}

	/**
	 * Undoes startLog: restores the menu item, stops GPS updates and the GNSS callback, clears the
	 * flight name and hides the recording icon.
	 */
	public void stopLogFlight() {
		MenuItem mi=mainMenu.findItem(R.id.action_logflight);
		mi.setTitle(R.string.action_logflight);
		mi.setIcon(getResources().getDrawable(R.drawable.logflight));
		lm.removeUpdates(this);
		lm.unregisterGnssStatusCallback(gnssCallback);
		loggingFlightName="";
		ImageView recording=(ImageView)MainActivity.this.findViewById(R.id.recording);
		recording.setVisibility(View.GONE);
		recording.clearAnimation();
	}

	@Override
	public void onLocationChanged(Location loc) {
		if (loc != null)
		      dbHelper.saveLocation(loggingFlightName,loc);
	}

	@Override
	public void onProviderDisabled(String provider) {
		Logger.debug("GPS disabled");
	}

	@Override
	public void onProviderEnabled(String provider) {
		Logger.debug("GPS enabled");
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onGpsStatusChanged(int event) {
	}
}
