package com.lorrovex.lpgfinder.enums;

/**
 * An enum holding the option that will be displayed in a dialog to a user after a click on a station
 * marker on the map.
 * 
 * 
 */
public enum DialogOptions {
  NAVIGATE_TO_STATION, FAVORITE;
  
  /**
   * Returns null for every constant. name() still gives the constant's name.
   */
  @Override
  public String toString(){
  
    return null;
  }

}
