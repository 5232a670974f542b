/*
 * Process-wide static holders for the loaded Vosk model, a speech service and two text-to-speech
 * engines, so one screen can store them and others can read them. Each getter returns null until
 * its setter has run.
 */
package com.elrotia.verbalchess;

import android.speech.tts.TextToSpeech;

import org.vosk.Model;
import org.vosk.android.SpeechService;

public class myasrlib {
    public static void setModel(Model mod) {
        model = mod;
    }

    public static Model getModel() {
        return model;
    }

    public static Model model;

    public static void setSpeechService(SpeechService service) {
        speechService = service;
    }

    public static SpeechService getSpeechService() {
        return speechService;
    }



    public static SpeechService speechService;

    /**
     * true selects the opponent engine and false the player engine. getTextToSpeech uses the same
     * mapping.
     */
    public static void setTextToSpeech(TextToSpeech tts, boolean side) {
        if (side) {
            tts_opponent = tts;
        } else {
            tts_player = tts;
        }
    }

    public static TextToSpeech getTextToSpeech(boolean side) {
        if (side) {
            return tts_opponent;
        }
        return tts_player;
    }

    public static TextToSpeech tts_player;
    public static TextToSpeech tts_opponent;

}
