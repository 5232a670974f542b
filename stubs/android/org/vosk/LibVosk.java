// Stand-in for the Vosk native entry point (org.vosk.LibVosk), whose native library cannot be had
// here: it only remembers the log level it is given.
package org.vosk;

public class LibVosk {
    private static LogLevel logLevel = LogLevel.INFO;

    private LibVosk() {
    }

    public static void setLogLevel(LogLevel level) {
        logLevel = level;
    }
}
