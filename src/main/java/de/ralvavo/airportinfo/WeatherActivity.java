/*
 * Displays the weather for one aerodrome from data passed in the launching Intent, with no
 * fetching of its own. A JSON weather object under "OWM", when usable, chooses a layout with an
 * extra block and is turned into a short text summary. Boolean flags then put status messages into
 * the raw METAR and TAF views. After that, METAR and TAF strings, when present, are shown raw and
 * decoded through MetarParser and TAFParser. Because the display calls run last, their raw text
 * replaces any status message set before them.
 */
package de.ralvavo.airportinfo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import de.ralvavo.airportinfo.util.Logger;
import de.ralvavo.metar.MetarParser;
import de.ralvavo.metar.TAFParser;

import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class WeatherActivity extends Activity {

	private TextView titleTextView;
	private TextView MetarRawTextView;
	private TextView MetarTextView;
	private TextView TAFRawTextView;
	private TextView TAFTextView;
	private TextView OWMTitleTextView;
	private TextView OWMTextView;

	/**
	 * usedAerodrome starts equal to aerodrome and is not changed in this class.
	 */
	public String aerodrome;
	public String aerodromeName;
	public String usedAerodrome;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Extras are read before super.onCreate; none of this touches views, so the order is
		// harmless.
		final Intent intent = getIntent();

		this.aerodrome = intent.getStringExtra("DESTINATION");
		this.aerodromeName = intent.getStringExtra("AERODROMENAME");
		this.usedAerodrome = this.aerodrome;

		boolean closest = intent.getBooleanExtra("NEAR", false);			//True if use the weather from the metar of the closest airport
		boolean no_metar = intent.getBooleanExtra("NOMETAR", false);		//True if there isn't a valid METAR
		boolean no_ctr = intent.getBooleanExtra("NOCTR", false);			//True if there isn't an airport inside a CTR

		boolean error_metar = intent.getBooleanExtra("ERRORMETAR", false);	//True if there was an error reading METAR

		boolean no_taf = intent.getBooleanExtra("NOTAF", false);			//True if there isn't a valid TAF
		boolean error_taf = intent.getBooleanExtra("ERRORTAF", false);		//True if there was an error reading TAF

		String metar = intent.getStringExtra("METAR");
		String taf = intent.getStringExtra("TAF");
		String owm = intent.getStringExtra("OWM");

		super.onCreate(savedInstanceState);

		// A usable weather object is non-null, non-empty and not the literal "ERROR"; the same
		// test guards the rendering below, since the OWM views stay null otherwise.
		if(owm != null &&
				owm.length() != 0 &&
				!owm.equals("ERROR")){


			setContentView(R.layout.activity_weather_owm);

			OWMTitleTextView = (TextView)findViewById(R.id.owmTitle);
			OWMTextView = (TextView)findViewById(R.id.owmTranslated);
		}else{

			setContentView(R.layout.activity_weather);

			OWMTitleTextView = null;
			OWMTextView = null;
		}

		// Looked up after either layout is set, so both layouts must provide these ids.
		titleTextView = (TextView)findViewById(R.id.metarTitle);
		MetarRawTextView = (TextView)findViewById(R.id.rawMETAR);
		MetarTextView = (TextView)findViewById(R.id.metarTranslated);
		TAFRawTextView = (TextView)findViewById(R.id.rawTAF);
		TAFTextView = (TextView)findViewById(R.id.tafTranslated);

		//Display OWMData
		Calendar calendar = Calendar.getInstance();
		if(owm != null && 
				owm.length() != 0 &&
				!owm.equals("ERROR")){

			try {

				JSONObject jsonObject = new JSONObject(owm);

				// "dt" is in seconds and is scaled to milliseconds; with the calendar in UTC, the
				// hour and minute shown are UTC.
				long metTime = jsonObject.getLong("dt") * 1000;

				calendar.setTimeZone(TimeZone.getTimeZone("UTC"));

				calendar.setTimeInMillis(metTime);

				try {

					JSONObject main = jsonObject.getJSONObject("main");
					// Only the first entry of the "weather" array is described.
					JSONObject weather = jsonObject.getJSONArray("weather").getJSONObject(0);
					JSONObject clouds = jsonObject.getJSONObject("clouds");
					JSONObject wind = jsonObject.getJSONObject("wind");

					String inLoc = String.format(WeatherActivity.this.getString(R.string.WEATHER_IN), WeatherActivity.this.aerodrome, WeatherActivity.this.aerodromeName);
					String metTimeMSG = String.format(WeatherActivity.this.getString(R.string.WEATHER_MET_TIME), calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
					String weatherString = String.format(WeatherActivity.this.getString(R.string.WEATHER_WEATHER_STRING), weather.getString("description"));
					String pressureString;
					if(jsonObject.has("visibility")){

						// Integer division truncates, so a visibility of 9999 is shown as 9.
						pressureString = String.format(WeatherActivity.this.getString(R.string.WEATHER_QNH_VISIBILITY), main.getInt("pressure"), jsonObject.getInt("visibility") / 1000);
					}else{

						pressureString = String.format(WeatherActivity.this.getString(R.string.WEATHER_QNH), main.getInt("pressure"));
					}
					int temp = main.getInt("temp");
					// Dew point is estimated from relative humidity in integer arithmetic: temp 20
					// and humidity 72 give 28/5 = 5, so dew point 15.
					int dp = temp - (100 - main.getInt("humidity")) / 5;
					String tempString = String.format(WeatherActivity.this.getString(R.string.WEATHER_TEMP_DEWPOINT_EXT), temp, dp);
					String cloudString = String.format(WeatherActivity.this.getString(R.string.WEATHER_CLOUDS_PERC), clouds.getInt("all"));

					String windString;
					// The factor 1.94384 converts metres per second to knots, floored: getInt
					// first truncates the speed, then 5 becomes 9.72 and finally 9.
					if(!wind.has("deg")){

						windString = String.format(WeatherActivity.this.getString(R.string.WEATHER_WIND_VARIABLE), (int)Math.floor(wind.getInt("speed") * 1.94384));
					}else if(wind.has("gust")){

						windString = String.format(WeatherActivity.this.getString(R.string.WEATHER_WIND_GUST),
								wind.getInt("deg"),
								(int)Math.floor(wind.getInt("speed") * 1.94384),
								(int)Math.floor(wind.getInt("gust") * 1.94384));
					}else{

						// Calm is chosen only when a direction exists, no gust is given and the
						// floored speed is 0, which happens only when getInt returns 0.
						if((int)Math.floor(wind.getInt("speed") * 1.94384) == 0){

							windString = WeatherActivity.this.getString(R.string.WEATHER_WIND_CALM);
						}else{

							windString = String.format(WeatherActivity.this.getString(R.string.WEATHER_WIND),
									wind.getInt("deg"),
									(int)Math.floor(wind.getInt("speed") * 1.94384));
						}
					}

					String metTranslated = inLoc + " " + metTimeMSG + "\n" +
							tempString + "\n" +
							weatherString + "\n" +
							pressureString + "\n" +
							cloudString + "\n" +
							windString;

					OWMTextView.setText(metTranslated);

					Logger.debug(metTranslated);

				}catch(JSONException e){

					Logger.debug("Invalid OWMData. " + e.getMessage());
				}

			} catch (JSONException e) {

				Logger.debug("Invalid OWMData. " + e.getMessage());
			}

		}else{

			Logger.debug("No OWMData");
		}

		//METAR
		if(closest) titleTextView.setText(WeatherActivity.this.getString(R.string.metarTitleCloser));

		// These checks run in order, so if several flags are set the last one wins: an error beats
		// no CTR, which beats no METAR.
		if(no_metar){

			//No valid METAR data
			MetarRawTextView.setText(WeatherActivity.this.getString(R.string.noValidMETAR));
		}

		if(no_ctr){

			//Search was made inside a CTR but no airport was found
			MetarRawTextView.setText(WeatherActivity.this.getString(R.string.noCTRAerodromeFound));
		}

		if(error_metar){

			//Error reading METAR data
			MetarRawTextView.setText(WeatherActivity.this.getString(R.string.errorReadingData));
		}

		//TAF
		if(no_taf || taf == null){

			//No valid TAF data
			TAFRawTextView.setText(WeatherActivity.this.getString(R.string.noValidTAF));
		}

		// Set after the no-TAF message, so a read error replaces it.
		if(error_taf){

			//Error reading TAF data
			TAFRawTextView.setText(WeatherActivity.this.getString(R.string.errorReadingData));
		}

		//Workflow:
		//parse result, check result and display result on Screen

		if(metar != null){

			// A present METAR overwrites any status message placed in the raw view above.
			this.displayMETAR(metar);
		}

		if(taf != null){

			this.displayTAF(taf);
		}
	}


	/**
	 * Shows the raw text, then the decoded text from MetarParser, which uses this activity to
	 * build its strings.
	 */
	private void displayMETAR(String metar){

		this.MetarRawTextView.setText(metar);

		Logger.debug("METAR: [" + metar + "]");

		MetarParser parser = new MetarParser(metar);
		parser.parse();

		this.MetarTextView.setText(parser.metarToString(WeatherActivity.this));
	}

	private void displayTAF(String taf){

		// Text that is not headed "TAF " is ignored, leaving the raw view with any status message
		// set earlier.
		if(taf.startsWith("TAF ")){

			this.TAFRawTextView.setText(taf);

			Logger.debug("TAF: [" + taf + "]");

			TAFParser tparser = new TAFParser(taf);

			tparser.parse();

			this.TAFTextView.setText(tparser.tafToString(WeatherActivity.this));
		}

	}

}
