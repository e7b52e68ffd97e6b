package de.ralvavo.metar;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * Class to store one CHANGE GROUP in Forecast
 * 
 */
public class TAFChangeEvent {
	/**
	 * Possible change group types
	 * 
	 */
	public enum changeTypes {
		/**
		 * FROM XXXX changegroup
		 */
		FM,
		/**
		 * TEMPORARY changegroup
		 */
		TEMPO,
		/**
		 * BECOMING changegroup
		 */
		BECMG
	}

	/**
	 * Probabilty of the change
	 *
	 */
	public enum probs {
		/**
		 * PROBABILITY 30%
		 */
		PROB30,
		/**
		 * PROBABILITY 40%
		 */
		PROB40
	}

	/**
	 * changeType, prob, times and groups are null until set. A null prob means no probability was
	 * given.
	 */
	public changeTypes changeType = null;
	public probs prob = null;
	public Calendar end = null;
	public Calendar start = null;
	public Sight sight = null;
	public Wind wind = null;
	/**
	 * TEMPERATURE ONLY IN TAF_30/TAF_24
	 */
	public Temperature min = null;
	/**
	 * TEMPERATURE ONLY IN TAF_30/TAF_24
	 */
	public Temperature max = null;
	/**
	 * These lists start empty, never null, so callers can iterate them without a null check.
	 */
	public ArrayList<WeatherEvent> weather = new ArrayList<WeatherEvent>();
	public ArrayList<SkyCondition> skyCondition = new ArrayList<SkyCondition>();
	public boolean nsw = false;
}
