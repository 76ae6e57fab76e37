/*
 * Stand-in for the native library dralelix_xee_sdk_protocol_utils, which the SDK's ProtocolUtils
 * loads and which can't be had. The values are this project's own: the cipher values are those
 * of xee_protocol_stub.h, shared with the driver's stand-in, and the message types agree with
 * what the driver's TraceReplayDriver answers (3 -> 4 serial, 8 data on/off, 18 settings,
 * 22 -> 23 firmware version, 24 no reply, any other type a status reply {2, 2, type, 0}).
 *
 * A message is [type, payload length, payload...]. Positions below count from its first byte:
 * a status reply is [2, 2, request type, status]; a CAN frame [1, length, ID (4 bytes), DLC,
 * data...] followed by its copy; an ECU response [11, length, ECU, mode, PID, data length, data...].
 */

#define CLASS(name) Java_com_dralelix_xee_sdk_ProtocolUtils_##name
#include "xee_protocol_stub.h"

BYTE(getSETTING_1BD_1NAME, 16)
BYTE(getSETTING_1BD_1PSKEY, 17)
BYTE(getSETTING_1BD_1DATA, 18)
BYTE(getSETTING_1BD_1AUTH, 19)
BYTE(getDATA_1RECEIVING, 1)
BYTE(getSETTING_1BD_1OPEN_1CLOSE, 8)

BYTE(getECUREQ, 10)
BYTE(getECURESP, 11)
BYTE(getRESOURCESREQ, 12)
BYTE(getRESOURCESRESP, 13)
INT(getOBD_1SETTING_1PAYLOAD_1LENGTH, 4) /* mode, PID, marker, reserved */
BYTE(getRELAB_1ACK_1MH, 2)
BYTE(getSTATUS_1OK, 0)
BYTE(getSTATUS_1KO, 1)
BYTE(getSTATUS_1INVALID, 2)

INT(getMH_1POS, 0)
INT(getREPLY_1POS, 2)
INT(getVAL_1POS, 3)
INT(getDLC_1POS, 6)
INT(getOBDECU_1POS, 2)
INT(getOBDMODE_1POS, 3)
INT(getOBDPID_1POS, 4)
INT(getOBDLEN_1POS, 5)
INT(getOBDSBOV_1POS, 6)

BYTE(getVEHICLE_1REC_1REQ, 14)
BYTE(getVEHICLE_1REC_1RESP, 15)
BYTE(getSERIALNUM_1REQ, 3)
BYTE(getSERIALNUM_1RESP, 4)
BYTE(getFWVERSION_1REQ, 22)
BYTE(getFWVERSION_1RESP, 23)

BYTE(getFW_1UPD_1SESSION_1ID, 30)
BYTE(getFW_1UPD_1SEND_1CHECKSUM, 31)
BYTE(getFW_1UPD_1BD_1READY, 32)
BYTE(getFW_1UPD_1SEND_1DATA, 33)
BYTE(getFW_1UPD_1SUCCESS, 34)
BYTE(getFW_1UPD_1CHECK, 35)
BYTE(getFW_1UPD_1RESTART_1BOARD, 24)
BYTE(getFW_1UPD_1INCOMING_1DATA, 36)
