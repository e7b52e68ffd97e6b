/*
 * Turns one raw METAR weather report into typed fields and then into localized, line-by-line
 * readable text. The constructor only stores the text and sets start values. parse() must run
 * next, because metarToString(Context) reads the station, report time and other values that
 * parse() fills in. parse() splits the report on spaces and moves one cursor through fixed
 * sections in order: type and modifier, station, day and time, wind, visibility, runway visual
 * range, weather, sky, temperature, altimeter, remarks, a single change group and NOSIG. The
 * fields prefixed fore hold that change group apart from the observation, and
 * metarToString(Context) adds the station name from MainActivity.dbHelper and prints everything
 * into an in-memory stream.
 */
package de.ralvavo.metar;

import android.content.Context;
import android.database.Cursor;

import de.ralvavo.airportinfo.MainActivity;
import de.ralvavo.airportinfo.R;
import de.ralvavo.airportinfo.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.ListIterator;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MetarParser {

	/**
	 * AUTO is a leading report type here and also a modifier below, because parse() accepts it as
	 * the first token and again as a modifier before the station or after the date.
	 */
	public enum messageTypes {METAR, SPECI, AUTO};
	public enum messageModifiers {NONE, AUTO, COR};
	/**
	 * Constant names equal the token suffixes, so parse() can compare against them and
	 * metarToString() can use toString() as a key into its units map.
	 */
	public enum speedUnits {KT, KMH, MPS};
	public enum lengthUnits {M, SM};
	/**
	 * Q marks a pressure group in hectopascals and A one in inches of mercury; metarToString()
	 * prints them with hPa and InHg.
	 */
	public enum altimeterUnits {Q, A};
	public enum stationTypes {AO1, AO2};
	/**
	 * Constant names double as keys into the changes map of metarToString(). PROB30 and PROB40
	 * come only from exact tokens, while BECMG and TEMPO come from any token that contains them.
	 */
	public enum changeTypes {TEMPO, BECMG, PROB30, PROB40};
	
	private messageTypes metarType;
	private messageModifiers modifier;
	private String metar;
	private boolean nosig;
	private boolean cavok;
	private boolean calm;
	private boolean visibilityLessThan;
	/**
	 * Each fore field mirrors the observed field of similar name but holds the values of the
	 * single change group after TEMPO, BECMG or PROB.
	 */
	private boolean foreCavok;
	private boolean foreCalm;
	private boolean foreVisibilityLessThan;
	/**
	 * metarToString() prints the change-group visibility and runway lines, and the change-group
	 * wind lines, only when these two flags are set.
	 */
	private boolean foreVisibilityPresent;
	private boolean hasProbTime;
	private boolean foreWindPresent;
	
	private String station;
	private Calendar reportTime;
	/**
	 * Zero means not reported for these wind values; metarToString() tests the variable speed, the
	 * gust and windDirectionFrom against zero to decide what to print.
	 */
	private int windDirectionFrom;
	private int windDirectionTo;
	private int windDirection;
	private int windSpeedVariable;
	private int windGust;
	private speedUnits windSpeedUnit;
	private int windSpeed;
	private int foreWindDirectionFrom;
	private int foreWindDirectionTo;
	private int foreWindDirection;
	private int foreWindSpeedVariable;
	private int foreWindGust;
	private speedUnits foreWindSpeedUnit;
	private int foreWindSpeed;
	/**
	 * Kept as the text of the group, e.g. "0800" for metres or "1/2" for statute miles, with any
	 * leading M moved into visibilityLessThan.
	 */
	private String visibility;
	private lengthUnits visibilityUnit;
	private String foreVisibility;
	private lengthUnits foreVisibilityUnit;
	/**
	 * Runway number of the runway visual range group, with 0 meaning that none was parsed. The
	 * range values are in feet when rwyVisibilityFeet is set, otherwise in metres.
	 */
	private int rwy;
	private int rwyVisibilityMin;
	private int rwyVisibilityMax;
	private String approachDirection;
	private boolean rwyVisibilityFeet;
	private int foreRwy;
	private int foreRwyVisibilityMin;
	private int foreRwyVisibilityMax;
	private String foreApproachDirection;
	private ArrayList<WeatherEvent> weather;
	private ArrayList<SkyCondition> skyCondition;
	/**
	 * Temperature, dew point and altimeter start at -1 and keep that value when their group is not
	 * found.
	 */
	private int temperatur;
	private int dewPoint;
	private int altimeter;
	private altimeterUnits altimeterUnit;
	private stationTypes stationType;
	private PeakWind peakWind;
	private WindShift windShift;
	private ArrayList<WeatherEvent> foreWeather;
	private ArrayList<SkyCondition> foreSkyCondition;
	
	/**
	 * Set from the single change group. probStart and probEnd are the hours of a four-digit period
	 * after PROB, e.g. "1218" gives 12 and 18, and they stay -1 unless hasProbTime is set.
	 */
	private changeTypes changeType;
	private int probStart;
	private int probEnd;

	/**
	 * Only stores the text; nothing is parsed until parse() is called.
	 */
	public MetarParser(String metar) {
		this.metar = metar;
		metarType = messageTypes.METAR;
		modifier = messageModifiers.NONE;
		nosig = false;
		cavok = false;
		calm = false;
		visibilityLessThan = false;
		foreCavok = false;
		foreCalm = false;
		foreVisibilityPresent = false;
		foreVisibilityLessThan = false;
		hasProbTime = false;
		foreWindPresent = false;
		
		weather = new ArrayList<WeatherEvent>();
		skyCondition = new ArrayList<SkyCondition>();
		foreWeather = new ArrayList<WeatherEvent>();
		foreSkyCondition = new ArrayList<SkyCondition>();
		station = null;
		reportTime = null;
		windDirectionFrom = 0;
		windDirectionTo = 0;
		windDirection = 0;
		windSpeedVariable = 0;
		windGust = 0;
		windSpeedUnit = null;
		windSpeed = 0;
		foreWindDirectionFrom = 0;
		foreWindDirectionTo = 0;
		foreWindDirection = 0;
		foreWindSpeedVariable = 0;
		foreWindGust = 0;
		foreWindSpeedUnit = null;
		foreWindSpeed = 0;
		visibility = null;
		visibilityUnit = null;
		foreVisibility = null;
		foreVisibilityUnit = null;
		rwy = 0;
		rwyVisibilityMin = 0;
		rwyVisibilityMax = 0;
		approachDirection = null;
		foreRwy = 0;
		foreRwyVisibilityMin = 0;
		foreRwyVisibilityMax = 0;
		foreApproachDirection = null;
		temperatur = -1;
		dewPoint = -1;
		altimeter = -1;
		altimeterUnit = null;
		stationType = null;
		peakWind = null;
		windShift = null;
		
		changeType = null;
		probStart = -1;
		probEnd = -1;
	}
	
	/**
	 * Fills the fields from the stored text in one pass. Sections up to the altimeter read
	 * lines[i] without bounds checks. A report that ends early therefore throws
	 * ArrayIndexOutOfBoundsException, a group shorter than its fixed-width reads throws
	 * StringIndexOutOfBoundsException, and non-digits in a numeric read throw
	 * NumberFormatException. A second call appends to the weather and sky lists again.
	 */
	public void parse() {
		// Splits on single spaces only, so two spaces in a row give an empty token that the
		// sections then treat as a group.
		String lines[] = metar.split(" ");
		// i is the shared cursor. Every section reads lines[i] and steps past the tokens it
		// consumes, so the order of sections must match the order of groups in the report.
		int i = 1;

		// Drops the trailing end marker, e.g. "CAVOK=" becomes "CAVOK", so the exact comparisons
		// in the sections also work on the last token.
		if(lines[lines.length-1].endsWith("=")) {
			lines[lines.length-1] = lines[lines.length-1].substring(0, lines[lines.length-1].length()-1);
		}

		/*****************************************
		 * 
		 * METAR, SPECI or AUTO
		 * 
		 *****************************************/
		if(lines[0].equals("METAR")) {
			// A recognised type word is consumed. Any other first token is left for the station,
			// which is why i falls back to 0.
			metarType = messageTypes.METAR;
			i = 1;
		} else if(lines[0].equals("SPECI")) {
			metarType = messageTypes.SPECI;
			i = 1;
		} else if(lines[0].equals("AUTO")) {
			metarType = messageTypes.AUTO;
			i = 1;
		} else {
			/* Kein optionales Feld */
			i = 0;
		}

		/*****************************************
		 * 
		 * AUTO or COR
		 * 
		 *****************************************/
		if(lines[i].equals("AUTO")) {
			// A modifier may stand before the station or after the date. Both places are checked,
			// and the later one wins.
			modifier = messageModifiers.AUTO;
			i++;
		} else if(lines[i].equals("COR")) {
			modifier = messageModifiers.COR;
			i++;
		}

		/*****************************************
		 * 
		 * Station
		 * 
		 *****************************************/
		station = lines[i];
		i++;

		/*****************************************
		 * 
		 * Date
		 * 
		 *****************************************/
		reportTime = Calendar.getInstance();
		// Starts from the current time, and the UTC zone makes the day, hour and minute set below
		// count as UTC. Month, year, seconds and milliseconds stay those of now. Example:
		// "121450Z" sets day 12 at 14:50 UTC, and the Z is ignored.
		reportTime.setTimeZone(TimeZone.getTimeZone("UTC"));
		reportTime.set(Calendar.DAY_OF_MONTH, Integer.valueOf(lines[i].substring(0,2)));
		reportTime.set(Calendar.HOUR_OF_DAY, Integer.valueOf(lines[i].substring(2,4)));
		reportTime.set(Calendar.MINUTE, Integer.valueOf(lines[i].substring(4,6)));
		// A report from late last month, read early in this one, lies in last month.
		if(reportTime.getTimeInMillis() - System.currentTimeMillis() > 86400000L) {
			// Example: on 1 October at 00:10 UTC, "302350Z" first yields 30 October 23:50, about
			// 30 days ahead, so this step moves it to 30 September. Times up to one day ahead are
			// kept as they are.
			reportTime.add(Calendar.MONTH, -1);
		}
		i++;
		
		/*****************************************
		 * 
		 * AUTO or COR
		 * 
		 *****************************************/
		if(lines[i].equals("AUTO")) {
			modifier = messageModifiers.AUTO;
			i++;
		} else if(lines[i].equals("COR")) {
			modifier = messageModifiers.COR;
			i++;
		}
		
		/*****************************************
		 * 
		 * Wind direction and speed
		 * 
		 *****************************************/
		if(lines[i].equals("00000KT")) {
			/* Windstille */
			calm = true;
		} else if(lines[i].startsWith("VRB")) {
			/* Wind veraenderlich */
			windSpeedVariable = Integer.valueOf(lines[i].substring(3,5));
			// A token such as "VRB03KT" keeps only the speed, here 3, and the unit from its
			// suffix. The unit is KT when neither MPS nor KMH ends the token.
			windSpeedUnit = lines[i].endsWith("MPS") ? speedUnits.MPS : (lines[i].endsWith("KMH") ? speedUnits.KMH : speedUnits.KT);
		} else {
			// The reads are fixed width: direction from characters 0 to 2 and speed from 3 to 4.
			// For "27015G25KT" this gives direction 270 and speed 15, the G at index 5 gives gust
			// 25 from 6 to 7, and the unit is read from index 8. Without a G the unit starts at
			// index 5.
			windDirection = Integer.valueOf(lines[i].substring(0, 3));
			windSpeed = Integer.valueOf(lines[i].substring(3,5));
			int unit = 5;
			
			// gust
			if(lines[i].substring(5, 6).equals("G")) {
				windGust = Integer.valueOf(lines[i].substring(6, 8));
				unit = 8;
			}
			
			// unit
			if(lines[i].substring(unit, unit+2).equals("KT")) {
				windSpeedUnit = speedUnits.KT;
			} else if(lines[i].startsWith("KMH", unit)) {
				windSpeedUnit = speedUnits.KMH;
			} else if(lines[i].startsWith("MPS", unit)) {
				windSpeedUnit = speedUnits.MPS;
			}
		}
		// The wind token is consumed whichever branch ran, including when none of them did.
		i++;

		/*****************************************
		 * 
		 * Wind variation both
		 * or
		 * Visibility
		 * 
		 *****************************************/
		if(lines[i].startsWith("VRB")) {
			// Wind veraenderlich
			windSpeedVariable = Integer.valueOf(lines[i].substring(3,5));
			// A VRB token in this second position overwrites the variable speed and is consumed,
			// so the visibility read below moves on to the next token.
			i++;
		} else if(lines[i].matches("(\\d{3})V(\\d{3})")) {
			// eine Windrichtungsveraenderung
			Pattern mustwindvar = Pattern.compile("(\\d{3})V(\\d{3})");
			// matches() above has already required the whole token to be dddVddd, so find() cannot
			// fail here; "240V300" gives from 240 and to 300.
			Matcher mwvar = mustwindvar.matcher(lines[i]);
			mwvar.find();
			windDirectionFrom = Integer.valueOf(mwvar.group(1));
			windDirectionTo = Integer.valueOf(mwvar.group(2));
			i++;
		}
		
		// visibility
		Pattern mustvisibility = Pattern.compile("(\\d{4})");
		// find() takes the first four consecutive digits anywhere in the token, e.g. "9999" or
		// "0800", and keeps them as text. CAVOK and statute miles are tried only when the token
		// has no such digits.
		Matcher mv = mustvisibility.matcher(lines[i]);
		if(mv.find()) {
			// in Metern angegeben
			visibility = mv.group(1);
			visibilityUnit = lengthUnits.M;
		} else if(lines[i].equals("CAVOK")) {
			// CAVOK
			cavok = true;
		} else if(lines[i].endsWith("SM")) {
			// in Statute Miles angegeben
			visibilityUnit = lengthUnits.SM;
			if(lines[i].startsWith("M")) {
				visibilityLessThan = true;
			}
			// "M1/4SM" sets visibilityLessThan and keeps "1/4"; "10SM" keeps "10".
			visibility = lines[i].substring((visibilityLessThan ? 1 : 0), lines[i].length()-2);
		}
		// Always consumed, even when no branch matched. The change-group visibility, by contrast,
		// advances only on a match.
		i++;

		/*****************************************
		 * 
		 * Runway visibility
		 * 
		 *****************************************/
		Pattern mustrwy = Pattern.compile("R(\\d{2})([R|L|C])?/(\\d{4})(V)?(\\d{4})?(FT)?");
		// Ranges in feet end in FT, those in metres do not. "R28L/1000V2400FT" gives runway 28,
		// side L, min 1000 and max 2400 ft, and "R28/1200" leaves the max at 0, in metres.
		Matcher mrwy = mustrwy.matcher(lines[i]);
		// Consumed only on a match, and only one runway group is read here.
		if(mrwy.find()) {
			// Runway
			rwy = Integer.valueOf(mrwy.group(1));
			// Null when the runway has no side letter.
			approachDirection = mrwy.group(2);
			rwyVisibilityMin = Integer.valueOf(mrwy.group(3));
			if(mrwy.group(5) != null) {
				rwyVisibilityMax = Integer.valueOf(mrwy.group(5));
			}
			rwyVisibilityFeet = mrwy.group(6) != null;
			i++;
		}

		/*****************************************
		 * 
		 * Weather events
		 * 
		 *****************************************/
		boolean hasWheather = false;
		// Any token with a digit run followed by one or two capitals, or a further runway group in
		// metres, is consumed unread. This covers a further runway group such as "R10/0800FT" or
		// "R10/0800", but not a cloud group with a type suffix such as "FEW030CB", which is left
		// for the sky section.
		Pattern mustweather = Pattern.compile("(\\d+)([A-Z]{1,2})|^(R\\d{2}[LRC]?/\\d{4})");
		Matcher mw = mustweather.matcher(lines[i]);
		// A match fills either groups 1 and 2 or group 3 with non-empty text. The flag is
		// therefore set whenever find() succeeds on a token that is not a cloud group with a TCU
		// or CB suffix.
		if(mw.find() && !lines[i].matches("(FEW|SCT|BKN|OVC)\\d{3}(TCU|CB)")) {
			for(int j = 1; j <= mw.groupCount(); j++) {
				if(mw.group(j) != null && mw.group(j).length() != 0) {
					hasWheather = true;
				}
			}
		} 
		// At most one such token is skipped; a further one reaches the weather loop below.
		if(hasWheather) {
			i++;
		}

		// Staerke, Intensitaet und Art der Wettererscheinung
		Pattern prec = Pattern.compile("(\\+|-|VC)?(MI|BC|DR|BL|SH|TS|FZ|PR)?(DZ|RA|SN|SG|IC|PL|GR|GS|UP)?");
		Pattern obsc = Pattern.compile("(\\+|-|VC)?(MI|BC|DR|BL|SH|TS|FZ|PR)?(BR|FG|FU|VA|DU|SA|HZ)?");
		Pattern other = Pattern.compile("(\\+|-|VC)?(MI|BC|DR|BL|SH|TS|FZ|PR)?(PO|SQ|FC|SS|DS)?");
		// Each pass reads one token into a new event. The flag ends up true only when one of the
		// three matchers captured a group.
		boolean weatherevent = true;
		
		while(weatherevent) {
			WeatherEvent we = new WeatherEvent();
			we.intensity = WeatherEvent.intensityUnits.NORMAL;

			// prec
			Matcher mprec = prec.matcher(lines[i]);
			if(mprec.find()) {
				// Reset here and set again for each captured group, since find() alone proves
				// nothing when all groups are optional.
				weatherevent = false;
				for(int j = 1; j <= mprec.groupCount(); j++) {
					if(mprec.group(j) != null) {
						if(mprec.group(j).equals("-")) {
							we.intensity = WeatherEvent.intensityUnits.LIGHT;
						} else if(mprec.group(j).equals("+")) {
							we.intensity = WeatherEvent.intensityUnits.HEAVY;
						} else if(mprec.group(j).equals("VC")) {
							we.intensity = WeatherEvent.intensityUnits.VC;
						} else {
							// Finds the constant whose name equals the captured code. A code
							// without a same-named constant leaves the field as it was.
							for(int d = 0; d < WeatherEvent.descriptorTypes.values().length; d++) {
								if(mprec.group(j).equals(WeatherEvent.descriptorTypes.values()[d].toString())) {
									we.descriptor = WeatherEvent.descriptorTypes.values()[d];
								}
							}
							for(int p = 0; p < WeatherEvent.precipitationTypes.values().length; p++) {
								if(mprec.group(j).equals(WeatherEvent.precipitationTypes.values()[p].toString())) {
									we.precipitation = WeatherEvent.precipitationTypes.values()[p];
								}
							}
						}

						weatherevent = true;
					}
				}
			} else {
				weatherevent = false;
			}

			// obsc
			Matcher mobsc = obsc.matcher(lines[i]);
			// The other two matchers read the same token, so a shared prefix such as "+" or "SH"
			// is applied again with the same value.
			if(mobsc.find()) {
				for(int j = 1; j <= mobsc.groupCount(); j++) {
					if(mobsc.group(j) != null) {
						if(mobsc.group(j).equals("-")) {
							we.intensity = WeatherEvent.intensityUnits.LIGHT;
						} else if(mobsc.group(j).equals("+")) {
							we.intensity = WeatherEvent.intensityUnits.HEAVY;
						} else if(mobsc.group(j).equals("VC")) {
							we.intensity = WeatherEvent.intensityUnits.VC;
						} else {
							for(int d = 0; d < WeatherEvent.descriptorTypes.values().length; d++) {
								if(mobsc.group(j).equals(WeatherEvent.descriptorTypes.values()[d].toString())) {
									we.descriptor = WeatherEvent.descriptorTypes.values()[d];
								}
							}
							for(int o = 0; o < WeatherEvent.obscurationTypes.values().length; o++) {
								if(mobsc.group(j).equals(WeatherEvent.obscurationTypes.values()[o].toString())) {
									we.obscuration = WeatherEvent.obscurationTypes.values()[o];
								}
							}
						}

						weatherevent = true;
					}
				}
			}

			// other
			Matcher mother = other.matcher(lines[i]);
			if(mother.find()) {
				for(int j = 1; j <= mother.groupCount(); j++) {
					if(mother.group(j) != null) {
						if(mother.group(j).equals("-")) {
							we.intensity = WeatherEvent.intensityUnits.LIGHT;
						} else if(mother.group(j).equals("+")) {
							we.intensity = WeatherEvent.intensityUnits.HEAVY;
						} else if(mother.group(j).equals("VC")) {
							we.intensity = WeatherEvent.intensityUnits.VC;
						} else {
							for(int d = 0; d < WeatherEvent.descriptorTypes.values().length; d++) {
								if(mother.group(j).equals(WeatherEvent.descriptorTypes.values()[d].toString())) {
									we.descriptor = WeatherEvent.descriptorTypes.values()[d];
								}
							}
							for(int o = 0; o < WeatherEvent.otherTypes.values().length; o++) {
								if(mother.group(j).equals(WeatherEvent.otherTypes.values()[o].toString())) {
									we.other = WeatherEvent.otherTypes.values()[o];
								}
							}
						}

						weatherevent = true;
					}
				}
			}
			
			// A token that yields no group ends the loop and is left for the sky section.
			if(weatherevent) {
				i++;
				weather.add(we);
			}
		}
		
		/*****************************************
		 * 
		 * Sky conditions or Vertical visibility
		 * 
		 *****************************************/
		boolean skycondition = true;
		// SKC, CLR or NCD (no cloud detected) anywhere in the token makes it a clear-sky entry.
		Pattern mustclear = Pattern.compile("(SKC|CLR|NCD)");
		// Heights are three digits in hundreds of feet: "VV002" gives 200, and "BKN025CB" gives
		// BKN at 2500 with cloud CB.
		Pattern mustvertical = Pattern.compile("(VV)(\\d{3})");
		Pattern mustcloud = Pattern.compile("(FEW|SCT|BKN|OVC|NSC)(\\d{3})(TCU|CB)?");
		
		while(skycondition) {
			SkyCondition sc = new SkyCondition();
			
			Matcher sm;
			
			// Clear
			sm = mustclear.matcher(lines[i]);
			// The pattern has one group, so a successful find() always marks the entry as clear.
			if(sm.find()) {
				skycondition = false;
				for(int j = 1; j <= sm.groupCount(); j++) {
					if(sm.group(j) != null) {
						sc.clear = true;
						skycondition = true;
					}
				}
			} else {
				skycondition = false;
			}
			
			// Vertical visibility
			sm = mustvertical.matcher(lines[i]);
			if(sm.find() && sm.group(1) != null) {
				sc.height = Integer.valueOf(sm.group(2)) * 100;
				sc.condition = SkyCondition.conditions.VV;
				skycondition = true;
			}
			// A bare NSC token has no height and is caught here, because the cloud pattern needs
			// three digits after NSC.
			if(lines[i].equals("NSC")) {
				sc.condition = SkyCondition.conditions.NSC;
				skycondition = true;
			}
			
			// Clouds
			sm = mustcloud.matcher(lines[i]);
			if(sm.find()) {
				if(sm.group(1) != null) {
					sc.height = Integer.valueOf(sm.group(2)) * 100;
					for(int c = 0; c < SkyCondition.conditions.values().length; c++) {
						if(sm.group(1).equals(SkyCondition.conditions.values()[c].toString())) {
							sc.condition = SkyCondition.conditions.values()[c];
						}
					}
					skycondition = true;
				}
				if(sm.group(3) != null) {
					for(int c = 0; c < SkyCondition.clouds.values().length; c++) {
						if(sm.group(3).equals(SkyCondition.clouds.values()[c].toString())) {
							sc.cloud = SkyCondition.clouds.values()[c];
						}
					}
				}
			}
			
			// Each sky token becomes its own entry. The first token that matches none of the four
			// checks ends the loop and is not consumed.
			if(skycondition) {
				i++;
				skyCondition.add(sc);
			}
		}
		
		/*****************************************
		 * 
		 * Ignore Phenomena when not observed
		 * 
		 *****************************************/
		boolean duplicate = true;
		while(duplicate) {
			Pattern ignore = Pattern.compile("(//)?");
			Matcher ignoreMatcher = ignore.matcher(lines[i]);
			// Only tokens starting with "//" give a non-null group, because otherwise the empty
			// match at index 0 is returned. Any run of such tokens, e.g. "//////" or "///", is
			// skipped.
			if(ignoreMatcher.find() && ignoreMatcher.group(1) != null) {
				i++;
			} else {
				duplicate = false;
			}
		}

		/*****************************************
		 * 
		 * Temperature and dewpoint
		 * 
		 *****************************************/
		Pattern mustTemp = Pattern.compile("(M)?(\\d{2})/(M)?(\\d{2})");
		Matcher mtemp = mustTemp.matcher(lines[i]);
		// "M05/M10" gives -5 and -10, and "15/08" gives 15 and 8. Both values must have two
		// digits, and the token is consumed only on a match.
		if(mtemp.find()) {
			temperatur = Integer.valueOf(mtemp.group(2));
			dewPoint = Integer.valueOf(mtemp.group(4));
			if(mtemp.group(1) != null) {
				temperatur *= -1;
			}
			if(mtemp.group(3) != null) {
				dewPoint *= -1;
			}
			i++;
		}
		
		/*****************************************
		 * 
		 * Altimeter
		 * 
		 *****************************************/
		Pattern mustAltimether = Pattern.compile("(Q|A)(\\d{4})");
		Matcher malti = mustAltimether.matcher(lines[i]);
		if(malti.find()) {
			// "Q1013" gives 1013 with Q, and "A2992" gives 2992 with A; the digits are stored as
			// written.
			altimeter = Integer.valueOf(malti.group(2));
			altimeterUnit = (malti.group(1).equals("Q") ? altimeterUnits.Q : altimeterUnits.A);
			i++;
		}
		
		/*****************************************
		 * 
		 * Remarks
		 * 
		 *****************************************/
		if(i < lines.length && lines[i].equals("RMK")) {
			boolean rmk = true;
			
			while(rmk) {
				// Stepping first moves past RMK on the first pass. Tokens matched by none of the
				// branches are skipped.
				i++;
				
				// The remarks stop after the last token, or at a change-group or NOSIG token, which
				// is left for the sections after the loop. "PROB" is compared exactly here.
				if(i >= lines.length || lines[i].equals("TEMPO") || lines[i].equals("PROB") || lines[i].equals("BECMG") || lines[i].equals("NOSIG")) {
					rmk = false;
				} else if(lines[i].equals("AO1")) {
					stationType = stationTypes.AO1;
				} else if(lines[i].equals("AO2")) {
					stationType = stationTypes.AO2;
				} else if(lines[i].equals("PK") && lines[i+1].equals("WND")) {
					// skip "PK WND" to the direction/speed/time token
					i += 2;
					// Example "PK WND 28045/1955": direction 280, speed 45, at 19:55. With a
					// two-digit time such as "28045/55", the hour comes from the current UTC
					// clock. PK must be followed by at least two tokens.
					String peak[] = lines[i].split("/");
					peakWind = new PeakWind();
					peakWind.direction = Integer.valueOf(peak[0].substring(0, 3));
					peakWind.speed = Integer.valueOf(peak[0].substring(3, 5));
					if(peak[1].length() > 2) {
						peakWind.hour = Integer.valueOf(peak[1].substring(0, 2));
						peakWind.minutes = Integer.valueOf(peak[1].substring(2, 4));
					} else {
						Calendar cal = Calendar.getInstance();
						cal.setTimeZone(TimeZone.getTimeZone("UTC"));
						
						peakWind.hour = cal.get(Calendar.HOUR_OF_DAY);
						peakWind.minutes = Integer.valueOf(peak[1]);
					}
				} else if(lines[i].equals("WSHFT")) {
					windShift = new WindShift();
					
					// "WSHFT 1530 FROPA" gives 15:30 with frontal passage. A two-digit time takes
					// its hour from the current UTC clock.
					if(lines[i+1].length() > 2) {
						windShift.hour = Integer.valueOf(lines[i+1].substring(0, 2));
						windShift.minutes = Integer.valueOf(lines[i+1].substring(2, 4));
					} else {
						Calendar cal = Calendar.getInstance();
						cal.setTimeZone(TimeZone.getTimeZone("UTC"));
						
						windShift.hour = cal.get(Calendar.HOUR_OF_DAY);
						windShift.minutes = Integer.valueOf(lines[i+1]);
					}
					if(i+2 < lines.length && lines[i+2].equals("FROPA")) {
						windShift.frontalPassage = true;
					}
					// Moves onto the time token so the loop increment skips it. A following FROPA
					// is then skipped as an unknown remark.
					i++;
				}
			}
		}

		/*****************************************
		 * 
		 * Change forcasts
		 * 
		 *****************************************/
		if(i < lines.length && (lines[i].contains("PROB") || lines[i].contains("TEMPO") || lines[i].contains("BECMG"))) {
			// PROB/TEMPO/BECMG
			if(lines[i].equals("PROB30")) {
				// Only an exact PROB30 or PROB40 sets a PROB type. Any other token containing PROB
				// leaves changeType null but still goes through the steps below.
				changeType = changeTypes.PROB30;
			} else if(lines[i].equals("PROB40")) {
				changeType = changeTypes.PROB40;
			} else if(lines[i].contains("BECMG")) {
				changeType = changeTypes.BECMG;
			} else if(lines[i].contains("TEMPO")) {
				changeType = changeTypes.TEMPO;
			}
			if(lines[i].contains("PROB")) {
				Pattern problong = Pattern.compile("(\\d{4})");
				// A token after PROB with four digits, e.g. "1218", gives hours 12 and 18 and is
				// consumed. The PROB token must not be the last one.
				Matcher mproblong = problong.matcher(lines[i+1]);
				if(mproblong.find()) {
					hasProbTime = true;
					probStart = Integer.valueOf(lines[i+1].substring(0, 2));
					probEnd = Integer.valueOf(lines[i+1].substring(2, 4));
					i++;
				}
			}
			
			// Wind
			i++;
			// A from, until or at time such as "FM1230" or "TL1400" is skipped.
			while(i < lines.length - 1 && lines[i].matches("(FM|TL|AT)\\d{4}")) {
				i++;
			}
			// The change keyword needs at least one token after it, since this read is not
			// bounds-checked.
			if(lines[i].equals("00000KT")) {
				/* Windstille */
				foreCalm = true;
			} else if(lines[i].startsWith("VRB")) {
				/* Wind veraenderlich */
				foreWindSpeedVariable = Integer.valueOf(lines[i].substring(3,5));
			}
			// "00000KT" also matches, so a calm token sets foreWindPresent and is consumed here. A
			// VRB token has no five leading digits, so it stays and is consumed by the variation
			// step below, which then sets foreWindPresent.
			Pattern wind = Pattern.compile("(\\d{5})(G|KT|KMH|MPS)(\\d{2})?(=)?");
			Matcher mwind = wind.matcher(lines[i]);
			if(mwind.find()) {
				if(mwind.group(2) != null) {
					foreWindPresent = true;
					// Same fixed-width reads as the observed wind: "18010G20KT" gives direction
					// 180, speed 10, gust 20 and KT.
					foreWindDirection = Integer.valueOf(lines[i].substring(0, 3));
					foreWindSpeed = Integer.valueOf(lines[i].substring(3,5));
					int unit = 5;
					
					// gust
					if(lines[i].substring(5, 6).equals("G")) {
						foreWindGust = Integer.valueOf(lines[i].substring(6, 8));
						unit = 8;
					}
					
					// unit
					if(lines[i].substring(unit, unit+2).equals("KT")) {
						foreWindSpeedUnit = speedUnits.KT;
					} else if(lines[i].startsWith("KMH", unit)) {
						foreWindSpeedUnit = speedUnits.KMH;
					} else if(lines[i].startsWith("MPS", unit)) {
						foreWindSpeedUnit = speedUnits.MPS;
					}
					
					i++;
				}
			}
			
			// Wind variation
			if(i < lines.length) {
				if(lines[i].startsWith("VRB")) {
					// Wind veraenderlich
					foreWindSpeedVariable = Integer.valueOf(lines[i].substring(3,5));
					foreWindPresent = true;
					i++;
				} else if(lines[i].matches("(\\d{3})V(\\d{3})")) {
					// eine Windrichtungsveraenderung
					Pattern mustwindvar = Pattern.compile("(\\d{3})V(\\d{3})");
					Matcher mwvar = mustwindvar.matcher(lines[i]);
					mwvar.find();
					foreWindDirectionFrom = Integer.valueOf(mwvar.group(1));
					foreWindDirectionTo = Integer.valueOf(mwvar.group(2));
					i++;
				}
			}
			
			//visibility
			if(i < lines.length) {
				// Unlike the observed visibility, this token is consumed only when one of the
				// three forms matched.
				Pattern forevis = Pattern.compile("(\\d{4})");
				Matcher mforevis = forevis.matcher(lines[i]);
				if(mforevis.find()) {
					foreVisibilityPresent = true;
					foreVisibility = mforevis.group(1);
					foreVisibilityUnit = lengthUnits.M;
					i++;
				} else if(lines[i].equals("CAVOK")) {
					foreVisibilityPresent = true;
					foreCavok = true;
					i++;
				} else if(lines[i].endsWith("SM")) {
					foreVisibilityPresent = true;
					// in Statute Miles angegeben
					foreVisibilityUnit = lengthUnits.SM;
					if(lines[i].startsWith("M")) {
						foreVisibilityLessThan = true;
					}
					foreVisibility = lines[i].substring((foreVisibilityLessThan ? 1 : 0), lines[i].length()-2);
					i++;
				}
			}
			
			// runway visibility
			if(i < lines.length) {
				// Only ranges ending in FT match; a metre range such as "R28/1200" is not read
				// here.
				Pattern mforertwy = Pattern.compile("R(\\d{2})([R|L|C])?/(\\d{4})(V)?(\\d{4})?FT");
				Matcher mfrwy  = mforertwy.matcher(lines[i]);
				if(mfrwy.find()) {
					// Runway
					foreRwy = Integer.valueOf(mfrwy.group(1));
					foreApproachDirection = mfrwy.group(2);
					foreRwyVisibilityMin = Integer.valueOf(mfrwy.group(3));
					if(mfrwy.group(5) != null) {
						foreRwyVisibilityMax = Integer.valueOf(mfrwy.group(5));
					}
					i++;
				}
			}
			
			// Weather events
			weatherevent = true;
			Pattern foreprec = Pattern.compile("(\\+|-|VC)?(MI|BC|DR|BL|SH|TS|FZ|PR)?(DZ|RA|SN|SG|IC|PL|GR|GS|UP)?");
			Pattern foreobsc = Pattern.compile("(\\+|-|VC)?(MI|BC|DR|BL|SH|TS|FZ|PR)?(BR|FG|FU|VA|DU|SA|HZ)?");
			Pattern foreother = Pattern.compile("(\\+|-|VC)?(MI|BC|DR|BL|SH|TS|FZ|PR)?(PO|SQ|FC|SS|DS)?");
			// Uses the same per-token logic as the observed weather loop, and the loop also ends
			// at the end of the token array.
			while(weatherevent) {
				if(i < lines.length) {
					WeatherEvent we = new WeatherEvent();
					we.intensity = WeatherEvent.intensityUnits.NORMAL;
		
					// prec
					Matcher mprec = foreprec.matcher(lines[i]);
					if(mprec.find()) {
						weatherevent = false;
						for(int j = 1; j <= mprec.groupCount(); j++) {
							if(mprec.group(j) != null) {
								if(mprec.group(j).equals("-")) {
									we.intensity = WeatherEvent.intensityUnits.LIGHT;
								} else if(mprec.group(j).equals("+")) {
									we.intensity = WeatherEvent.intensityUnits.HEAVY;
								} else if(mprec.group(j).equals("VC")) {
									we.intensity = WeatherEvent.intensityUnits.VC;
								} else {
									for(int d = 0; d < WeatherEvent.descriptorTypes.values().length; d++) {
										if(mprec.group(j).equals(WeatherEvent.descriptorTypes.values()[d].toString())) {
											we.descriptor = WeatherEvent.descriptorTypes.values()[d];
										}
									}
									for(int p = 0; p < WeatherEvent.precipitationTypes.values().length; p++) {
										if(mprec.group(j).equals(WeatherEvent.precipitationTypes.values()[p].toString())) {
											we.precipitation = WeatherEvent.precipitationTypes.values()[p];
										}
									}
								}
		
								weatherevent = true;
							}
						}
					} else {
						weatherevent = false;
					}
		
					// obsc
					Matcher mobsc = foreobsc.matcher(lines[i]);
					if(mobsc.find()) {
						for(int j = 1; j <= mobsc.groupCount(); j++) {
							if(mobsc.group(j) != null) {
								if(mobsc.group(j).equals("-")) {
									we.intensity = WeatherEvent.intensityUnits.LIGHT;
								} else if(mobsc.group(j).equals("+")) {
									we.intensity = WeatherEvent.intensityUnits.HEAVY;
								} else if(mobsc.group(j).equals("VC")) {
									we.intensity = WeatherEvent.intensityUnits.VC;
								} else {
									for(int d = 0; d < WeatherEvent.descriptorTypes.values().length; d++) {
										if(mobsc.group(j).equals(WeatherEvent.descriptorTypes.values()[d].toString())) {
											we.descriptor = WeatherEvent.descriptorTypes.values()[d];
										}
									}
									for(int o = 0; o < WeatherEvent.obscurationTypes.values().length; o++) {
										if(mobsc.group(j).equals(WeatherEvent.obscurationTypes.values()[o].toString())) {
											we.obscuration = WeatherEvent.obscurationTypes.values()[o];
										}
									}
								}
		
								weatherevent = true;
							}
						}
					}
		
					// other
					Matcher mother = foreother.matcher(lines[i]);
					if(mother.find()) {
						for(int j = 1; j <= mother.groupCount(); j++) {
							if(mother.group(j) != null) {
								if(mother.group(j).equals("-")) {
									we.intensity = WeatherEvent.intensityUnits.LIGHT;
								} else if(mother.group(j).equals("+")) {
									we.intensity = WeatherEvent.intensityUnits.HEAVY;
								} else if(mother.group(j).equals("VC")) {
									we.intensity = WeatherEvent.intensityUnits.VC;
								} else {
									for(int d = 0; d < WeatherEvent.descriptorTypes.values().length; d++) {
										if(mother.group(j).equals(WeatherEvent.descriptorTypes.values()[d].toString())) {
											we.descriptor = WeatherEvent.descriptorTypes.values()[d];
										}
									}
									for(int o = 0; o < WeatherEvent.otherTypes.values().length; o++) {
										if(mother.group(j).equals(WeatherEvent.otherTypes.values()[o].toString())) {
											we.other = WeatherEvent.otherTypes.values()[o];
										}
									}
								}
		
								weatherevent = true;
							}
						}
					}
					
					if(weatherevent) {
						i++;
						foreWeather.add(we);
					}
				} else {
					weatherevent = false;
				}
			}
			
			// sky condition
			skycondition = true;
			// Unlike the observed sky section, NCD and a bare NSC token are not recognised here.
			Pattern foremustclear = Pattern.compile("(SKC|CLR)");
			Pattern foremustvertical = Pattern.compile("(VV)(\\d{3})");
			Pattern foremustcloud = Pattern.compile("(FEW|SCT|BKN|OVC|NSC)(\\d{3})(TCU|CB)?");
			while(skycondition) {
				if(i < lines.length) {
					SkyCondition sc = new SkyCondition();
					
					Matcher sm;
					
					// Clear
					sm = foremustclear.matcher(lines[i]);
					if(sm.find()) {
						skycondition = false;
						for(int j = 1; j <= sm.groupCount(); j++) {
							if(sm.group(j) != null) {
								sc.clear = true;
								skycondition = true;
							}
						}
					} else {
						skycondition = false;
					}
					
					// Vertical visibility
					sm = foremustvertical.matcher(lines[i]);
					if(sm.find() && sm.group(1) != null) {
						sc.height = Integer.valueOf(sm.group(2)) * 100;
						sc.condition = SkyCondition.conditions.VV;
						skycondition = true;
					}
					
					// Clouds
					sm = foremustcloud.matcher(lines[i]);
					if(sm.find()) {
						if(sm.group(1) != null) {
							sc.height = Integer.valueOf(sm.group(2)) * 100;
							for(int c = 0; c < SkyCondition.conditions.values().length; c++) {
								if(sm.group(1).equals(SkyCondition.conditions.values()[c].toString())) {
									sc.condition = SkyCondition.conditions.values()[c];
								}
							}
							skycondition = true;
						}
						if(sm.group(3) != null) {
							for(int c = 0; c < SkyCondition.clouds.values().length; c++) {
								if(sm.group(3).equals(SkyCondition.clouds.values()[c].toString())) {
									sc.cloud = SkyCondition.clouds.values()[c];
								}
							}
						}
					}
					
					if(skycondition) {
						i++;
						foreSkyCondition.add(sc);
					}
				} else {
					skycondition = false;
				}
			}
		}

		/*****************************************
		 * 
		 * No significant change
		 * 
		 *****************************************/
		if(i < lines.length && lines[i].contains("NOSIG")) {
			// Checked only at the current token: right after the altimeter, where the remarks
			// stopped, or after the last token the change group consumed. contains() also accepts
			// text around NOSIG.
			nosig = true;
		}
		
	}
	
	/**
	 * Builds the readable report from the parsed fields, so parse() must have run first. Labels
	 * come from the Context's string resources, and the station name comes from the row the
	 * aerodrome cursor is on when it is read.
	 */
	public String metarToString(Context context) {
		// The pattern comes from resources; the zone is set to UTC below so the report time prints
		// in UTC as labelled.
		SimpleDateFormat formatter = new SimpleDateFormat(context.getString(R.string.dateTimeFormat));
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		PrintStream ps = new PrintStream(baos);
		
		Date now = new Date();
		Cursor aerodrome = MainActivity.dbHelper.getAerodrome(station);
		formatter.setTimeZone(TimeZone.getTimeZone("UTC"));

		// These lookup tables are keyed by enum constant names, so values produced by toString()
		// find their label. HashMap.get on a missing key yields null, which prints as "null".
		Map<String, String> intensity = new HashMap<String, String>();
		Map<String, String> descriptor = new HashMap<String, String>();
		Map<String, String> precipitation = new HashMap<String, String>();
		Map<String, String> obscuration = new HashMap<String, String>();
		Map<String, String> other = new HashMap<String, String>();
        Map<String, String> condition = new HashMap<String, String>();
        Map<String, String> cloud = new HashMap<String, String>();
        Map<String, String> changes = new HashMap<String, String>();
        Map<String, String> units = new HashMap<String, String>();
        
        intensity.put("NORMAL", context.getString(R.string.intensity_NORMAL));
        intensity.put("LIGHT", context.getString(R.string.intensity_LIGHT));
        intensity.put("HEAVY", context.getString(R.string.intensity_HEAVY));
        intensity.put("VC", context.getString(R.string.intensity_VC));
        
        descriptor.put("MI", context.getString(R.string.descriptor_MI));
        descriptor.put("BC", context.getString(R.string.descriptor_BC));
        descriptor.put("DR", context.getString(R.string.descriptor_DR));
        descriptor.put("BL", context.getString(R.string.descriptor_BL));
        descriptor.put("SH", context.getString(R.string.descriptor_SH));
        descriptor.put("TS", context.getString(R.string.descriptor_TS));
        descriptor.put("FZ", context.getString(R.string.descriptor_FZ));
        descriptor.put("PR", context.getString(R.string.descriptor_PR));
        
        precipitation.put("DZ", context.getString(R.string.precipitation_DZ));
        precipitation.put("RA", context.getString(R.string.precipitation_RA));
        precipitation.put("SN", context.getString(R.string.precipitation_SN));
        precipitation.put("SG", context.getString(R.string.precipitation_SG));
        precipitation.put("IC", context.getString(R.string.precipitation_IC));
        precipitation.put("PL", context.getString(R.string.precipitation_PL));
        precipitation.put("GR", context.getString(R.string.precipitation_GR));
        precipitation.put("GS", context.getString(R.string.precipitation_GS));
        precipitation.put("UP", context.getString(R.string.precipitation_UP));
        
        obscuration.put("BR", context.getString(R.string.obscuration_BR));
        obscuration.put("FG", context.getString(R.string.obscuration_FG));
        obscuration.put("FU", context.getString(R.string.obscuration_FU));
        obscuration.put("VA", context.getString(R.string.obscuration_VA));
        obscuration.put("DU", context.getString(R.string.obscuration_DU));
        obscuration.put("SA", context.getString(R.string.obscuration_SA));
        obscuration.put("HZ", context.getString(R.string.obscuration_HZ));
        
        other.put("PO", context.getString(R.string.other_PO));
        other.put("SQ", context.getString(R.string.other_SQ));
        other.put("FC", context.getString(R.string.other_FC));
        other.put("SS", context.getString(R.string.other_SS));
        other.put("DS", context.getString(R.string.other_DS));
       
        condition.put("FEW", context.getString(R.string.condition_FEW));
        condition.put("SCT", context.getString(R.string.condition_SCT));
        condition.put("BKN", context.getString(R.string.condition_BKN));
        condition.put("OVC", context.getString(R.string.condition_OVC));
        condition.put("NSC", context.getString(R.string.condition_NSC));
        condition.put("VV", context.getString(R.string.condition_VV));
        
        cloud.put("CB", context.getString(R.string.cloud_CB));
        cloud.put("TCU", context.getString(R.string.cloud_TCU));
        
        changes.put("TEMPO", context.getString(R.string.changes_TEMPO));
        changes.put("BECMG", context.getString(R.string.changes_BECMG));
        changes.put("PROB30", context.getString(R.string.changes_PROB30));
        changes.put("PROB40", context.getString(R.string.changes_PROB40));
        
        units.put("KT", context.getString(R.string.metar_KT));
        units.put("KMH", context.getString(R.string.metar_KMH));
        units.put("MPS", context.getString(R.string.metar_MPS));

        Logger.debug("Now: ["+now.getTime()+"]");
        Logger.debug("REP: ["+reportTime.getTime().getTime()+"]");
        
        // Whole minutes between now and the report, truncated, so 150 seconds gives 2. The value
        // is negative for a report time up to a day ahead, which parse() keeps in the current
        // month.
        long minutesAgo = (now.getTime() - reportTime.getTime().getTime() ) / 60000;
        
        Logger.debug("Diff: ["+minutesAgo+"]");
        
        // The cursor is closed as soon as the name has been read.
        ps.println(context.getString(R.string.metar_STATION)+" "+station+" ("+aerodrome.getString(aerodrome.getColumnIndex("name"))+")");
        aerodrome.close();
		ps.println(context.getString(R.string.metar_REPORTTIME)+" "+formatter.format(reportTime.getTime())+" UTC");
		ps.println(String.format(context.getString(R.string.metar_MINUTESAGO), minutesAgo));
		
		if(modifier != messageModifiers.NONE) {
			if(modifier == messageModifiers.AUTO) {
				ps.println(context.getString(R.string.metar_AUTO));
			} else if(modifier == messageModifiers.COR) {
				ps.println(context.getString(R.string.metar_COR));
			}
		}
		
		if(calm) {
			ps.println(context.getString(R.string.metar_CALM));
		} else {
			// Variable wind is labelled with the unit of its token.
			if(windSpeedVariable != 0) {
				ps.println(context.getString(R.string.metar_WINDVARIABLE)+" "+windSpeedVariable+" "+units.get(windSpeedUnit.toString()));
			} else {
				// Gust and direction range are alternatives here: when a gust is present, the
				// variable range is not printed.
				ps.print(context.getString(R.string.metar_WIND)+" "+windDirection+"° "+windSpeed+" "+units.get(windSpeedUnit.toString()));
				if(windGust != 0) {
					ps.println(" "+context.getString(R.string.metar_GUST)+" "+windGust+" "+units.get(windSpeedUnit.toString()));
				} else {
					if(windDirectionFrom != 0) {
						ps.println(", "+context.getString(R.string.metar_VARIABLE)+": "+windDirectionFrom+"° - "+windDirectionTo+"°");
					} else {
						ps.println();
					}
				}
			}
		}
		
		if(cavok) {
			ps.println(context.getString(R.string.metar_SIGHT)+" CAVOK");
		} else {
			if(visibility != null) {
				// "9999" in metres is printed with the 10 km or more label. Other values print
				// with the unit constant's name, M or SM.
				if(visibility.equals("9999") && visibilityUnit == lengthUnits.M) {
					ps.println(context.getString(R.string.metar_SIGHT)+" "+context.getString(R.string.metar_10KMMORE));
				} else {
					ps.println(context.getString(R.string.metar_SIGHT)+" "+visibility+" "+visibilityUnit);
				}
			}
		}
		
		if(rwy != 0) {
			// A max of 0 means a single value, and the unit follows the FT flag set by parse().
			if(rwyVisibilityMax != 0) {
				ps.print(context.getString(R.string.metar_RWYSIGHT)+" "+rwy+": "+context.getString(R.string.metar_VARIABLE)+" "+rwyVisibilityMin+" - "+rwyVisibilityMax+(rwyVisibilityFeet ? " ft" : " m"));
			} else {
				ps.print(context.getString(R.string.metar_RWYSIGHT)+" "+rwy+": "+rwyVisibilityMin+(rwyVisibilityFeet ? " ft" : " m"));
			}
			if(approachDirection != null) {
				ps.println(" ("+context.getString(R.string.metar_APPROACH)+" "+approachDirection+")");
			} else {
				ps.println();
			}
		}
		
		if(!weather.isEmpty()) {
			ps.println(context.getString(R.string.metar_WEATHER));
			ListIterator<WeatherEvent> weatherList = weather.listIterator();
			while(weatherList.hasNext()) {
				WeatherEvent we = weatherList.next();
				
				ps.print(" - ");
				
				// The main label is chosen in this order: descriptor only, precipitation,
				// obscuration, other. Parentheses then list a non-NORMAL intensity and the
				// descriptor, separated by a comma. "-SHRA" prints the RA label followed by the
				// LIGHT and SH labels in parentheses. An event that has only an intensity prints
				// just the dash.
				if(we.precipitation == null && we.obscuration == null && we.other == null && we.descriptor != null) {
					ps.print(descriptor.get(we.descriptor.toString()));
					if(we.intensity != null && we.intensity != WeatherEvent.intensityUnits.NORMAL) {
						ps.print(" ("+intensity.get(we.intensity.toString())+")");
					}
				} else if(we.precipitation != null) {
					ps.print(precipitation.get(we.precipitation.toString()));
					if((we.intensity != null && we.intensity != WeatherEvent.intensityUnits.NORMAL) || we.descriptor != null) {
						ps.print(" (");
						if(we.intensity != null && we.intensity != WeatherEvent.intensityUnits.NORMAL) {
							ps.print(intensity.get(we.intensity.toString()));
						}
						if(we.intensity != null && we.intensity != WeatherEvent.intensityUnits.NORMAL && we.descriptor != null) {
							ps.print(", ");
						}
						if(we.descriptor != null) {
							ps.print(descriptor.get(we.descriptor.toString()));
						}
						ps.print(")");
					}
				} else if(we.obscuration != null) {
					ps.print(obscuration.get(we.obscuration.toString()));
					if((we.intensity != null && we.intensity != WeatherEvent.intensityUnits.NORMAL) || we.descriptor != null) {
						ps.print(" (");
						if(we.intensity != null && we.intensity != WeatherEvent.intensityUnits.NORMAL) {
							ps.print(intensity.get(we.intensity.toString()));
						}
						if(we.intensity != null && we.intensity != WeatherEvent.intensityUnits.NORMAL && we.descriptor != null) {
							ps.print(", ");
						}
						if(we.descriptor != null) {
							ps.print(descriptor.get(we.descriptor.toString()));
						}
						ps.print(")");
					}
				} else if(we.other != null) {
					ps.print(other.get(we.other.toString()));
					if((we.intensity != null && we.intensity != WeatherEvent.intensityUnits.NORMAL) || we.descriptor != null) {
						ps.print(" (");
						if(we.intensity != null && we.intensity != WeatherEvent.intensityUnits.NORMAL) {
							ps.print(intensity.get(we.intensity.toString()));
						}
						if(we.intensity != null && we.intensity != WeatherEvent.intensityUnits.NORMAL && we.descriptor != null) {
							ps.print(", ");
						}
						if(we.descriptor != null) {
							ps.print(descriptor.get(we.descriptor.toString()));
						}
						ps.print(")");
					}
				}

				ps.println();
			}
		}
		
		if(!skyCondition.isEmpty()) {
			ps.println(context.getString(R.string.metar_SKYCONDITION));
			ListIterator<SkyCondition> scList = skyCondition.listIterator();
			while(scList.hasNext()) {
				SkyCondition sc = scList.next();
				
				// Clear entries print one fixed label. Other entries print the condition label,
				// the height in feet when non-zero, and the cloud type label in parentheses.
				if(sc.clear) {
					ps.print(" - "+context.getString(R.string.metar_SKYCLEAR));
				} else {
					ps.print(" - "+condition.get(sc.condition.toString()));
					if(sc.height != 0) {
						ps.print(" in "+sc.height+" ft");
					}
					if(sc.cloud != null) {
						ps.print(" ("+cloud.get(sc.cloud.toString())+")");
					}
				}
				
				ps.println();
			}
		}
		
		// Printed unconditionally, so the -1 start values show when no temperature group was
		// parsed.
		ps.println(context.getString(R.string.metar_TEMPERATURE)+" "+temperatur+"° - "+context.getString(R.string.metar_DEWPOINT)+" "+dewPoint+"°");
		
		// Nothing is printed when no altimeter group was parsed, since the unit then stays null.
		if(altimeterUnit == altimeterUnits.A) {
			ps.println(context.getString(R.string.metar_ALTIMETER)+" "+altimeter+" InHg");
		} else if(altimeterUnit == altimeterUnits.Q) {
			ps.println("QNH: "+altimeter+" hPa");
		}
		
		if(nosig) {
			ps.println(context.getString(R.string.metar_NOSIG));
		}
		
		if(stationType == stationTypes.AO1) {
			ps.println(context.getString(R.string.metar_STATIONAO1));
		}
		
		if(stationType == stationTypes.AO2) {
			ps.println(context.getString(R.string.metar_STATIONAO2));
		}
		
		if(peakWind != null) {
			// Only the minutes are zero-padded, so hour 9 and minute 5 print as 9:05.
			ps.println(context.getString(R.string.metar_WINDPEAK)+" "+peakWind.direction+" - "+peakWind.speed+" kt ("+peakWind.hour+":"+String.format("%02d", peakWind.minutes)+")");
		}
		
		if(windShift != null) {
			// The frontal label is appended directly after the minutes, with no separator added
			// here.
			ps.println(context.getString(R.string.metar_WINDSHIFT)+" "+windShift.hour+":"+String.format("%02d", windShift.minutes)+(windShift.frontalPassage ? context.getString(R.string.metar_FRONTAL) : ""));
		}
		
		if(changeType != null) {
			ps.print(changes.get(changeType.toString()));
			// The period prints as whole hours, e.g. 12:00 - 18:00 UTC for "1218".
			if(hasProbTime) {
				ps.println(" - "+context.getString(R.string.metar_TIME)+" "+probStart+":00 - "+probEnd+":00 UTC");
			} else {
				ps.println();
			}
			if(foreWindPresent) {
				// foreCalm shows only under foreWindPresent, which a calm "00000KT" sets because
				// the wind pattern also matches it.
				if(foreCalm) {
					ps.println("  - "+context.getString(R.string.metar_CALM));
				} else {
					if(foreWindSpeedVariable != 0) {
						ps.println(" - "+context.getString(R.string.metar_WINDVARIABLE)+" "+foreWindSpeedVariable+" kt");
					} else {
						ps.print("  - "+context.getString(R.string.metar_WIND)+" "+foreWindDirection+"° "+foreWindSpeed+units.get(foreWindSpeedUnit.toString()));
						if(foreWindGust != 0) {
							ps.println(" "+context.getString(R.string.metar_GUST)+" "+foreWindGust+units.get(foreWindSpeedUnit.toString()));
						} else {
							if(foreWindDirectionFrom != 0) {
								ps.println(", "+context.getString(R.string.metar_VARIABLE)+": "+foreWindDirectionFrom+"° - "+foreWindDirectionTo+"°");
							} else {
								ps.println();
							}
						}
					}
				}
			}
			// The runway line is nested in this block, so a forecast runway range shows only when
			// a forecast visibility was also found. It prints in feet, matching the FT-only
			// pattern in parse().
			if(foreVisibilityPresent) {
				if(foreCavok) {
					ps.println(" - "+context.getString(R.string.metar_SIGHT)+" CAVOK");
				} else {
					if(foreVisibility != null) {
						if(foreVisibility.equals("9999") && foreVisibilityUnit == lengthUnits.M) {
							ps.println(" - "+context.getString(R.string.metar_SIGHT)+" "+context.getString(R.string.metar_10KMMORE));
						} else {
							ps.println(" - "+context.getString(R.string.metar_SIGHT)+" "+foreVisibility+" "+foreVisibilityUnit);
						}
					}
				}

				if(foreRwy != 0) {
					if(foreRwyVisibilityMax != 0) {
						ps.print(" - "+context.getString(R.string.metar_RWYSIGHT)+" "+foreRwy+": "+context.getString(R.string.metar_VARIABLE)+" "+foreRwyVisibilityMin+" - "+foreRwyVisibilityMax+" ft");
					} else {
						ps.print(" - "+context.getString(R.string.metar_RWYSIGHT)+" "+foreRwy+": "+foreRwyVisibilityMin+" ft");
					}
					if(foreApproachDirection != null) {
						ps.println(" ("+context.getString(R.string.metar_APPROACH)+" "+foreApproachDirection+")");
					} else {
						ps.println();
					}
				}
			}
			// Same layout as the observed weather list, indented under the change heading.
			if(!foreWeather.isEmpty()) {
				ps.println(" - "+context.getString(R.string.metar_WEATHER));
				ListIterator<WeatherEvent> weatherList = foreWeather.listIterator();
				while(weatherList.hasNext()) {
					WeatherEvent we = weatherList.next();
					
					ps.print("    - ");
					
					if(we.precipitation == null && we.obscuration == null && we.other == null && we.descriptor != null) {
						ps.print(descriptor.get(we.descriptor.toString()));
						if(we.intensity != null && we.intensity != WeatherEvent.intensityUnits.NORMAL) {
							ps.print(" ("+intensity.get(we.intensity.toString())+")");
						}
					} else if(we.precipitation != null) {
						ps.print(precipitation.get(we.precipitation.toString()));
						if((we.intensity != null && we.intensity != WeatherEvent.intensityUnits.NORMAL) || we.descriptor != null) {
							ps.print(" (");
							if(we.intensity != null && we.intensity != WeatherEvent.intensityUnits.NORMAL) {
								ps.print(intensity.get(we.intensity.toString()));
							}
							if(we.intensity != null && we.intensity != WeatherEvent.intensityUnits.NORMAL && we.descriptor != null) {
								ps.print(", ");
							}
							if(we.descriptor != null) {
								ps.print(descriptor.get(we.descriptor.toString()));
							}
							ps.print(")");
						}
					} else if(we.obscuration != null) {
						ps.print(obscuration.get(we.obscuration.toString()));
						if((we.intensity != null && we.intensity != WeatherEvent.intensityUnits.NORMAL) || we.descriptor != null) {
							ps.print(" (");
							if(we.intensity != null && we.intensity != WeatherEvent.intensityUnits.NORMAL) {
								ps.print(intensity.get(we.intensity.toString()));
							}
							if(we.intensity != null && we.intensity != WeatherEvent.intensityUnits.NORMAL && we.descriptor != null) {
								ps.print(", ");
							}
							if(we.descriptor != null) {
								ps.print(descriptor.get(we.descriptor.toString()));
							}
							ps.print(")");
						}
					} else if(we.other != null) {
						ps.print(other.get(we.other.toString()));
						if((we.intensity != null && we.intensity != WeatherEvent.intensityUnits.NORMAL) || we.descriptor != null) {
							ps.print(" (");
							if(we.intensity != null && we.intensity != WeatherEvent.intensityUnits.NORMAL) {
								ps.print(intensity.get(we.intensity.toString()));
							}
							if(we.intensity != null && we.intensity != WeatherEvent.intensityUnits.NORMAL && we.descriptor != null) {
								ps.print(", ");
							}
							if(we.descriptor != null) {
								ps.print(descriptor.get(we.descriptor.toString()));
							}
							ps.print(")");
						}
					}

					ps.println();
				}
			}
			// Same layout as the observed sky list, indented under the change heading.
			if(!foreSkyCondition.isEmpty()) {
				ps.println(" - "+context.getString(R.string.metar_SKYCONDITION));
				ListIterator<SkyCondition> scList = foreSkyCondition.listIterator();
				while(scList.hasNext()) {
					SkyCondition sc = scList.next();
					
					if(sc.clear) {
						ps.print("    - "+context.getString(R.string.metar_SKYCLEAR));
					} else {
						ps.print("   - "+condition.get(sc.condition.toString()));
						if(sc.height != 0) {
							ps.print(" in "+sc.height+" ft");
						}
						if(sc.cloud != null) {
							ps.print(" ("+cloud.get(sc.cloud.toString())+")");
						}
					}
					
					ps.println();
				}
			}
		}
		
		// The PrintStream and toString() both use the platform default charset, so labels with
		// characters such as the degree sign come out as written.
		return baos.toString();
	}

}
