/*
 * Provokes errors 402, 401 and 427 through the public calls and checks the code and text that
 * reach the listener.
 */
package com.dralelix.xee.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Errors that reach the listeners with their descriptions. */
public class ErrorsTest extends SdkTestSupport {

    @Test
    public void connectWithNoDriverListeningIsAnIoError() throws Exception {
        // No source is enabled, so nothing serves the port: connect still returns true, and the
        // failure arrives as callbacks, the error before the disconnection.
        assertTrue(DQUnitManager.INSTANCE.connect());

        assertEquals("error:402:I/O Error", recorder.await("error"));
        recorder.await("disconnected");
        awaitIdle();
    }

    @Test
    public void commandWithoutALinkIsNotConnected() throws Exception {
        assertTrue(DQUnitManager.INSTANCE.getFirmwareVersion());

        assertEquals("error:401:Not connected to DQDriver", recorder.await("error"));
        // a request after the error dropped the link, before the next connect
        ProtocolSender.INSTANCE.stopReceiving();
        assertEquals("error:401:Not connected to DQDriver", recorder.await("error"));
    }

    @Test
    public void unreadableDatabaseIsReported() throws Exception {
        // The XML is cut off inside a tag, so parsing fails, and the loader both returns false and
        // reports the error.
        assertFalse(CanConfigLoader.loadCanConfig("<car id=\"x\"><bus number=\"1\""));

        assertEquals("error:427:Error while analyzing the db", recorder.await("error"));
    }
}
