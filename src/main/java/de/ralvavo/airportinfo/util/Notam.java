package de.ralvavo.airportinfo.util;

import java.io.Serializable;

public class Notam implements Serializable {
	/**
	 * Keep this value unless the fields change incompatibly, because stored serialized copies
	 * depend on it.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Title of the NOTAM
	 */
	public String title;

	/**
	 * Description of the NOTAM
	 */
	public String description;

}
