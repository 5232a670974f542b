/*
 * Shows a contact form (name, email, message), submits it to the server, and accepts a few spoken
 * commands as well as touch. Labels are filled from named string resources at creation, then a
 * Vosk SpeechService starts with this activity as its listener. Recognized text arrives in
 * onResult, is posted to the UI thread and parsed by process_speech, which can send the form, show
 * an explanation or leave. Every message screen opens through display_message, which stops the
 * recognizer first, and onActivityResult restarts it when that screen returns, so listening and
 * message screens do not overlap.
 */
package com.elrotia.verbalchess;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.io.IOException;

import org.vosk.Model;
import org.vosk.Recognizer;
import org.vosk.android.RecognitionListener;
import org.vosk.android.SpeechService;

public class ContactActivity extends HenryActivity implements RecognitionListener {

    /**
     * Request codes for the message screens started here; onActivityResult treats every code the
     * same way and only restarts listening.
     */
    private final int CONTACT_ERROR_ACTIVITY_CODE =101;
    private final int CONTACT_DONE_ACTIVITY_CODE =102;
    private final int EXPLAIN_ACTIVITY_CODE =120;

    private final String PREFERENCE_FILE = "verbalchesspref";



    public Model model;

    public SpeechService speechService = null;
    private boolean is_listening = false;

    /**
     * Words the recognizer grammar is built from; process_speech acts on command, send, explain
     * and done, and ignore drops the rest of an utterance.
     */
    private String word_list =
                        "command send explain done ignore";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setup_text();

        setup_recognizer();
    }

    /**
     * Stops and releases the speech service and clears the reference, so a later setup_recognizer
     * starts a fresh one; with nothing running it does nothing.
     */
    public void shutdown_recognizer() {
        if (speechService != null) {
            speechService.cancel();
            speechService.shutdown();
            speechService = null;
            is_listening = false;
        }
    }

    private void setup_text() {
        TextView tv;

        tv = findTextView(R.id.contact_title);
        String line1 = get_string_by_name("contact_title_line1");
        String line2 = get_string_by_name("contact_title_line2");
        tv.setText(line1 + "\n" + line2);

        tv = findTextView(R.id.contact_name_label);
        tv.setText(get_string_by_name("universal_name_string"));

        tv = findTextView(R.id.contact_email_label);
        tv.setText(get_string_by_name("universal_email_string"));

        tv = findTextView(R.id.contact_message_label);
        tv.setText(get_string_by_name("contact_message_string"));

        Button b;

        b = findButton(R.id.contact_send);
        b.setText(get_string_by_name("contact_button_send"));
    }

    /**
     * Reads the three fields. When send_attempt is true, it checks name, then email, then message,
     * shows an error screen for the first empty one, and returns false with no request; a filled
     * name and message with an empty email gives the email error. When send_attempt is false, an
     * all-empty form returns true with nothing sent, and any other form is sent without the
     * checks.
     */
    private Boolean send_contact(Boolean send_attempt) {
        EditText name_view = $(R.id.contact_name);

        EditText email_view = $(R.id.contact_email);

        EditText message_view = $(R.id.contact_message);

        String name = name_view.getText().toString();
        String email = email_view.getText().toString();
        String message = message_view.getText().toString();

        if(send_attempt) {
            if (name.isEmpty()) {
                display_message("Contact Error", get_string_by_name("contact_name_is_empty"), CONTACT_ERROR_ACTIVITY_CODE);
                return (false);
            }
            else if(email.isEmpty()) {
                display_message("Contact Error", get_string_by_name("contact_email_is_empty"), CONTACT_ERROR_ACTIVITY_CODE);
                return(false);
            }
            else if(message.isEmpty()) {
                display_message("Contact Error", get_string_by_name("contact_message_is_empty"), CONTACT_ERROR_ACTIVITY_CODE);
                return(false);
            }
        }
        else {
            if(name.isEmpty() && email.isEmpty() && message.isEmpty()) {
                return (true);
            }
        }


        /*
         * Send all the parameters.
         */
        request_contact_send(name, email, message);

        // True only means the request was started; the outcome is reported later by
        // process_contact_sent_callback.
        return(true);
    }

    /**
     * Posts the fields and the stored session cookie to mobile_contact.php under the base URL kept
     * in preferences; the call is asynchronous and the reply goes to
     * process_contact_sent_callback.
     */
    private void request_contact_send(String name, String email, String message) {
        /*
         * Access shared preferences
         */
        String url_string = getSharedPreferenceString(PREFERENCE_FILE, "url");
        String cookie_string = getSharedPreferenceString(PREFERENCE_FILE, "cookie");
        String dummy_string = String.valueOf(getSharedPreferenceInt(PREFERENCE_FILE, "dummy", 0));

        /*
         * Submitt and set user callback.
         * On the chessserver side, apply the params.
         */
        Ion.with(this)
                .load(url_string + "mobile_contact.php")
                .setHeader("Connection","close")
                .setTimeout(mylib.ION_TIMEOUT)
                .setBodyParameter("name", name)
                .setBodyParameter("email", email)
                .setBodyParameter("message", message)
                .setBodyParameter("cook","3")
                .setBodyParameter("cookie",cookie_string)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        process_contact_sent_callback(e,result);
                    }
                });
    }

    /**
     * Handles three outcomes: a transport exception, a reply carrying an error key, or success,
     * which shows the acknowledgement under CONTACT_DONE_ACTIVITY_CODE. Each outcome opens a
     * message screen, so listening pauses until it closes.
     */
    private void process_contact_sent_callback(Exception e, JsonObject result) {

        if (e != null) {
            display_message("IO Error", io_error_message(e,null,"contact"), 99);
            return;
        }

        if (result.has("error")) {
            display_message("IO Error", io_error_message(null,result,"contact"), 99);
            return;
        }

        /*
         * There is no specific information to return.
         */
        display_message("Contact Message", get_string_by_name("contact_acknowledge_information_sent"), CONTACT_DONE_ACTIVITY_CODE);
    }

    /**
     * Send button handler; the spoken send command also calls it, with a null view, so both paths
     * validate the fields.
     */
    public void contact_send(View v) {
        send_contact(true);
    }

    /**
     * The recognizer was shut down before the returning screen opened, so it is built again here.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        setup_recognizer();
    }

    /**
     * Releases the microphone before finishing so the speech service does not outlive the screen.
     */
    @Override
    public void onBackPressed() {
        shutdown_recognizer();
        finish();
    }

    /**
     * Uses a two-state scan: words are skipped until command, and each later word is tested as an
     * action. Any ignore before an action drops the utterance. For example, "send command explain"
     * skips send, moves to state 1 on command, then shows the explanation; "xyz" fills positions
     * past the end.
     */
    private void process_speech(String speechtext) {
        String word,next_word,word_plus;
        int i,j;

        String[] parts = speechtext.split(" ");
        j = parts.length;
        if(j == 0) {
            return;
        }

        word = parts[0];
        if(j>1) {
            next_word = parts[1];
        }
        else {
            next_word = "xyz";
        }

        int state = 0;

        // Each step shifts the window: word takes next_word, and next_word takes the word_plus set
        // at the end of the body.
        for(i=0;i<parts.length;i++,word=next_word,next_word=word_plus) {
            if(word.equals("ignore")) {
                return;
            }

            switch(state) {
                case 0: /* Start */

                    if(word.equals("command")) {
                        state = 1; /* Command Lead */
                    }

                    break;

                case 1: /* inside command */

                    if(word.equals("explain")) {
                        display_message("Contact Explanation",
                                "Use this form to send a message to the Verbal Chess developer" +
                                "\n\n" +
                                "Right now, the speech recognizer doesn't fill in text fields like your message"
                                , EXPLAIN_ACTIVITY_CODE);
                        return;
                    }
                    else if((word.equals("send"))) {
                        contact_send(null);
                        return;
                    }
                    else if((word.equals("done"))) {
                       onBackPressed();
                       return;
                    }

                    // A non-action word keeps state 1, so a later action still counts, as in
                    // "command command send".
                    break;


                default:
                case 2:

                    break;
            }

            // Prepares the word two places ahead for the next shift, or the filler when none is
            // left.
            if(i<(parts.length - 2)) {
                word_plus = parts[i + 2];
            }
            else {
                word_plus = "xyz";
            }
        }
    }

    /*
     * Show a message screen; listening stops until it returns.
     */
    public void display_message(String title, String text, int activity_code) {
        // Stops listening so speech is not acted on while the message screen is up.
        shutdown_recognizer();

        Intent intent = new Intent(this, MessageActivity.class);

        intent.putExtra("title",title);
        intent.putExtra("message",text);

        startActivityForResult(intent,activity_code);
    }

    /*
     * Methods for Vosk
     */
    public void setup_recognizer() {

        // With no model loaded, the method returns and this screen has no voice control.
        model = myasrlib.getModel();
        if(model == null) {
            return;
        }

        try {
            // The grammar is a JSON array of word_list plus "[unk]"; the recognizer and the
            // service both use a 16 kHz sample rate.
            Recognizer rec = new Recognizer(model, 16000.0f, "[\"" + word_list + "\", \"[unk]\"]");

            speechService = new SpeechService(rec, 16000.0f);
            speechService.startListening(this);

            is_listening = true;
        } catch (IOException e) {
            is_listening = false;
            setErrorState(e.getMessage());
        }
    }

    /**
     * Covers exits other than onBackPressed, where the service may still be running.
     */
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
    public void onPartialResult(String s) {
    }

    /**
     * Only the text field of Vosk's JSON result is used, and empty text is dropped; process_speech
     * touches views and starts activities, so it is posted to the UI thread.
     */
    @Override
    public void onResult(String vosk_json_string) {
////////////////////////////////////////////////////////////////////////

        final String text_string;

        JsonElement je = new JsonParser().parse(vosk_json_string);
        if(je == null) {
            return;
        }

        JsonObject json_result = je.getAsJsonObject();
        if(json_result == null) {
            return;
        }

        if(!json_result.has("text")) {
            return;
        }

        JsonElement text_elem = json_result.get("text");
        text_string = text_elem.getAsString();

        if(text_string.length() > 0) {
            runOnUiThread(new Runnable() {
                public void run() {
                    process_speech(text_string);
                }
            });
        }

////////////////////////////////////////////////////////////////////////
    }

    @Override
    public void onFinalResult(String s) {
    }

    @Override
    public void onError(Exception e) {
        setErrorState(e.getMessage());
    }

    /**
     * The service is released and not restarted here; listening resumes only when setup_recognizer
     * runs again, for example after a message screen returns.
     */
    @Override
    public void onTimeout() {
        if(speechService != null) {
            speechService.cancel();
            speechService.shutdown();
        }
        speechService = null;
        is_listening = false;
    }

    /**
     * Errors are only shown as a toast; the service state is left as it is.
     */
    private void setErrorState(String message) {
        toast(message);
    }

    /*
     * EOF
     */

}
