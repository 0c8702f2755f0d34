/*
 * Stand-in for the misanor connector library that com.misanor.connector.JNIConnector loads
 * (libcom_misanor_connector_JNIConnector.so): the byte pipe to a magnetic card reader on USB HID, a USB or PS/2
 * keyboard port, RS-232 or USB CDC; the real one can't be had. This one is itself the simulated reader at the other
 * end of the pipe, at security level 1 (clear tracks). It answers the commands the host writes, each framed
 * STX, command, ETX, LRC (the XOR of the bytes before it): R 22 gives the firmware version, R 1F the settings,
 * S stores settings; a badly framed command gets NAK, every other one ACK. Each line of the file or
 * pipe named by MISANOR_MSR_INPUT is one card swipe (read by reader_actions.h, e.g.
 * %B4266841088889999^DOE/JOHN Q.MR^0809101100001100000000046000000?;4266841088889999=080910110000046?), which the
 * reader sends as one frame: a byte of tracks present (0x01, 0x02, 0x04) and read well (0x08, 0x10, 0x20), a card
 * type byte (0x00 ISO, 0x08 AAMVA), then per track its number, a status (space when read well), its length in two
 * nibbles (0x30 | nibble), the track with sentinels and its LRC character, CR LF.
 */
#include <jni.h>
#include "com_misanor_connector_JNIConnector.h"
#include "reader_actions.h"

#define STX 0x02
#define ETX 0x03
#define ACK 0x06
#define NAK 0x15
#define INTERRUPTED (-100)

static const char firmware[] = "Simulated card reader V1.68";

static actions_t input = { -1 };
static int type;
static unsigned char out[4096];  /* bytes the reader has sent and the host not yet read */
static int outLength;
static volatile int interrupts;
/* one-byte settings by function id: security level 1, mask character, no encryption, enhanced output format */
static unsigned char setting[256] = { [0x4B] = '*', [0x4C] = '0', [0x7E] = '1', [0x85] = '1' };
static unsigned char settingSet[256] = { [0x4B] = 1, [0x4C] = 1, [0x7E] = 1, [0x85] = 1 };

static void send(const void *bytes, int n)
{
    if (outLength + n <= (int) sizeof out) {
        memcpy(out + outLength, bytes, n);
        outLength += n;
    }
}

static void sendByte(int b)
{
    unsigned char c = b;
    send(&c, 1);
}

static unsigned char lrc(const unsigned char *b, int n)
{
    unsigned char x = 0;
    while (n-- > 0)
        x ^= *b++;
    return x;
}

/* ACK, then STX body ETX LRC. */
static void sendReply(const unsigned char *body, int n)
{
    unsigned char frame[600];
    frame[0] = STX;
    memcpy(frame + 1, body, n);
    frame[n + 1] = ETX;
    frame[n + 2] = lrc(frame, n + 2);
    sendByte(ACK);
    send(frame, n + 3);
}

static void command(const unsigned char *c, int n)
{
    unsigned char body[600];
    int k = 0;
    if (n < 4 || c[0] != STX || c[n - 2] != ETX || lrc(c, n - 1) != c[n - 1]) {
        sendByte(NAK);
        return;
    }
    if (c[1] == 'R' && c[2] == 0x22) {
        sendReply((const unsigned char *) firmware, strlen(firmware));
    } else if (c[1] == 'R' && c[2] == 0x1F) {
        for (int id = 0; id < 256; id++)
            if (settingSet[id]) {
                body[k++] = id;
                body[k++] = 1;
                body[k++] = setting[id];
            }
        sendReply(body, k);
    } else {
        if (c[1] == 'S')  /* function id, length, value ... */
            for (int i = 2; i + 1 < n - 2; i += 2 + c[i + 1])
                if (c[i + 1] == 1) {
                    setting[c[i]] = c[i + 2];
                    settingSet[c[i]] = 1;
                }
        sendByte(ACK);
    }
}

static void sendSwipe(const swipe_t *sw)
{
    unsigned char frame[600];
    int k = 2;
    frame[0] = 0;
    frame[1] = swipe_is_aamva(sw) ? 0x08 : 0x00;
    for (int t = 0; t < 3; t++) {
        int n = sw->len[t], base = t == 0 ? 0x20 : 0x30;
        if (sw->err[t] == 0)
            frame[0] |= 0x08 << t;
        if (n == 0)
            continue;
        frame[0] |= 1 << t;
        frame[k++] = '1' + t;
        frame[k++] = sw->err[t] == 0 ? ' ' : 'E';
        frame[k++] = 0x30 | ((n + 1) >> 4);
        frame[k++] = 0x30 | ((n + 1) & 0x0F);
        unsigned char check = 0;
        for (int i = 0; i < n; i++) {
            frame[k++] = sw->data[t][i];
            check ^= (sw->data[t][i] - base) & (t == 0 ? 0x3F : 0x0F);
        }
        frame[k++] = base + check;
        frame[k++] = '\r';
        frame[k++] = '\n';
    }
    send(frame, k);
}

JNIEXPORT jboolean JNICALL Java_com_misanor_connector_JNIConnector_Openj(JNIEnv *env, jobject o, jstring path)
{
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    type = strcmp(p, "ps2kb") == 0 ? 3 : strstr(p, "rs232") ? 6 : strstr(p, "usbcdc") ? 7 : strstr(p, "usbkb") ? 1 : 2;
    (*env)->ReleaseStringUTFChars(env, path, p);
    outLength = 0;
    return actions_open(&input, "MISANOR_MSR_INPUT");
}

JNIEXPORT void JNICALL Java_com_misanor_connector_JNIConnector_Closej(JNIEnv *env, jobject o)
{
    interrupts++;
    actions_close(&input);
}

JNIEXPORT jint JNICALL Java_com_misanor_connector_JNIConnector_writej(JNIEnv *env, jobject o, jbyteArray buf,
        jint timeout)
{
    unsigned char c[600];
    int n = (*env)->GetArrayLength(env, buf);
    if (input.fd < 0 || n > (int) sizeof c)
        return -1;
    (*env)->GetByteArrayRegion(env, buf, 0, n, (jbyte *) c);
    command(c, n);
    return n;
}

/* Waits up to timeout ms for what the reader sends: the bytes read, 0 when nothing came, -100 when interrupted. */
JNIEXPORT jint JNICALL Java_com_misanor_connector_JNIConnector_readj(JNIEnv *env, jobject o, jbyteArray buf,
        jint timeout)
{
    int seen = interrupts;
    char line[1024];
    swipe_t sw;
    for (long waited = 0;; waited += 10) {
        if (input.fd < 0)
            return -1;
        if (outLength == 0 && actions_next(&input, line, sizeof line) >= 0) {
            swipe_read(line, &sw);
            sendSwipe(&sw);
        }
        if (outLength > 0) {
            int n = (*env)->GetArrayLength(env, buf);
            n = n < outLength ? n : outLength;
            (*env)->SetByteArrayRegion(env, buf, 0, n, (jbyte *) out);
            outLength -= n;
            memmove(out, out + n, outLength);
            return n;
        }
        if (interrupts != seen)
            return INTERRUPTED;
        if (waited >= timeout)
            return 0;
        sleep_ms(10);
    }
}

/* Ends a read that waits (opMode 1); writes never wait here. */
JNIEXPORT jboolean JNICALL Java_com_misanor_connector_JNIConnector_interruptj(JNIEnv *env, jobject o, jint opMode)
{
    if (opMode == 1)
        interrupts++;
    return JNI_TRUE;
}

JNIEXPORT jint JNICALL Java_com_misanor_connector_JNIConnector_getTypej(JNIEnv *env, jobject o)
{
    return type;
}

/* The host's security level; this reader stays at level 1 and sends clear tracks. */
JNIEXPORT void JNICALL Java_com_misanor_connector_JNIConnector_setEncryptionj(JNIEnv *env, jobject o, jint level)
{
}
