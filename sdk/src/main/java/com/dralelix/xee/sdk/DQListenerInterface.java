package com.dralelix.xee.sdk;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Callbacks an implementer receives. Every method is abstract, so an implementer must define all
 * of them, even with empty bodies. In onNewData, DQCar ignores the Long keys and matches each
 * entry by its signal name. Ack and Nack callbacks come in pairs for opening a data session,
 * closing it and settings. onFirmwareUpdateIncrease reports progress as a percent value.
 */
public interface DQListenerInterface {
	// Called when successfully connected to the firmware
	public void onConnectionSuccessful();
	
	// Called when obtained the sn
	public void onSerialNumberObtained(String serialNumber);
	
	// Called when disconnected from firmware
	public void onDisconnection();
	
	// Called when obtain openDataSessionAck from the firmware
	public void onOpenDataSessionAck();

	// Called when obtain closeDataSessionAck from the firmware
	public void onCloseDataSessionAck();
	
	// Called when obtain setSettingAck from the firmware
	public void onSettingAck();
	
	// Called when obtain openDataSessionNack from the firmware
	public void onOpenDataSessionNack();

	// Called when obtain closeDataSessionNack from the firmware
	public void onCloseDataSessionNack();
	
	// Called when obtain setSettingNack from the firmware
	public void onSettingNack();
	
	// Called when new data are available
	public void onNewData(HashMap<Long, DQData> lastUpdatedData);
	
	// Called when new accelerometer data are available
	public void onNewAccelerometerData(DQAccelerometerData accelerometerData);
	
	// Called when new Gps data are available
	public void onNewGpsData(DQGpsData gpsData);
	
	// Called when new dtc codes are available
	public void onDtcCodesAvailable(ArrayList<String> dtcCodes);
	
	// Called when new dtc number is available
	public void onDtcNumberAvailable(int number);
	
	// Called when the firmware version is obtained
	public void onFirmwareVersionObtained(String version);
	
	// Called when firmware update is started
	public void onFirmwareUpdateStarted();
	
	// Called when firmware update is completed
	public void onFirmwareUpdateCompleted();
	
	// Called when a firmware update is needed by the firmware
	public void onFirmwareUpdateNeeded(String version);
	
	// Called when a firmware update is not needed by the firmware
	public void onFirmwareUpdateNotNeeded();
	
	// Called with the progress of the firmware update
	public void onFirmwareUpdateIncrease(double percent);
	
	// Called when an error happen
	public void onError(int errorCode, String errorText);
	
	}
