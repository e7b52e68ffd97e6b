package de.ralvavo.metar;

/**
 * Class to store WINDSHIFT GROUP INFORMATION in METAR
 *
 */
public class WindShift {
	/**
	 * Hour WINDSHIFT occured
	 */
	public int hour;
	/**
	 * Minutes WINDSHIFT occured
	 */
	public int minutes;
	/**
	 * true = WSFRONTALPASS, false = WS
	 */
	public boolean frontalPassage;
}
