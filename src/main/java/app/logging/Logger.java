/*
 * Writes messages to the Android log under the "AppAuth" tag through one lazily created shared
 * instance, which fixes the lowest enabled level once, when it is built.
 */
package app.logging;

import android.util.Log;

public final class Logger {

    public static Logger instance;
    public final int minLevel;

    public Logger() {
        int minLevel;
        // Walk down from ASSERT while each level is loggable; the last loggable one is the minimum
        for (minLevel = Log.ASSERT; minLevel >= Log.VERBOSE; minLevel--) {
            if (!Log.isLoggable("AppAuth", minLevel)) {
                break;
            }
        }
        // The loop stops at the first level that is not loggable. If DEBUG (3) fails, the minimum
        // becomes 4 (INFO); if every level passes, the loop ends at 1 and the minimum becomes
        // VERBOSE.
        this.minLevel = minLevel + 1;
    }

    public static synchronized Logger getInstance() {
        if (instance == null) {
            instance = new Logger();
        }
        return instance;
    }

    public final void log(int level, Exception exception, String message, Object... args) {
        if (minLevel > level) {
            return;
        }
        // With no arguments the message is not formatted, so a literal % prints as is.
        if (args.length >= 1) {
            message = String.format(message, args);
        }
        Log.println(level, "AppAuth", exception != null ? android.support.v4.accessibilityservice.a_2.A(message, "\n").append(Log.getStackTraceString(exception)).toString() : message);
    }

    public static void debug(String message, Object... args) {
        getInstance().log(Log.DEBUG, null, message, args);
    }
}
