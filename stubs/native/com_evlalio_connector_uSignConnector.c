/*
 * Stand-in for the signature library of the evlalio signature-and-PIN pad, which com.evlalio.connector.uSignConnector
 * loads (libcom_evlalio_connector_uSignConnector.so); the real one drives the pad's 320x240 pen screen and can't be had.
 * This one is itself a simulated pen screen: while a capture runs, each line of the file or pipe named by
 * EVLALIO_SIGN_INPUT is one pen stroke, its points as "x,y x,y ..." (x 0..319, y 0..239). The pad sends a stroke as
 * pen records of 5 values, [0x90, high bits, x low 7 bits, y low 7 bits, 0] for each point and [0x80, 0, 0, 0, 0]
 * when the pen lifts at its end, at most 25 records a packet.
 */
#include <jni.h>
#include "com_evlalio_connector_uSignConnector.h"
#include "reader_actions.h"

#define RECORDS_PER_PACKET 25  /* the packet length comes back as a byte */

static actions_t input = { -1 };
static volatile int capturing;
static jint pending[4096];  /* records of the stroke not yet sent */
static int pendingLength, pendingSent;

JNIEXPORT jboolean JNICALL Java_com_evlalio_connector_uSignConnector_uSign_1Openj(JNIEnv *env, jobject o,
        jstring deviceClass, jstring deviceName, jstring sdk)
{
    capturing = 0;
    return actions_open(&input, "EVLALIO_SIGN_INPUT");
}

JNIEXPORT jstring JNICALL Java_com_evlalio_connector_uSignConnector_uSign_1GetVersionj(JNIEnv *env, jobject o)
{
    return input.fd < 0 ? NULL : (*env)->NewStringUTF(env, "Simulated signature pad V1.00");
}

JNIEXPORT void JNICALL Java_com_evlalio_connector_uSignConnector_uSign_1Closej(JNIEnv *env, jobject o)
{
    capturing = 0;
    actions_close(&input);
}

JNIEXPORT jbyte JNICALL Java_com_evlalio_connector_uSignConnector_startCapturej(JNIEnv *env, jobject o)
{
    if (input.fd < 0)
        return 1;
    pendingLength = pendingSent = 0;
    capturing = 1;
    return 0;
}

JNIEXPORT jboolean JNICALL Java_com_evlalio_connector_uSignConnector_exitCapturej(JNIEnv *env, jobject o)
{
    capturing = 0;
    return JNI_TRUE;
}

/* Clears the pen screen: a stroke not yet sent is dropped. */
JNIEXPORT jboolean JNICALL Java_com_evlalio_connector_uSignConnector_clearSignaturej(JNIEnv *env, jobject o)
{
    pendingLength = pendingSent = 0;
    return JNI_TRUE;
}

static void record(int lead, int x, int y)
{
    jint *r = pending + pendingLength;
    r[0] = lead;
    r[1] = ((x >> 7) & 1) << 3 | ((x >> 8) & 3) << 4 | ((y >> 7) & 1) | ((y >> 8) & 3) << 1;
    r[2] = x & 0x7F;
    r[3] = y & 0x7F;
    r[4] = 0;
    pendingLength += 5;
}

/* The next packet of pen records into buf; 0 (after a short wait) while the pen is off the screen. */
JNIEXPORT jbyte JNICALL Java_com_evlalio_connector_uSignConnector_getCaptureDataj(JNIEnv *env, jobject o,
        jintArray buf)
{
    char line[2048];
    if (capturing && pendingSent == pendingLength && actions_next(&input, line, sizeof line) >= 0) {
        char *p = line;
        int x, y, used;
        pendingLength = pendingSent = 0;
        while (pendingLength < (int) (sizeof pending / sizeof *pending) - 10
                && sscanf(p, " %d,%d%n", &x, &y, &used) == 2) {
            p += used;
            if (x >= 0 && x <= 319 && y >= 0 && y <= 239)
                record(0x90, x, y);
        }
        if (pendingLength > 0)
            record(0x80, 0, 0);
    }
    if (!capturing || pendingSent == pendingLength) {
        sleep_ms(20);
        return 0;
    }
    int n = pendingLength - pendingSent;
    if (n > RECORDS_PER_PACKET * 5)
        n = RECORDS_PER_PACKET * 5;
    (*env)->SetIntArrayRegion(env, buf, 0, n, pending + pendingSent);
    pendingSent += n;
    return n;
}
