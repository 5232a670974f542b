// Stand-in for the Vosk log levels (org.vosk.LogLevel); only the level the app sets.
package org.vosk;

public enum LogLevel {
    INFO
}
