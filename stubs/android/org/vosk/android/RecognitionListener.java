// Stand-in for the Vosk recognition callbacks (org.vosk.android.RecognitionListener). Results are
// JSON such as {"text":"command play"}.
package org.vosk.android;

public interface RecognitionListener {
    void onPartialResult(String hypothesis);

    void onResult(String hypothesis);

    void onFinalResult(String hypothesis);

    void onError(Exception exception);

    void onTimeout();
}
