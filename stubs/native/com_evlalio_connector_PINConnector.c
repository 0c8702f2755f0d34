/*
 * Stand-in for the PIN entry library of the evlalio signature-and-PIN pad, which com.evlalio.connector.PINConnector
 * loads (libcom_evlalio_connector_PINConnector.so); the real one drives the pad's keypad and can't be had.
 * This one is itself a simulated PIN pad: while the host waits for a PIN, each line of the file or pipe named by
 * EVLALIO_PIN_INPUT is what the cardholder keys: 4 to 12 digits (and Enter) give the PIN; CANCEL is the cancel
 * key; anything else is a failed entry. It holds no keys: the PIN block is the ISO 9564 format 0 block of the PIN
 * and the account, in clear, and the key serial number counts up with each PIN entered.
 */
#include <jni.h>
#include "com_evlalio_connector_PINConnector.h"
#include "reader_actions.h"
#include <stdio.h>

#define PIN_SUCCESS 1
#define PIN_ACTION_CANCELED 105
#define PIN_ACTION_ABORTED 106
#define PIN_ENTRY_FAILED 2

static actions_t input = { -1 };
static volatile int aborted;
static unsigned counter;
static char reply[37];  /* key serial number (20 hex digits), then the PIN block (16) */
static char terminalId[9] = "00000001";

JNIEXPORT jboolean JNICALL Java_com_evlalio_connector_PINConnector_Pay_1Openj(JNIEnv *env, jobject o,
        jstring deviceClass, jstring deviceName, jstring sdk)
{
    return actions_open(&input, "EVLALIO_PIN_INPUT");
}

JNIEXPORT jstring JNICALL Java_com_evlalio_connector_PINConnector_Pay_1GetVersionj(JNIEnv *env, jobject o)
{
    return input.fd < 0 ? NULL : (*env)->NewStringUTF(env, "Simulated PIN pad V1.00");
}

JNIEXPORT void JNICALL Java_com_evlalio_connector_PINConnector_Pay_1Closej(JNIEnv *env, jobject o)
{
    aborted = 1;
    actions_close(&input);
}

/* Waits for the cardholder: 1 with a PIN taken, 105 on the cancel key, 106 when the host cancels, 2 on a bad entry. */
JNIEXPORT jbyte JNICALL Java_com_evlalio_connector_PINConnector_PIN_1GetPINj(JNIEnv *env, jobject o, jint keyType,
        jstring account, jint accountLength)
{
    char line[64], acct[21] = "";
    int n;
    const char *a = (*env)->GetStringUTFChars(env, account, NULL);
    strncat(acct, a, sizeof acct - 1);
    (*env)->ReleaseStringUTFChars(env, account, a);
    aborted = 0;
    while ((n = actions_next(&input, line, sizeof line)) < 0) {
        if (aborted || input.fd < 0)
            return PIN_ACTION_ABORTED;
        sleep_ms(20);
    }
    if (strcmp(line, "CANCEL") == 0)
        return PIN_ACTION_CANCELED;
    if (n < 4 || n > 12 || strspn(line, "0123456789") != (size_t) n)
        return PIN_ENTRY_FAILED;
    snprintf(reply, 21, "FFFF9876543210%06X", ++counter & 0x1FFFFF);
    pinBlock(line, acct, reply + 20);
    return PIN_SUCCESS;
}

JNIEXPORT jbyte JNICALL Java_com_evlalio_connector_PINConnector_ReadPINNumberj(JNIEnv *env, jobject o, jbyteArray buf)
{
    (*env)->SetByteArrayRegion(env, buf, 0, 36, (jbyte *) reply);
    return 36;
}

JNIEXPORT jboolean JNICALL Java_com_evlalio_connector_PINConnector_PIN_1CancelPINj(JNIEnv *env, jobject o)
{
    aborted = 1;
    return JNI_TRUE;
}

/* Reads (get) or sets the 8-character terminal id. */
JNIEXPORT jstring JNICALL Java_com_evlalio_connector_PINConnector_PIN_1TerminalIDj(JNIEnv *env, jobject o,
        jboolean get, jstring id, jint length)
{
    if (!get) {
        const char *s = (*env)->GetStringUTFChars(env, id, NULL);
        snprintf(terminalId, sizeof terminalId, "%s", s);
        (*env)->ReleaseStringUTFChars(env, id, s);
    }
    return (*env)->NewStringUTF(env, terminalId);
}
