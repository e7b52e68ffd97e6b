/*
 * Stand-in for OsmAnd's net.osmand.SunriseSunset, which no package registry serves. It holds only
 * the members that the app calls and hands the computation on to the served
 * com.luckycatlabs:SunriseSunsetCalculator.
 */
package net.osmand;

import com.luckycatlabs.sunrisesunset.Zenith;
import com.luckycatlabs.sunrisesunset.calculator.SolarEventCalculator;
import com.luckycatlabs.sunrisesunset.dto.Location;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class SunriseSunset {

	private final Date sunrise;
	private final Date sunset;

	/**
	 * Sunrise and sunset at the official zenith (90.8333 degrees).
	 */
	public SunriseSunset(double lat, double lng, Date date, TimeZone tz) {
		this(lat, lng, date, tz, Zenith.OFFICIAL.degrees().doubleValue());
	}

	/**
	 * Sunrise and sunset for the given zenith in degrees, e.g. 96.0 for civil twilight.
	 */
	public SunriseSunset(double lat, double lng, Date date, TimeZone tz, double zenith) {
		SolarEventCalculator calculator = new SolarEventCalculator(new Location(lat, lng), tz);
		Calendar day = Calendar.getInstance(tz);
		day.setTime(date);
		sunrise = toDate(calculator.computeSunriseCalendar(new Zenith(zenith), day));
		sunset = toDate(calculator.computeSunsetCalendar(new Zenith(zenith), day));
	}

	private static Date toDate(Calendar c) {
		return c == null ? null : c.getTime();
	}

	public Date getSunrise() {
		return sunrise;
	}

	public Date getSunset() {
		return sunset;
	}
}
