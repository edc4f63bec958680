// Stand-in for the host platform's LogUtil: logger factory and rate-limited logging.
package com.garvozo.ignition.common.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Level;

public final class LogUtil {

    private static final long MINUTE = 60_000L;
    private static final Map<String, Long> LAST_LOGGED = new ConcurrentHashMap<>();

    private LogUtil() {
    }

    public static LoggerEx getLogger(String name) {
        return new LoggerEx(org.apache.log4j.Logger.getLogger(name), null);
    }

    /** Logs the message unless the same logger logged the same message less than a minute ago. */
    public static void logOncePerMinute(LoggerEx logger, Level level, String message) {
        long now = System.currentTimeMillis();
        String key = logger.getLogger().getName() + '\n' + message;
        Long last = LAST_LOGGED.get(key);
        if (last == null || now - last >= MINUTE) {
            LAST_LOGGED.put(key, now);
            logger.getLogger().log(level, message);
        }
    }
}
