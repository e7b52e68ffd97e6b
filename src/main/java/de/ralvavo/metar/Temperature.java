package de.ralvavo.metar;

import java.util.Calendar;

/**
 * Class to store temperature ONLY IN TAF_30/TAF_24
 *
 */
public class Temperature {
	/**
	 * degrees is an int, so only whole degrees are kept.
	 */
	public Calendar time;
	public int degrees;
}
