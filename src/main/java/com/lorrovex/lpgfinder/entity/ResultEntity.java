package com.lorrovex.lpgfinder.entity;

import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An entity to hold the current status, user localization (latitude, longitude and locality) and a list
 * of the found stations when the user searches for stations
 * 
 * 
 */

public class ResultEntity {
  private List<GasStation> foundGasStations;

  /**
   * Marker to GasStation relation. Used to facilitate getting the station once a user touches a station
   * marker in the google map.
   */
  private Map<Marker, GasStation> markerRelation;

  private double longitude;
  private double latitude;
  /**
   * The type of search that was executed
   */
  private String fuelType;
  private String locality;

  /**
   * Starts at 0.0/0.0 with an empty locality. fuelType stays null until set, while clear() sets it
   * to "".
   */
  public ResultEntity() {
    super();
    setLatitude(0.0);
    setLongitude(0.0);
    setFoundGasStations(new ArrayList<GasStation>());
    setLocality("");
    markerRelation = new HashMap<Marker, GasStation>();
  }

  public List<GasStation> getFoundGasStations() {
    return foundGasStations;
  }

  /**
   * Keeps the given list itself, so a later clear() also empties the caller's list.
   */
  public void setFoundGasStations(List<GasStation> foundGasStations) {
    this.foundGasStations = foundGasStations;
  }

  public double getLongitude() {
    return longitude;
  }

  public void setLongitude(double longitude) {
    this.longitude = longitude;
  }

  public double getLatitude() {
    return latitude;
  }

  public void setLatitude(double latitude) {
    this.latitude = latitude;
  }

  public void setFuelType(String searchType) {
    this.fuelType = searchType;
  }

  public String getFuelType() {
    return fuelType;
  }

  public void setLocality(String locality) {
    this.locality = locality;
  }

  public String getLocality() {
    return locality;
  }

  /**
   * Empties the station list in place, so any list earlier returned by getFoundGasStations becomes
   * empty as well.
   */
  public void clear() {
    setLatitude(0.0);
    setLongitude(0.0);
    setLocality("");
    setFuelType("");

    foundGasStations.clear();

    markerRelation.clear();
  }

  /**
   * Add a marker/station entry to {@link #markerRelation}
   * 
   * @param marker
   * @param station
   */
  public void addMarkerInfo(Marker marker, GasStation station) {
    // A marker that is already present gets its station replaced.
    markerRelation.put(marker, station);
  }

  /**
   * Get the {@link GasStation} that a marker belongs to.
   * 
   * @param marker
   * @return null if no such entry exists, the station object otherwise.
   */
  public GasStation getStationForMarker(Marker marker) {
    return markerRelation.get(marker);
  }

}
