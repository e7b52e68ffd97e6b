package de.ralvavo.airportinfo.util;

import java.util.Date;

/**
 * Structure for storing the start and end time of a flight
 *
 */
public class FlightInfo {
	/**
	 * Filled by DataBaseHelper.getFlightInfo. start and end stay null if parsing fails.
	 */
	public String flight;
	public Date start;
	public Date end;
}
