/*
 * Shows each phrase the speech recognizer hears and returns to the previous screen when "previous"
 * is spoken. onCreate builds a recognizer from a chess vocabulary, onResult writes each non-empty
 * result into verbal_text and passes it to process_speech. done_click, also used by the Back key,
 * stops the speech service before finishing.
 */
package com.elrotia.verbalchess;

import android.os.Bundle;
import android.view.WindowManager;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;

import org.vosk.Model;
import org.vosk.Recognizer;
import org.vosk.android.RecognitionListener;
import org.vosk.android.SpeechService;

import stanford.androidlib.SimpleActivity;

public class SecondActivity extends SimpleActivity implements RecognitionListener {
    public Model model;
    public SpeechService speechService = null;
    private TextView verbal_text;
    private boolean is_listening = false;
    /**
     * Grammar vocabulary; only "previous" and "ignore" are listed here among non-chess words, and
     * only "previous" triggers an action in this screen, the rest is just displayed.
     */
    private String word_list = "previous ignore at rook bishop night king queen pawn move takes capture captures castle side short long a bee see d e f g h one two three four five six seven eight";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_second);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        verbal_text = findById(R.id.verbal_text);
        setup_recognizer();
    }

    /**
     * The first "previous" anywhere in the phrase ends the screen; "move previous" closes it just
     * as "previous" alone does.
     */
    private void process_speech(String text) {
        String words[] = text.split(" ");
        for (int i = 0; i < words.length; i++) {
            String word = words[i];

            if (word.equals("previous")) {
                done_click();
                break;
            }
        }
    }

    /**
     * Stops recognition and releases the microphone before finishing. onDestroy then skips its
     * own cleanup because speechService is already null.
     */
    private void done_click() {
        if (speechService != null) {
            speechService.cancel();
            speechService.shutdown();
        }

        speechService = null;
        is_listening = false;
        finish();
    }

    @Override
    public void onBackPressed() {
        done_click();
    }

    /*--------------------------------------------------*/
    /*------------------ Vosk Stuff --------------------*/
    /*--------------------------------------------------*/
    public void setup_recognizer() {
        // The toast appears even when no model is available and no recognizer is started.
        toast("setting up recognizer");
        if ((model = myasrlib.getModel()) == null)
            return;

        try {
            String grammar = "[\"" + word_list + "\", \"[unk]\"]";
            Recognizer rec = new Recognizer(model, 16000.0f, grammar);
            speechService = new SpeechService(rec, 16000.0f);
            speechService.startListening(this);
            is_listening = true;
        } catch (IOException e) {
            is_listening = false;
            setErrorState(e.getMessage());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (speechService != null) {
            speechService.cancel();
            speechService.shutdown();
            speechService = null;
            is_listening = false;
        }
    }

    @Override
    public void onResult(String hypothesis)  {
        // Each result is a JSON object whose "text" field holds the recognized words.
        JsonObject jobject = new JsonParser().parse(hypothesis).getAsJsonObject();

        if (jobject.has("text") == false)
            return;

        String text = jobject.get("text").getAsString();
        // Empty results are skipped, so the display keeps the last heard phrase.
        if (text.equals(""))
            return;

        // Displayed before process_speech, so the phrase that ends the screen is shown too.
        verbal_text.setText(text);
        process_speech(text);
    }

    @Override
    public void onFinalResult(String hypothesis)
    {
    }

    @Override
    public void onPartialResult(String hypothesis) {
    }

    @Override
    public void onError(Exception e) {
        setErrorState(e.getMessage());
    }

    @Override
    public void onTimeout() {
        // Stops listening after a timeout; nothing in this screen starts it again.
        if (speechService != null) {
            speechService.cancel();
            speechService.shutdown();
        }
        speechService = null;
        is_listening = false;
    }

    private void setErrorState(String message) {
        toast(message);
    }

}
