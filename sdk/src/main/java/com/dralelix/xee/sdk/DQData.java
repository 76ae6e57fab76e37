/*
 * Holds one signal reading (value, unit, timestamp and validity) together with its identity and
 * category. The fields are package-private and are read through the getters.
 */
package com.dralelix.xee.sdk;

public class DQData {

	String categoryName;
	long categoryId;
	long signalId;
	String signalName;
	/**
	 * A boxed Double, so null can mark a signal with no reading yet; getValue returns it as is.
	 */
	Double value = null;
	String unit;
	long timestamp;

	boolean valid;
	boolean signed = false;
    boolean blinking = false;
	boolean absolute = false;
    boolean inverted = false;
    double min = 0;
    double max = 0;
	
	
	public DQData () {}
	
	public DQData(String signalName, String categoryName) {
		this.signalName = signalName;
		this.categoryName = categoryName;
	}
	
	/**
	 * Leaves categoryName null and categoryId 0.
	 */
	public DQData(long id, String name, double value, String um, long timestamp, boolean valid) {
		this.signalId = id;
		this.signalName = name;
		this.value = value;
		this.unit = um;
		this.timestamp = timestamp;
		this.valid = valid;
	}

	public long getId() {
		return signalId;
	}

	public String getName() {
		return signalName;
	}

	public Double getValue() {
		return value;
	}

	public String getUm() {
		return unit;
	}
	
	public long getTimestamp() {
		return timestamp;
	}
	
	
	public boolean isSigned() {
		return signed;
	}
	
	public boolean isBlinking() {
		return blinking;
	}
	
	public boolean isAbsolute() {
		return absolute;
	}
	
    public boolean isInverted() {
    	return inverted;
	}

    public double getMin(){
		return min;
	}
    public double getMax(){
		return max;
	}

	@Override
	public String toString() {
		// Prints the numeric categoryId, not categoryName, so objects built with the
		// name-and-category constructor show 0 here.
		return "Name: " + signalName + " - Category: " + categoryId + " - Id: " + signalId + " - Value: " + value + " - Um: " + unit + " - Timestamp: " + timestamp; 
	}
	
}
