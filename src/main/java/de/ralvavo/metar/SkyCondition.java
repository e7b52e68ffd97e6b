package de.ralvavo.metar;

/**
 * Class to save Sky-CONDITION INFORMATION in Metar/TAF
 *
 */
public class SkyCondition {
	public boolean clear;
	public int height;
	/**
	 * Only TCU and CB can be stored; any other cloud type has no value here.
	 */
	public clouds cloud;
	public conditions condition;
	
	/**
	 * Condition types for sky condition in METAR
	 *
	 */
	public enum conditions {
		/**
		 * FEW
		 */
		FEW,
		/**
		 * SCATTERED
		 */
		SCT,
		/**
		 * BROKEN
		 */
		BKN,
		/**
		 * OVERCAST
		 */
		OVC,
		/**
		 * NO significant clourds
		 */
		NSC,
		/**
		 * VERTICAL VISIBILITY
		 */
		VV
	}
	
	/**
	 * Cloud types
	 *
	 */
	public enum clouds {
		/**
		 * Towering Cumulus	
		 */
		TCU,
		/**
		 * CUMULONIMBUS	
		 */
		CB
	}
}
