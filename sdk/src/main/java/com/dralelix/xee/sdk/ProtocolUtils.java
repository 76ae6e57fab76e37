/*
 * Holds the protocol's format strings, cipher settings, message-type bytes and message positions,
 * each read once from the native library while the class initializes and kept in package-level
 * static fields for the rest of the SDK. Static blocks and static field initializers run in
 * textual order, so the loadLibrary block must stay above every field that calls a native getter;
 * placed below them, the first such call would throw UnsatisfiedLinkError and the class would fail
 * to initialize.
 */
package com.dralelix.xee.sdk;

class ProtocolUtils {
	static {
		// Load the native library.
		System.loadLibrary("dralelix_xee_sdk_protocol_utils");
	}

	/**
	 * Each native getter returns a value fixed inside the native library; the fields below cache
	 * the results, so other code reads a field instead of calling into native code on every use.
	 */
	final native static String getSTRING_FORMAT();

	final native static String getENCRYPTION_SCHEME();

	final native static String getENCRYPTION_CODE();

	final native static String getKEY();

	final native static String getIV();

	final native static String getKEYG();

	final native static String getIVG();

	native static int getMAX_BYTES_PER_BLT_MSG();

	native static byte getSETTING_BD_NAME();

	native static byte getSETTING_BD_PSKEY();

	native static byte getSETTING_BD_DATA();

	native static byte getSETTING_BD_AUTH();

	native static byte getDATA_RECEIVING();

	native static byte getSETTING_BD_OPEN_CLOSE();

	native static byte getECUREQ();

	native static byte getECURESP();

	native static byte getRESOURCESREQ();

	native static byte getRESOURCESRESP();

	native static int getOBD_SETTING_PAYLOAD_LENGTH();

	native static byte getRELAB_ACK_MH();

	native static byte getSTATUS_OK();

	native static byte getSTATUS_KO();

	native static byte getSTATUS_INVALID();

	native static int getMH_POS();

	native static int getREPLY_POS();

	native static int getVAL_POS();

	native static int getDLC_POS();

	native static int getOBDMODE_POS();

	native static int getOBDPID_POS();

	native static int getOBDECU_POS();

	native static int getOBDLEN_POS();

	native static int getOBDSBOV_POS();

	native static byte getVEHICLE_REC_REQ();

	native static byte getVEHICLE_REC_RESP();

	native static byte getSERIALNUM_REQ();

	native static byte getSERIALNUM_RESP();

	native static byte getFWVERSION_REQ();

	native static byte getFWVERSION_RESP();

	native static byte getFW_UPD_SESSION_ID();

	native static byte getFW_UPD_SEND_CHECKSUM();

	native static byte getFW_UPD_BD_READY();

	native static byte getFW_UPD_SEND_DATA();

	native static byte getFW_UPD_SUCCESS();

	native static byte getFW_UPD_CHECK();

	native static byte getFW_UPD_RESTART_BOARD();

	native static byte getFW_UPD_INCOMING_DATA();

	/**
	 * The string settings are final, so they are read once at class initialization and cannot
	 * change afterwards.
	 */
	final static String stringFormat = getSTRING_FORMAT();

	final static String encryptionScheme = getENCRYPTION_SCHEME();
	final static String encryptionCode = getENCRYPTION_CODE();


	/**
	 * Unlike the strings above, these four are not final, so code in the package can reassign them
	 * after initialization.
	 */
	static String key = getKEY();
	static String iv = getIV();

	static String keyG = getKEYG();

	static String ivG = getIVG();


	/**
	 * Kept as an int rather than a byte, so this limit can hold values above 127.
	 */
	final static int maxBytesPerBltMsg = getMAX_BYTES_PER_BLT_MSG();

	// DRALELIX SETTING PARAMETER
    static {
        getSETTING_BD_NAME();
    }
    /**
     * Java bytes are signed, so any of these values above 127 reads back negative, and comparisons
     * against received bytes must use the byte type as well.
     */
    final static byte settingBdPskey = getSETTING_BD_PSKEY();
    final static byte settingBdData = getSETTING_BD_DATA();
    final static byte settingBdAuth = getSETTING_BD_AUTH();
    final static byte dataReceiving = getDATA_RECEIVING();
    final static byte settingBdOpenClose = getSETTING_BD_OPEN_CLOSE();

    // BD Connections messages
    static {
        getECUREQ();
    }
    final static byte ecuResp = getECURESP();
    final static byte resourcesReq = getRESOURCESREQ();
    final static byte resourcesResp = getRESOURCESRESP();
    final static int obdSettingPayloadLength = getOBD_SETTING_PAYLOAD_LENGTH();
    final static byte relabAckMh = getRELAB_ACK_MH();
    final static byte statusOk = getSTATUS_OK();
    static {
        getSTATUS_KO();
        getSTATUS_INVALID();
    }

    // car messages
    final static int mhPos = getMH_POS();
    /**
     * Plain ints read once at load, grouped by the section comments into car-message and
     * OBD-message values.
     */
    final static int replyPos = getREPLY_POS();
    final static int valPos = getVAL_POS();
    // obd messages
    final static int dlcPos = getDLC_POS();
    final static int obdModePos = getOBDMODE_POS();
    final static int obdPidPos = getOBDPID_POS();
    static {
        getOBDECU_POS();
    }
    final static int obdLenPos = getOBDLEN_POS();
    final static int obdSbovPos = getOBDSBOV_POS();

    static {
        getVEHICLE_REC_REQ();
    }
    final static byte vehicleRecResp = getVEHICLE_REC_RESP();

    final static byte serialNumReq = getSERIALNUM_REQ();
    final static byte serialNumResp = getSERIALNUM_RESP();

    final static byte fwVersionReq = getFWVERSION_REQ();
    final static byte fwVersionResp = getFWVERSION_RESP();

    // firmware update
    final static byte fwUpdSessionId = getFW_UPD_SESSION_ID();
    /**
     * Read in the same class initialization as the others, so every firmware step sees values that
     * were fixed before the class was first used.
     */
    final static byte fwUpdSendChecksum = getFW_UPD_SEND_CHECKSUM();
    final static byte fwUpdBdReady = getFW_UPD_BD_READY();
    final static byte fwUpdSendData = getFW_UPD_SEND_DATA();
    final static byte fwUpdSuccess = getFW_UPD_SUCCESS();
    final static byte fwUpdCheck = getFW_UPD_CHECK();
    final static byte fwUpdRestartBoard = getFW_UPD_RESTART_BOARD();
    final static byte fwUpdIncomingData = getFW_UPD_INCOMING_DATA();

}
