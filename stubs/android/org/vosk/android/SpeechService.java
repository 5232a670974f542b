// Stand-in for the Vosk microphone service (org.vosk.android.SpeechService), which needs a speech
// model and an Arm library: it keeps its listener and hears nothing; tests call the listener.
package org.vosk.android;

import java.io.IOException;

import org.vosk.Recognizer;

public class SpeechService {
    private final Recognizer recognizer;
    private final float sampleRate;
    private RecognitionListener listener;

    /** Declares IOException as the real one does (it opens the microphone); this one never throws. */
    public SpeechService(Recognizer recognizer, float sampleRate) throws IOException {
        this.recognizer = recognizer;
        this.sampleRate = sampleRate;
    }

    public boolean startListening(RecognitionListener listener) {
        this.listener = listener;
        return true;
    }

    public boolean cancel() {
        listener = null;
        return true;
    }

    public void shutdown() {
        listener = null;
    }
}
