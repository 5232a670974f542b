// Stand-in for the Vosk speech model (org.vosk.Model), whose native library cannot be had here:
// it only keeps the folder path it was made from.
package org.vosk;

public class Model {
    private final String path;

    public Model(String path) {
        this.path = path;
    }
}
