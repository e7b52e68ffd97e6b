/*
 * Shows live navigation to an aerodrome passed in by ICAO code. onCreate loads the aerodrome's
 * position from the database, computes the day's sunset and a later cut-off time, and reads unit
 * preferences. onResume resets the display and the animations, takes a full wake lock and
 * subscribes to GPS fixes and satellite status; onPause undoes all three. Each fix goes through
 * displayPosition, which compares it with the previous fix to derive course, ground speed, time to
 * go and an arrival warning, then turns the compass and heading images through animateImage.
 * Satellite events drive displaySatellites and decide whether a fix is still considered live.
 */
package de.ralvavo.airportinfo;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.GnssStatus;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.SystemClock;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import de.ralvavo.airportinfo.util.Logger;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import net.osmand.SunriseSunset;

public class NavigationActivity extends Activity implements GpsStatus.Listener, LocationListener {

	private String aerodromeICAO, aerodromeName;
	private Cursor aerodrome;
	private LocationManager lm;
	protected PowerManager.WakeLock mWakeLock;

	// GUI objects
	private ImageView compass, heading;
	private TextView destinationTxt, eteTxt, distanceTxt, groundSpeedTxt, tcTxt, bearingTxt, altitudeTxt,
			satellitesTxt, informationTxt, currentTimeTxt;
	
	/**
	 * previousLocation is the fix displayPosition last processed and is the base for the next
	 * course and speed; lastLocation only records that some fix has arrived.
	 */
	private Location destination, previousLocation, lastLocation;
	
	/**
	 * previousGPSLocationTime is the elapsedRealtime at which previousLocation was processed;
	 * mLastLocationMillis is when the last fix arrived, used for the three-second freshness test.
	 */
	private long previousGPSLocationTime, mLastLocationMillis;
	/**
	 * Last angles in degrees, from 0 to 360, applied to the compass and heading images;
	 * animateImage starts from them and onResume rotates back from them to zero.
	 */
	private float previousTC=0, previousTCToDest=0;
	private Date sunrise, sunset, nvfr;
	
	private String speedUnity, distanceUnity, altitudeUnity;
	
	private boolean	isGPSFix = false; // Flag to check if there are the new location available from GPS

	// The platform's replacement for GpsStatus.Listener hands its events on to onGpsStatusChanged.
	private GnssStatus gnssStatus;
	private final GnssStatus.Callback gnssCallback = new GnssStatus.Callback() {
		@Override
		public void onFirstFix(int ttffMillis) {
			onGpsStatusChanged(GpsStatus.GPS_EVENT_FIRST_FIX);
		}

		@Override
		public void onSatelliteStatusChanged(GnssStatus status) {
			// Kept so displaySatellites can count satellites from the latest report; it stays null
			// until the first report arrives.
			gnssStatus = status;
			onGpsStatusChanged(GpsStatus.GPS_EVENT_SATELLITE_STATUS);
		}
	};
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        TimeZone tz = TimeZone.getTimeZone("UTC");
        
		setContentView(R.layout.activity_navigation);

		// Get destination and all its properties
		Intent intent = getIntent();
		aerodrome = MainActivity.dbHelper.getAerodrome(intent.getStringExtra("DESTINATION"));
		// Values are read without moving the cursor, so getAerodrome must return it already on the
		// matching row; it is closed right after ICAO, name and coordinates are copied out, so
		// later code must use those fields.
		aerodromeICAO = aerodrome.getString(aerodrome.getColumnIndex("ICAO"));
		aerodromeName = aerodrome.getString(aerodrome.getColumnIndex("name"));
		destination = new Location("gps");
		destination.setLatitude(aerodrome.getDouble(aerodrome.getColumnIndex("latitude")));
		destination.setLongitude(aerodrome.getDouble(aerodrome.getColumnIndex("longitude")));
		
		aerodrome.close();
		
		// Compute sunset and sunrise
		SunriseSunset sunRiseSet = new SunriseSunset(destination.getLatitude(), destination.getLongitude(), new Date(), tz);
		sunrise = sunRiseSet.getSunrise();
		sunset = sunRiseSet.getSunset();
		
		// Compute NVFR
		sunRiseSet = new SunriseSunset(destination.getLatitude(), destination.getLongitude(), new Date(), tz, 96.0);
		// The same calculation with the extra 96.0 argument yields a later time, kept as nvfr;
		// displayPosition checks the estimated arrival against it first, then against sunset.
		nvfr = sunRiseSet.getSunset();
		
		// Get preferences about units for speed, distance and altitude
		speedUnity = MainActivity.prefs.getString("speedUnity","KT");
		distanceUnity = MainActivity.prefs.getString("distanceUnity","NM");
		altitudeUnity = MainActivity.prefs.getString("altitudeUnity","FT");
		
		// Get references to GUI objects
		destinationTxt = (TextView) findViewById(R.id.destination);
		distanceTxt = (TextView) findViewById(R.id.distance);
		eteTxt = (TextView) findViewById(R.id.ete);
		groundSpeedTxt = (TextView) findViewById(R.id.groundSpeed);
		tcTxt = (TextView) findViewById(R.id.tc);
		bearingTxt = (TextView) findViewById(R.id.bearing);
		altitudeTxt = (TextView) findViewById(R.id.altitude);
		satellitesTxt = (TextView) findViewById(R.id.satellites);
		informationTxt = (TextView) findViewById(R.id.information);
		currentTimeTxt = (TextView) findViewById(R.id.currentTime);
		compass = (ImageView) findViewById(R.id.compass);
		heading = (ImageView) findViewById(R.id.heading);		

		lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

		// Make record icon blinking if a flight is recording
		if (MainActivity.loggingFlightName.length() != 0) {
			// A non-empty flight name means recording is active, so the recording icon is shown
			// with the tween animation.
			ImageView iw = (ImageView) findViewById(R.id.recording);
			iw.setVisibility(View.VISIBLE);
			Animation anim = AnimationUtils.loadAnimation(this, R.anim.tween);
			iw.startAnimation(anim);
		}

	}

	@Override
	protected void onPause() {
		super.onPause();
		Logger.debug("Stopping navigation");
		
		// The wake lock is created and acquired in each onResume, so releasing it here keeps the
		// two paired; location updates and the GNSS callback are dropped as well, so no fixes
		// reach a paused screen.
		mWakeLock.release();
		lm.removeUpdates(this);
		lm.unregisterGnssStatusCallback(gnssCallback);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Logger.debug("Starting navigation");

		informationTxt.setText(getString(R.string.strWaitForGPS));

		destinationTxt.setText(String.format("%s - %s" , aerodromeICAO, aerodromeName));
		satellitesTxt.setText("0 / 0");
	
		distanceTxt.setText("--");
		groundSpeedTxt.setText("--");
		tcTxt.setText("--");
		bearingTxt.setText("--");
		altitudeTxt.setText("--");
		eteTxt.setText("--");
		currentTimeTxt.setText("--");
		
		PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
		mWakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "Navigation");
		mWakeLock.acquire();
		
		// Reset compass animation by faking a rotation in the opposite direction
		RotateAnimation rotation = new RotateAnimation(previousTC * -1, 0, Animation.RELATIVE_TO_SELF,0.5f, Animation.RELATIVE_TO_SELF,0.5f);
		LinearInterpolator lin = new LinearInterpolator(); 
		rotation.setInterpolator(lin);
		rotation.setDuration(500);
		rotation.setFillEnabled(true);
		rotation.setFillAfter(true);
		compass.startAnimation(rotation);
		// ...and heading
		rotation = new RotateAnimation(previousTCToDest, 0, Animation.RELATIVE_TO_SELF,0.5f, Animation.RELATIVE_TO_SELF,0.5f);
		lin = new LinearInterpolator(); 
		rotation.setInterpolator(lin);
		rotation.setDuration(500);
		rotation.setFillEnabled(true);
		rotation.setFillAfter(true);
		heading.startAnimation(rotation);
		// Clearing this state means the first fix after resuming only stores a base point, and
		// later animations start from zero, which matches the rotations just started.
		previousTCToDest = 0;
		previousTC = 0;
		previousLocation = null;
		previousGPSLocationTime=0;
		
		// Register for updated from GPS; without the location permission the screen keeps waiting
		if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
			return;
		// Asks for fixes at least 1000 ms and 10 m apart; onPause removes both this and the status
		// callback.
		lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 10, this);
		// Register for status from GPS
		lm.registerGnssStatusCallback(gnssCallback);
	}

	@Override
	public void onLocationChanged(Location location) {
		if (location != null) {
				// Record time of new GPS fix
				mLastLocationMillis = SystemClock.elapsedRealtime();
				// Its only role is to let onGpsStatusChanged start the freshness test once a fix
				// has been seen.
				lastLocation = location;
				displayPosition(location);
		}
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
		Logger.debug("GPS enabled");
	}

	@Override
	public void onProviderDisabled(String provider) {
		Logger.debug("GPS disabled");
	}

	@Override
	public void onGpsStatusChanged(int event) {
		switch (event) {
		case GpsStatus.GPS_EVENT_FIRST_FIX:
			displaySatellites();
			isGPSFix = true;
			Logger.debug("Fist GPS Fix");
			informationTxt.setText("");
			break;
		case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
			// Before any fix, isGPSFix keeps its value; afterwards a fix counts as live only if
			// the last one arrived less than 3000 ms before this report. For example, a fix that
			// is 4 s old switches the screen back to the wait message and 0 / 0.
			if (lastLocation != null)
				isGPSFix = (SystemClock.elapsedRealtime() - mLastLocationMillis) < 3000;
			displaySatellites();
			if (isGPSFix) {
				Logger.debug("GPS Fix");
				informationTxt.setText("");
			} else {
				Logger.debug("Fix lost!");
				informationTxt.setText(getString(R.string.strWaitForGPS));
				satellitesTxt.setText("0 / 0");
			}
			break;
		}
	}
	
	// Fill display with information about satellites
	private void displaySatellites() {
		int satellitesInFix = 0;
		int	satellitesInView = 0;
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
				
		// The loop condition also checks gnssStatus, so before the first satellite report both
		// counts stay 0; every reported satellite counts as in view, and those used in the fix
		// also count as in fix.
		for (int sat = 0; gnssStatus != null && sat < gnssStatus.getSatelliteCount(); sat++) {
			++satellitesInView;
			if (gnssStatus.usedInFix(sat)) {
				++satellitesInFix;
			}
		}

		satellitesTxt.setText(String.format("%d / %d", satellitesInView, satellitesInFix));
		// Each satellite event also refreshes the UTC clock, shown as HH:mm:ss.
		currentTimeTxt.setText(sdf.format(new Date()));
	}

	@SuppressLint("SimpleDateFormat")
	private void displayPosition(Location l) {
		double distance = 0;
		float tc = 0;
		double distanceToDest = 0;
		float bearingToDest = 0;
		String arrivalTime = "";
		float speedDegSec = 0, groundSpeed = 0;
		float ete = 0;
		double elapsedTime = 0;

		TimeZone tz = TimeZone.getTimeZone("UTC");
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
		sdf.setTimeZone(tz);
		SimpleDateFormat sdflong = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
		sdflong.setTimeZone(tz);

		Calendar ss = Calendar.getInstance();
		ss.setTime(sunset);
		Calendar nvfrDate = Calendar.getInstance();
		nvfrDate.setTime(nvfr);

		// The first fix after onResume has no previous point, so every derived value stays zero
		// and only the point and its time are stored.
		if (previousLocation != null) {
			elapsedTime = SystemClock.elapsedRealtime() - previousGPSLocationTime;
			// Dividing metres by 1852 gives nautical miles.
			distance = previousLocation.distanceTo(l) / 1852; // Distance from
																// previous
																// location
			tc = previousLocation.bearingTo(l); // True course from previous
												// location

			distanceToDest = l.distanceTo(destination) / 1852;
			// bearingTo returns degrees from true north in the range -180 to 180, so the
			// corrections below bring both angles into 0 to 360; for example, -90 becomes 270.
			bearingToDest = l.bearingTo(destination);

			// Make correction for TC
			if (tc < 0)
				tc = tc + 360;
			else if (tc >= 360)
				tc = tc - 360;
			// Make correction for bearing
			if (bearingToDest < 0)
				bearingToDest = bearingToDest + 360;
			else if (bearingToDest >= 360)
				bearingToDest = bearingToDest - 360;

			// Compute ground speed and ETE
			if (elapsedTime != 0) {
				// Nautical miles per second; multiplying by 3600 gives knots. For example, 0.05 NM
				// covered in 1000 ms gives 0.05 per second, which is 180 kt.
				speedDegSec = (float) distance / ((float) elapsedTime / 1000);
				groundSpeed = speedDegSec * 3600; // Ground speed
															// in knots
				ete = l.distanceTo(destination) / (float) (groundSpeed * 0.514444444);

				// ete is in seconds: metres to the destination divided by knots times 0.514444444
				// (metres per second). At 180 kt (92.6 m/s) with 18520 m to go, ete is 200 s,
				// shown through the UTC formatter as 00:03:20.
				Date eteDate = new Date((long) (ete * 1000));
				arrivalTime = sdf.format(eteDate);
			
				// Compute time of arrival
				Calendar gc = Calendar.getInstance();
				// Arrival is now plus ete, cut to whole seconds; the checks below test the later
				// NVFR limit first, so only one warning shows.
				gc.add(Calendar.SECOND, (int) ete);
				
				Logger.debug("Estimated arrival: " + sdflong.format(gc.getTime()) + " - SS: " + sdflong.format(ss.getTime()) + " - NVFR: " + sdflong.format(nvfrDate.getTime()));
				
				// If arrival time is > NVFR or is > SS we have a violation of local regulations --> warn the user
				if (gc.after(nvfrDate)) {
					// Warn the user that arrival time is later than NVFR
					informationTxt.setText(getString(R.string.warningArrivalNVFR));					
				} else if (gc.after(ss)) {
					// Warn the user that arrival time is after sunset
					informationTxt.setText(getString(R.string.warningArrivalAfterSS));
				} else 
					informationTxt.setText("");

			}
		}
		
		// Save new location and time
		previousLocation = l;
		// Stored after the computation so that the next fix measures elapsed time and distance
		// from this one.
		previousGPSLocationTime = SystemClock.elapsedRealtime();
		
		/*** Refresh GUI ***/
		// Distance
		if (distanceUnity.compareTo("NM") == 0) {
			distanceTxt.setText(String.format("%.1f NM", distanceToDest));
		} else {	
			distanceTxt.setText(String.format("%.1f Km", distanceToDest*1.852));
		}
		// Speed
		if (speedUnity.compareTo("KT") == 0) {
			groundSpeedTxt.setText(String.format("%d kt", Math.round(groundSpeed)));
		} else {
			groundSpeedTxt.setText(String.format("%d Km/h", Math.round(groundSpeed*1.852)));
		}
		// ETE
		eteTxt.setText(arrivalTime);
		// TC
		tcTxt.setText(String.format("%d°", Math.round(tc)));
		// Bearing
		bearingTxt.setText(String.format("%d°", Math.round(bearingToDest)));
		// Altitude
		if (l.hasAltitude()) {
			if (altitudeUnity.compareTo("FT") == 0) {
				// Location altitude is in metres; multiplying by 3.2808399 gives feet.
				altitudeTxt.setText(String.format("%d ft", Math.round(l.getAltitude()*3.2808399)));
			} else {
				altitudeTxt.setText(String.format("%d mt", Math.round(l.getAltitude())));
			}			
		} else
			altitudeTxt.setText("--");
		
		// Course only means something while moving, so the images keep their last angle while
		// ground speed is zero, which includes the first fix after a resume.
		if (groundSpeed > 0) {
			// Animate compass
			animateImage(compass, previousTC, tc, true);
			previousTC = tc;
			
			// The heading image shows the destination relative to the course: a bearing of 30 with
			// a course of 350 gives -320, which the correction below wraps to 40.
			float relativeBearing = bearingToDest-tc;
			
			// Correct value
			if (relativeBearing < 0)
				relativeBearing += 360;
			else if (relativeBearing >= 360)
				relativeBearing -= 360;
			
			// Animate heading i.e. relative bearing
			animateImage(heading, previousTCToDest, relativeBearing, false);
			previousTCToDest = relativeBearing;
		}

	}
	
	/**
	 * Turns img from previous to current degrees over 500 ms and keeps the end angle. With
	 * direction true the angles are negated (dir -1), as used for the compass; with false they are
	 * kept, as used for the heading image. Jumps of 180 degrees or more pass through 360 instead
	 * of sweeping back the long way.
	 */
	private void animateImage(ImageView img, float previous, float current, boolean direction) {
		RotateAnimation rotation;
		LinearInterpolator lin;
		float fromDegrees, toDegrees;
		int dir = (direction)?-1:1;

		// Determine the rotation angle
		if (Math.abs(current-previous) >= 180) {
			// Rotate in opposite direction
			if (current < 180 && previous > 180 && current != previous) {
				// Crossing north upward, for example previous 350 and current 10 with dir 1, uses
				// a leg from 350 to 360 and then one from 0 to 10; the first leg is skipped when
				// previous is 0.
				if (previous != 0){
					rotation = new RotateAnimation(dir*previous, 360, Animation.RELATIVE_TO_SELF,0.5f, Animation.RELATIVE_TO_SELF,0.5f);
					lin = new LinearInterpolator(); 
					rotation.setInterpolator(lin);
					rotation.setDuration(500);
					rotation.setFillEnabled(true);
					rotation.setFillAfter(true);
					img.startAnimation(rotation);
				}
				rotation = new RotateAnimation(0, dir*current, Animation.RELATIVE_TO_SELF,0.5f, Animation.RELATIVE_TO_SELF,0.5f);
				lin = new LinearInterpolator(); 
				rotation.setInterpolator(lin);
				rotation.setDuration(500);
				rotation.setFillEnabled(true);
				rotation.setFillAfter(true);
				img.startAnimation(rotation);
			} 
			else {
				// Other large jumps, for example previous 10 and current 350 with dir 1, end with
				// a rotation from 360 down to 350.
				if (previous != 0){
					rotation = new RotateAnimation(dir*previous, 360, Animation.RELATIVE_TO_SELF,0.5f, Animation.RELATIVE_TO_SELF,0.5f);
					lin = new LinearInterpolator(); 
					rotation.setInterpolator(lin);
					rotation.setDuration(500);
					rotation.setFillEnabled(true);
					rotation.setFillAfter(true);
					img.startAnimation(rotation);
				}
				rotation = new RotateAnimation(dir*360, dir*current, Animation.RELATIVE_TO_SELF,0.5f, Animation.RELATIVE_TO_SELF,0.5f);
				lin = new LinearInterpolator(); 
				rotation.setInterpolator(lin);
				rotation.setDuration(500);
				rotation.setFillEnabled(true);
				rotation.setFillAfter(true);
				img.startAnimation(rotation);
			}
		}
		else {
			
			// Under 180 degrees the image simply turns between the two angles, for example from 20
			// to 40.
			fromDegrees = dir*previous;
			toDegrees = dir*current;
			
			rotation = new RotateAnimation(fromDegrees, toDegrees, Animation.RELATIVE_TO_SELF,0.5f, Animation.RELATIVE_TO_SELF,0.5f);
			lin = new LinearInterpolator(); 
			rotation.setInterpolator(lin);
			rotation.setDuration(500);
			rotation.setFillEnabled(true);
			rotation.setFillAfter(true);
			img.startAnimation(rotation);
		}
	}

}
