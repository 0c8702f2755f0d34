/*
 * Stand-in for the native library SignPay_Jni behind com.zallatia.SignPay (the signature-and-PIN pad
 * SDK), which can't be had. It is itself a plain simulated pad: what the pad would show, beep or
 * light is printed to stderr as "pad: ...", and the user's actions are read, one a line, from the
 * file or pipe named by the environment variable ZALLATIA_PAD_ACTIONS (unset: the user does nothing):
 *   sign X Y X Y ...   a pen stroke, handed to SignPay.JniuSign_PointsOfSignature during a capture
 *   tap X Y            a touch; on a region made by CreateRegion it calls back {0, region id}
 *   swipe DATA         a card swipe, handed to SignPay.JniMSR_CardSwiped while the reader is enabled
 *   keys DIGITS        digits typed and Enter, for a PIN block or a numeric entry
 *   cancel             Cancel pressed during an entry
 * Each action waits for the pad operation that takes it; blank lines and lines starting with # are
 * skipped. Only the natives that the SDK's jobs call are here. Status bytes are those of ErrorCode.
 */
#include <errno.h>
#include <fcntl.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include "com_zallatia_SignPay.h"
#include "reader_actions.h"

#define FAIL 0x00
#define SUCCESS 0x01
#define PARAMETER_ERR 0x63
#define ACTION_CANCELED 0x69
#define ACTION_ABORTED 0x6a
#define PORT_OPENED 0xc8
#define PORT_CLOSED 0xc9
#define LINE 4096
#define MAX_REGIONS 32

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static volatile int is_open;
static actions_t input = { -1 };
static char pending[LINE];
static int has_pending;
/* each blocking operation runs while its counter is unchanged; ending or restarting it bumps it */
static volatile int capture_gen, msr_gen, entry_gen;
static char serial[32];
static struct region { int id, left, top, right, bottom; char text[64]; } regions[MAX_REGIONS];
static int region_count;

static void say(const char *fmt, ...)
{
	va_list ap;
	va_start(ap, fmt);
	fputs("pad: ", stderr);
	vfprintf(stderr, fmt, ap);
	fputc('\n', stderr);
	fflush(stderr);
	va_end(ap);
}

static int is_kind(const char *line, const char *kind)
{
	size_t n = kind ? strlen(kind) : 0;
	return n && strncmp(line, kind, n) == 0 && (line[n] == 0 || line[n] == ' ');
}

/* Takes the next action if it is of one of the two kinds; else leaves it for its own operation. */
static int next_action(const char *kind1, const char *kind2, char *out)
{
	int got = 0;
	pthread_mutex_lock(&lock);
	while (!has_pending && actions_next(&input, pending, LINE) >= 0) {
		if (pending[0] == '#')
			continue;
		if (is_kind(pending, "sign") || is_kind(pending, "tap") || is_kind(pending, "swipe")
				|| is_kind(pending, "keys") || is_kind(pending, "cancel"))
			has_pending = 1;
		else
			say("unknown action ignored: %s", pending);
	}
	if (has_pending && (is_kind(pending, kind1) || (kind2 && is_kind(pending, kind2)))) {
		strcpy(out, pending);
		has_pending = 0;
		got = 1;
	}
	pthread_mutex_unlock(&lock);
	return got;
}

/* Waits for an action of the given kinds while the operation numbered gen of *counter runs. */
static int wait_action(volatile int *counter, int gen, const char *kind1, const char *kind2, char *out)
{
	while (is_open && *counter == gen) {
		if (next_action(kind1, kind2, out))
			return 1;
		usleep(20000);
	}
	return 0;
}

static void end_operations(void)
{
	capture_gen++;
	msr_gen++;
	entry_gen++;
}

static jbyte open_pad(const char *how)
{
	const char *path = getenv("ZALLATIA_PAD_ACTIONS");
	if (is_open)
		return (jbyte)PORT_OPENED;
	if (path && (input.fd = open(path, O_RDONLY | O_NONBLOCK)) < 0) {
		say("cannot read the actions from %s: %s", path, strerror(errno));
		return FAIL;
	}
	input.len = 0;
	has_pending = 0;
	region_count = 0;
	is_open = 1;
	say("opened %s, actions from %s", how, path ? path : "nowhere");
	return SUCCESS;
}

JNIEXPORT jbyte JNICALL Java_com_zallatia_SignPay_JniPay_1OpenHid(JNIEnv *env, jclass cls, jint vid, jint pid)
{
	char how[32];
	snprintf(how, sizeof how, "HID %04x:%04x", vid, pid);
	return open_pad(how);
}

JNIEXPORT jbyte JNICALL Java_com_zallatia_SignPay_JniPay_1OpenPort(JNIEnv *env, jclass cls, jint port, jlong baud,
		jchar parity, jint stop, jint data)
{
	char how[64];
	snprintf(how, sizeof how, "COM%d %lld %c%d%d", port, (long long)baud, (char)parity, data, stop);
	return open_pad(how);
}

JNIEXPORT jboolean JNICALL Java_com_zallatia_SignPay_JniPay_1Close(JNIEnv *env, jclass cls)
{
	if (!is_open)
		return JNI_FALSE;
	pthread_mutex_lock(&lock);
	is_open = 0;
	end_operations();
	actions_close(&input);
	pthread_mutex_unlock(&lock);
	say("closed");
	return JNI_TRUE;
}

JNIEXPORT jstring JNICALL Java_com_zallatia_SignPay_JniPay_1GetVersion(JNIEnv *env, jclass cls)
{
	return is_open ? (*env)->NewStringUTF(env, "SIMULATED PAD 1.0") : NULL;
}

JNIEXPORT jbyte JNICALL Java_com_zallatia_SignPay_JniPay_1SetSerialNumber(JNIEnv *env, jclass cls, jstring s)
{
	if (!is_open)
		return (jbyte)PORT_CLOSED;
	const char *c = (*env)->GetStringUTFChars(env, s, NULL);
	snprintf(serial, sizeof serial, "%s", c);
	(*env)->ReleaseStringUTFChars(env, s, c);
	say("serial number set to \"%s\"", serial);
	return SUCCESS;
}

JNIEXPORT jstring JNICALL Java_com_zallatia_SignPay_JniPay_1GetSerialNumber(JNIEnv *env, jclass cls)
{
	return is_open ? (*env)->NewStringUTF(env, serial) : NULL;
}

JNIEXPORT jbyte JNICALL Java_com_zallatia_SignPay_JniPay_1ControlLED(JNIEnv *env, jclass cls, jbyte left, jbyte right)
{
	if (!is_open)
		return (jbyte)PORT_CLOSED;
	say("LED left %d right %d", left, right);
	return SUCCESS;
}

JNIEXPORT jbyte JNICALL Java_com_zallatia_SignPay_JniPay_1GenerateTone(JNIEnv *env, jclass cls, jint hz, jint ms)
{
	if (!is_open)
		return (jbyte)PORT_CLOSED;
	say("tone %d Hz for %d ms", hz, ms);
	return SUCCESS;
}

JNIEXPORT jbyte JNICALL Java_com_zallatia_SignPay_JniuSign_1SetFont(JNIEnv *env, jclass cls, jbyte height, jbyte width,
		jbyte weight, jbyte italic, jbyte underline, jbyte charset)
{
	if (!is_open)
		return (jbyte)PORT_CLOSED;
	say("font %dx%d weight %d italic %d underline %d charset %d", height, width, weight, italic, underline, charset);
	return SUCCESS;
}

static jbyte color(const char *what, jbyte r, jbyte g, jbyte b)
{
	if (!is_open)
		return (jbyte)PORT_CLOSED;
	say("%s color #%02x%02x%02x", what, r & 0xff, g & 0xff, b & 0xff);
	return SUCCESS;
}

JNIEXPORT jbyte JNICALL Java_com_zallatia_SignPay_JniuSign_1SetTextColor(JNIEnv *env, jclass cls, jbyte r, jbyte g, jbyte b)
{
	return color("text", r, g, b);
}

JNIEXPORT jbyte JNICALL Java_com_zallatia_SignPay_JniuSign_1SetBackgroundColor(JNIEnv *env, jclass cls, jbyte r, jbyte g,
		jbyte b)
{
	return color("background", r, g, b);
}

JNIEXPORT jbyte JNICALL Java_com_zallatia_SignPay_JniuSign_1DrawString(JNIEnv *env, jclass cls, jint left, jint top,
		jstring text)
{
	if (!is_open)
		return (jbyte)PORT_CLOSED;
	if (!text)
		return PARAMETER_ERR;
	const char *c = (*env)->GetStringUTFChars(env, text, NULL);
	say("text at %d,%d: \"%s\"", left, top, c);
	(*env)->ReleaseStringUTFChars(env, text, c);
	return SUCCESS;
}

JNIEXPORT jbyte JNICALL Java_com_zallatia_SignPay_JniuSign_1ShowPicture(JNIEnv *env, jclass cls, jint left, jint top,
		jint right, jint bottom, jbyteArray picture)
{
	if (!is_open)
		return (jbyte)PORT_CLOSED;
	if (!picture)
		return PARAMETER_ERR;
	say("picture of %d bytes in %d,%d-%d,%d", (*env)->GetArrayLength(env, picture), left, top, right, bottom);
	return SUCCESS;
}

JNIEXPORT jbyte JNICALL Java_com_zallatia_SignPay_JniuSign_1SetClipArea(JNIEnv *env, jclass cls, jint left, jint top,
		jint right, jint bottom, jbyte mode, jbyte r, jbyte g, jbyte b)
{
	if (!is_open)
		return (jbyte)PORT_CLOSED;
	say("signing area %d,%d-%d,%d mode %d color #%02x%02x%02x", left, top, right, bottom, mode, r & 0xff, g & 0xff,
			b & 0xff);
	return SUCCESS;
}

/* Type 3 data holds 13 font and color bytes before the text; type 1 data is the text. */
JNIEXPORT jbyte JNICALL Java_com_zallatia_SignPay_JniuSign_1CreateRegion(JNIEnv *env, jclass cls, jbyte id, jbyte type,
		jbyte state, jint left, jint top, jint right, jint bottom, jbyteArray data)
{
	if (!is_open)
		return (jbyte)PORT_CLOSED;
	int skip = type == 3 ? 13 : 0, len = (*env)->GetArrayLength(env, data) - skip;
	pthread_mutex_lock(&lock);
	int i = 0;
	while (i < region_count && regions[i].id != id)
		i++;
	if (i == MAX_REGIONS) {
		pthread_mutex_unlock(&lock);
		return FAIL;
	}
	struct region *rg = &regions[i];
	region_count += i == region_count;
	rg->id = id;
	rg->left = left;
	rg->top = top;
	rg->right = right;
	rg->bottom = bottom;
	len = len < 0 ? 0 : len < (int)sizeof rg->text ? len : (int)sizeof rg->text - 1;
	(*env)->GetByteArrayRegion(env, data, skip, len, (jbyte *)rg->text);
	rg->text[len] = 0;
	pthread_mutex_unlock(&lock);
	say("region %d \"%s\" at %d,%d-%d,%d (type %d, state %d)", id, rg->text, left, top, right, bottom, type, state);
	return SUCCESS;
}

JNIEXPORT jbyte JNICALL Java_com_zallatia_SignPay_JniuSign_1ClearSignature(JNIEnv *env, jclass cls)
{
	if (!is_open)
		return (jbyte)PORT_CLOSED;
	say("signature cleared");
	return SUCCESS;
}

/* Ends a running capture, and the regions of its screen with it. */
JNIEXPORT jbyte JNICALL Java_com_zallatia_SignPay_JniuSign_1ExitCapture(JNIEnv *env, jclass cls)
{
	if (!is_open)
		return (jbyte)PORT_CLOSED;
	pthread_mutex_lock(&lock);
	capture_gen++;
	region_count = 0;
	pthread_mutex_unlock(&lock);
	return SUCCESS;
}

static int parse_ints(const char *s, jint *v, int max)
{
	int n = 0;
	char *end;
	while (n < max) {
		long x = strtol(s, &end, 10);
		if (end == s)
			break;
		v[n++] = (jint)x;
		s = end;
	}
	return n;
}

/* Blocks, handing strokes and region taps to the listener, until ExitCapture, a new capture or Close. */
JNIEXPORT jbyte JNICALL Java_com_zallatia_SignPay_JniuSign_1StartCapture(JNIEnv *env, jclass cls, jbyte mode,
		jbyte interval, jbyte sr, jbyte sg, jbyte sb, jbyte br, jbyte bg, jbyte bb)
{
	if (!is_open)
		return (jbyte)PORT_CLOSED;
	jmethodID cb = (*env)->GetStaticMethodID(env, cls, "JniuSign_PointsOfSignature", "([I)V");
	int gen = ++capture_gen;
	char line[LINE];
	jint v[LINE / 2];
	say("capture started, mode %d interval %d, ink #%02x%02x%02x on #%02x%02x%02x", mode, interval & 0xff, sr & 0xff,
			sg & 0xff, sb & 0xff, br & 0xff, bg & 0xff, bb & 0xff);
	while (!(*env)->ExceptionCheck(env) && wait_action(&capture_gen, gen, "sign", "tap", line)) {
		int n = parse_ints(line + strcspn(line, " "), v, LINE / 2);
		if (is_kind(line, "sign")) {
			n -= n % 2;
		} else {
			int x = v[0], y = v[1], i;
			pthread_mutex_lock(&lock);
			for (i = 0; n == 2 && i < region_count; i++)
				if (x >= regions[i].left && x <= regions[i].right && y >= regions[i].top && y <= regions[i].bottom)
					break;
			n = n == 2 && i < region_count ? 2 : 0;
			v[0] = 0;
			v[1] = n ? regions[i].id : 0;
			pthread_mutex_unlock(&lock);
			say(n ? "tap %d,%d on region %d" : "tap %d,%d on no region", x, y, v[1]);
		}
		if (n == 0)
			continue;
		jintArray points = (*env)->NewIntArray(env, n);
		(*env)->SetIntArrayRegion(env, points, 0, n, v);
		(*env)->CallStaticVoidMethod(env, cls, cb, points);
		(*env)->DeleteLocalRef(env, points);
	}
	say("capture ended");
	return SUCCESS;
}

/* Blocks, handing each swipe to the MSR listener, until DisableSecureHead or Close. */
JNIEXPORT jbyte JNICALL Java_com_zallatia_SignPay_JniMSR_1EnableSecureHead(JNIEnv *env, jclass cls)
{
	if (!is_open)
		return (jbyte)PORT_CLOSED;
	jmethodID cb = (*env)->GetStaticMethodID(env, cls, "JniMSR_CardSwiped", "([B)V");
	int gen = ++msr_gen;
	char line[LINE];
	say("card reader enabled");
	while (!(*env)->ExceptionCheck(env) && wait_action(&msr_gen, gen, "swipe", NULL, line)) {
		int n = strlen(line) > 6 ? strlen(line) - 6 : 0;
		jbyteArray card = (*env)->NewByteArray(env, n);
		(*env)->SetByteArrayRegion(env, card, 0, n, (jbyte *)line + 6);
		say("card swiped, %d bytes", n);
		(*env)->CallStaticVoidMethod(env, cls, cb, card);
		(*env)->DeleteLocalRef(env, card);
	}
	return SUCCESS;
}

JNIEXPORT jbyte JNICALL Java_com_zallatia_SignPay_JniMSR_1DisableSecureHead(JNIEnv *env, jclass cls)
{
	if (!is_open)
		return (jbyte)PORT_CLOSED;
	msr_gen++;
	say("card reader disabled");
	return SUCCESS;
}

/*
 * PIN_PARAM bytes: type, max, min, account length and account, 4 screen bytes, input layout length and
 * layout, message count, then each message: 21 bytes of font, colors and position, length, text.
 */
static void show_prompts(const unsigned char *p, int len)
{
	int at = 4 + p[3] + 4;
	at += 1 + (at < len ? p[at] : 0);
	int count = at < len ? p[at++] : 0;
	while (count-- > 0 && at + 22 <= len) {
		int n = p[at + 21];
		if (at + 22 + n > len)
			break;
		say("prompt: \"%.*s\"", n, p + at + 22);
		at += 22 + n;
	}
}

/* Waits for the digits typed on the keypad; an entry shorter than min or longer than max is refused. */
static jbyte take_entry(JNIEnv *env, jbyteArray param, int max_digits, char *digits, char *account)
{
	if (!is_open)
		return (jbyte)PORT_CLOSED;
	int len = (*env)->GetArrayLength(env, param);
	unsigned char p[1024];
	len = len < (int)sizeof p ? len : (int)sizeof p;
	(*env)->GetByteArrayRegion(env, param, 0, len, (jbyte *)p);
	if (len < 4 || 4 + p[3] > len)
		return PARAMETER_ERR;
	int max = p[1] < max_digits ? p[1] : max_digits, min = p[2];
	memcpy(account, p + 4, p[3]);
	account[p[3]] = 0;
	show_prompts(p, len);
	int gen = ++entry_gen;
	char line[LINE];
	while (wait_action(&entry_gen, gen, "keys", "cancel", line)) {
		if (is_kind(line, "cancel")) {
			say("entry canceled");
			return ACTION_CANCELED;
		}
		const char *d = line + 4;
		while (*d == ' ')
			d++;
		int n = strspn(d, "0123456789");
		if (d[n] == 0 && n >= min && n <= max) {
			strcpy(digits, d);
			say("%d digits entered", n);
			return SUCCESS;
		}
		say("entry \"%s\" refused: %d to %d digits", d, min, max);
	}
	return ACTION_ABORTED;
}

static void set_input(JNIEnv *env, jobject pin, const char *text)
{
	jfieldID f = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, pin), "inputData", "[B");
	int n = strlen(text);
	jbyteArray data = (*env)->NewByteArray(env, n);
	(*env)->SetByteArrayRegion(env, data, 0, n, (const jbyte *)text);
	(*env)->SetObjectField(env, pin, f, data);
}

/*
 * The PIN block in ISO 9564 format 0 (PIN field XOR the 12 account digits before the check digit), as
 * 16 hex characters. It is left in the clear: the simulated pad holds no keys.
 */
JNIEXPORT jbyte JNICALL Java_com_zallatia_SignPay_JniPIN_1GetPINBlock(JNIEnv *env, jclass cls, jobject pin,
		jbyteArray param)
{
	char digits[LINE], account[256], block[17] = "";
	jbyte res = take_entry(env, param, 12, digits, account);
	if (res != SUCCESS)
		return res;
	pinBlock(digits, account, block);
	set_input(env, pin, block);
	return SUCCESS;
}

JNIEXPORT jbyte JNICALL Java_com_zallatia_SignPay_JniPIN_1GetNumericOrAmount(JNIEnv *env, jclass cls, jbyte type,
		jobject keys, jbyteArray param, jbyteArray private_key)
{
	char digits[LINE], account[256];
	jbyte res = take_entry(env, param, 255, digits, account);
	if (res == SUCCESS)
		set_input(env, keys, digits);
	return res;
}
