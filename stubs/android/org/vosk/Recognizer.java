// Stand-in for the Vosk recognizer (org.vosk.Recognizer), whose native library cannot be had here:
// it keeps its model, sample rate and grammar and recognises nothing by itself.
package org.vosk;

public class Recognizer {
    private final Model model;
    private final float sampleRate;
    private final String grammar;

    public Recognizer(Model model, float sampleRate, String grammar) {
        this.model = model;
        this.sampleRate = sampleRate;
        this.grammar = grammar;
    }
}
