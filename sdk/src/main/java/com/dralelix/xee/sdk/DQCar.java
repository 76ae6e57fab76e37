/*
 * Keeps the latest reading of each car signal: one DQData per signal, each a public field tagged
 * with the "CAR" category and also reachable by name through allSignals. The constructor registers
 * the object as a listener on DQUnitManager.INSTANCE and fills the map. After that, each onNewData
 * call swaps in the incoming DQData objects whose category is "CAR", finding the target field by
 * reflection on the signal's name. Every other listener callback is empty, so the object changes
 * only through onNewData.
 */
package com.dralelix.xee.sdk;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;

public class DQCar implements DQListenerInterface {

	/**
	 * Must stay declared above the DQData fields, because instance initializers run in source
	 * order; moved below them, every signal would be created with a null category. onNewData
	 * compares incoming categories against this value, so changing it changes which updates are
	 * accepted.
	 */
	public String categoryName = "CAR";
	
	
	/**
	 * Each field name matches the signal name string passed to its DQData, because onNewData finds
	 * the field to replace by that name with getField. A field renamed without its string, or the
	 * reverse, would no longer receive updates. Until the first update, each field holds a
	 * placeholder whose value is null.
	 */
	public DQData Odometer = new DQData("Odometer", categoryName);
	public DQData VehiculeSpeed = new DQData("VehiculeSpeed", categoryName);
	public DQData FuelLevel = new DQData("FuelLevel", categoryName);
	public DQData EngineSpeed = new DQData("EngineSpeed", categoryName);
	public DQData SteeringWheelAngle = new DQData("SteeringWheelAngle", categoryName);
	public DQData SteeringWheelSide = new DQData("SteeringWheelSide", categoryName);
	public DQData FrontLeftWheelSpeed = new DQData("FrontLeftWheelSpeed", categoryName);
	public DQData FrontRightWheelSpeed = new DQData("FrontRightWheelSpeed", categoryName);
	public DQData RearLeftWheelSpeed = new DQData("RearLeftWheelSpeed", categoryName);
	public DQData RearRightWheelSpeed = new DQData("RearRightWheelSpeed", categoryName);
	public DQData LockSts = new DQData("LockSts", categoryName);
	public DQData BrakePedalPosition = new DQData("BrakePedalPosition", categoryName);
	public DQData BrakePedalSts = new DQData("BrakePedalSts", categoryName);
	public DQData BatteryVoltage = new DQData("BatteryVoltage", categoryName);
	public DQData FrontLeftWindowPosition = new DQData("FrontLeftWindowPosition", categoryName);
	public DQData FrontLeftWindowSts = new DQData("FrontLeftWindowSts", categoryName);
	public DQData FrontRightWindowPosition = new DQData("FrontRightWindowPosition", categoryName);
	public DQData FrontRightWindowSts = new DQData("FrontRightWindowSts", categoryName);
	public DQData RearLeftWindowPosition = new DQData("RearLeftWindowPosition", categoryName);
	public DQData RearLeftWindowSts = new DQData("RearLeftWindowSts", categoryName);
	public DQData RearRightWindowPosition = new DQData("RearRightWindowPosition", categoryName);
	public DQData RearRightWindowSts = new DQData("RearRightWindowSts", categoryName);
	public DQData ThrottlePedalPosition = new DQData("ThrottlePedalPosition", categoryName);
	public DQData ThrottlePedalSts = new DQData("ThrottlePedalSts", categoryName);
	public DQData HazardSts = new DQData("HazardSts", categoryName);
	public DQData LowBeamSts = new DQData("LowBeamSts", categoryName);
	public DQData RearFogLightSts = new DQData("RearFogLightSts", categoryName);
	public DQData HighBeamSts = new DQData("HighBeamSts", categoryName);
	public DQData HeadLightSts = new DQData("HeadLightSts", categoryName);
	public DQData TrunkSts = new DQData("TrunkSts", categoryName);
	public DQData LeftIndicatorSts = new DQData("LeftIndicatorSts", categoryName);
	public DQData RightIndicatorSts = new DQData("RightIndicatorSts", categoryName);
	public DQData FrontFogLightSts = new DQData("FrontFogLightSts", categoryName);
	public DQData FrontLeftDoorSts  = new DQData("FrontLeftDoorSts", categoryName);
	public DQData FrontRightDoorSts = new DQData("FrontRightDoorSts", categoryName);
	public DQData RearLeftDoorSts = new DQData("RearLeftDoorSts", categoryName);
	public DQData RearRightDoorSts = new DQData("RearRightDoorSts", categoryName);
	public DQData HandBrakeSts = new DQData("HandBrakeSts", categoryName);
	public DQData FrontLeftSeatBeltSts = new DQData("FrontLeftSeatBeltSts", categoryName);
	public DQData FrontRightSeatBeltSts = new DQData("FrontRightSeatBeltSts", categoryName);
	public DQData PassAirbagSts = new DQData("PassAirbagSts", categoryName);
	public DQData AutoWiperSts = new DQData("AutoWiperSts", categoryName);
	public DQData IntermittentWiperSts = new DQData("IntermittentWiperSts", categoryName);
	public DQData LowSpeedWiperSts = new DQData("LowSpeedWiperSts", categoryName);
	public DQData HighSpeedWiperSts = new DQData("HighSpeedWiperSts", categoryName);
	public DQData ClutchPedalPosition = new DQData("ClutchPedalPosition", categoryName);
	public DQData ClutchPedalSts = new DQData("ClutchPedalSts", categoryName);
	public DQData CruiseControlSts = new DQData("CruiseControlSts", categoryName);
	public DQData ReverseGearSts = new DQData("ReverseGearSts", categoryName);
	public DQData SunRoofSts = new DQData("SunRoofSts", categoryName);
	public DQData RearWiperSts = new DQData("RearWiperSts", categoryName);
	public DQData ManualWiperSts = new DQData("ManualWiperSts", categoryName);
	public DQData RadioSts = new DQData("RadioSts", categoryName);
	public DQData GearPosition = new DQData("GearPosition", categoryName);
	public DQData HoodSts = new DQData("HoodSts", categoryName);
	public DQData AirCondSts = new DQData("AirCondSts", categoryName);
	public DQData VentilationSts = new DQData("VentilationSts", categoryName);
	public DQData IgnitionSts = new DQData("IgnitionSts", categoryName);
	public DQData WindowsLockSts = new DQData("WindowsLockSts", categoryName);
	public DQData KeySts = new DQData("KeySts", categoryName);
	public DQData FuelCapSts = new DQData("FuelCapSts", categoryName);
	public DQData InteriorLightSts = new DQData("InteriorLightSts", categoryName);
	public DQData DriveMode = new DQData("DriveMode", categoryName);
	
	/**
	 * Name-to-data index over the same objects as the fields. onNewData keeps both in step, so a
	 * lookup by name returns the same object as reading the matching field.
	 */
	public HashMap<String, DQData> allSignals = new HashMap<String, DQData>();


	/**
	 * Registering with the unit manager is what makes onNewData reach this object. The map is then
	 * seeded with the placeholder of every field, keyed by signal name; for example, "Odometer"
	 * maps to the Odometer field's object.
	 */
	public DQCar() {
		DQUnitManager.INSTANCE.addListener(this);
		allSignals.put(Odometer.signalName, Odometer);
		allSignals.put(VehiculeSpeed.signalName, VehiculeSpeed);
		allSignals.put(FuelLevel.signalName, FuelLevel);
		allSignals.put(EngineSpeed.signalName, EngineSpeed);
		allSignals.put(SteeringWheelAngle.signalName, SteeringWheelAngle);
		allSignals.put(SteeringWheelSide.signalName, SteeringWheelSide);
		allSignals.put(FrontLeftWheelSpeed.signalName, FrontLeftWheelSpeed);
		allSignals.put(FrontRightWheelSpeed.signalName, FrontRightWheelSpeed);
		allSignals.put(RearLeftWheelSpeed.signalName, RearLeftWheelSpeed);
		allSignals.put(RearRightWheelSpeed.signalName, RearRightWheelSpeed);
		allSignals.put(LockSts.signalName, LockSts);
		allSignals.put(BrakePedalPosition.signalName, BrakePedalPosition);
		allSignals.put(BrakePedalSts.signalName, BrakePedalSts);
		allSignals.put(BatteryVoltage.signalName, BatteryVoltage);
		allSignals.put(FrontLeftWindowPosition.signalName, FrontLeftWindowPosition);
		allSignals.put(FrontLeftWindowSts.signalName, FrontLeftWindowSts);
		allSignals.put(FrontRightWindowPosition.signalName, FrontRightWindowPosition);
		allSignals.put(FrontRightWindowSts.signalName, FrontRightWindowSts);
		allSignals.put(RearLeftWindowPosition.signalName, RearLeftWindowPosition);
		allSignals.put(RearLeftWindowSts.signalName, RearLeftWindowSts);
		allSignals.put(RearRightWindowPosition.signalName, RearRightWindowPosition);
		allSignals.put(RearRightWindowSts.signalName, RearRightWindowSts);
		allSignals.put(ThrottlePedalPosition.signalName, ThrottlePedalPosition);
		allSignals.put(ThrottlePedalSts.signalName, ThrottlePedalSts);
		allSignals.put(HazardSts.signalName, HazardSts);
		allSignals.put(LowBeamSts.signalName, LowBeamSts);
		allSignals.put(RearFogLightSts.signalName, RearFogLightSts);
		allSignals.put(HighBeamSts.signalName, HighBeamSts);
		allSignals.put(HeadLightSts.signalName, HeadLightSts);
		allSignals.put(TrunkSts.signalName, TrunkSts);
		allSignals.put(LeftIndicatorSts.signalName, LeftIndicatorSts);
		allSignals.put(RightIndicatorSts.signalName, RightIndicatorSts);
		allSignals.put(FrontFogLightSts.signalName, FrontFogLightSts);
		allSignals.put(FrontLeftDoorSts.signalName, FrontLeftDoorSts);
		allSignals.put(FrontRightDoorSts.signalName, FrontRightDoorSts);
		allSignals.put(RearLeftDoorSts.signalName, RearLeftDoorSts);
		allSignals.put(RearRightDoorSts.signalName, RearRightDoorSts);
		allSignals.put(HandBrakeSts.signalName, HandBrakeSts);
		allSignals.put(FrontLeftSeatBeltSts.signalName, FrontLeftSeatBeltSts);
		allSignals.put(FrontRightSeatBeltSts.signalName, FrontRightSeatBeltSts);
		allSignals.put(PassAirbagSts.signalName, PassAirbagSts);
		allSignals.put(AutoWiperSts.signalName, AutoWiperSts);
		allSignals.put(IntermittentWiperSts.signalName, IntermittentWiperSts);		
		allSignals.put(LowSpeedWiperSts.signalName, LowSpeedWiperSts);
		allSignals.put(HighSpeedWiperSts.signalName, HighSpeedWiperSts);
		allSignals.put(ClutchPedalPosition.signalName, ClutchPedalPosition);
		allSignals.put(ClutchPedalSts.signalName, ClutchPedalSts);
		allSignals.put(CruiseControlSts.signalName, CruiseControlSts);
		allSignals.put(ReverseGearSts.signalName, ReverseGearSts);
		allSignals.put(SunRoofSts.signalName, SunRoofSts);
		allSignals.put(RearWiperSts.signalName, RearWiperSts);
		allSignals.put(ManualWiperSts.signalName, ManualWiperSts);
		allSignals.put(RadioSts.signalName, RadioSts);
		allSignals.put(GearPosition.signalName, GearPosition);
		allSignals.put(HoodSts.signalName, HoodSts);
		allSignals.put(AirCondSts.signalName, AirCondSts);
		allSignals.put(VentilationSts.signalName, VentilationSts);
		allSignals.put(IgnitionSts.signalName, IgnitionSts);
		allSignals.put(WindowsLockSts.signalName, WindowsLockSts);
		allSignals.put(KeySts.signalName, KeySts);
		allSignals.put(FuelCapSts.signalName, FuelCapSts);
		allSignals.put(InteriorLightSts.signalName, InteriorLightSts);
		allSignals.put(DriveMode.signalName, DriveMode);
	}
	
	/**
	 * Only the values of the map are used; its Long keys are ignored. Incoming data replace the
	 * stored objects rather than copying values into them, so a caller that kept a reference to an
	 * earlier DQData keeps seeing the old reading and must re-read the field or the map.
	 */
	@Override
	public void onNewData(HashMap<Long, DQData>  lastUpdatedData) {
		Field field;
		for (DQData dqData : lastUpdatedData.values()) {
		    // Data of any other category are skipped without error. For example, an update with
		    // categoryName "CAR" and signalName "FuelLevel" replaces both the FuelLevel field and
		    // the "FuelLevel" map entry.
		    if (dqData.categoryName.equals(this.categoryName)) {
		    	try {
		    		// The public field with the signal's name is replaced by the new data
		    		field = this.getClass().getField(dqData.signalName);
			    	field.set(this, dqData);
			    	// The map is updated only after the field set succeeds, so a name with no
			    	// matching field leaves both the fields and the map unchanged.
			    	this.allSignals.put(dqData.signalName, dqData);
		    	} catch (NoSuchFieldException e) {
					// A failure is printed and the loop moves on to the next entry, so one unknown
					// signal name does not stop the rest of the batch.
					e.printStackTrace();
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}
		    	
		    }
		}
	}
	

/**
 * The callbacks from here to the end are no-ops: connection, session, setting, accelerometer, GPS,
 * DTC, firmware and error events leave the stored signals untouched.
 */
@Override
public void onConnectionSuccessful() {
	
}

@Override
public void onSerialNumberObtained(String serialNumber) {
	
}

/**
 * Nothing is cleared on disconnection, so the fields and the map keep the last values received.
 */
@Override
public void onDisconnection() {
	
}

@Override
public void onOpenDataSessionAck() {
	
}

@Override
public void onCloseDataSessionAck() {
	
}

@Override
public void onSettingAck() {
	
}

@Override
public void onOpenDataSessionNack() {
	
}

@Override
public void onCloseDataSessionNack() {
	
}

@Override
public void onSettingNack() {
	
}

/**
 * Accelerometer and GPS samples are not kept here; this class stores only CAR-category signal
 * data.
 */
@Override
public void onNewAccelerometerData(DQAccelerometerData accelerometerData) {
	
}

@Override
public void onNewGpsData(DQGpsData gpsData) {
	
}

@Override
public void onDtcCodesAvailable(ArrayList<String> dtcCodes) {
	
}

@Override
public void onDtcNumberAvailable(int number) {
	
}

@Override
public void onFirmwareVersionObtained(String version) {
	
}

@Override
public void onFirmwareUpdateStarted() {
	
}

@Override
public void onFirmwareUpdateCompleted() {
	
}

@Override
public void onFirmwareUpdateNeeded(String version) {
	
}

@Override
public void onFirmwareUpdateNotNeeded() {
	
}

@Override
public void onFirmwareUpdateIncrease(double percent) {
	
}

/**
 * Errors are not recorded, so the signal objects give no sign that a reading failed.
 */
@Override
public void onError(int errorCode, String errorText) {
	
}
	
	

}
