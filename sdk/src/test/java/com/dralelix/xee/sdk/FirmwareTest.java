/*
 * Drives the firmware calls of DQUnitManager against the driver's simulator or a TestUnit, with
 * images written into the app's files directory, where the version check looks for the newest one.
 * Each test writes the files it needs, starts a call and reads the callbacks from the recorder in
 * order. The update tests check the progress steps that follow from the image length and the block
 * size the unit's firmware takes.
 */
package com.dralelix.xee.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dralelix.xee.driver.DQDriver;
import com.dralelix.xee.driver.DQSourceType;
import com.dralelix.xee.driver.TestUnit;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Serial number, firmware version and firmware update, against the driver's simulator (0.0.1) or a unit. */
public class FirmwareTest extends SdkTestSupport {

    private File files;

    @Before
    public void useTheAppsFiles() throws IOException {
        // The SDK reads the images through this context, and the directory is emptied so that an
        // image left by an earlier test cannot be taken as the newest.
        DQUtils.setApplicationContext(RuntimeEnvironment.getApplication());
        files = RuntimeEnvironment.getApplication().getFilesDir();
        for (File file : files.listFiles()) file.delete();
    }

    /** An image: a 1024-byte header with its checksum at 8 and the data's length at 24, then the data. */
    private void firmware(String name, int length) throws IOException {
        // The buffer is zero-filled and big-endian, and absolute puts leave the rest as zeros, so
        // a length of 1000 gives a 2024-byte file.
        ByteBuffer image = ByteBuffer.allocate(1024 + length);
        image.putInt(8, 0x12345678).putInt(24, length);
        Files.write(new File(files, name).toPath(), image.array());
    }

    @Test
    public void serialNumberIsObtainedThenTheUnitIsLeft() throws Exception {
        enableDriver(DQSourceType.SIMULATOR_CAN_TRACE);

        assertTrue(DQUnitManager.INSTANCE.getSerialNumber());

        assertEquals("serial:" + SIMULATOR_SERIAL, recorder.await("serial"));
        awaitIdle();
        // awaitIdle lets the serial-number session wind down first, so this connect starts a
        // session of its own.
        assertTrue(DQUnitManager.INSTANCE.connect());
        assertEquals("connected", recorder.await("connected"));
    }

    @Test
    public void serialNumberIsTheUnitsWhenTheCallbackRunsLate() throws Exception {
        DQUtils.performCallbacksInTheUiThread = true;
        enableDriver(DQSourceType.SIMULATOR_CAN_TRACE);

        assertTrue(DQUnitManager.INSTANCE.getSerialNumber());
        // the unit is left and the state reset before the UI thread runs the callback
        awaitIdle();
        // Robolectric's main looper holds posted callbacks until idle() runs them, so the serial
        // is delivered after the reset and must still be the unit's.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("serial:" + SIMULATOR_SERIAL, recorder.await("serial"));
    }

    @Test
    public void firmwareVersionIsComparedWithTheNewestFile() throws Exception {
        enableDriver(DQSourceType.SIMULATOR_CAN_TRACE);
        firmware("0.0.9.bin", 16);

        // a file newer only in its patch number is no update
        assertTrue(DQUnitManager.INSTANCE.checkFirmwareVersion());
        recorder.await("updateNotNeeded");
        assertEquals("version:0.0.1", recorder.await("version"));

        // A major version above 0.0.1 does count as newer.
        firmware("1.0.0.bin", 16);
        assertTrue(DQUnitManager.INSTANCE.checkFirmwareVersion());
        assertEquals("updateNeeded:1.0.0", recorder.await("updateNeeded"));
        assertEquals("version:0.0.1", recorder.await("version"));
    }

    @Test
    public void updateSendsTheImageBlockByBlock() throws Exception {
        enableDriver(DQSourceType.SIMULATOR_CAN_TRACE);
        // firmware older than 1.29 takes 400-byte blocks: two and a tail
        firmware("1.0.0.bin", 1000);

        assertTrue(DQUnitManager.INSTANCE.updateFirmware());

        recorder.await("updateStarted");
        // 1000 bytes in 400-byte blocks is 400, 400 and 200, three steps; progress comes as whole
        // percents, 1/3 giving 33.0 and 2/3 giving 66.0.
        assertEquals("progress:33.0", recorder.await("progress"));
        assertEquals("progress:66.0", recorder.await("progress"));
        assertEquals("progress:100.0", recorder.await("progress"));
        recorder.await("updateCompleted");
        recorder.await("disconnected");
    }

    @Test
    public void firmwareNamesTheCheckCannotReadArePassedOver() throws Exception {
        enableDriver(DQSourceType.SIMULATOR_CAN_TRACE);
        firmware("1.0.0.bin", 16);
        // The suffix keeps 2.7.0-beta from being read as a version, so 1.0.0 remains the newest.
        firmware("2.7.0-beta.bin", 16);

        assertTrue(DQUnitManager.INSTANCE.checkFirmwareVersion());
        assertEquals("updateNeeded:1.0.0", recorder.await("updateNeeded"));
    }

    @Test
    public void updateCutsTheImageForTheUnitsFirmware() throws Exception {
        // Firmware requests, type 22, get a type 23 reply whose eight bytes carry 2, 5 and 7;
        // every other request gets the standard answers.
        new TestUnit(request -> request[0] == 22
                ? Arrays.asList(new byte[] {23, 8, 0, 2, 0, 5, 0, 0, 0, 7})
                : UnitTest.standard(request, UnitTest.SERIAL));
        DQDriver.INSTANCE.setBtDevice(TestUnit.DEVICE);
        enableDriver(DQSourceType.BLUETOOTH_2_1);
        // firmware 2.5.7 takes 200-byte blocks: five and an empty tail
        firmware("2.7.0.bin", 1000);

        assertTrue(DQUnitManager.INSTANCE.updateFirmware());

        recorder.await("updateStarted");
        // 1000 / 200 is five blocks, and the empty tail makes six steps, so the first step is 1/6,
        // cut to 16.0.
        assertEquals("progress:16.0", recorder.await("progress"));
        recorder.await("updateCompleted");
    }

    @Test
    public void missingOrBadImageIsNotFlashed() throws Exception {
        // With no image in the directory there is nothing to flash.
        assertTrue(DQUnitManager.INSTANCE.updateFirmware());
        recorder.await("updateNotNeeded");

        // A 100-byte file is shorter than the 1024-byte header the images carry, and the update
        // reports that it got no binary.
        Files.write(new File(files, "1.0.1.bin").toPath(), new byte[100]);
        awaitIdle();
        assertTrue(DQUnitManager.INSTANCE.updateFirmware());
        assertEquals("error:417:Error while downloading fw (fw binary is null)", recorder.await("error"));
    }
}
