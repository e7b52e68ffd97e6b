package de.ralvavo.metar;

/**
 * Class to store information about visibility in Metar/TAF
 *
 */
public class Sight {
	/**
	 * Is true, if CAVOK is reportet. A lot of data is filtered, if we found
	 * CAVOK
	 */
	public boolean cavok = false;
	/**
	 * Visibility in the given unit
	 */
	public String visibility = null;
	/**
	 * Unit of visibility
	 */
	public MetarParser.lengthUnits visibilityUnit = null;
	/**
	 * Is true, if visibility value is MINIMUM value and not exact or
	 * approxximate value
	 */
	public boolean visibilityLessThan = false;
}
