package de.ralvavo.metar;

/**
 * Class to store PEAK WIND GROUP INFORMATION In Metar/TAF
 *
 */
public class PeakWind {
	/**
	 * Hour PEAK WIND occured
	 */
	public int hour;
	/**
	 * Minutes PEAK WIND occured
	 */
	public int minutes;
	/**
	 * Direction of PEAK WIND
	 */
	public int direction;
	/**
	 * Speed of PEAK WIND
	 */
	public int speed;
}
