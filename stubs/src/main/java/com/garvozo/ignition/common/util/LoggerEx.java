// Stand-in for the host platform's LoggerEx: a log4j (reload4j) logger with printf-style
// methods. It is subclassed (e.g. to record errors as well), so no public method here calls
// another overridable one; they all write through private helpers.
package com.garvozo.ignition.common.util;

import java.util.IllegalFormatException;

import org.apache.log4j.Level;
import org.slf4j.LoggerFactory;

public class LoggerEx {

    protected final org.apache.log4j.Logger log;

    public LoggerEx(org.apache.log4j.Logger log, Object identObject) {
        this.log = log;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        public Builder() {
        }

        public LoggerEx build(String name) {
            return new LoggerEx(org.apache.log4j.Logger.getLogger(name), null);
        }

        public LoggerEx build(Class<?> type) {
            return build(type.getName());
        }
    }

    public void setIdentObject(Object identObject) {
    }

    public org.apache.log4j.Logger getLogger() {
        return log;
    }

    public org.slf4j.Logger getLoggerSLF4J() {
        return LoggerFactory.getLogger(log.getName());
    }

    public String getName() {
        return log.getName();
    }

    public void trace(String message) {
        write(Level.TRACE, message, null);
    }

    public void trace(String message, Throwable t) {
        write(Level.TRACE, message, t);
    }

    public void tracef(String format, Object... args) {
        writef(Level.TRACE, format, args, null);
    }

    public void debug(String message) {
        write(Level.DEBUG, message, null);
    }

    public void debug(String message, Throwable t) {
        write(Level.DEBUG, message, t);
    }

    public void debugf(String format, Object... args) {
        writef(Level.DEBUG, format, args, null);
    }

    public void info(String message) {
        write(Level.INFO, message, null);
    }

    public void info(String message, Throwable t) {
        write(Level.INFO, message, t);
    }

    public void infof(String format, Object... args) {
        writef(Level.INFO, format, args, null);
    }

    public void warn(String message) {
        write(Level.WARN, message, null);
    }

    public void warn(String message, Throwable t) {
        write(Level.WARN, message, t);
    }

    public void warnf(String format, Object... args) {
        writef(Level.WARN, format, args, null);
    }

    public void warnf(String format, Object[] args, Throwable t) {
        writef(Level.WARN, format, args, t);
    }

    public void error(String message) {
        write(Level.ERROR, message, null);
    }

    public void error(String message, Throwable t) {
        write(Level.ERROR, message, t);
    }

    public void errorf(String format, Object... args) {
        writef(Level.ERROR, format, args, null);
    }

    public void errorf(String format, Object[] args, Throwable t) {
        writef(Level.ERROR, format, args, t);
    }

    private void write(Level level, String message, Throwable t) {
        log.log(level, message, t);
    }

    /** A trailing Throwable among the arguments is logged as the exception. */
    private void writef(Level level, String format, Object[] args, Throwable t) {
        if (!log.isEnabledFor(level)) {
            return;
        }
        if (t == null && args != null && args.length > 0 && args[args.length - 1] instanceof Throwable) {
            t = (Throwable) args[args.length - 1];
        }
        String message;
        try {
            message = args == null || args.length == 0 ? format : String.format(format, args);
        } catch (IllegalFormatException e) {
            message = format;
        }
        log.log(level, message, t);
    }
}
