package de.ralvavo.airportinfo;

import android.content.ContentValues;
import android.content.Context;

import de.ralvavo.airportinfo.util.DataBaseHelper;
import de.ralvavo.metar.MetarParser;
import de.ralvavo.metar.TAFParser;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

/** Decodes reports as WeatherActivity does: parse(), then metarToString() or tafToString(). */
abstract class DecoderTestBase {

	Context context;

	/** metarToString names the station from the database, so the stations used here are in it. */
	@Before
	public void stations() {
		context = RuntimeEnvironment.getApplication();
		MainActivity.dbHelper = new DataBaseHelper(context);
		MainActivity.dbHelper.createDataBase();
		for (String[] a : new String[][] {{"EDDF", "Frankfurt/Main"}, {"EDDM", "Muenchen"}, {"KDEN", "Denver Intl"}, {"UUEE", "Sheremetyevo"}}) {
			ContentValues v = new ContentValues();
			v.put("ICAO", a[0]);
			v.put("name", a[1]);
			MainActivity.dbHelper.getWritableDatabase().insert("aerodrome", null, v);
		}
	}

	/** Each line stands whole in the decoded text. */
	static void has(String decoded, String... lines) {
		for (String line : lines) org.junit.Assert.assertTrue(decoded, decoded.contains(line + "\n"));
	}

	String metar(String report) {
		MetarParser parser = new MetarParser(report);
		parser.parse();
		return parser.metarToString(context);
	}

	String taf(String report) {
		TAFParser parser = new TAFParser(report);
		parser.parse();
		return parser.tafToString(context);
	}
}
