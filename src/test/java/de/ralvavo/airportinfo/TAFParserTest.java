/*
 * Feeds TAF strings through DecoderTestBase's taf helper and checks the decoded text: report
 * header, modifiers, validity, wind and visibility forms, change and probability groups, and
 * temperature extremes. Dates are matched by regex with month and year left open, since a TAF
 * gives only day and hour.
 */
package de.ralvavo.airportinfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;

/** de.ralvavo.metar.TAFParser, as the weather screen calls it. */
@RunWith(RobolectricTestRunner.class)
public class TAFParserTest extends DecoderTestBase {

	@Test
	public void decodesAForecast() {
		String d = taf("TAF EDDF 121100Z 1212/1318 27015KT 9999 SCT030 TEMPO 1214/1218 -SHRA BKN020CB");
		// The day 12 comes from the issue time 121100Z.
		assertTrue(d.startsWith("Report time: 12."));
		assertTrue(d.contains("\nValid: 12."));
		// has checks that each fragment occurs; lines under a change group are indented four
		// spaces, list entries five.
		has(d, "Wind 270° 15 kt", "Visibility: 10 km or more", " - scattered in 3000 ft", "Changes:",
				"     - rain (light, showers)", "     - broken in 2000 ft (cumulonimbus)");
		// TEMPO 1214/1218 becomes day 12 from 14:00 to 18:00.
		assertTrue(d.matches("(?s).*\n - Temporarily 12\\.\\d\\d\\.\\d{4} 14:00 - 12\\.\\d\\d\\.\\d{4} 18:00\n.*"));
	}

	@Test
	public void modifiersAndValidity() {
		String d = taf("TAF AMD EDDF 121100Z 1212/1318 27015KT 9999 SCT030");
		has(d, "Amended forecast");
		// 1212/1318 spans day 12 12:00 to day 13 18:00 UTC.
		assertTrue(d.matches("(?s).*\nValid: 12\\.\\d\\d\\.\\d{4} 12:00 - 13\\.\\d\\d\\.\\d{4} 18:00 UTC\n.*"));
		// COR is still found after the issue time, and 00000KT is shown as calm.
		has(taf("TAF EDDM 121100Z COR 1212/1318 00000KT CAVOK"), "Corrected forecast", "Wind calm", "Visibility: CAVOK");
		has(taf("TAF EDDF 121100Z NIL"), "No forecast");
		has(taf("TAF AMD EDDF 121200Z 1212/1318 CNL"), "Forecast cancelled");
	}

	@Test
	public void windAndVisibilityForms() {
		// Covers MPS, KMH with gusts, a 210V250 variable sector, NSW and M1/4SM, which is shown as
		// 1/4 SM.
		String d = taf("TAF EDDF 121100Z 1212/1318 18005MPS 210V250 4000 BR OVC005 BECMG 1214/1216 20020G35KMH 9999 NSW SCT020 TEMPO 1218/1222 M1/4SM");
		has(d, "Wind 180° 5 m/s, variable: 210° - 250°", "Visibility: 4000 M", " - mist", " - overcast in 500 ft",
				"    Wind 200° 20 km/h gusts 35 km/h", "    Visibility: 10 km or more", "    No significant weather",
				"     - scattered in 2000 ft", "    Visibility: 1/4 SM");
		// VV002 is hundreds of feet: 200 ft.
		has(taf("TAF EDDF 121100Z 1212/1318 VRB03KT 0500 FG VV002"), "Wind variable 3 kt", " - fog", " - vertical visibility in 200 ft");
	}

	@Test
	public void everyFromGroupIsKept() {
		String d = taf("TAF KDEN 121120Z 1212/1318 24010KT P6SM SCT050 FM121800 27015G25KT P6SM BKN080 FM130200 31008KT P6SM SKC");
		// FM121800 starts day 12 at 18:00; each FM group gets its own block, so both are matched.
		assertTrue(d.matches("(?s).*\n - From 12\\.\\d\\d\\.\\d{4} 18:00\n    Wind 270° 15 kt gusts 25 kt\n.*"));
		assertTrue(d.matches("(?s).*\n - From 13\\.\\d\\d\\.\\d{4} 02:00\n    Wind 310° 8 kt\n.*"));
		has(d, "     - sky clear");
	}

	@Test
	public void probabilityGroupsAfterAChange() {
		String d = taf("TAF EDDF 121100Z 1212/1318 27015KT 9999 SCT030 BECMG 1300/1302 VRB03KT PROB30 TEMPO 1306/1309 0800 FG");
		// A PROB group after BECMG must not be decoded as a partial group.
		assertFalse(d, d.contains("partial"));
		assertTrue(d.matches("(?s).*\n - Becoming 13\\.\\d\\d\\.\\d{4} 00:00 - 13\\.\\d\\d\\.\\d{4} 02:00\n    Wind variable 3 kt\n - Temporarily .*"));
		// The probability follows the period in brackets, 30%.
		assertTrue(d.matches("(?s).*\n - Temporarily 13\\.\\d\\d\\.\\d{4} 06:00 - 13\\.\\d\\d\\.\\d{4} 09:00 \\(probability 30%\\)\n    Visibility: 0800 M\n    Weather:\n     - fog\n.*"));
		d = taf("TAF EDDF 121100Z 1212/1318 27015KT 9999 SCT030 PROB40 TEMPO 1214/1218 4000 TSRA");
		assertTrue(d.matches("(?s).*\n - Temporarily \\S+ 14:00 - \\S+ 18:00 \\(probability 40%\\)\n    Visibility: 4000 M\n.*"));
		d = taf("TAF EDDF 121100Z 1212/1318 27015KT 9999 SCT030 PROB30 1214/1218 4000 TSRA");
		// PROB30 without TEMPO gives a period with no change label; TSRA is listed as rain
		// (thunderstorm).
		assertTrue(d, d.matches("(?s).*\n - \\S+ 14:00 - \\S+ 18:00 \\(probability 30%\\)\n    Visibility: 4000 M\n    Weather:\n     - rain \\(thunderstorm\\)\n.*"));
	}

	@Test
	public void maximumAndMinimumTemperatures() {
		String d = taf("TAF EDDF 121100Z 1212/1318 27015KT 9999 SCT030 TX15/1214Z TNM02/1306Z");
		// TNM02 reads as minus 2°; TX15/1214Z puts the maximum on day 12 at 14:00.
		assertTrue(d.matches("(?s).*\n - Maximum temperature on 12\\.\\d\\d\\.\\d{4} 14:00: 15°\n - Minimum temperature on 13\\.\\d\\d\\.\\d{4} 06:00: -2°\n.*"));
	}
}
