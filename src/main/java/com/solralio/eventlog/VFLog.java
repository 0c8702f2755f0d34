package com.solralio.eventlog;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The library's event log. Each tag gets its own slf4j logger under "com.solralio"; levels run
 * from 0 (most detail) to 6 (errors): 0-3 trace, 4 debug, 5 info, 6 warn.
 */
public final class VFLog {

    private VFLog() {
    }

    public static void log(String tag, int level, String msg) {
        log(tag, level, msg, null);
    }

    public static void log(String tag, int level, String msg, Throwable t) {
        // The tag becomes part of the logger name, so levels can be set per tag under
        // com.solralio.
        Logger logger = LoggerFactory.getLogger("com.solralio." + tag);
        // Levels below 0 also log as trace, and anything above 6 logs as warn, so nothing reaches
        // slf4j's error level.
        if (level <= 3) {
            logger.trace(msg, t);
        } else if (level == 4) {
            logger.debug(msg, t);
        } else if (level == 5) {
            logger.info(msg, t);
        } else {
            logger.warn(msg, t);
        }
    }

    /** Whether a message of this level would be written, so callers can skip building it. */
    public static boolean logNeeded(String tag, int level) {
        Logger logger = LoggerFactory.getLogger("com.solralio." + tag);
        return level <= 3 ? logger.isTraceEnabled() : level == 4 ? logger.isDebugEnabled()
                : level == 5 ? logger.isInfoEnabled() : logger.isWarnEnabled();
    }
}
