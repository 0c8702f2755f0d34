/*
 * Shared by the stand-ins in this folder (com_evlalio_connector_*.c, com_misanor_connector_JNIConnector.c,
 * SignPay_Jni.c); not a library of its own. Each stand-in is a simulated device whose user actions (a swipe, a PIN,
 * signature strokes) come one per line from the file or pipe an environment variable names, a card swipe line is
 * read here the way a reader head reads the tracks off a card, and a PIN pad's PIN block is made here.
 */
#ifndef READER_ACTIONS_H
#define READER_ACTIONS_H

#include <fcntl.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <unistd.h>

typedef struct {
    int fd;
    int len;
    char buf[4096];
} actions_t;

/* Opens the file or pipe named by the variable env (a missing file is created). Reading starts at its end, so
 * actions written before the device was opened are not seen. Returns 0 when env is unset or the file can't be
 * opened: no device. */
static int actions_open(actions_t *a, const char *env)
{
    const char *path = getenv(env);
    a->len = 0;
    a->fd = path == NULL ? -1 : open(path, O_RDONLY | O_NONBLOCK | O_CREAT, 0644);
    if (a->fd >= 0)
        lseek(a->fd, 0, SEEK_END);
    return a->fd >= 0;
}

static void actions_close(actions_t *a)
{
    if (a->fd >= 0)
        close(a->fd);
    a->fd = -1;
    a->len = 0;
}

/* Copies the next non-empty line (without its line end) into line; returns its length, or -1 when no whole line
 * has come yet. */
static int actions_next(actions_t *a, char *line, int size)
{
    for (;;) {
        char *nl = memchr(a->buf, '\n', a->len);
        if (nl != NULL || a->len == (int) sizeof a->buf) {
            int n = nl != NULL ? (int) (nl - a->buf) : a->len;
            int k = n < size - 1 ? n : size - 1;
            memcpy(line, a->buf, k);
            while (k > 0 && (line[k - 1] == '\r' || line[k - 1] == ' '))
                k--;
            line[k] = 0;
            a->len -= nl != NULL ? n + 1 : n;
            memmove(a->buf, a->buf + (nl != NULL ? n + 1 : n), a->len);
            if (k > 0)
                return k;
            continue;
        }
        if (a->fd < 0)
            return -1;
        int r = read(a->fd, a->buf + a->len, sizeof a->buf - a->len);
        if (r <= 0)
            return -1;
        a->len += r;
    }
}

static void sleep_ms(int ms)
{
    struct timespec t = { ms / 1000, (ms % 1000) * 1000000L };
    nanosleep(&t, NULL);
}

/* Track error codes of the JavaPOS MSR device category (ErrorCodeExtended). */
#define MSR_ERR_END 202     /* no end sentinel */
#define MSR_ERR_PARITY 203  /* a character outside the track's character set */

typedef struct {
    char data[3][128];  /* tracks 1..3 as read, sentinels included */
    int len[3];
    int err[3];         /* 0 = track read well (or not on the card) */
} swipe_t;

/* Reads a swipe line: the tracks as the card carries them, "%...?" track 1, ";...?" track 2, then ";...?" or
 * "+...?" track 3. A track that another one follows before its '?' lacks its end sentinel. */
static void swipe_read(const char *s, swipe_t *sw)
{
    int t = -1, open = 0;
    memset(sw, 0, sizeof *sw);
    for (; *s; s++) {
        char c = *s;
        if (open && (c == '%' || c == ';')) {
            sw->err[t] = MSR_ERR_END;
            open = 0;
        }
        if (!open) {
            if (c == '%')
                t = 0;
            else if (c == ';')
                t = t >= 1 ? 2 : 1;
            else if (c == '+')
                t = 2;
            else
                continue;
            sw->len[t] = 0;
            sw->err[t] = 0;
            open = 1;
        } else if (c == '?') {
            open = 0;
        } else if (c < (t == 0 ? 0x20 : 0x30) || c > (t == 0 ? 0x5F : 0x3F)) {
            sw->err[t] = MSR_ERR_PARITY;
        }
        if (sw->len[t] < (int) sizeof sw->data[t] - 1)
            sw->data[t][sw->len[t]++] = c;
    }
    if (open)
        sw->err[t] = MSR_ERR_END;
}

/* Driver's licence and ID cards carry the AAMVA issuer number 636 at the start of track 2. */
static int swipe_is_aamva(const swipe_t *sw)
{
    return sw->len[1] > 3 && strncmp(sw->data[1] + 1, "636", 3) == 0;
}

static int hex(char c)
{
    return c <= '9' ? c - '0' : c - 'A' + 10;
}

/* The ISO 9564 format 0 PIN block as 16 hex characters into out (no terminator): "0", the PIN length, the PIN,
 * F padding, XOR "0000" and the 12 account digits before the check digit. */
static void pinBlock(const char *pin, const char *account, char *out)
{
    char pinField[17], accountField[17];
    int n = strlen(account);
    snprintf(pinField, sizeof pinField, "0%X%s", (int) strlen(pin), pin);
    memset(pinField + strlen(pinField), 'F', 16 - strlen(pinField));
    memset(accountField, '0', 16);
    for (int i = 0; i < 12 && n - 2 - i >= 0; i++)
        accountField[15 - i] = account[n - 2 - i];
    for (int i = 0; i < 16; i++)
        out[i] = "0123456789ABCDEF"[hex(pinField[i]) ^ hex(accountField[i])];
}

#endif
