/*
 * Shows a logged-off notice and lets the user leave by the back button or by voice. A Vosk service
 * limited to the words 'command done explain ignore' passes recognized text to process_speech on
 * the UI thread, where 'command explain' opens MessageActivity and 'command done' finishes the
 * screen. The recognizer is shut down before the message screen opens and rebuilt in
 * onActivityResult when it returns.
 */
package com.elrotia.verbalchess;

import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;

import org.vosk.Model;
import org.vosk.Recognizer;
import org.vosk.android.RecognitionListener;
import org.vosk.android.SpeechService;

public class LogoffActivity extends HenryActivity implements RecognitionListener {

    private final int EXPLAIN_ACTIVITY_CODE = 120;
    public Model model;
    public SpeechService speechService = null;
    private boolean is_listening = false;
    /**
     * Recognizer grammar: only these words or [unk] can appear in results.
     */
    private String word_list = "command done explain ignore";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_logoff);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        findTextView(R.id.logoff_title).setText(get_string_by_name("logged_off"));
        setup_recognizer();
    }

    public void shutdown_recognizer() {
        if (speechService != null) {
            speechService.cancel();
            speechService.shutdown();
            speechService = null;
            this.is_listening = false;
        }
    }

    /**
     * No result is set before finishing, so the caller gets no extras back.
     */
    public void onBackPressed() {
        shutdown_recognizer();
        finish();
    }

    /**
     * Same two-word window scan as the login screen, though only single-word actions exist here:
     * words before 'command' are skipped and 'ignore' stops the scan. For 'hello command done',
     * pass 1 sets the flag on 'command' and pass 2 finishes on 'done'.
     */
    private void process_speech(String speech) {
        String word1, word2, word3;
        int i;
        int command_heard;
        String[] words_array = speech.split(" ");
        if (words_array.length == 0) {
            return;
        }
        command_heard = 0;
        word1 = words_array[0];
        if (words_array.length > 1) {
            word2 = words_array[1];
        } else {
            word2 = "xyz";
        }
        for (i = 0; i < words_array.length; i++) {
            if (word1.equals("ignore")) {
                break;
            }
            if (command_heard == 0) {
                if (word1.equals("command")) {
                    command_heard = 1;
                }
            } else {
                if (word1.equals("explain")) {
                    display_message("Logoff Explanation", "Say 'command done' to leave this screen", EXPLAIN_ACTIVITY_CODE);
                    return;
                }
                if (word1.equals("done")) {
                    onBackPressed();
                    return;
                }
            }
            if (i < (words_array.length - 2)) {
                word3 = words_array[i + 2];
            } else {
                word3 = "xyz";
            }
            word1 = word2;
            word2 = word3;
        }
    }

    /**
     * Returning from the explanation screen restarts the recognizer that display_message released.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        setup_recognizer();
    }

    public void display_message(String title, String message, int request_code) {
        shutdown_recognizer();

        Intent i = new Intent(this, com.elrotia.verbalchess.MessageActivity.class);
        i.putExtra("title", title);
        i.putExtra("message", message);
        startActivityForResult(i, request_code);
    }

    /**
     * If the model isn't available, the screen still works through the back button but hears no
     * voice commands.
     */
    public void setup_recognizer() {
        model = myasrlib.getModel();
        if (model == null) {
            return;
        }
        try {
            Recognizer rec = new Recognizer(model, 16000.0f, "[\"" + word_list + "\", \"[unk]\"]");
            speechService = new SpeechService(rec, 16000.0f);
            speechService.startListening(this);
            this.is_listening = true;
        } catch (IOException e) {
            this.is_listening = false;
            setErrorState(e.getMessage());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stop recognition w/o any result
        if (speechService != null) {
            speechService.cancel();
            speechService.shutdown();
            speechService = null;
            this.is_listening = false;
        }
    }

    /**
     * Hypotheses without a non-empty 'text' field are ignored; the rest go to process_speech on
     * the UI thread.
     */
    @Override
    public void onResult(String hypothesis) {
        /* Process speech from speech-to-text callback */
        JsonParser parser = new JsonParser();

        JsonElement jobj = parser.parse(hypothesis);
        if (jobj == null) {
            return;
        }
        JsonObject jsonObject = jobj.getAsJsonObject();
        if (jsonObject == null) {
            return;
        }

        if (!jsonObject.has("text")) {
            return;
        }

        final String text_string = jsonObject.get("text").getAsString();
        if (text_string.length() > 0) {
            runOnUiThread(
                    new Runnable() {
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

    /**
     * Releases the service without restarting it, so voice commands stop until a message screen
     * returns.
     */
    @Override
    public void onTimeout() {
        if (speechService != null) {
            speechService.cancel();
            speechService.shutdown();
        }
        speechService = null;
        this.is_listening = false;
    }

    private void setErrorState(String message) {
        toast(message);
    }
}
