package de.ralvavo.metar;

/**
 * Class to store information about wind in Metar/TAF
 *
 */
public class Wind {
	/**
	 * Direction of wind in degree
	 * 
	 */
	public int windDirection = 0;
	/**
	 * A default of 0 cannot be told apart from a reported 0. windSpeedUnit stays null until it is
	 * set.
	 */
	public int windSpeed = 0;
	public int windGust = 0;
	public int windSpeedVariable = 0;
	public int windDirectionFrom = 0;
	public int windDirectionTo = 0;
	public MetarParser.speedUnits windSpeedUnit = null;
	public boolean calm = false;
}
