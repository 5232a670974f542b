/*
 * Shows a title and message passed in the starting Intent and waits for the user to dismiss it
 * with the okay button, the back key, or by saying "command done" or "command okay". onCreate
 * fills the two text views and starts a Vosk recognizer limited to a small vocabulary. Recognized
 * text arrives in onResult as JSON, and its text is handed to process_speech on the UI thread.
 * Every dismissal path goes through okay_click, which stops the recognizer and then returns
 * RESULT_OK with clicked=okay to the caller.
 */
package com.elrotia.verbalchess;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;

import org.vosk.Model;
import org.vosk.Recognizer;
import org.vosk.android.RecognitionListener;
import org.vosk.android.SpeechService;

public class MessageActivity extends HenryActivity implements RecognitionListener {
    public Model model;
    public SpeechService speechService = null;
    private boolean is_listening = false;
    /**
     * Vocabulary for the recognizer grammar: only these words can be recognized, and anything else
     * comes back as [unk].
     */
    private String word_list = "command done okay ignore";

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message);
        // Keeps the screen on while the activity waits for a spoken reply.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        final Intent intent = getIntent();
        final String t = intent.getStringExtra("title");
        final String m = intent.getStringExtra("message");
        TextView title = findTextView(R.id.message_title);
        TextView message = findTextView(R.id.message_text);
        title.setText(t);
        message.setText(m);
        setup_recognizer();
    }

    /**
     * Cancels and frees the recognizer; calling it again does nothing once speechService is null.
     */
    public void shutdown_recognizer() {
        if (speechService != null) {
            speechService.cancel();
            speechService.shutdown();
            speechService = null;
            is_listening = false;
        }
    }

    /**
     * view is ignored, so speech and the back key call this with null; the recognizer is stopped
     * before finishing so no further speech is processed for this screen.
     */
    public void okay_click(View view) {
        shutdown_recognizer();
        Intent returnIntent = new Intent();
        returnIntent.putExtra("clicked","okay");
        setResult(Activity.RESULT_OK,returnIntent);
        finish();
    }

    /**
     * Slides a two-word window over the utterance; for "please command done" the window starts at
     * (please, command), shifts to (command, done) and dismisses, while "ignore" in the first slot
     * of any window drops the rest.
     */
    private void process_speech(String h) {
        String words[] = h.split(" ");
        if (words.length == 0) {
            return;
        }
        String word1 = words[0];
        String word2 = "xyz";
        if (words.length > 1) { // need to trap because we usually do look-ahead
            word2 = words[1];
        }
        String word3 = "xyz";
        // a command takes two words: command done / command okay
        for (int i = 0; i < words.length; i++) {
            if (word1.equals("ignore")) {
                return;
            }
            if (word1.equals("command")) {
                if (word2.equals("done") || word2.equals("okay")) {
                    okay_click(null);
                    return;
                }
            }
            // Refills the look-ahead slot with the word two ahead of i, or with the filler xyz
            // past the end so nothing can match it.
            if (i < words.length-2) {
                word3 = words[i+2];
            }
            else {
                word3 = "xyz";
            }
            word1 = word2;
            word2 = word3;
        }
    }

    @Override
    public void onBackPressed() {
        // The back key dismisses exactly as the okay button does, so the caller gets RESULT_OK on
        // this path as well.
        okay_click(null);
    }

    public void setup_recognizer() {
        // Without a loaded model the screen works by touch only and no error is shown.
        model = myasrlib.getModel();
        if (model == null) {
            return;
        }
        try {
            // Audio is taken at 16 kHz; the grammar is a JSON array holding the word list and
            // [unk].
            Recognizer rec = new Recognizer(model, 16000.0f, "[\"" + word_list + "\", \"[unk]\"]");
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
    public void onResult(String hypothesis) {
        // Only the text field of the result JSON is used, and an empty text is ignored.
        final JsonElement jelement = new JsonParser().parse(hypothesis);
        if (jelement == null) {
            return;
        }
        final JsonObject jobject = jelement.getAsJsonObject();
        if (jobject == null) {
            return;
        }
        if (!jobject.has("text")) {
            return;
        }
        final String text_string = jobject.get("text").getAsString();
        if (text_string.length() > 0) {
            // process_speech may finish the activity, so it is posted to the UI thread whichever
            // thread delivers the result.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    process_speech(text_string);
                }
            });
        }
    }


    @Override
    public void onFinalResult(String hypothesis) {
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
        // After a timeout listening stays off for this screen, because only onCreate starts the
        // recognizer.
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
