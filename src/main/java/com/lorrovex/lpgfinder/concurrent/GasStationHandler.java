/*
 * Turns a station XML feed, fed through a SAX parser, into GasStation objects and appends the ones
 * that pass the filters to the ResultEntity's station list. startElement sets one boolean flag per
 * child tag, but only inside a tankstelle element. characters then routes text to the first flag
 * that is set. endElement clears that flag and writes buffered text (name, place, street, lon,
 * lat, price) to the station, and at the close of tankstelle it applies the daily, 24h, benz and
 * defect filters. All parse state lives in instance fields, so the parser must deliver events in
 * document order.
 */
package com.lorrovex.lpgfinder.concurrent;

import com.lorrovex.lpgfinder.entity.GasStation;
import com.lorrovex.lpgfinder.entity.ResultEntity;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class GasStationHandler extends DefaultHandler{

	/**
	 * US locale keeps the decimal separator a point, so "16.37" parses to 16.37 whatever the
	 * device locale is.
	 */
	private final NumberFormat numberFormat = NumberFormat.getInstance(Locale.US);
	private final ResultEntity resultEntity;
	
	/**
	 * Each flag marks the child element whose text is being read; characters() tests them in a
	 * fixed order, and only the first true one receives text.
	 */
	boolean inTanke = false;
	boolean inId = false;
	boolean inTankstelle = false;
	boolean inDistance = false;
	boolean inDirection = false;
	boolean inName = false;
	boolean inPlace = false;
	boolean inStreet = false;
	boolean inOpen = false;
	boolean inH24 = false;
	boolean inD7 = false;
	boolean inEC = false;
	boolean inKuka = false;
	boolean inBenz = false;
	boolean inStatus = false;
	boolean inLongitude = false;
	boolean inLatitude = false;
	boolean inPrice = false;
	boolean inQuality = false;
	boolean inStand = false;
	boolean inCurrency = false;
	/**
	 * Filters supplied by the constructor; the true default of ignoreDefectStations is always
	 * overwritten there.
	 */
	boolean showOnlyDaily = false;
	boolean showOnly24h = false;
	boolean showOnlyRoz = false;
	boolean ignoreDefectStations = true;
	
	/**
	 * Buffers for text that may arrive in several chunks; endElement replaces each one with a new
	 * builder, so the next station starts empty.
	 */
	StringBuilder stationName = new StringBuilder();
	StringBuilder stationPlace = new StringBuilder();
	StringBuilder stationStreet = new StringBuilder();
	StringBuilder stationPrice = new StringBuilder();
	StringBuilder stationLongitude = new StringBuilder();
	StringBuilder stationLatitude = new StringBuilder();
	
	/**
	 * Station being filled; a new instance is created at each tankstelle start.
	 */
	GasStation gasStation = null;
	
	public GasStationHandler(final ResultEntity resultEntity, boolean showOnlyDaily, boolean showOnly24h, boolean showOnlyRoz, boolean ignoreDefectStations)
	{
		this.resultEntity = resultEntity;
		this.showOnlyDaily = showOnlyDaily;
		this.showOnly24h = showOnly24h;
		this.showOnlyRoz = showOnlyRoz;
		this.ignoreDefectStations = ignoreDefectStations;
	}
	
	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
	}
	

	@Override
	public void startElement(String uri, String localName, String name,Attributes atts) throws SAXException {
		super.startElement(uri, localName, name, atts);
		
		if(localName.compareTo("tankstelle") == 0)
		{
			gasStation = new GasStation();
			inTankstelle = true;
		}
		else if(localName.equals("distance"))
		{
			// Child tags outside a tankstelle set no flag, so their text is ignored.
			if(inTankstelle)
			{
				inDistance = true;
			}	
		}	
		else if(localName.equals("tanke"))
		{
			if(inTankstelle)
			{
				inTanke = true;
			}	
		}
		else if(localName.equals("direction"))
		{
			if(inTankstelle)
			{
				inDirection = true;
			}	
		}	
		else if(localName.equals("name"))
		{
			if(inTankstelle)
			{
				inName = true;
			}	
		}	
		else if(localName.equals("place"))
		{
			if(inTankstelle)
			{
				inPlace = true;
			}	
		}	
		else if(localName.equals("street"))
		{
			if(inTankstelle)
			{
				inStreet = true;
			}	
		}	
		else if(localName.equals("open"))
		{
			if(inTankstelle)
			{
				inOpen =  true;
			}	
		}	
		else if(localName.equals("h24"))
		{
			if(inTankstelle)
			{
				inH24 =  true;
			}	
		}	
		else if(localName.equals("d7"))
		{
			if(inTankstelle)
			{
				inD7 = true;
			}	
		}	
		else if(localName.equals("ec"))
		{
			if(inTankstelle)
			{
				inEC =  true;
			}	
		}	
		else if(localName.equals("kuka"))
		{
			if(inTankstelle)
			{
				inKuka = true;
			}	
		}	
		else if(localName.equals("benz"))
		{
			if(inTankstelle)
			{
				inBenz = true;
			}	
		}	
		else if(localName.equals("status"))
		{
			if(inTankstelle)
			{
				
				inStatus = true;
			}	
		}	
		else if(localName.equals("lon"))
		{
			if(inTankstelle)
			{
				inLongitude = true;
			}	
		}	
		else if(localName.equals("lat"))
		{
			if(inTankstelle)
			{
				inLatitude = true;
			}	
		}		
		else if(localName.equals("price"))
		{
			if(inTankstelle)
			{
				inPrice = true;
			}	
		}				
		else if(localName.equals("quality"))
		{
			if(inTankstelle)
			{
				inQuality = true;
			}	
		}	
		else if(localName.equals("stand"))
		{
			if(inTankstelle)
			{
				inStand = true;
			}	
		}	
		else if(localName.equals("currency"))
		{
			if(inTankstelle)
			{
				inCurrency = true;
			}	
		}				
	}

	@Override
	public void endElement(String uri, String localName, String name)throws SAXException {
		super.endElement(uri, localName, name);
		
		if(localName.equals("tankstelle"))
		{
			inTankstelle = false;
			// The fuel type comes from the entity, so it must be set on resultEntity before
			// parsing starts.
			gasStation.setFuelType(resultEntity.getFuelType());
			boolean matchFound = true;
			// Example: with showOnly24h set, a station whose h24 text was not YES fails here and
			// is not added.
			if((showOnlyDaily && !gasStation.isD7()) || (showOnly24h && !gasStation.isIs24HoursOpen()) ||
				(showOnlyRoz && !gasStation.isBenz()))
			{
				matchFound = false;
			}
			
			// With ignoreDefectStations set, a name such as "(!) Main St" excludes the station.
			if(ignoreDefectStations && gasStation.getName().startsWith("(!)"))
			{
				matchFound = false;
			}
			
			if(matchFound)
			{
				// Only matching stations reach the shared list; the reference is then cleared, and
				// the next tankstelle start creates a new station anyway.
				resultEntity.getFoundGasStations().add(gasStation);
				gasStation = null;
			}
		}	
		else if(localName.equals("distance"))
		{
			inDistance = false;
		}	
		else if(localName.equals("direction"))
		{
			inDirection = false;
		}	
		else if(localName.equals("tanke"))
		{
			inTanke = false;
		}
		else if(localName.equals("name"))
		{
			inName = false;
			// The name is committed only when its element closes, because the text may have been
			// split across several characters() calls.
			gasStation.setName(stationName.toString());
			stationName = new StringBuilder();
		}	
		else if(localName.equals("place"))
		{
			inPlace = false;
			gasStation.setCity(stationPlace.toString());
			stationPlace = new StringBuilder();
		}	
		else if(localName.equals("street"))
		{
			inStreet = false;
			gasStation.setStreet(stationStreet.toString());
			stationStreet = new StringBuilder();
		}	
		else if(localName.equals("open"))
		{
			inOpen = false;
		}	
		else if(localName.equals("h24"))
		{
			inH24 = false;
		}	
		else if(localName.equals("d7"))
		{
			inD7 = false;
		}	
		else if(localName.equals("ec"))
		{
			inEC = false;
		}	
		else if(localName.equals("kuka"))
		{
			inKuka = false;
		}	
		else if(localName.equals("benz"))
		{	
			inBenz = false;
		}	
		else if(localName.equals("status"))
		{		
			inStatus = false;		
		}	
		else if(localName.equals("lon"))
		{		
			inLongitude = false;		
			
			try {
				// Unparsable text becomes 0.0; for example, an empty lon element throws
				// ParseException. NumberFormat reads only a leading number, so "16.37x" gives
				// 16.37.
				gasStation.setLon(numberFormat.parse(stationLongitude.toString()).doubleValue());
				
			} catch (ParseException e) {

				gasStation.setLon(0.0);
			}
			stationLongitude = new StringBuilder();
		}	
		else if(localName.equals("lat"))
		{	
			inLatitude = false;		
			try {
				gasStation.setLat(numberFormat.parse(stationLatitude.toString()).doubleValue());
			} catch (ParseException e) {

				gasStation.setLat(0.0);
			}			
			stationLatitude = new StringBuilder();
		}		
		else if(localName.equals("price"))
		{
			try {
				// A price that cannot be parsed is stored as 0.0, just as coordinates are.
				gasStation.setPrice(numberFormat.parse(stationPrice.toString()).doubleValue());
			} catch (ParseException e) {
				gasStation.setPrice(0.0);
			}
			stationPrice = new StringBuilder();
			
			inPrice = false;
		}				
		else if(localName.equals("quality"))
		{
			inQuality = false;
		}	
		else if(localName.equals("stand"))
		{
			inStand = false;
		}	
		else if(localName.equals("currency"))
		{
			inCurrency = false;
		}		
	}

	/** characters() may deliver one element's text in several chunks; each adds to the ones before. */
	private static String append(String value, String text) {
		// Joins chunks: null and "12" give "12", then "12" and "5" give "125".
		return value == null ? text : value + text;
	}

	@Override
	public void characters(char[] ch, int start, int length)throws SAXException {

		super.characters(ch, start, length);
		
		// Holds only this chunk; one element's text may come in pieces.
		String text =  new String(ch, start, length);
		
		// All text outside a tankstelle element is dropped.
		if(inTankstelle == true)
		{
			if(inDistance == true)
			{
				gasStation.setCurrentDistance(append(gasStation.getCurrentDistance(), text));
			}		
			else if(inDirection == true)
			{
				gasStation.setDirection(append(gasStation.getDirection(), text));
			}		
			else if (inName == true)
			{
				stationName.append(text);
			}
			else if (inPlace == true)
			{
				stationPlace.append(text);
			}				
			else if(inTanke == true)
			{			
				// The id is parsed from this single chunk rather than accumulated.
				gasStation.setId(Integer.valueOf(text));
			}
			else if(inStreet == true)
			{
				stationStreet.append(text);
			}
			else if(inOpen == true)
			{	
				gasStation.setOpen(append(gasStation.getOpen(), text));
			}
			else if(inH24 ==true)
			{				
				// True only for text equal to YES in any case: "yes" gives true, "no" gives false.
				// A later chunk overwrites an earlier one.
				gasStation.setIs24HoursOpen("YES".equalsIgnoreCase(text));
			}	
			else if(inD7== true)
			{	
				gasStation.setD7("YES".equalsIgnoreCase(text));
			}	
			else if(inEC == true)
			{
				gasStation.setEC("YES".equalsIgnoreCase(text));
			}	
			else if(inKuka == true)
			{
				gasStation.setKuka("YES".equalsIgnoreCase(text));
			}	
			else if(inBenz == true)
			{
				gasStation.setBenz("YES".equalsIgnoreCase(text));
			}
			else if(inStatus == true)
			{
				gasStation.setStatus(append(gasStation.getStatus(), text));
			}
			else if(inLongitude == true)
			{
				// Coordinates are buffered here and parsed when lon or lat closes.
				stationLongitude.append(text);
			}
			else if(inLatitude == true)
			{
				stationLatitude.append(text);
			}
			else if(inPrice == true)
			{
				stationPrice.append(text);
				
			}							
			else if(inQuality ==true)
			{					
				gasStation.setQuality(append(gasStation.getQuality(), text));
			}	
			else if(inStand == true)
			{	
				gasStation.setStand(append(gasStation.getStand(), text));
			}		
			else if(inCurrency == true)
			{
				gasStation.setCurrency(append(gasStation.getCurrency(), text));
			}		
		}
	}
	
}
