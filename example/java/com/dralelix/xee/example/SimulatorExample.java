/*
 * Runs a host session end to end. It enables the simulator source, waits for the driver's ready
 * event and connects DQUnitManager. It then waits for the first onNewData, lets more data arrive
 * for a second and prints four DQCar signals. Last it disconnects the SDK, waits for
 * onDisconnection and disables the source. Each wait is bounded at ten seconds and its result is
 * ignored, so the example goes on even if an event never comes.
 */
package com.dralelix.xee.example;

import com.dralelix.xee.driver.DQDriver;
import com.dralelix.xee.driver.DQDriverEventListener;
import com.dralelix.xee.driver.DQSourceType;
import com.dralelix.xee.sdk.DQAccelerometerData;
import com.dralelix.xee.sdk.DQCar;
import com.dralelix.xee.sdk.DQData;
import com.dralelix.xee.sdk.DQGpsData;
import com.dralelix.xee.sdk.DQListenerInterface;
import com.dralelix.xee.sdk.DQUnitManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * What a host app does with the two libraries, with Robolectric as the Android host: the driver
 * on its simulator source, the SDK connected to it, the callbacks and a few car signals printed
 * as they come, then the session ended. It asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class SimulatorExample {

    private static void print(String line) {
        System.out.println("[example] " + line);
    }

    @Test
    public void run() throws InterruptedException {
        final CountDownLatch driverReady = new CountDownLatch(1);
        // The driver listener is set before enableSource so the ready event is not missed.
        DQDriver.INSTANCE.setEventListener(new DQDriverEventListener() {
            public void onDriverReady() {
                print("driver ready");
                driverReady.countDown();
            }

            public void onDriverDown(int errorCode) {
                print("driver down: " + DQDriver.INSTANCE.dqdriverErrorDescriptions.get(errorCode));
            }
        });
        DQDriver.INSTANCE.enableSource(DQSourceType.SIMULATOR_CAN_TRACE);
        // The SDK connects only after the driver is ready, or ten seconds have passed.
        driverReady.await(10, TimeUnit.SECONDS);

        // DQCar is made before connecting; its signal fields are read once data has come.
        DQCar car = new DQCar();
        final CountDownLatch data = new CountDownLatch(1);
        final CountDownLatch disconnected = new CountDownLatch(1);
        DQUnitManager.INSTANCE.addListener(new DQListenerInterface() {
            public void onConnectionSuccessful() { print("connected"); }
            public void onSerialNumberObtained(String serialNumber) { print("serial " + serialNumber); }
            public void onDisconnection() { print("disconnected"); disconnected.countDown(); }
            public void onOpenDataSessionAck() { print("data session open"); }
            public void onCloseDataSessionAck() { print("data session closed"); }
            public void onSettingAck() { print("settings taken"); }
            public void onOpenDataSessionNack() { print("data session refused"); }
            public void onCloseDataSessionNack() { print("data session not closed"); }
            public void onSettingNack() { print("settings refused"); }
            // onNewData only releases the wait; the values are read afterwards from car.
            public void onNewData(HashMap<Long, DQData> lastUpdatedData) { data.countDown(); }
            public void onNewAccelerometerData(DQAccelerometerData accelerometerData) { print("accelerometer " + accelerometerData); }
            public void onNewGpsData(DQGpsData gpsData) { print("gps " + gpsData); }
            public void onDtcCodesAvailable(ArrayList<String> dtcCodes) { print("DTC codes " + dtcCodes); }
            public void onDtcNumberAvailable(int number) { print("DTC number " + number); }
            public void onFirmwareVersionObtained(String version) { print("firmware " + version); }
            public void onFirmwareUpdateStarted() { print("firmware update started"); }
            public void onFirmwareUpdateCompleted() { print("firmware update completed"); }
            public void onFirmwareUpdateNeeded(String version) { print("firmware update needed: " + version); }
            public void onFirmwareUpdateNotNeeded() { print("firmware update not needed"); }
            public void onFirmwareUpdateIncrease(double percent) { print("firmware update " + percent + "%"); }
            public void onError(int errorCode, String errorText) { print("error " + errorCode + ": " + errorText); }
        });

        DQUnitManager.INSTANCE.connect();
        data.await(10, TimeUnit.SECONDS);
        // The first update may not carry every signal, so more messages get a second to arrive.
        Thread.sleep(1000);
        for (DQData signal : new DQData[] {car.VehiculeSpeed, car.EngineSpeed, car.FuelLevel, car.BatteryVoltage})
            print(signal.getName() + " = " + signal.getValue() + " " + signal.getUm());

        // The SDK disconnects before the driver goes down, and the source is disabled only after
        // onDisconnection or the timeout.
        DQUnitManager.INSTANCE.disconnect();
        disconnected.await(10, TimeUnit.SECONDS);
        DQDriver.INSTANCE.disableSource(DQSourceType.SIMULATOR_CAN_TRACE);
    }
}
