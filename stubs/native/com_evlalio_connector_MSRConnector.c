/*
 * Stand-in for the card reader library of the evlalio signature-and-PIN pad, which com.evlalio.connector.MSRConnector
 * loads (libcom_evlalio_connector_MSRConnector.so); the real one drives the pad's card reader and can't be had.
 * This one is itself a simulated reader at security level 1 (clear tracks, no encryption): each line of the file or
 * pipe named by EVLALIO_MSR_INPUT is one card swipe, read by reader_actions.h, e.g.
 *   %B4266841088889999^DOE/JOHN Q.MR^0809101100001100000000046000000?;4266841088889999=080910110000046?
 * A track without its end sentinel or with a character outside its set is reported as a bad track.
 */
#include <jni.h>
#include "com_evlalio_connector_MSRConnector.h"
#include "reader_actions.h"

#define ALGORITHM_NONE 1  /* MSR_DE_NONE: the only data encryption this reader has */

static actions_t input = { -1 };
static swipe_t swipe;
static int decode = 1, sentinels = 1;

JNIEXPORT jboolean JNICALL Java_com_evlalio_connector_MSRConnector_MSR_1Openj(JNIEnv *env, jobject o,
        jstring deviceClass, jstring deviceName, jstring sdk)
{
    memset(&swipe, 0, sizeof swipe);
    return actions_open(&input, "EVLALIO_MSR_INPUT");
}

JNIEXPORT jstring JNICALL Java_com_evlalio_connector_MSRConnector_MSR_1GetVersionj(JNIEnv *env, jobject o)
{
    return input.fd < 0 ? NULL : (*env)->NewStringUTF(env, "Simulated card reader V1.00");
}

JNIEXPORT void JNICALL Java_com_evlalio_connector_MSRConnector_MSR_1Closej(JNIEnv *env, jobject o)
{
    actions_close(&input);
}

JNIEXPORT jbyte JNICALL Java_com_evlalio_connector_MSRConnector_enableMSRj(JNIEnv *env, jobject o)
{
    return input.fd < 0 ? 0 : 1;
}

JNIEXPORT jbyte JNICALL Java_com_evlalio_connector_MSRConnector_disableMSRj(JNIEnv *env, jobject o)
{
    return 1;
}

/* A swipe: the tracks as read into buf, their error codes into errors (track 4 never has one); -1 when none came. */
JNIEXPORT jint JNICALL Java_com_evlalio_connector_MSRConnector_getSwipingDataj(JNIEnv *env, jobject o,
        jbyteArray buf, jintArray errors)
{
    char line[1024];
    jint err[4] = { 0, 0, 0, 0 };
    int n = 0;
    if (actions_next(&input, line, sizeof line) < 0)
        return -1;
    swipe_read(line, &swipe);
    for (int t = 0; t < 3; t++) {
        (*env)->SetByteArrayRegion(env, buf, n, swipe.len[t], (jbyte *) swipe.data[t]);
        n += swipe.len[t];
        err[t] = swipe.err[t];
    }
    (*env)->SetIntArrayRegion(env, errors, 0, 4, err);
    return n;
}

/* Track t (1..4) of the last swipe as the host set it up: sentinels kept or dropped, characters decoded to text
 * or left as the card's 6-bit (track 1) or 4-bit codes. */
JNIEXPORT jbyte JNICALL Java_com_evlalio_connector_MSRConnector_getTrackDataj(JNIEnv *env, jobject o, jint t,
        jbyteArray clear, jbyteArray encrypted, jintArray lengths)
{
    jint lens[2] = { 0, 0 };
    if (t >= 1 && t <= 3 && swipe.len[t - 1] > 0) {
        const char *d = swipe.data[t - 1];
        int from = 0, to = swipe.len[t - 1];
        jbyte out[128];
        if (!sentinels) {
            from = 1;
            if (d[to - 1] == '?')
                to--;
        }
        for (int i = from; i < to; i++)
            out[i - from] = decode ? d[i] : d[i] - (t == 1 ? 0x20 : 0x30);
        lens[0] = to > from ? to - from : 0;
        (*env)->SetByteArrayRegion(env, clear, 0, lens[0], out);
    }
    (*env)->SetIntArrayRegion(env, lengths, 0, 2, lens);
    return 1;
}

JNIEXPORT jint JNICALL Java_com_evlalio_connector_MSRConnector_MSRDecodeDataj(JNIEnv *env, jobject o, jint set,
        jint value)
{
    if (!set)
        return decode;
    decode = value != 0;
    return 1;
}

JNIEXPORT jint JNICALL Java_com_evlalio_connector_MSRConnector_TransmitSentinelsj(JNIEnv *env, jobject o, jint set,
        jint value)
{
    if (!set)
        return sentinels;
    sentinels = value != 0;
    return 1;
}

JNIEXPORT jbyte JNICALL Java_com_evlalio_connector_MSRConnector_getSecurityLevelj(JNIEnv *env, jobject o)
{
    return '1';
}

JNIEXPORT jint JNICALL Java_com_evlalio_connector_MSRConnector_getDataEncryptionj(JNIEnv *env, jobject o)
{
    return ALGORITHM_NONE;
}

/* Reading gives the algorithm in use; setting answers 0 when the reader has that algorithm. */
JNIEXPORT jint JNICALL Java_com_evlalio_connector_MSRConnector_DataEncryptionAlgorithmj(JNIEnv *env, jobject o,
        jint set, jint algorithm)
{
    if (!set)
        return ALGORITHM_NONE;
    return algorithm == ALGORITHM_NONE ? 0 : 1;
}

/* At security level 1 a swipe carries no key serial number and no card authentication data. */
JNIEXPORT jint JNICALL Java_com_evlalio_connector_MSRConnector_getAdditionalSecurityInfoj(JNIEnv *env, jobject o,
        jbyteArray info)
{
    return 0;
}

JNIEXPORT jint JNICALL Java_com_evlalio_connector_MSRConnector_getCardAuthDataj(JNIEnv *env, jobject o,
        jbyteArray data)
{
    return 0;
}

JNIEXPORT jstring JNICALL Java_com_evlalio_connector_MSRConnector_getCardTypej(JNIEnv *env, jobject o,
        jintArray length)
{
    const char *type = swipe_is_aamva(&swipe) ? "AAMVA"
            : swipe.len[0] + swipe.len[1] + swipe.len[2] > 0 ? "BANK" : "";
    jint n = strlen(type);
    (*env)->SetIntArrayRegion(env, length, 0, 1, &n);
    return (*env)->NewStringUTF(env, type);
}
