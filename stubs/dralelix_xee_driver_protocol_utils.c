/*
 * Stand-in for the native library dralelix_xee_driver_protocol_utils, which the driver's
 * ProtocolUtils loads and which can't be had. The values are this project's own; the cipher
 * values are those of xee_protocol_stub.h, shared with the SDK's stand-in, and the
 * framing functions compute from the frame as PacketCodec.buildFrame lays it out:
 * [SOP, length, IDT, 0, 0, payload..., checksum], length counting the bytes from IDT to the
 * end of the payload.
 */
#define CLASS(name) Java_com_dralelix_xee_driver_ProtocolUtils_##name
#include "xee_protocol_stub.h"

#define SOP 0x55
#define HEADER 5 /* SOP, length, IDT and two zero bytes before the payload */

STRING(getUUID_1STRING, "00001101-0000-1000-8000-00805F9B34FB") /* serial port profile */

BYTE(getODSFP, 1)
BYTE(getCDSFP, 0)
BYTE(getA_1ACK, 2)
BYTE(getADT, 1)
BYTE(getIDT, 0x10)
BYTE(getSOP_1BYTE, SOP)
BYTE(getNULL_1BYTE, 0)
BYTE(getGENERAL_1ACK, 2)
BYTE(getSDPL, 3)
BYTE(getANDROID_1SIGN, 0x41)
BYTE(getSTARTIDPS, 2)
INT(getORIG_1CMD_1ID_1POS, 3)
INT(getIMP_1PAY_1LNT, 2)

/* the frame's bytes, or NULL when it is shorter than min */
static jbyte *bytes(JNIEnv *env, jbyteArray packet, jsize min, jsize *size) {
    *size = packet == NULL ? 0 : (*env)->GetArrayLength(env, packet);
    if (packet == NULL || *size < min) return NULL;
    return (*env)->GetByteArrayElements(env, packet, NULL);
}

static void release(JNIEnv *env, jbyteArray packet, jbyte *data) {
    if (data != NULL) (*env)->ReleaseByteArrayElements(env, packet, data, JNI_ABORT);
}

/* two's complement of the sum of every byte after SOP */
static jbyte checksum(const jbyte *data, jsize count) {
    unsigned sum = 0;
    for (jsize i = 1; i < count; i++) sum += (unsigned char) data[i];
    return (jbyte) (0x100 - (sum & 0xFF));
}

static jint byte_at(JNIEnv *env, jbyteArray packet, jsize pos) {
    jsize size;
    jbyte *data = bytes(env, packet, pos + 1, &size);
    if (data == NULL) return -1;
    jint value = (unsigned char) data[pos];
    release(env, packet, data);
    return value;
}

JNIEXPORT jint JNICALL CLASS(getRB_1PK_1ST_1PS)(JNIEnv *env, jclass cls, jbyteArray packet) {
    return HEADER;
}

JNIEXPORT jint JNICALL CLASS(msgLength)(JNIEnv *env, jclass cls, jbyteArray packet) {
    return byte_at(env, packet, 1);
}

JNIEXPORT jbyte JNICALL CLASS(getSOP)(JNIEnv *env, jclass cls, jbyteArray packet) {
    return (jbyte) byte_at(env, packet, 0);
}

JNIEXPORT jbyte JNICALL CLASS(getGeneralLingo)(JNIEnv *env, jclass cls, jbyteArray packet) {
    return (jbyte) byte_at(env, packet, 2);
}

JNIEXPORT jint JNICALL CLASS(getchecksumPos)(JNIEnv *env, jclass cls, jbyteArray packet) {
    jint length = byte_at(env, packet, 1);
    return length < 0 ? -1 : length + 2;
}

JNIEXPORT jbyte JNICALL CLASS(getchecksum)(JNIEnv *env, jclass cls, jbyteArray packet) {
    return (jbyte) byte_at(env, packet, CLASS(getchecksumPos)(env, cls, packet));
}

JNIEXPORT jint JNICALL CLASS(getPayloadLength)(JNIEnv *env, jclass cls, jbyteArray packet) {
    return byte_at(env, packet, 1);
}

JNIEXPORT jbyte JNICALL CLASS(getCommandId)(JNIEnv *env, jclass cls, jbyteArray packet) {
    return (jbyte) byte_at(env, packet, 3);
}

JNIEXPORT jboolean JNICALL CLASS(PayloadLengthCheck)(JNIEnv *env, jclass cls, jbyteArray packet) {
    jint length = byte_at(env, packet, 1);
    return length >= HEADER - 2 && (*env)->GetArrayLength(env, packet) == length + 3;
}

JNIEXPORT jboolean JNICALL CLASS(sopCheck)(JNIEnv *env, jclass cls, jbyteArray packet) {
    return byte_at(env, packet, 0) == SOP;
}

JNIEXPORT jbyte JNICALL CLASS(ComputeChecksum)(JNIEnv *env, jclass cls, jbyteArray packet) {
    jsize size;
    jbyte *data = bytes(env, packet, 0, &size);
    jbyte sum = checksum(data, size);
    release(env, packet, data);
    return sum;
}

JNIEXPORT jboolean JNICALL CLASS(checksumcheck)(JNIEnv *env, jclass cls, jbyteArray packet) {
    jint pos = CLASS(getchecksumPos)(env, cls, packet);
    jsize size;
    jbyte *data = pos < 0 ? NULL : bytes(env, packet, pos + 1, &size);
    if (data == NULL) return JNI_FALSE;
    jboolean ok = checksum(data, pos) == data[pos];
    release(env, packet, data);
    return ok;
}
