/*
 * Plain record of one GPS fix whose public fields are set by the caller. Latitude and longitude
 * are kept separately from their direction characters.
 */
package com.dralelix.xee.sdk;

public class DQGpsData {
	
	public String utc;
	public float latitude;
	public float longitude;
	public char latitude_direction;
	public char longitude_direction;
	public float altitude;
	public float satellites;
	public float heading;
	public String utc2;
	public String day;
	public String month;
	public String year;
	/**
	 * Stays 0 until a caller sets it.
	 */
	public long timestamp = 0;
	
	@Override
	public String toString() {
		return "Utc: " + this.utc + " - latitude: " + this.latitude + " - latitude_direction : " + this.latitude_direction 
		 + " - longitude : " + this.longitude + " - longitude_direction : " + this.longitude_direction + " - altitude : " + this.altitude 
		 + " - satellites : " + this.satellites + " - heading : " + this.heading + " - utc2 : " + this.utc2 + " - day : " + this.day + " - month : " + this.month + " - year : " + this.year + " - timestamp : " + this.timestamp;
	}
	
}
