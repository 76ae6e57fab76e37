package com.dralelix.xee.sdk;

/**
 * Data read by the accelerometer
 *
 */
public class DQAccelerometerData {
	/** x component */
	public long x = 0;
	/** y component */
	public long y = 0;
	/** z component */
	public long z = 0;
	public long nda = 0;
	/** Timestamp */
	public long timestamp = 0;
	@Override
	public String toString() {
		// Single-line debug form that prints every field, nda and timestamp included.
		return "x: " + this.x + " - y: " + this.y + " - z : " + this.z + " - nda : " + this.nda + " - timestamp : " + this.timestamp;
	}

}
