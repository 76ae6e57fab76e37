/*
 * Shared by the two JNI stand-ins in this folder: the macros that define a value's getter, and the
 * cipher values, which the driver and the SDK must agree on. Each file defines CLASS first.
 */
#include <jni.h>

#define STRING(name, value) \
    JNIEXPORT jstring JNICALL CLASS(name)(JNIEnv *env, jclass cls) { return (*env)->NewStringUTF(env, value); }
#define BYTE(name, value) \
    JNIEXPORT jbyte JNICALL CLASS(name)(JNIEnv *env, jclass cls) { return (jbyte) (value); }
#define INT(name, value) \
    JNIEXPORT jint JNICALL CLASS(name)(JNIEnv *env, jclass cls) { return value; }

/* an 8-byte-block cipher that takes an IV; both sides pad to 8 bytes */
STRING(getSTRING_1FORMAT, "UTF-8")
STRING(getENCRYPTION_1SCHEME, "Blowfish/CBC/NoPadding")
STRING(getENCRYPTION_1CODE, "Blowfish")
STRING(getKEY, "xee-primary-key1")
STRING(getIV, "xee-iv-1")
STRING(getKEYG, "xee-socket-key-g")
STRING(getIVG, "xee-iv-g")
INT(getMAX_1BYTES_1PER_1BLT_1MSG, 1024)
