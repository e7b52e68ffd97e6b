/*
 * Decodes METAR reports through DecoderTestBase.metar(), which calls parse() and then
 * metarToString(), and checks the text with has(). has() requires each expected line to appear
 * whole and followed by a newline. Station names come from the rows inserted by the base class
 * before each test. The tests cover wind, visibility, runway visual range, weather, clouds,
 * temperatures, pressure, remarks and trend groups.
 */
package de.ralvavo.airportinfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;

/** de.ralvavo.metar.MetarParser, as the weather screen calls it. */
@RunWith(RobolectricTestRunner.class)
public class MetarParserTest extends DecoderTestBase {

	@Test
	public void decodesAFullReport() {
		String d = metar("METAR EDDF 121350Z 27015G28KT 0800 R25L/1200V1800FT +TSRA BR BKN008CB OVC020 M05/M10 Q0998 TEMPO 3000 SHRA");
		// The day and time of the report come first. The "minutes ago" line depends on the current
		// time, so only its form is matched.
		assertTrue(d.startsWith("Station: EDDF (Frankfurt/Main)\nReport time: 12."));
		assertTrue(d.matches("(?s).* 13:50 UTC\n\\(\\d+ minutes ago\\)\n.*"));
		// "+TSRA" becomes rain with both the intensity and the thunderstorm descriptor in
		// parentheses.
		has(d, "Wind 270° 15 kt gusts 28 kt", "Visibility: 0800 M",
				"Runway visual range 25: variable 1200 - 1800 ft (runway side L)",
				"Weather:", " - rain (heavy, thunderstorm)", " - mist",
				"Sky condition:", " - broken in 800 ft (cumulonimbus)", " - overcast in 2000 ft",
				"Temperature -5° - dew point -10°", "QNH: 998 hPa",
				"Temporarily", " - Visibility: 3000 M", "    - rain (showers)");
	}

	@Test
	public void windForms() {
		has(metar("METAR EDDF 121350Z 00000KT 9999 FEW030 12/08 Q1013"), "Wind calm");
		has(metar("METAR EDDF 121350Z VRB03KT CAVOK 15/08 Q1020"), "Wind variable 3 kt");
		// The 210V280 group is appended to the wind line as its variable range.
		has(metar("METAR EDDF 121350Z 24008KT 210V280 9999 SCT040 10/04 Q1015"), "Wind 240° 8 kt, variable: 210° - 280°");
		// A report without the METAR keyword is decoded as well, and the MPS unit is shown as m/s.
		has(metar("EDDM 121350Z 18005MPS 4000 -SN VV002 M01/M02 Q1003"), "Wind 180° 5 m/s");
		has(metar("METAR UUEE 121330Z 36010KMH 1500 VCSH FZFG SCT004TCU 02/01 Q1025"), "Wind 360° 10 km/h");
	}

	@Test
	public void visibilityAndRunwayVisualRange() {
		has(metar("METAR EDDF 121350Z 00000KT 9999 FEW030 12/08 Q1013"), "Visibility: 10 km or more");
		has(metar("METAR EDDF 121350Z VRB03KT CAVOK 15/08 Q1020"), "Visibility: CAVOK");
		has(metar("METAR KDEN 121353Z 28025G45KT 10SM FEW080 22/M03 A2985"), "Visibility: 10 SM");
		// The M prefix of "M1/4SM" is dropped, and an RVR in FT keeps feet together with the
		// runway side.
		has(metar("METAR KDEN 121353Z 31012KT M1/4SM R16R/0600FT FG VV001 M02/M03 A3002"), "Visibility: 1/4 SM",
				"Runway visual range 16: 600 ft (runway side R)");
		// RVR without FT is in metres, and a runway without a side letter gets no side suffix on
		// its line.
		has(metar("EDDF 171350Z 24012KT 9999 R25/1200 -RA BKN020 08/05 Q1013"), "Runway visual range 25: 1200 m",
				" - rain (light)", " - broken in 2000 ft", "Temperature 8° - dew point 5°");
	}

	@Test
	public void weatherIntensityDescriptorAndPhenomena() {
		has(metar("METAR UUEE 121330Z 36010KMH 1500 VCSH FZFG SCT004TCU 02/01 Q1025"),
				" - showers (in the vicinity)", " - fog (freezing)");
		has(metar("METAR KDEN 121353Z 28010KT 3SM -DZ PO SQ CLR 10/05 A2990"),
				" - drizzle (light)", " - dust or sand whirls", " - squalls");
	}

	@Test
	public void skyConditions() {
		has(metar("METAR UUEE 121330Z 36010KMH 1500 VCSH FZFG SCT004TCU 02/01 Q1025"), " - scattered in 400 ft (towering cumulus)");
		has(metar("EDDM 121350Z 18005MPS 4000 -SN VV002 M01/M02 Q1003"), " - vertical visibility in 200 ft");
		has(metar("METAR EDDF 121350Z 24008KT 9999 NSC 10/04 Q1015"), " - no significant clouds");
		has(metar("METAR KDEN 121353Z 28010KT 3SM -DZ PO SQ CLR 10/05 A2990"), " - sky clear");
		has(metar("METAR KDEN 121353Z 31012KT 10SM SKC 02/M03 A3002"), " - sky clear");
		// AUTO before the wind and NCD are both accepted, and the groups after them are still
		// decoded.
		has(metar("EDDF 171350Z AUTO 24012KT 9999 NCD 08/05 Q1013"), " - sky clear", "Temperature 8° - dew point 5°", "QNH: 1013 hPa");
		has(metar("EDDF 171350Z 24012KT 9999 FEW030CB 08/05 Q1013"), " - few in 3000 ft (cumulonimbus)");
	}

	@Test
	public void temperaturesAltimeterAndNosig() {
		has(metar("METAR EDDF 121350Z 00000KT 9999 FEW030 12/08 Q1013 NOSIG"),
				"Temperature 12° - dew point 8°", "QNH: 1013 hPa", "No significant change expected");
		// The M prefix makes both temperatures negative.
		has(metar("METAR KDEN 121353Z 31012KT 10SM SKC M02/M13 A3002"), "Temperature -2° - dew point -13°", "Altimeter 3002 InHg");
	}

	@Test
	public void remarks() {
		String d = metar("METAR KDEN 121353Z 31012KT M1/4SM FG VV001 M02/M03 A3002 RMK AO1 WSHFT 1330 FROPA SLP173");
		// FROPA after the WSHFT time is added to the same line as "frontal passage".
		has(d, "Automated station without precipitation sensor", "Wind shift at 13:30 (frontal passage)");
		d = metar("METAR KDEN 121353Z 28025G45KT 10SM FEW080 22/M03 A2985 RMK AO2 PK WND 28045/1955 SLP080");
		has(d, "Automated station with precipitation sensor", "Peak wind 280 - 45 kt (19:55)");
		has(metar("METAR KDEN 121353Z 28025G45KT 10SM FEW080 22/M03 A2985 RMK AO2 WSHFT 1315"), "Wind shift at 13:15");
	}

	@Test
	public void peakWindAsTheLastRemark() {
		// PK WND as the last group still gives its line, with no remark after it.
		has(metar("METAR KDEN 121353Z 28025G45KT 10SM FEW080 22/M03 A2985 RMK AO2 PK WND 28045/1955"),
				"Peak wind 280 - 45 kt (19:55)");
	}

	@Test
	public void trendGroups() {
		has(metar("EDDM 121350Z 18005MPS 4000 -SN VV002 M01/M02 Q1003 BECMG 9999 NSC"), "Becoming", " - Visibility: 10 km or more");
		// PROB30 1418 becomes a 14:00–18:00 UTC window. Its wind line has no space before "kt",
		// unlike the main wind line.
		String d = metar("METAR EDDF 121350Z 24008KT 9999 SCT040 10/04 Q1015 PROB30 1418 27020G35KT 2000 TSRA BKN015CB");
		// TEMPO followed by a FM time still decodes the visibility and weather after it.
		has(metar("EDDF 171350Z 24012KT 9999 FEW030 08/05 Q1013 TEMPO FM1430 4000 RA"), " - Visibility: 4000 M", "    - rain");
		has(d, "Probability 30% - time 14:00 - 18:00 UTC", "  - Wind 270° 20kt gusts 35kt", " - Visibility: 2000 M",
				"    - rain (thunderstorm)", "   - broken in 1500 ft (cumulonimbus)");
	}
}
