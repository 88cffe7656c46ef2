/*
 * An OrmLite entity for one filling station. A search fills it from the station server's answer,
 * and the same object is written into the favourites table when the user marks it. Every field
 * except refreshed maps to a column, and id is the primary key, so a station can be stored only
 * once. The accessors are plain getters and setters with no logic.
 */
package com.lorrovex.lpgfinder.entity;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A filling station as the station server describes it; stored in the favourites table, the
 * station id (the server's "tanke") being its key.
 */
@DatabaseTable(tableName = "favourites")
public class GasStation {

	/**
	 * The caller supplies this key and none is generated, so storing the same station twice
	 * clashes on it.
	 */
	@DatabaseField(id = true)
	private int id;
	@DatabaseField
	private String name;
	@DatabaseField
	private String street;
	@DatabaseField
	private String city;
	/** Distance in km as the server or the last refresh gave it. */
	@DatabaseField
	private String currentDistance;
	@DatabaseField
	private String direction;
	/**
	 * Opening hours text, shown on cards and in the info window.
	 */
	@DatabaseField
	private String open;
	@DatabaseField
	private boolean is24HoursOpen;
	@DatabaseField
	private boolean D7;
	@DatabaseField
	private boolean EC;
	@DatabaseField
	private boolean kuka;
	@DatabaseField
	private boolean benz;
	@DatabaseField
	private String status;
	@DatabaseField
	private double lon;
	@DatabaseField
	private double lat;
	@DatabaseField
	private double price;
	/**
	 * Shown on CNG cards (as "Q: " plus the value); LPG cards hide that line.
	 */
	@DatabaseField
	private String quality;
	/** Date of the price, "dd.MM.yyyy". */
	@DatabaseField
	private String stand;
	@DatabaseField
	private String currency;
	/** "LPG" or "CNG". */
	@DatabaseField
	private String fuelType;
	/** 0 cheap, 1 medium, 2 expensive or no price. */
	@DatabaseField
	private int calculatedRank;
	/** Marks a favourite already refreshed in one refresh run; not stored. */
	private boolean refreshed;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getStreet() {
		return street;
	}

	public void setStreet(String street) {
		this.street = street;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getCurrentDistance() {
		return currentDistance;
	}

	public void setCurrentDistance(String currentDistance) {
		this.currentDistance = currentDistance;
	}

	public String getDirection() {
		return direction;
	}

	public void setDirection(String direction) {
		this.direction = direction;
	}

	public String getOpen() {
		return open;
	}

	public void setOpen(String open) {
		this.open = open;
	}

	/**
	 * The doubled prefix follows the bean rule for a boolean field that is itself named
	 * is24HoursOpen.
	 */
	public boolean isIs24HoursOpen() {
		return is24HoursOpen;
	}

	public void setIs24HoursOpen(boolean is24HoursOpen) {
		this.is24HoursOpen = is24HoursOpen;
	}

	public boolean isD7() {
		return D7;
	}

	public void setD7(boolean d7) {
		D7 = d7;
	}

	public boolean isEC() {
		return EC;
	}

	public void setEC(boolean eC) {
		EC = eC;
	}

	public boolean isKuka() {
		return kuka;
	}

	public void setKuka(boolean kuka) {
		this.kuka = kuka;
	}

	public boolean isBenz() {
		return benz;
	}

	public void setBenz(boolean benz) {
		this.benz = benz;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public double getLon() {
		return lon;
	}

	public void setLon(double lon) {
		this.lon = lon;
	}

	public double getLat() {
		return lat;
	}

	public void setLat(double lat) {
		this.lat = lat;
	}

	public double getPrice() {
		return price;
	}

	public void setPrice(double price) {
		this.price = price;
	}

	public String getQuality() {
		return quality;
	}

	public void setQuality(String quality) {
		this.quality = quality;
	}

	public String getStand() {
		return stand;
	}

	public void setStand(String stand) {
		this.stand = stand;
	}

	public String getCurrency() {
		return currency;
	}

	public void setCurrency(String currency) {
		this.currency = currency;
	}

	public String getFuelType() {
		return fuelType;
	}

	public void setFuelType(String fuelType) {
		this.fuelType = fuelType;
	}

	public int getCalculatedRank() {
		return calculatedRank;
	}

	public void setCalculatedRank(int calculatedRank) {
		this.calculatedRank = calculatedRank;
	}

	public boolean isRefreshed() {
		return refreshed;
	}

	public void setRefreshed(boolean refreshed) {
		this.refreshed = refreshed;
	}
}
