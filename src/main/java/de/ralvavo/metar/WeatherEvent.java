package de.ralvavo.metar;

/**
 * Class to store Presence or in VICINITY weather phenomena
 * 
 */
public class WeatherEvent {
	/**
	 * Description
	 */
	public descriptorTypes descriptor;

	/**
	 * Type of precipitation
	 */
	public precipitationTypes precipitation;

	/**
	 * Type of metereological obscuration
	 */
	public obscurationTypes obscuration;

	/**
	 * Type of metereological "other" phenomena
	 */
	public otherTypes other;

	/**
	 * Intensity prefix
	 */
	public intensityUnits intensity;

	/**
	 * Intensity prefix
	 *
	 */
	public enum intensityUnits {
		/**
		 * VC is an intensity value, so one event cannot hold both vicinity and light or heavy.
		 */
		NORMAL, LIGHT, HEAVY, VC
	}

	/**
	 * Description Parts (can be mixed)
	 *
	 */
	public enum descriptorTypes {
		/**
		 * Shallow
		 */
		MI,
		/**
		 * Patches
		 */
		BC,
		/**
		 * Drifting
		 */
		DR,
		/**
		 * Blowing
		 */
		BL,
		/**
		 * Showers
		 */
		SH,
		/**
		 * Thunderstorm
		 */
		TS,
		/**
		 * Freezing
		 */
		FZ,
		/**
		 * Partial
		 */
		PR
	}

	/**
	 * Weather phenomena.
	 *
	 */
	public enum precipitationTypes {
		/**
		 * Drizzle
		 */
		DZ,
		/**
		 * Rain
		 */
		RA,
		/**
		 * Snow
		 */
		SN,
		/**
		 * Snow grains
		 */
		SG,
		/**
		 * Ice crystals
		 */
		IC,
		/**
		 * Ice pellets
		 */
		PL,
		/**
		 * Hail
		 */
		GR,
		/**
		 * Small Hail and/or snow pellets
		 */
		GS,
		/**
		 * Unknown precipitation
		 */
		UP
	}

	/**
	 * Weather phenomena.
	 *
	 */
	public enum obscurationTypes {
		/**
		 * Mist
		 */
		BR,
		/**
		 * Fog
		 */
		FG,
		/**
		 * Smoke
		 */
		FU,
		/**
		 * Volcanic Ash
		 */
		VA,
		/**
		 * Widespread Dust
		 */
		DU,
		/**
		 * Sand
		 */
		SA,
		/**
		 * Haze
		 */
		HZ
	}

	/**
	 * Weather phenomena.
	 *
	 */
	public enum otherTypes {
		/**
		 * Well-developed dust/sand whirl(s)
		 */
		PO,
		/**
		 * Squalls
		 */
		SQ,
		/**
		 * Funnel cloud(s)
		 */
		FC,
		/**
		 * Sandstorm/Dust storm
		 */
		SS,
		/**
		 * Duststorm
		 */
		DS
	}
}
