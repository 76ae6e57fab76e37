package com.dralelix.xee.driver;

import java.util.UUID;

/**
 * This class implements several protocol utility methods
 */
class ProtocolUtils 
{
	static 
	{
		System.loadLibrary("dralelix_xee_driver_protocol_utils");
	}
	
	static final UUID uuid = UUID.fromString( getUUID_STRING() );
	static final String charsetName = getSTRING_FORMAT();
	static final String transformation = getENCRYPTION_SCHEME();
	static final String algorithm = getENCRYPTION_CODE();
	static String encryptionKey	= getKEY();
	static String encryptionIv = getIV();
	static String encryptionKeyG = getKEYG();
	static String encryptionIvG	= getIVG();

	static final byte odsfpByte = getODSFP();
	static final byte cdsfpByte = getCDSFP();
	static final byte ackByte = getA_ACK();
	static final byte adtByte = getADT();
	static final byte idtByte = getIDT();
	static final byte sopByte = getSOP_BYTE();
	static final byte nullByte = getNULL_BYTE();
	static final byte generalAckByte = getGENERAL_ACK();
	static final byte sdplByte = getSDPL();
	static final int maxBytesPerBltMsg = getMAX_BYTES_PER_BLT_MSG();

	// queried during initialization, the value is not kept
	static
	{
		getANDROID_SIGN();
	}

	static final byte startIdPsByte = getSTARTIDPS();
	
	//positions of the payload bytes inside the protocol packets
	static final int origCmdIdPos = getORIG_CMD_ID_POS();

	// queried during initialization, the value is not kept
	static
	{
		getIMP_PAY_LNT();
	}

	static native String getUUID_STRING();

	static final native String getSTRING_FORMAT();

	static final native String getENCRYPTION_SCHEME();
	static final native String getENCRYPTION_CODE();

	static final native String getKEY();
	static final native String getIV();

	static final native String getKEYG();
	static final native String getIVG();
	
	static native byte getODSFP();
	static native byte getCDSFP();
	static native byte getA_ACK();
	static native byte getADT();
	static native byte getIDT();
	static native byte getSOP_BYTE();
	static native byte getNULL_BYTE();
	static native byte getGENERAL_ACK();
	static native byte getSDPL();
	static native int getMAX_BYTES_PER_BLT_MSG();
	static native byte getANDROID_SIGN();
	static native byte getSTARTIDPS();
	
	static native int getORIG_CMD_ID_POS();
	
	static native int getRB_PK_ST_PS(byte[] packetData);
	
	static native int getIMP_PAY_LNT();
	
	/**
	 * Get the message length from packet
	 * @param packet A byte buffer with raw data
	 * @return Returns message length
	 */
	static final native int msgLength(byte[] packet);
	/**
	 * Get Start of Packet byte from packet
	 * @param packet A byte buffer with raw data
	 * @return Returns SoP byte
	 */
	static final native byte getSOP(byte[] packet);
	/**
	 * Get General lingo from packet
	 * @param packet A byte buffer with raw data
	 * @return Returns Lingo
	 */
	static final native byte getGeneralLingo(byte[] packet);
	/**
	 * Get checksum from packet
	 * @param packet A byte buffer with raw data
	 * @return Returns Checksum
	 */
	static final native byte getchecksum(byte[] packet);	
	/**
	 * Checks if two payload length are equal
	 * @param packet A byte buffer with raw data
	 * @return Returns boolean comparison
	 */
	static final native boolean PayloadLengthCheck(byte[] packet);
	/**
	 * Get payload length from packet
	 * @param packet A byte buffer with raw data
	 * @return Returns payload length
	 */	
	static final native int getPayloadLength(byte[] packet);
	/**
	 * Get Command id from packet
	 * @param packet A byte buffer with raw data
	 * @return Returns Command id
	 */
	static final native byte getCommandId(byte[] packet);
	/**
	 * Get checksum position in packet
	 * @param packet A byte buffer with raw data
	 * @return Returns checksum position
	 */
	static final native int getchecksumPos(byte[] packet);
	/**
	 * Checks if the first byte of the packet is SoP
	 * @param packet A byte buffer with raw data
	 * @return Returns boolean comparison
	 */
	static final native boolean sopCheck(byte[] packet);
	/**
	 * Compares computed checksum with checksum included in packet
	 * @param packet A byte buffer with raw data
	 * @return Returns boolean comparison
	 */
	static final native boolean checksumcheck(byte[] packet);
	/**
	 * Computes checksum for packet/byte array
	 * @param packet A byte buffer with raw data
	 * @return Returns computed Checksum
	 */
	static final native byte ComputeChecksum(byte[] packet);
}
