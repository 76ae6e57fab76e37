package com.dralelix.xee.driver;

/**
 * Possible types of data source that the driver can use: 
 *
 * - BLUETOOTH_2_1: Connects to real hardware paired with the Android system. You need to enable Bluetooth on the device beforehand.
 * - SIMULATOR_CAN_TRACE: Plays back a pre-recorded communication trace or CAN trace from an actual car
 */
public enum DQSourceType
{
	BLUETOOTH_2_1,
	SIMULATOR_CAN_TRACE
}
