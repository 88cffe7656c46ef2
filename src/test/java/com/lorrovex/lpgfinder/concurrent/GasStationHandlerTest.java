/*
 * Feeds XML through GasStationHandler with a SAX reader and checks which stations reach the
 * ResultEntity and how their fields are read. The handler takes four flags: daily, 24 hour, roz
 * and ignore-defect. Each true filter keeps only stations whose matching element is yes in any
 * letter case, and ignore-defect drops the station named with a leading "(!)". One test calls the
 * SAX callbacks by hand to split text across characters calls, and another checks that unparsable
 * numbers become 0.
 */
package com.lorrovex.lpgfinder.concurrent;

import static org.junit.Assert.assertEquals;

import com.lorrovex.lpgfinder.entity.GasStation;
import com.lorrovex.lpgfinder.entity.ResultEntity;

import org.junit.Test;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

public class GasStationHandlerTest {

	/**
	 * Builds one tankstelle element: tanke holds the id, and d7, h24 and benz are the elements the
	 * daily, 24 hour and roz filters read.
	 */
	private static String station(String id, String name, String h24, String d7, String benz) {
		return "<tankstelle><tanke>" + id + "</tanke><name>" + name + "</name><h24>" + h24 + "</h24><d7>" + d7
				+ "</d7><benz>" + benz + "</benz><price>0.75</price></tankstelle>";
	}

	private static final String STATIONS = "<tankstellen>" + station("1", "Daily", "no", "yes", "no")
			+ station("2", "Allday", "YES", "no", "no") + station("3", "Roz", "no", "no", "yes")
			+ station("4", "(!) Broken", "yes", "yes", "yes") + "</tankstellen>";

	private static List<GasStation> parseStations(String xml, boolean daily, boolean h24, boolean roz,
			boolean ignoreDefect) throws Exception {
		ResultEntity result = new ResultEntity();
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setNamespaceAware(true);
		XMLReader reader = factory.newSAXParser().getXMLReader();
		reader.setContentHandler(new GasStationHandler(result, daily, h24, roz, ignoreDefect));
		reader.parse(new InputSource(new StringReader(xml)));
		return result.getFoundGasStations();
	}

	private static List<Integer> parse(String xml, boolean daily, boolean h24, boolean roz, boolean ignoreDefect)
			throws Exception {
		List<Integer> ids = new ArrayList<Integer>();
		for (GasStation station : parseStations(xml, daily, h24, roz, ignoreDefect)) {
			ids.add(station.getId());
		}
		return ids;
	}

	@Test
	public void eachFilterKeepsOnlyTheStationsThatHaveItsProperty() throws Exception {
		// With ignore-defect on, station 4 is always dropped. Each single filter then keeps one of
		// stations 1 to 3, for example daily keeps only 1, the one with d7 yes.
		assertEquals(List.of(1, 2, 3), parse(STATIONS, false, false, false, true));
		assertEquals(List.of(1), parse(STATIONS, true, false, false, true));
		assertEquals(List.of(2), parse(STATIONS, false, true, false, true));
		assertEquals(List.of(3), parse(STATIONS, false, false, true, true));
	}

	@Test
	public void defectStationsAreDroppedOnlyWhenIgnored() throws Exception {
		assertEquals(List.of(1, 2, 3, 4), parse(STATIONS, false, false, false, false));
		// Station 4 is the only one with all three flags yes, so with every filter on and
		// ignore-defect off it alone remains.
		assertEquals(List.of(4), parse(STATIONS, true, true, true, false));
	}

	@Test
	public void textSplitAcrossCharacterCallsIsJoined() throws Exception {
		ResultEntity result = new ResultEntity();
		GasStationHandler handler = new GasStationHandler(result, false, false, false, true);
		// Attributes are passed as null, so this only works while the handler does not read
		// attributes for these elements.
		handler.startElement("", "tankstelle", "tankstelle", null);
		// Each row holds an element name and two text pieces sent in separate characters calls.
		// The handler must join them, for example "9." and "735" give lon 9.735.
		for (String[] element : new String[][] {{"name", "Auto", "gas"}, {"street", "Main ", "St"},
				{"place", "Hann", "over"}, {"lon", "9.", "735"}, {"lat", "52", ".37"}, {"price", "0.7", "49"},
				{"open", "Mo-Fr 6-22 ", "& Sa 8-20"}, {"quality", "95", "/5"}, {"stand", "12.12.", "2026"}, {"status", "o", "k"}}) {
			handler.startElement("", element[0], element[0], null);
			handler.characters(element[1].toCharArray(), 0, element[1].length());
			handler.characters(element[2].toCharArray(), 0, element[2].length());
			handler.endElement("", element[0], element[0]);
		}
		handler.endElement("", "tankstelle", "tankstelle");
		GasStation station = result.getFoundGasStations().get(0);
		assertEquals("Autogas", station.getName());
		assertEquals("Main St", station.getStreet());
		assertEquals("Hannover", station.getCity());
		assertEquals(9.735, station.getLon(), 0);
		assertEquals(52.37, station.getLat(), 0);
		assertEquals(0.749, station.getPrice(), 0);
		assertEquals("Mo-Fr 6-22 & Sa 8-20", station.getOpen());
		assertEquals("95/5", station.getQuality());
		assertEquals("12.12.2026", station.getStand());
		assertEquals("ok", station.getStatus());
	}

	@Test
	public void badNumbersBecomeZero() throws Exception {
		// An empty lon, a text lat and an n/a price each become 0.0 instead of failing the whole
		// parse.
		GasStation station = parseStations("<tankstellen><tankstelle><tanke>5</tanke><name>X</name>"
				+ "<lon></lon><lat>abc</lat><price>n/a</price></tankstelle></tankstellen>", false, false, false, true).get(0);
		assertEquals(0.0, station.getLon(), 0);
		assertEquals(0.0, station.getLat(), 0);
		assertEquals(0.0, station.getPrice(), 0);
	}
}
