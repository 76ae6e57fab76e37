/*
 * Builds a frame around an 8-byte payload and checks its layout, the three ProtocolUtils checks
 * and extractPayload. It then damages one byte at a time and expects the matching check to fail.
 */
package com.dralelix.xee.driver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Bluetooth framing, through the driver's native stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PacketCodecTest {

    private static final byte[] PAYLOAD = {3, 0, 9, 8, 7, 6, 5, 4};

    @Test
    public void framesAreCheckedAndUnframed() {
        byte[] frame = PacketCodec.buildFrame(PAYLOAD);

        // Six framing bytes: 8 + 6 = 14.
        assertEquals(PAYLOAD.length + 6, frame.length);
        assertEquals(ProtocolUtils.sopByte, frame[0]);
        // The length byte leaves out three bytes, so here it is 11.
        assertEquals(frame.length - 3, frame[1]);
        assertEquals(ProtocolUtils.idtByte, frame[2]);
        assertTrue(ProtocolUtils.sopCheck(frame));
        assertTrue(ProtocolUtils.PayloadLengthCheck(frame));
        assertTrue(ProtocolUtils.checksumcheck(frame));
        assertArrayEquals(PAYLOAD, PacketCodec.extractPayload(frame));
    }

    @Test
    public void damagedFramesFailTheirChecks() {
        byte[] frame = PacketCodec.buildFrame(PAYLOAD);
        // Flipping one bit breaks the checksum.
        frame[6] ^= 1;
        assertFalse(ProtocolUtils.checksumcheck(frame));

        frame = PacketCodec.buildFrame(PAYLOAD);
        frame[0] = 0;
        assertFalse(ProtocolUtils.sopCheck(frame));

        frame = PacketCodec.buildFrame(PAYLOAD);
        // A length byte one too high fails the length check.
        frame[1]++;
        assertFalse(ProtocolUtils.PayloadLengthCheck(frame));
    }
}
