package de.ralvavo.metar;

import android.content.Context;

import de.ralvavo.airportinfo.R;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.ListIterator;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class implements a TAF parser and TAF data structure according to ICAO format.
 *  
 * @see de.ralvavo.metar.MetarParser
 *
 */
public class TAFParser {
	
	/**
	 * Constant names must match the report tokens exactly, since parse() converts the token with
	 * valueOf.
	 */
	public static enum messageModifiers {NONE, COR, AMD, NIL, CNL};		// TAF message modifier
	
	// Variables
	private String[] parts;
	/**
	 * Index of the next unread token. Each get* helper reads parts[curPos] and moves it forward
	 * only past groups it recognizes, which is how absent groups are skipped.
	 */
	private int curPos;
	
	private String taf;								// The unparsed and undecoded TAF report string
	private String station;							// ICAO identifier of the station
	private Calendar reportTime;					// Report time of the TAF
	private Calendar validFrom;						// Validity start of the TAF
	private Calendar validTo;						// Validity end of the TAF
	private messageModifiers modifier;				// TAF message modifier
	private Wind wind;								// The wind data
	private Sight sight;							// The sight data
	private ArrayList<WeatherEvent> weather;		// List with weather events
	private ArrayList<SkyCondition> skyCondition;	// List with sky conditions
	/**
	 * Set by parse(); null when the forecast body has no TX or TN group.
	 */
	public Temperature min;							// Minimum temperature in this TAF
	public Temperature max;							// Maximum temperature in this TAF
	private ArrayList<TAFChangeEvent> changes;		// List with change events
	
	/**
	 * The constructor of the TAF parser class. It initializes all required data structures 
	 * and takes the unparsed and undecoded TAF report string as a parameter.
	 * 
	 * @param taf	The unparsed and undecoded TAF report string
	 */
	public TAFParser(String taf) {
		// parse() must be called before tafToString(); until then the lists are empty and the
		// times are null.
		this.taf = taf;
		this.modifier = messageModifiers.NONE;
		this.weather = new ArrayList<WeatherEvent>();
		this.skyCondition = new ArrayList<SkyCondition>();
		this.changes = new ArrayList<TAFChangeEvent>();
		this.sight = null;
		min = max = null;
	}
	
	/**
	 * Parses the TAF string and fills the class's data structures accordingly.
	 */
	public void parse() {
		Matcher temp_matcher;
		
		// Regular expressions for TAF decoding
		Pattern modifiers = Pattern.compile("(COR|AMD|NIL|CNL)");
		Pattern valid = Pattern.compile("(\\d{2})(\\d{2})/(\\d{2})(\\d{2})");
		Pattern reporttime = Pattern.compile("(\\d{2})(\\d{2})(\\d{2})Z");

		
		// Decode TAF message
		this.parts = this.taf.split(" ");				// Split TAF into parts of the message

		
		// Index 0 is taken to be the "TAF" keyword and is never inspected.
		this.curPos = 1;								// Current position in the report, skip "TAF"
		
		// Strips the "=" end-of-message marker so the last token compares equal to plain codes;
		// without it "CAVOK=" or "NSC=" would not be recognized by the equals checks.
		if (this.parts[this.parts.length - 1].endsWith("=")) {
			this.parts[this.parts.length - 1] = this.parts[this.parts.length - 1].substring(
					0, this.parts[this.parts.length - 1].length() - 1);
		}
		
		// Check for message modifiers COR, AMD, NIL, or CNL
		temp_matcher = modifiers.matcher(this.parts[this.curPos]);
		// The modifier may stand before the station or after the report time, so the same check
		// runs again further down. valueOf takes the whole token, so the token must spell one of
		// the enum names exactly.
		if (temp_matcher.find()) {
			if (temp_matcher.group(1) != null) {
				// Set modifier
				this.modifier = messageModifiers.valueOf(this.parts[this.curPos]);
				this.curPos++;
			}
		}
		
		// Get station's ICAO code
		this.station = this.parts[this.curPos++];
		
		// Get the report time in format ddhhmmZ
		temp_matcher = reporttime.matcher(this.parts[this.curPos]);
		if (temp_matcher.find()) {
			reportTime = Calendar.getInstance();
			// The zone is set before the fields so that day, hour and minute are read as UTC.
			// Month, year, seconds and milliseconds stay those of the current clock, so "251130Z"
			// gives day 25, 11:30 UTC of the current month.
			reportTime.setTimeZone(TimeZone.getTimeZone("UTC"));
			reportTime.set(Calendar.DAY_OF_MONTH, Integer.valueOf(temp_matcher.group(1)).intValue());
			reportTime.set(Calendar.HOUR_OF_DAY, Integer.valueOf(temp_matcher.group(2)).intValue());
			reportTime.set(Calendar.MINUTE, Integer.valueOf(temp_matcher.group(3)).intValue());
			this.curPos++;
		} else {
			// Current time
			reportTime = Calendar.getInstance();
			reportTime.setTimeZone(TimeZone.getTimeZone("UTC"));
		}

		// Check for message modifiers COR, AMD, NIL, or CNL
		temp_matcher = modifiers.matcher(this.parts[this.curPos]);
		if (temp_matcher.find()) {
			if (temp_matcher.group(1) != null) {
				// Set modifier
				this.modifier = messageModifiers.valueOf(this.parts[this.curPos]);
				this.curPos++;
			}
		}
		
		// A NIL report ends after its report time and modifier.
		if (this.curPos >= this.parts.length) return;

		// Get the validity of TAF
		temp_matcher = valid.matcher(this.parts[this.curPos]);
		// "2512/2618" gives day 25 12:00 to day 26 18:00 UTC. If no group matches, validFrom and
		// validTo stay null.
		if (temp_matcher.find()) {
			validFrom = Calendar.getInstance();
			validFrom.setTimeZone(TimeZone.getTimeZone("UTC"));
			// Only the minute is reset; the hour comes from the group. The Calendar is lenient, so
			// "2512/2524" ends at day 26 00:00 instead of failing on hour 24.
			validFrom.set(Calendar.MINUTE, 0);
			validTo = Calendar.getInstance();
			validTo.setTimeZone(TimeZone.getTimeZone("UTC"));
			validTo.set(Calendar.MINUTE, 0);
			validFrom.set(Calendar.DAY_OF_MONTH, Integer.valueOf(temp_matcher.group(1)).intValue());
			validFrom.set(Calendar.HOUR_OF_DAY, Integer.valueOf(temp_matcher.group(2)).intValue());
			validTo.set(Calendar.DAY_OF_MONTH, Integer.valueOf(temp_matcher.group(3)).intValue());
			validTo.set(Calendar.HOUR_OF_DAY, Integer.valueOf(temp_matcher.group(4)).intValue());
			// A period across the end of the month ends in the next month.
			if (validTo.before(validFrom)) validTo.add(Calendar.MONTH, 1);
			this.curPos++;
		}
		
		// A cancelled report has CNL after its validity and nothing more.
		if (this.curPos < this.parts.length && this.parts[this.curPos].equals("CNL")) {
			this.modifier = messageModifiers.CNL;
			return;
		}
		
		// Get the weather data
		this.wind = this.getWind();
		this.sight = this.getSight();
		this.weather = this.getWeather();
		this.skyCondition = this.getSkyCondition();
		this.max = this.getMaxTemperature();
		this.min = this.getMinTemperature();
		
		// Get the TAF change events
		while(this.curPos < this.parts.length) {
			// Save current position
			int oldPos = this.curPos;
			// A fresh change per pass; it is only kept when a header was found.
			TAFChangeEvent change = new TAFChangeEvent();
			boolean isAChangeEvent = false;
			
			// Check for PROB30 or PROB40 events
			if (this.parts[this.curPos].equals("PROB30")) {
				change.prob = TAFChangeEvent.probs.PROB30;
				this.curPos++;
				isAChangeEvent = true;
			} else if (this.parts[this.curPos].equals("PROB40")) {
				change.prob = TAFChangeEvent.probs.PROB40;
				this.curPos++;
				isAChangeEvent = true;
			}
			
			// Check for FMddhhmm event
			temp_matcher = Pattern.compile(
					"(FM)(\\d{2})(\\d{2})(\\d{2})").matcher(this.parts[this.curPos]);
			
			if (temp_matcher.find()) {
				change.changeType = TAFChangeEvent.changeTypes.FM;
				// Save start time
				change.start = Calendar.getInstance();
				change.start.setTimeZone(TimeZone.getTimeZone("UTC"));
				change.start.set(Calendar.DAY_OF_MONTH, Integer.valueOf(temp_matcher.group(2)).intValue());
				change.start.set(Calendar.HOUR_OF_DAY, Integer.valueOf(temp_matcher.group(3)).intValue());
				change.start.set(Calendar.MINUTE, Integer.valueOf(temp_matcher.group(4)).intValue());
				this.curPos++;
				isAChangeEvent = true;
			} else {
				// Search for TEMPO or BECMG event
				if (this.parts[this.curPos].equals("TEMPO")) {
					// Save start time
					change.start = Calendar.getInstance();
					change.start.setTimeZone(TimeZone.getTimeZone("UTC"));
					change.start.set(Calendar.MINUTE, 0);
					change.end = Calendar.getInstance();
					change.end.setTimeZone(TimeZone.getTimeZone("UTC"));
					change.end.set(Calendar.MINUTE, 0);
					change.changeType = TAFChangeEvent.changeTypes.TEMPO;
					this.curPos++;
					temp_matcher = valid.matcher(this.parts[this.curPos]);
					if (temp_matcher.find()) {
						// Save start and end times
						change.start.set(Calendar.DAY_OF_MONTH, Integer.valueOf(temp_matcher.group(1)).intValue());
						change.start.set(Calendar.HOUR_OF_DAY, Integer.valueOf(temp_matcher.group(2)).intValue());
						change.end.set(Calendar.DAY_OF_MONTH, Integer.valueOf(temp_matcher.group(3)).intValue());
						change.end.set(Calendar.HOUR_OF_DAY, Integer.valueOf(temp_matcher.group(4)).intValue());
						this.curPos++;
					}
					isAChangeEvent = true;
				} else if (this.parts[this.curPos].equals("BECMG")) {
					// Save start time
					change.start = Calendar.getInstance();
					change.start.setTimeZone(TimeZone.getTimeZone("UTC"));
					change.start.set(Calendar.MINUTE, 0);
					change.end = Calendar.getInstance();
					change.end.setTimeZone(TimeZone.getTimeZone("UTC"));
					change.end.set(Calendar.MINUTE, 0);
					change.changeType = TAFChangeEvent.changeTypes.BECMG;
					this.curPos++;
					temp_matcher = valid.matcher(this.parts[this.curPos]);
					if (temp_matcher.find()) {
						// Save start and end times
						change.start.set(Calendar.DAY_OF_MONTH, Integer.valueOf(temp_matcher.group(1)).intValue());
						change.start.set(Calendar.HOUR_OF_DAY, Integer.valueOf(temp_matcher.group(2)).intValue());
						change.end.set(Calendar.DAY_OF_MONTH, Integer.valueOf(temp_matcher.group(3)).intValue());
						change.end.set(Calendar.HOUR_OF_DAY, Integer.valueOf(temp_matcher.group(4)).intValue());
						this.curPos++;
					}
					isAChangeEvent = true;
				} else if (change.prob != null && valid.matcher(this.parts[this.curPos]).matches()) {
					// A PROB30 or PROB40 group followed directly by its period
					temp_matcher = valid.matcher(this.parts[this.curPos]);
					temp_matcher.matches();
					change.start = Calendar.getInstance();
					change.start.setTimeZone(TimeZone.getTimeZone("UTC"));
					change.start.set(Calendar.MINUTE, 0);
					change.end = Calendar.getInstance();
					change.end.setTimeZone(TimeZone.getTimeZone("UTC"));
					change.end.set(Calendar.MINUTE, 0);
					change.start.set(Calendar.DAY_OF_MONTH, Integer.valueOf(temp_matcher.group(1)).intValue());
					change.start.set(Calendar.HOUR_OF_DAY, Integer.valueOf(temp_matcher.group(2)).intValue());
					change.end.set(Calendar.DAY_OF_MONTH, Integer.valueOf(temp_matcher.group(3)).intValue());
					change.end.set(Calendar.HOUR_OF_DAY, Integer.valueOf(temp_matcher.group(4)).intValue());
					this.curPos++;
				}
				
			}
			
			// Get the weather data
			if (this.curPos < this.parts.length) change.wind = this.getWind();
			if (this.curPos < this.parts.length) change.sight = this.getSight();
			if (this.curPos < this.parts.length) change.weather = this.getWeather();
			// NSW sits between the weather and cloud groups; getWeather leaves it unread because
			// it captures none of the weather codes.
			if ((this.curPos < this.parts.length) && (this.parts[this.curPos].equals("NSW"))) {
				// Significant weather ended
				change.nsw = true;
				this.curPos++;
			}
			if (this.curPos < this.parts.length) change.skyCondition = this.getSkyCondition();
			if (this.curPos < this.parts.length) {
				// Skip bare six-digit groups in order not to mess up the loop
				temp_matcher = Pattern.compile("(\\d){6}").matcher(this.parts[this.curPos]);
				if (temp_matcher.matches()) this.curPos++;
			}
		    change.max = this.getMaxTemperature();
		    change.min = this.getMinTemperature();
			
			// Add change event
			if (isAChangeEvent) this.changes.add(change);
			
			/*
			 *  If we haven't found anything new, move one step forward to avoid an infinite loop 
			 *  on change groups with unknown formats.
			 */
			if (oldPos == this.curPos) this.curPos++;
		}
	}
	
	/**
	 * This method extracts the visibility part of the TAF and decodes the visibility 
	 * data accordingly.
	 * 
	 * @return		Returns a Sight instance representing the visibility if a match is found, 
	 * 				otherwise null.
	 */
	private Sight getSight() {
		Sight sight = null;
		Matcher temp;
		
		// Patterns for visibility separated by a space and not part of the wind group!
		
		// Checking for format dddd in metres
		temp = Pattern.compile("(\\d{4})").matcher(this.parts[this.curPos]);
		if (temp.find()) {
			sight = new Sight();
			this.curPos++;
			sight.visibility = temp.group(1);
			sight.visibilityUnit = MetarParser.lengthUnits.M;
		} else if (this.parts[this.curPos].equals("CAVOK")) {
			// Checking for CAVOK
			sight = new Sight();
			this.curPos++;
			sight.cavok = true;
		} else if (this.parts[this.curPos].endsWith("SM")) {
			// Checking for [M]nSM format in statute miles
			// [M] means "less than"
			sight = new Sight();
			sight.visibilityUnit = MetarParser.lengthUnits.SM;
			if (this.parts[this.curPos].startsWith("M")) {
				// "Less than" sign
				sight.visibilityLessThan = true;
			}
			// "M1/4SM" gives visibilityLessThan true and visibility "1/4"; "6SM" gives "6".
			sight.visibility = this.parts[this.curPos].substring(
					sight.visibilityLessThan ? 1 : 0, 
							this.parts[this.curPos].length() - 2);
			this.curPos++;
		}
		
		return sight;
	}

	/**
	 * This method extracts the wind part of the TAF and decodes the wind 
	 * data accordingly.
	 * 
	 * @return		Returns a Wind instance representing the wind if a match is found, 
	 * 				otherwise null.
	 */
	private Wind getWind() {
		Wind wind = null;
		
		// Checking for calm case
		if (this.parts[this.curPos].equals("00000KT")) {
			wind = new Wind();
			wind.calm = true;
		} else if (this.parts[this.curPos].startsWith("VRB")) {
			// Checking for variable speed format VRBssKT
			wind = new Wind();
			// "VRB03KT" gives windSpeedVariable 3 and unit KT; the direction is left unset.
			wind.windSpeedVariable = Integer.valueOf(this.parts[this.curPos].substring(3, 5));
			wind.windSpeedUnit = this.parts[this.curPos].endsWith("MPS") ? MetarParser.speedUnits.MPS
					: (this.parts[this.curPos].endsWith("KMH") ? MetarParser.speedUnits.KMH : MetarParser.speedUnits.KT);
		} else if (this.parts[this.curPos].matches("(\\d{3})(\\d{2})(G\\d{2})?(KT|KMH|MPS)")) {
			// Checking for normal format dddssKT or dddssKMH or dddssMPS
			// and possible gusts
			wind = new Wind();
			// "24015G25KT" gives direction 240, speed 15, gust 25 and unit KT.
			wind.windDirection = Integer.valueOf(this.parts[this.curPos].substring(0, 3));
			wind.windSpeed = Integer.valueOf(this.parts[this.curPos].substring(3, 5));
			if (this.parts[this.curPos].substring(5, 6).equals("G")) {
				// We have a gust definition!
				wind.windGust = Integer.valueOf(this.parts[this.curPos].substring(6, 8));
				// KT is tested first on purpose. It is two characters, so substring(8, 10) fits a
				// token such as "24015G25KT" (length 10), while the three-character substring(8,
				// 11) would run past its end and throw.
				if (this.parts[this.curPos].substring(8, 10).equals("KT")) {
					wind.windSpeedUnit = MetarParser.speedUnits.KT;
				} else if (this.parts[this.curPos].substring(8, 11).equals("KMH")) {
					wind.windSpeedUnit = MetarParser.speedUnits.KMH;
				} else if (this.parts[this.curPos].substring(8, 11).equals("MPS")) {
					wind.windSpeedUnit = MetarParser.speedUnits.MPS;
				}
			} else {
				// The same ordering rule applies without a gust: "24015KT" has length 7, so the
				// two-character KT test must come before substring(5, 8).
				if (this.parts[this.curPos].substring(5, 7).equals("KT")) {
					wind.windSpeedUnit = MetarParser.speedUnits.KT;
				} else if (this.parts[this.curPos].substring(5, 8).equals("KMH")) {
					wind.windSpeedUnit = MetarParser.speedUnits.KMH;
				} else if (this.parts[this.curPos].substring(5, 8).equals("MPS")) {
					wind.windSpeedUnit = MetarParser.speedUnits.MPS;
				}
			}
			
		}
		
		// After a wind group, an optional "dddVddd" range or a further VRB group may follow and is
		// consumed here.
		if (wind != null) {
			// We have wind!
			this.curPos++;
			if (this.curPos < this.parts.length) {
				// The segment was not empty - look for more specific wind format
				if (this.parts[this.curPos].startsWith("VRB")) {
					// Checking for variable speed format VRBss
					wind.windSpeedVariable = Integer.valueOf(this.parts[this.curPos].substring(3, 5));
					this.curPos++;
				} else if (this.parts[this.curPos].matches("(\\d{3})V(\\d{3})")) {
					// Checking for variable wind direction format dddVddd
					Matcher temp = Pattern.compile("(\\d{3})V(\\d{3})").matcher(this.parts[this.curPos]);
					// find() must run before group() can be read; matches() above has already
					// guaranteed a hit.
					temp.find();
					// "200V260" gives a range from 200 to 260 degrees.
					wind.windDirectionFrom = Integer.valueOf(temp.group(1));
					wind.windDirectionTo = Integer.valueOf(temp.group(2));
					this.curPos++;
				}
			}
		}
		
		return wind;
	}
	
	/**
	 * This method extracts the weather part of the TAF, handles multiple significant 
	 * weather events, and decodes them accordingly.
	 * 
	 * @return		Returns a list of WeatherEvent instances representing the significant 
	 * 				weather, which is empty if no weather event is found.
	 */
	private ArrayList<WeatherEvent> getWeather() {
		WeatherEvent weatherEvent;
		ArrayList<WeatherEvent> weather = new ArrayList<WeatherEvent>();
		boolean run = true;
		
		// Patterns to detect weather events
		Pattern weather1 = Pattern.compile(
				"(\\+|-|VC)?(MI|BC|DR|BL|SH|TS|FZ|PR)?(DZ|RA|SN|SG|IC|PL|GR|GS|UP)?");
		Pattern weather2 = Pattern.compile(
				"(\\+|-|VC)?(MI|BC|DR|BL|SH|TS|FZ|PR)?(BR|FG|FU|VA|DU|SA|HZ)?");
		Pattern weather3 = Pattern.compile(
				"(\\+|-|VC)?(MI|BC|DR|BL|SH|TS|FZ|PR)?(PO|SQ|FC|SS|DS)?");
		
		while (run) {
			// A PROB30/PROB40 header is not weather, though it starts like the PR descriptor.
			if (this.curPos < this.parts.length && !this.parts[this.curPos].startsWith("PROB")) {
				weatherEvent = new WeatherEvent();
				// Set default values
				weatherEvent.intensity = WeatherEvent.intensityUnits.NORMAL;		
			
				// find() returns the earliest match, which begins at index 0, so only the start of
				// the token is inspected. "-SHRA" gives LIGHT, SH and RA; "NSW" or "BKN020"
				// capture nothing and are left for later steps.
				Matcher temp = weather1.matcher(this.parts[this.curPos]);
				if (temp.find()) {
					// Every group in these patterns is optional, so find() always succeeds, at
					// worst with an empty match at index 0. run therefore starts false and only
					// becomes true when a group actually captured text.
					run = false;	// Important to reset after the last match
					for(int i = 1; i <= temp.groupCount(); i++) {
						if (temp.group(i) == null) continue;
						if (temp.group(i).equals("-")) weatherEvent.intensity = WeatherEvent.intensityUnits.LIGHT;
						else if (temp.group(i).equals("+")) weatherEvent.intensity = WeatherEvent.intensityUnits.HEAVY;
						else if (temp.group(i).equals("VC")) weatherEvent.intensity = WeatherEvent.intensityUnits.VC;
						else {
							// Not an intensity definition, look for descriptor or precipitation
							for(int j = 0; j < WeatherEvent.descriptorTypes.values().length; j++) {
								if (temp.group(i).equals(WeatherEvent.descriptorTypes.values()[j].toString()))
									weatherEvent.descriptor = WeatherEvent.descriptorTypes.values()[j];
							}
							for(int j = 0; j < WeatherEvent.precipitationTypes.values().length; j++) {
								if (temp.group(i).equals(WeatherEvent.precipitationTypes.values()[j].toString()))
									weatherEvent.precipitation = WeatherEvent.precipitationTypes.values()[j];
							}
						}
						run = true;
					}
				} else {
					run = false;
				}
				
				// weather2 and weather3 run on the same token and may set intensity and descriptor
				// again with the same values. Each token yields at most one WeatherEvent, and the
				// outer loop continues over consecutive weather tokens.
				temp = weather2.matcher(this.parts[this.curPos]);
				if (temp.find()) {
					for(int i = 1; i <= temp.groupCount(); i++) {
						if (temp.group(i) == null) continue;
						if (temp.group(i).equals("-")) weatherEvent.intensity = WeatherEvent.intensityUnits.LIGHT;
						else if (temp.group(i).equals("+")) weatherEvent.intensity = WeatherEvent.intensityUnits.HEAVY;
						else if (temp.group(i).equals("VC")) weatherEvent.intensity = WeatherEvent.intensityUnits.VC;
						else {
							// Not an intensity definition, look for descriptor or obscuration
							for(int j = 0; j < WeatherEvent.descriptorTypes.values().length; j++) {
								if (temp.group(i).equals(WeatherEvent.descriptorTypes.values()[j].toString()))
									weatherEvent.descriptor = WeatherEvent.descriptorTypes.values()[j];
							}
							for(int j = 0; j < WeatherEvent.obscurationTypes.values().length; j++) {
								if (temp.group(i).equals(WeatherEvent.obscurationTypes.values()[j].toString()))
									weatherEvent.obscuration = WeatherEvent.obscurationTypes.values()[j];
							}
						}
						run = true;
					}
				}
				
				temp = weather3.matcher(this.parts[this.curPos]);
				if (temp.find()) {
					for(int i = 1; i <= temp.groupCount(); i++) {
						if (temp.group(i) == null) continue;
						if (temp.group(i).equals("-")) weatherEvent.intensity = WeatherEvent.intensityUnits.LIGHT;
						else if (temp.group(i).equals("+")) weatherEvent.intensity = WeatherEvent.intensityUnits.HEAVY;
						else if (temp.group(i).equals("VC")) weatherEvent.intensity = WeatherEvent.intensityUnits.VC;
						else {
							// Not an intensity definition, look for descriptor or other meaning
							for(int j = 0; j < WeatherEvent.descriptorTypes.values().length; j++) {
								if (temp.group(i).equals(WeatherEvent.descriptorTypes.values()[j].toString()))
									weatherEvent.descriptor = WeatherEvent.descriptorTypes.values()[j];
							}
							for(int j = 0; j < WeatherEvent.otherTypes.values().length; j++) {
								if (temp.group(i).equals(WeatherEvent.otherTypes.values()[j].toString()))
									weatherEvent.other = WeatherEvent.otherTypes.values()[j];
							}
						}
						run = true;
					}
				}
				
				if (run) {
					this.curPos++;
					weather.add(weatherEvent);
				} 
			} else run = false;
		}
		
		return weather;
	}

	/**
	 * This method extracts the sky condition part of the TAF, handles multiple cloud 
	 * layers, and decodes them accordingly.
	 * 
	 * @return		Returns a list of SkyCondition instances representing the sky condition, 
	 * 				which is empty if no cloud layer is found.
	 */
	private ArrayList<SkyCondition> getSkyCondition() {
		ArrayList<SkyCondition> skycond = new ArrayList<SkyCondition>();
		SkyCondition cond;
		boolean run = true;
		
		// Patterns to detect sky conditions
		Pattern clear = Pattern.compile("(SKC|CLR)");
		Pattern vv = Pattern.compile("(VV)(\\d{3})");
		Pattern cloud = Pattern.compile("(FEW|SCT|BKN|OVC|NSC)(\\d{3})(TCU|CB)?");
		
		while (run) {
			if (this.curPos < this.parts.length) {
				cond = new SkyCondition();

				Matcher temp = clear.matcher(this.parts[this.curPos]);
				if (temp.find()) {
					// Set false first so that the checks below decide whether this token is a sky
					// group at all.
					run = false;	// Important to reset after the last match
					for(int i = 1; i <= temp.groupCount(); i++) {
						if (temp.group(i) == null) continue;
						cond.clear = true;
						run = true;
					}
				} else {
					run = false;
				}

				temp = vv.matcher(this.parts[this.curPos]);
				if (temp.find()) {
					if (temp.group(1) != null) {
						// Heights are given in hundreds of feet: "VV002" gives 200 ft.
						cond.height = Integer.valueOf(temp.group(2)).intValue() * 100;
						cond.condition = SkyCondition.conditions.VV;
						run = true;
					}
				}
				
				// NSC without height digits does not match the cloud pattern, so it is handled
				// separately.
				if (this.parts[this.curPos].equals("NSC")) {
					cond.condition = SkyCondition.conditions.NSC;
					run = true;
				}
				
				temp = cloud.matcher(this.parts[this.curPos]);
				if (temp.find()) {
					if (temp.group(1) != null) {
						// "BKN025CB" gives BKN at 2500 ft with cloud type CB.
						cond.height = Integer.valueOf(temp.group(2)).intValue() * 100;
						for(int i = 0; i < SkyCondition.conditions.values().length; i++) {
							if (temp.group(1).equals(SkyCondition.conditions.values()[i].toString()))
								cond.condition = SkyCondition.conditions.values()[i];
						}
						run = true;
					}
					if (temp.group(3) != null) {
						for(int i = 0; i < SkyCondition.clouds.values().length; i++) {
							if (temp.group(3).equals(SkyCondition.clouds.values()[i].toString()))
								cond.cloud = SkyCondition.clouds.values()[i];
						}
					}
				}

				// A condition is only added when clear is true or condition is set; tafToString
				// relies on this when it reads condition for non-clear entries.
				if (run) {
					this.curPos++;
					skycond.add(cond);
				} 
			} else run = false;
		}
		
		return skycond;
	}

	/**
	 * This method extracts the maximum temperature part of the TAF and decodes it.
	 * 
	 * @return		Returns a Temperature instance representing the expected maximum temperature 
	 * 				if a match is found, otherwise null.
	 */
	private Temperature getMaxTemperature() {
		// "TX25/2614Z" gives 25 degrees at day 26 14:00 UTC; "TXM03/0106Z" gives -3.
		Pattern maxTemperature = Pattern.compile(
				"(TX)([M]?\\d{2})/(\\d{2})(\\d{2})Z");
		
		if (this.curPos < this.parts.length) {
			Matcher temp = maxTemperature.matcher(this.parts[this.curPos]);

			if (temp.find()) {
				Temperature temperature = new Temperature();
				temperature.time = Calendar.getInstance();
				temperature.time.setTimeZone(TimeZone.getTimeZone("UTC"));
				temperature.time.set(Calendar.MINUTE, 0);
				if (temp.group(2).startsWith("M")) {
					// Negative temperature (Celsius)
					temperature.degrees = Integer.valueOf(temp.group(2).substring(
							1)).intValue() * -1;
				} else {
					temperature.degrees = Integer.valueOf(temp.group(2));
				}
				temperature.time.set(Calendar.DAY_OF_MONTH, Integer.valueOf(temp.group(3)).intValue());
				temperature.time.set(Calendar.HOUR_OF_DAY, Integer.valueOf(temp.group(4)).intValue());
				this.curPos++;
				return temperature;
			}
		}
		
		return null;
	}

	/**
	 * This method extracts the minimum temperature part of the TAF and decodes it.
	 * 
	 * @return		Returns a Temperature instance representing the expected minimum temperature 
	 * 				if a match is found, otherwise null.
	 */
	private Temperature getMinTemperature() {
		// Same layout with TN; called after getMaxTemperature because TX precedes TN.
		Pattern minTemperature = Pattern.compile(
				"(TN)([M]?\\d{2})/(\\d{2})(\\d{2})Z");
		
		if (this.curPos < this.parts.length) {
			Matcher temp = minTemperature.matcher(this.parts[this.curPos]);

			if (temp.find()) {
				Temperature temperature = new Temperature();
				temperature.time = Calendar.getInstance();
				temperature.time.setTimeZone(TimeZone.getTimeZone("UTC"));
				temperature.time.set(Calendar.MINUTE, 0);
				if (temp.group(2).startsWith("M")) {
					// Negative temperature (Celsius)
					temperature.degrees = Integer.valueOf(temp.group(2).substring(
							1)).intValue() * -1;
				} else {
					temperature.degrees = Integer.valueOf(temp.group(2));
				}
				temperature.time.set(Calendar.DAY_OF_MONTH, Integer.valueOf(temp.group(3)).intValue());
				temperature.time.set(Calendar.HOUR_OF_DAY, Integer.valueOf(temp.group(4)).intValue());
				this.curPos++;
				return temperature;
			}
		}
		
		return null;
	}

	/**
	 * Returns a verbose, localized description of the TAF and all its parts in human-readable form.
	 * 
	 * @param 	ctx A Context of the application package implementing this class.
	 * @return	Returns a string containing the full text description of the TAF.
	 */
	public String tafToString(Context ctx) {
		// Requires parse() to have run: reportTime, validFrom, validTo and wind are formatted
		// directly.
		SimpleDateFormat fmt = new SimpleDateFormat(ctx.getString(R.string.dateTimeFormat));
		// out.toString() decodes the bytes with the platform default charset.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream stream = new PrintStream(out);
		
		// Set time to UTC
		fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
		
		// Lookup tables keyed by enum names, so the keys must match the constant names used in
		// parse().
		Map<String, String> intensityTypes = new HashMap<String, String>();
		Map<String, String> descriptorTypes = new HashMap<String, String>();
		Map<String, String> precipitationTypes = new HashMap<String, String>();
		Map<String, String> obscurationTypes = new HashMap<String, String>();
		Map<String, String> otherTypes = new HashMap<String, String>();
		Map<String, String> conditionTypes = new HashMap<String, String>();
		Map<String, String> cloudTypes = new HashMap<String, String>();
		Map<String, String> changesTypes = new HashMap<String, String>();
		Map<String, String> speedSymbols = new HashMap<String, String>();

		intensityTypes.put("NORMAL", ctx.getString(R.string.intensity_NORMAL));
		intensityTypes.put("LIGHT", ctx.getString(R.string.intensity_LIGHT));
		intensityTypes.put("HEAVY", ctx.getString(R.string.intensity_HEAVY));
		intensityTypes.put("VC", ctx.getString(R.string.intensity_VC));
		descriptorTypes.put("MI", ctx.getString(R.string.descriptor_MI));
		descriptorTypes.put("BC", ctx.getString(R.string.descriptor_BC));
		descriptorTypes.put("DR", ctx.getString(R.string.descriptor_DR));
		descriptorTypes.put("BL", ctx.getString(R.string.descriptor_BL));
		descriptorTypes.put("SH", ctx.getString(R.string.descriptor_SH));
		descriptorTypes.put("TS", ctx.getString(R.string.descriptor_TS));
		descriptorTypes.put("FZ", ctx.getString(R.string.descriptor_FZ));
		descriptorTypes.put("PR", ctx.getString(R.string.descriptor_PR));
		precipitationTypes.put("DZ", ctx.getString(R.string.precipitation_DZ));
		precipitationTypes.put("RA", ctx.getString(R.string.precipitation_RA));
		precipitationTypes.put("SN", ctx.getString(R.string.precipitation_SN));
		precipitationTypes.put("SG", ctx.getString(R.string.precipitation_SG));
		precipitationTypes.put("IC", ctx.getString(R.string.precipitation_IC));
		precipitationTypes.put("PL", ctx.getString(R.string.precipitation_PL));
		precipitationTypes.put("GR", ctx.getString(R.string.precipitation_GR));
		precipitationTypes.put("GS", ctx.getString(R.string.precipitation_GS));
		precipitationTypes.put("UP", ctx.getString(R.string.precipitation_UP));
		obscurationTypes.put("BR", ctx.getString(R.string.obscuration_BR));
		obscurationTypes.put("FG", ctx.getString(R.string.obscuration_FG));
		obscurationTypes.put("FU", ctx.getString(R.string.obscuration_FU));
		obscurationTypes.put("VA", ctx.getString(R.string.obscuration_VA));
		obscurationTypes.put("DU", ctx.getString(R.string.obscuration_DU));
		obscurationTypes.put("SA", ctx.getString(R.string.obscuration_SA));
		obscurationTypes.put("HZ", ctx.getString(R.string.obscuration_HZ));
		otherTypes.put("PO", ctx.getString(R.string.other_PO));
		otherTypes.put("SQ", ctx.getString(R.string.other_SQ));
		otherTypes.put("FC", ctx.getString(R.string.other_FC));
		otherTypes.put("SS", ctx.getString(R.string.other_SS));
		otherTypes.put("DS", ctx.getString(R.string.other_DS));
		conditionTypes.put("FEW", ctx.getString(R.string.condition_FEW));
		conditionTypes.put("SCT", ctx.getString(R.string.condition_SCT));
		conditionTypes.put("BKN", ctx.getString(R.string.condition_BKN));
		conditionTypes.put("OVC", ctx.getString(R.string.condition_OVC));
		conditionTypes.put("NSC", ctx.getString(R.string.condition_NSC));
		conditionTypes.put("VV", ctx.getString(R.string.condition_VV));
		cloudTypes.put("CB", ctx.getString(R.string.cloud_CB));
		cloudTypes.put("TCU", ctx.getString(R.string.cloud_TCU));
		changesTypes.put("TEMPO", ctx.getString(R.string.changes_TEMPO));
		changesTypes.put("BECMG", ctx.getString(R.string.changes_BECMG));
		changesTypes.put("PROB30", ctx.getString(R.string.changes_PROB30));
		changesTypes.put("PROB40", ctx.getString(R.string.changes_PROB40));
		speedSymbols.put("KT", ctx.getString(R.string.metar_KT));
		speedSymbols.put("KMH", ctx.getString(R.string.metar_KMH));
		speedSymbols.put("MPS", ctx.getString(R.string.metar_MPS));
		
		// Process all parts
		stream.println(ctx.getString(R.string.metar_REPORTTIME) 
				+ " " + fmt.format(this.reportTime.getTime()) + " UTC");
		
		if (this.modifier != messageModifiers.NONE) {
			if (this.modifier == messageModifiers.AMD) {
				stream.println(ctx.getString(R.string.taf_AMD));
			} else if (this.modifier == messageModifiers.COR) {
				stream.println(ctx.getString(R.string.taf_COR));
			} else if (this.modifier == messageModifiers.NIL) {
				stream.println(ctx.getString(R.string.taf_NIL));
			} else if (this.modifier == messageModifiers.CNL) {
				stream.println(ctx.getString(R.string.taf_CNL));
			}
		}
		
		if (this.validFrom != null) stream.println(ctx.getString(R.string.tafValidity) + fmt.format(this.validFrom.getTime()) 
				+ " - " + fmt.format(this.validTo.getTime()) + " UTC");
		stream.println();
		
		// A NIL or cancelled report has no wind group.
		if (this.wind != null && this.wind.calm) {
			stream.println(ctx.getString(R.string.metar_CALM));
		} else if (this.wind != null) {
			// 0 means no VRB group; the variable speed is printed in the unit of its token.
			if (this.wind.windSpeedVariable != 0) {
				stream.println(ctx.getString(R.string.metar_WINDVARIABLE) + " " + this.wind.windSpeedVariable + " " + speedSymbols.get(this.wind.windSpeedUnit.toString()));
			} else {
				stream.print(ctx.getString(R.string.metar_WIND) + " " 
						+ this.wind.windDirection + "\u00B0 " + this.wind.windSpeed 
						+ " " + speedSymbols.get(this.wind.windSpeedUnit.toString()));
				
				// When a gust exists, a direction range is not printed; windDirectionFrom 0 means
				// no range.
				if (this.wind.windGust != 0) {
					stream.println(" " + ctx.getString(R.string.metar_GUST) + " " + this.wind.windGust 
							+ " " + speedSymbols.get(this.wind.windSpeedUnit.toString()));
				} else {
					if (this.wind.windDirectionFrom != 0) {
						stream.println(", " + ctx.getString(R.string.metar_VARIABLE) + ": " 
								+ this.wind.windDirectionFrom + "\u00B0 - " + this.wind.windDirectionTo + "\u00B0"); 
					} else {
						stream.println();
					}
				}
			}
		}
		
		if (this.sight != null) {
			if (this.sight.cavok) {
				stream.println(ctx.getString(R.string.metar_SIGHT) + " CAVOK");
			} else if (this.sight.visibility != null) {
				// parse() keeps visibility as the raw token, so "9999" is compared as text
				// together with the unit.
				if (this.sight.visibility.equals("9999") && this.sight.visibilityUnit == MetarParser.lengthUnits.M) {
					// 9999 in metres means 10 km or more
					stream.println(ctx.getString(R.string.metar_SIGHT) + " " + ctx.getString(R.string.metar_10KMMORE));
				} else {
					stream.println(ctx.getString(R.string.metar_SIGHT) + " " + this.sight.visibility 
							+ " " + this.sight.visibilityUnit);
				}
			}
		}
		
		if (!this.weather.isEmpty()) {
			stream.println(ctx.getString(R.string.metar_WEATHER));
			ListIterator<WeatherEvent> it = this.weather.listIterator();
			while (it.hasNext()) {
				WeatherEvent event = it.next();
				stream.print(" - ");
				// A descriptor alone, such as "TS", is printed by itself with any intensity other
				// than NORMAL.
				if ((event.precipitation == null) && (event.obscuration == null) && (event.other == null) && 
						(event.descriptor != null)) {
					// Descriptor only
					stream.print(descriptorTypes.get(event.descriptor.toString()));
					if ((event.intensity != null) && (event.intensity != WeatherEvent.intensityUnits.NORMAL)) {
						stream.print(" (" + intensityTypes.get(event.intensity.toString()) + ")");
					}
				} else if (event.precipitation != null) {
					stream.print(precipitationTypes.get(event.precipitation.toString()));
					if (((event.intensity != null) && (event.intensity != WeatherEvent.intensityUnits.NORMAL)) 
							|| (event.descriptor != null)) {
						stream.print(" (");
						if ((event.intensity != null) && (event.intensity != WeatherEvent.intensityUnits.NORMAL)) {
							stream.print(intensityTypes.get(event.intensity.toString()));
						}
						if (((event.intensity != null) && (event.intensity != WeatherEvent.intensityUnits.NORMAL)) 
								&& (event.descriptor != null)) {
							stream.print(", ");
						}
						if (event.descriptor != null) {
							stream.print(descriptorTypes.get(event.descriptor.toString()));
						}
						stream.print(")");
					}
				} else if (event.obscuration != null) {
					stream.print(obscurationTypes.get(event.obscuration.toString()));
					if (((event.intensity != null) && (event.intensity != WeatherEvent.intensityUnits.NORMAL)) 
							|| (event.descriptor != null)) {
						stream.print(" (");
						if ((event.intensity != null) && (event.intensity != WeatherEvent.intensityUnits.NORMAL)) {
							stream.print(intensityTypes.get(event.intensity.toString()));
						}
						if (((event.intensity != null) && (event.intensity != WeatherEvent.intensityUnits.NORMAL)) 
								&& (event.descriptor != null)) {
							stream.print(", ");
						}
						if (event.descriptor != null) {
							stream.print(descriptorTypes.get(event.descriptor.toString()));
						}
						stream.print(")");
					}
				} else if (event.other != null) {
					stream.print(otherTypes.get(event.other.toString()));
					if (((event.intensity != null) && (event.intensity != WeatherEvent.intensityUnits.NORMAL)) 
							|| (event.descriptor != null)) {
						stream.print(" (");
						if ((event.intensity != null) && (event.intensity != WeatherEvent.intensityUnits.NORMAL)) {
							stream.print(intensityTypes.get(event.intensity.toString()));
						}
						if (((event.intensity != null) && (event.intensity != WeatherEvent.intensityUnits.NORMAL)) 
								&& (event.descriptor != null)) {
							stream.print(", ");
						}
						if (event.descriptor != null) {
							stream.print(descriptorTypes.get(event.descriptor.toString()));
						}
						stream.print(")");
					}
				}
				stream.println();
			}
		}
		
		if (!this.skyCondition.isEmpty()) {
			stream.println(ctx.getString(R.string.metar_SKYCONDITION));
			ListIterator<SkyCondition> it = this.skyCondition.listIterator();
			while (it.hasNext()) {
				SkyCondition event = it.next();
				if (event.clear) {
					stream.print(" - " + ctx.getString(R.string.metar_SKYCLEAR));
				} else {
					stream.print(" - " + conditionTypes.get(event.condition.toString()));
					// Height 0, as for NSC, is left out.
					if (event.height != 0) {
						stream.print(" in " + event.height + " ft");
					}
					if (event.cloud != null) {
						stream.print(" (" + cloudTypes.get(event.cloud.toString()) + ")");
					}
				}
				stream.println();
			}
		}
		
		if (this.max != null) {
			stream.println(" - " + ctx.getString(R.string.maxTempOn) + " " + fmt.format(this.max.time.getTime()) 
					+ ": " + this.max.degrees + "\u00B0");
		}

		if (this.min != null) {
			stream.println(" - " + ctx.getString(R.string.minTempOn) + " " + fmt.format(this.min.time.getTime()) 
					+ ": " + this.min.degrees + "\u00B0");
		}
		

		
		if (!this.changes.isEmpty()) {
			stream.println(ctx.getString(R.string.forecasts));
			ListIterator<TAFChangeEvent> it = this.changes.listIterator();
			while (it.hasNext()) {
				TAFChangeEvent change = it.next();
				
				// FM prints only its start; BECMG and TEMPO print start and end.
				if (change.changeType == TAFChangeEvent.changeTypes.FM) {
					stream.print(" - " + String.format(ctx.getString(R.string.taf_FM), fmt.format(change.start.getTime())));
				} else if (change.changeType == TAFChangeEvent.changeTypes.BECMG) {
					stream.print(" - " + String.format(ctx.getString(R.string.taf_BECMG), fmt.format(change.start.getTime()), fmt.format(change.end.getTime())));
				} else if (change.changeType == TAFChangeEvent.changeTypes.TEMPO) {
					stream.print(" - " + String.format(ctx.getString(R.string.taf_TEMPO), fmt.format(change.start.getTime()), fmt.format(change.end.getTime())));
				} else if (change.start != null) {
					stream.print(" - " + fmt.format(change.start.getTime()) + " - " + fmt.format(change.end.getTime()));
				}
				
				if (change.prob != null) {
					if (change.prob == TAFChangeEvent.probs.PROB30) {
						stream.print(" " + ctx.getString(R.string.taf_PROB30));
					} else if (change.prob == TAFChangeEvent.probs.PROB40) {
						stream.print(" " + ctx.getString(R.string.taf_PROB40));
					}
				}
				stream.println();
				
				if (change.wind != null) {
					if (change.wind.calm) {
						stream.println("    " + ctx.getString(R.string.metar_CALM));
					} else {
						if (change.wind.windSpeedVariable != 0) {
							stream.println("    " + ctx.getString(R.string.metar_WINDVARIABLE) + " " + change.wind.windSpeedVariable + " " + speedSymbols.get(change.wind.windSpeedUnit.toString()));
						} else {
							stream.print("    " + ctx.getString(R.string.metar_WIND) + " " 
									+ change.wind.windDirection + "\u00B0 " + change.wind.windSpeed 
									+ " " + speedSymbols.get(change.wind.windSpeedUnit.toString()));
							
							if (change.wind.windGust != 0) {
								stream.println(" " + ctx.getString(R.string.metar_GUST) + " " + change.wind.windGust 
										+ " " + speedSymbols.get(change.wind.windSpeedUnit.toString()));
							} else {
								if (change.wind.windDirectionFrom != 0) {
									stream.println(", " + ctx.getString(R.string.metar_VARIABLE) + ": " 
											+ change.wind.windDirectionFrom + "\u00B0 - " + change.wind.windDirectionTo + "\u00B0"); 
								} else {
									stream.println();
								}
							}
						}
					}
				}
				
				if (change.sight != null) {
					if (change.sight.cavok) {
						stream.println("    " + ctx.getString(R.string.metar_SIGHT) + " CAVOK");
					} else if (change.sight.visibility != null) {
						if (change.sight.visibility.equals("9999") && change.sight.visibilityUnit == MetarParser.lengthUnits.M) {
							// 9999 in metres means 10 km or more
							stream.println("    " + ctx.getString(R.string.metar_SIGHT) + " " + ctx.getString(R.string.metar_10KMMORE));
						} else {
							stream.println("    " + ctx.getString(R.string.metar_SIGHT) + " " + change.sight.visibility 
									+ " " + change.sight.visibilityUnit);
						}
					}
				}

				if (change.nsw) {
					stream.println("    " + ctx.getString(R.string.metar_NSW));
				}
				
				if (!change.weather.isEmpty()) {
					stream.println("    " + ctx.getString(R.string.metar_WEATHER));
					ListIterator<WeatherEvent> itt = change.weather.listIterator();
					while (itt.hasNext()) {
						WeatherEvent event = itt.next();
						stream.print("     - ");
						if ((event.precipitation == null) && (event.obscuration == null) && (event.other == null) && 
								(event.descriptor != null)) {
							// Descriptor only
							stream.print(descriptorTypes.get(event.descriptor.toString()));
							if ((event.intensity != null) && (event.intensity != WeatherEvent.intensityUnits.NORMAL)) {
								stream.print(" (" + intensityTypes.get(event.intensity.toString()) + ")");
							}
						} else if (event.precipitation != null) {
							stream.print(precipitationTypes.get(event.precipitation.toString()));
							if (((event.intensity != null) && (event.intensity != WeatherEvent.intensityUnits.NORMAL)) 
									|| (event.descriptor != null)) {
								stream.print(" (");
								if ((event.intensity != null) && (event.intensity != WeatherEvent.intensityUnits.NORMAL)) {
									stream.print(intensityTypes.get(event.intensity.toString()));
								}
								if (((event.intensity != null) && (event.intensity != WeatherEvent.intensityUnits.NORMAL)) 
										&& (event.descriptor != null)) {
									stream.print(", ");
								}
								if (event.descriptor != null) {
									stream.print(descriptorTypes.get(event.descriptor.toString()));
								}
								stream.print(")");
							}
						} else if (event.obscuration != null) {
							stream.print(obscurationTypes.get(event.obscuration.toString()));
							if (((event.intensity != null) && (event.intensity != WeatherEvent.intensityUnits.NORMAL)) 
									|| (event.descriptor != null)) {
								stream.print(" (");
								if ((event.intensity != null) && (event.intensity != WeatherEvent.intensityUnits.NORMAL)) {
									stream.print(intensityTypes.get(event.intensity.toString()));
								}
								if (((event.intensity != null) && (event.intensity != WeatherEvent.intensityUnits.NORMAL)) 
										&& (event.descriptor != null)) {
									stream.print(", ");
								}
								if (event.descriptor != null) {
									stream.print(descriptorTypes.get(event.descriptor.toString()));
								}
								stream.print(")");
							}
						} else if (event.other != null) {
							stream.print(otherTypes.get(event.other.toString()));
							if (((event.intensity != null) && (event.intensity != WeatherEvent.intensityUnits.NORMAL)) 
									|| (event.descriptor != null)) {
								stream.print(" (");
								if ((event.intensity != null) && (event.intensity != WeatherEvent.intensityUnits.NORMAL)) {
									stream.print(intensityTypes.get(event.intensity.toString()));
								}
								if (((event.intensity != null) && (event.intensity != WeatherEvent.intensityUnits.NORMAL)) 
										&& (event.descriptor != null)) {
									stream.print(", ");
								}
								if (event.descriptor != null) {
									stream.print(descriptorTypes.get(event.descriptor.toString()));
								}
								stream.print(")");
							}
						}
						stream.println();
					}
				}
				
				if (!change.skyCondition.isEmpty()) {
					stream.println("    " + ctx.getString(R.string.metar_SKYCONDITION));
					ListIterator<SkyCondition> itt = change.skyCondition.listIterator();
					while (itt.hasNext()) {
						SkyCondition event = itt.next();
						if (event.clear) {
							stream.print("     - " + ctx.getString(R.string.metar_SKYCLEAR));
						} else {
							stream.print("     - " + conditionTypes.get(event.condition.toString()));
							if (event.height != 0) {
								stream.print(" in " + event.height + " ft");
							}
							if (event.cloud != null) {
								stream.print(" (" + cloudTypes.get(event.cloud.toString()) + ")");
							}
						}
						stream.println();
					}
				}
				
				if (change.max != null) {
					stream.println("    - " + ctx.getString(R.string.maxTempOn) + " " + fmt.format(change.max.time.getTime()) 
							+ ": " + change.max.degrees + "\u00B0");
				}

				if (change.min != null) {
					stream.println("    - " + ctx.getString(R.string.minTempOn) + " " + fmt.format(change.min.time.getTime()) 
							+ ": " + change.min.degrees + "\u00B0");
				}
				
			}
		}
		
		// Convert the stream to a string
		return out.toString();
	}
}
