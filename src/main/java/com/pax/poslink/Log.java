package com.pax.poslink;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The transports' log. Level 0 lines (errors and outcomes) go out at INFO, level 1 lines (the exchange step by
 * step) at DEBUG. Each line names the file, line and method it was written from.
 */
public class Log {

    /**
     * One logger for every transport, so INFO and DEBUG switch on for all of them together.
     */
    private static final Logger LOG = LoggerFactory.getLogger(Log.class);

    public void writeLog(int level, String file, int line, String func, String msg) {
        if (level == 0) {
            LOG.info("{}:{} {}: {}", file, line, func, msg);
        } else {
            LOG.debug("{}:{} {}: {}", file, line, func, msg);
        }
    }

    public static void exceptionLog(String msg) {
        LOG.warn("exception: {}", msg);
    }

    public static String _FILE_() {
        return caller().getFileName();
    }

    public static int _LINE_() {
        return caller().getLineNumber();
    }

    public static String _FUNC_() {
        return caller().getMethodName();
    }

    /** The first len characters of data as hex bytes, e.g. "04" for EOT. */
    public static String Convert2Hex(String data, int len) {
        StringBuilder hex = new StringBuilder();
        for (int i = 0; i < Math.min(len, data.length()); i++) {
            hex.append(i == 0 ? "" : " ").append(String.format("%02X", data.charAt(i) & 0xFF));
        }
        return hex.toString();
    }

    /** The frame that called _FILE_, _LINE_ or _FUNC_. */
    private static StackWalker.StackFrame caller() {
        // Skips caller() itself and _FILE_, _LINE_ or _FUNC_, so the frame is the method that
        // asked.
        return StackWalker.getInstance().walk(frames -> frames.skip(2).findFirst()).get();
    }
}
