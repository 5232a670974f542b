/*
 * Runs a registration screen that checks an email and two password fields, posts them to a server,
 * stores the returned cookie, and also accepts spoken commands through a small Vosk grammar.
 * register_clicked validates the input, request_register sends it with Ion, and
 * process_register_callback routes the reply either to an error dialog or to
 * update_preferences_and_finish. Every dialog goes through display_message, which stops the
 * recognizer and starts MessageActivity for a result; onActivityResult restarts listening and,
 * after the welcome dialog, closes the screen. Recognized text from onResult is handed to
 * process_speech on the UI thread, which acts on "command" followed by a keyword. okay_to_finish
 * is set only after a successful registration and decides whether the screen reports login 1 or 0
 * when it closes.
 */
package com.elrotia.verbalchess;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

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

import stanford.androidlib.SimplePreferences;

public class RegisterActivity extends HenryActivity implements RecognitionListener {
    /**
     * Shared-preferences file name, used both to read the server URL and to store the login
     * cookie.
     */
    private String PREFERENCE_FILE = "verbalchesspref";
    /**
     * Request codes for MessageActivity; onActivityResult tests only
     * REGISTRATION_DONE_ACTIVITY_CODE, so the other two dialogs just resume listening.
     */
    private final int REGISTRATION_ERROR_ACTIVITY_CODE = 101;
    private final int REGISTRATION_DONE_ACTIVITY_CODE = 102;
    private final int EXPLAIN_ACTIVITY_CODE = 120;

    /**
     * Base server address read in onCreate; "mobile_register.php" is appended to it with no
     * separator added.
     */
    private String URL;
    /**
     * Becomes true only in update_preferences_and_finish and is never reset, so every later exit
     * reports login 1.
     */
    private Boolean okay_to_finish = false;
    public Model model;
    public SpeechService speechService = null;
    private boolean is_listening = false;
    /**
     * Space-separated words that form the recognizer's grammar; a spoken keyword must appear here
     * as well as in process_speech to ever be acted on.
     */
    private String word_list = "command register explain done ignore";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Read before any request is possible, since request_register builds its address from URL.
        URL = getSharedPreferenceString(PREFERENCE_FILE, "url");
        setup_text();
        // If the shared model is not ready, setup_recognizer returns and the screen works by touch
        // only.
        setup_recognizer();
    }


    private void setup_text() {
        findTextView(R.id.register_title).setText(get_string_by_name("register_title"));
        findTextView(R.id.register_email_label).setText(get_string_by_name("universal_email_string"));
        findTextView(R.id.register_password_label).setText(get_string_by_name("universal_password_string"));
        findTextView(R.id.register_password2_label).setText(get_string_by_name("register_retype_pass"));
        findButton(R.id.register_button).setText(get_string_by_name("universal_register"));
    }


    /**
     * Cancels and shuts down the service, then clears the reference so repeat calls do nothing and
     * setup_recognizer later builds a fresh service.
     */
    public void shutdown_recognizer() {
        // Stop speech recognition
        if (speechService != null) {
            speechService.cancel();
            speechService.shutdown();
            speechService = null;
            is_listening = false;
        }
    }


    @Override
    public void onBackPressed() {
        // Listening is stopped before the screen leaves so the service does not outlive it.
        shutdown_recognizer();
        Intent intent = new Intent();
        intent.putExtra("login", okay_to_finish ? 1 : 0);
        // RESULT_OK is returned on every exit; the caller tells success apart only by the "login"
        // extra.
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    /**
     * The view argument is unused, which lets process_speech call this with null. Checks run in
     * order and only the first failure is shown: email "a@b", password "x", retyped "y" passes the
     * first two and reaches the mismatch message.
     */
    public void register_clicked(View v) {
        EditText emailEditText = $(R.id.register_email);
        EditText passwordEditText = $(R.id.register_password);
        EditText password2EditText = $(R.id.register_password2);

        String email = emailEditText.getText().toString();
        String password = passwordEditText.getText().toString();
        String password2 = password2EditText.getText().toString();

        if (email.isEmpty())
            display_message("Registration Error", get_string_by_name("register_email_empty"), REGISTRATION_ERROR_ACTIVITY_CODE);
        else if (password.isEmpty())
            display_message("Registration Error", get_string_by_name("register_password_empty"), REGISTRATION_ERROR_ACTIVITY_CODE);
        else if (!password.equals(password2))
            display_message("Registration Error", get_string_by_name("register_password_different"), REGISTRATION_ERROR_ACTIVITY_CODE);
        else
            request_register(email, password);
    }

    private void request_register(String email, String password) {
        // Disabled so a second request cannot start while one is pending;
        // process_register_callback enables it again.
        findButton(R.id.register_button).setEnabled(false);
        Toast.makeText(this, get_string_by_name("register_sending_request"), Toast.LENGTH_SHORT).show();
        // Posts the email and password as form fields "e" and "p" and expects a JSON object back;
        // the reply, or the exception, is handed to process_register_callback.
        Ion.with(this)
                .load(URL + "mobile_register.php")
                .setHeader("Connection", "close")
                .setTimeout(mylib.ION_TIMEOUT)
                .setBodyParameter("e", email)
                .setBodyParameter("p", password)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        process_register_callback(e, result);
                    }
                });
    }

    /**
     * The button is re-enabled first so every outcome allows another try. A transport exception is
     * checked before the reply, then a server "error" key, then "stat".
     */
    private void process_register_callback(Exception e, JsonObject result) {
        findButton(R.id.register_button).setEnabled(true);

        if (e != null)
            display_message("IO Error", io_error_message(e, null, "register"), IO_ERROR_ACTIVITY_CODE);
        else if (result.has("error"))
            display_message("IO Error", io_error_message(null, result, "register"), IO_ERROR_ACTIVITY_CODE);
        else {
            // A reply without "error" must carry "stat"; the value "e" means the email is already
            // registered.
            String stat = result.get("stat").getAsString();
            if (stat.equals("e")) {
                // Builds the three-part already-registered message with blank lines between the
                // parts.
                String already_string = "";
                already_string += get_string_by_name("register_already_in_line1");
                already_string += "\n\n";
                already_string += get_string_by_name("register_already_in_line2");
                already_string += "\n\n";
                already_string += get_string_by_name("register_already_in_line3");
                display_message("Registration Error", already_string, REGISTRATION_ERROR_ACTIVITY_CODE);
            } else
                update_preferences_and_finish(result);
        }
    }

    private void update_preferences_and_finish(JsonObject result) {
        // Any "stat" other than "e" counts as success, and the reply must then include "cookie".
        String cookie = result.get("cookie").getAsString();
        SimplePreferences prefs = SimplePreferences.with(this);
        prefs.setShared(PREFERENCE_FILE, "cookie", cookie);
        // Writes a fixed 0 under "dummy" next to the cookie.
        prefs.setShared(PREFERENCE_FILE, "dummy", 0);
        // Must be set before the welcome dialog opens, because onActivityResult closes the screen
        // only when this flag is true on its return.
        okay_to_finish = true;
        display_message("Welcome", get_string_by_name("register_welcome"), REGISTRATION_DONE_ACTIVITY_CODE);
    }

    /**
     * Every dialog shuts the recognizer down, so each return from one restarts it. The welcome
     * dialog's return ends the screen with login 1, as a login does.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        setup_recognizer();      // just in case we were listening, and we stopped
        if (requestCode == REGISTRATION_DONE_ACTIVITY_CODE && okay_to_finish) onBackPressed();
    }

    /**
     * Slides a three-word window (word0, word1, word2) along the phrase, padding past the end with
     * "xyz". An "ignore" in word0 drops the rest of the phrase. The first "command" switches to
     * WS_COMMAND, and from then on each later word0 is checked against explain, register and done;
     * the first match acts and returns. Example: "command explain" sets the state at w=0, shifts
     * explain into word0, and opens the explanation at w=1, while "explain command" sets the state
     * only on the last word and does nothing.
     */
    private void process_speech(String verbal_text) {
        String words[] = verbal_text.split(" ");

        // make completely sure we've got words
        if (words.length == 0)
            return;

        final int WS_WAITING = 0;
        final int WS_COMMAND = 1;
        int w = 0;
        int recognizer_state = WS_WAITING;
        String word0, word1, word2;

        word0 = words[0];
        // "xyz" matches no keyword, so a one-word phrase never sets off a command from the
        // padding.
        if (words.length > 1)
            word1 = words[1];
        else
            word1 = "xyz";

        for (w = 0; w < words.length; w++) {
            if (word0.equals("ignore")) {
                return;
            }

            if (recognizer_state == WS_COMMAND) {
                // process command here
                if (word0.equals("explain")) {
                    String stext = "";

                    stext += "First, you don't have to register to use Verbal Chess but it makes it easier to manage your preferences\n\n";
                    stext += "Second, Verbal Chess and Chessvis share the same user table. So if you've got a Chessvis login, please use that.\n\n";
                    stext += "Third, right now, the speech recognizer doesn't fill in text fields like your email address and password";

                    display_message("Register Explanation", stext, EXPLAIN_ACTIVITY_CODE);
                    return;

                }
                if (word0.equals("register")) {
                    register_clicked(null);
                    return;
                }
                if (word0.equals("done")) {
                    onBackPressed();
                    return;
                }
            } else if (recognizer_state == WS_WAITING) {
                // waiting for a new command. command is first word
                if (word0.equals("command")) {
                    recognizer_state = WS_COMMAND;
                }
            }

            // move word2 to word1...
            if (w < words.length - 2)
                word2 = words[w + 2];
            else
                word2 = "xyz";

            // After the shift word0 holds words[w+1], the word checked on the next pass.
            word0 = word1;
            word1 = word2;

        }
    }

    /**
     * The recognizer is shut down while the dialog is open; onActivityResult starts it again when
     * the dialog returns.
     */
    public void display_message(String title, String message, int code) {
        shutdown_recognizer();
        Intent intent = new Intent(this, MessageActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("message", message);
        startActivityForResult(intent, code);
    }





    /*--------------------------------------------------*/
    /*------------------ Vosk Stuff --------------------*/
    /*--------------------------------------------------*/
    public void setup_recognizer() {
        // Uses the model already loaded into myasrlib; with no model nothing listens and
        // is_listening stays false.
        if ((model = myasrlib.getModel()) == null)
            return;

        try {
            // Grammar JSON: one string holding every allowed word plus "[unk]" for other speech,
            // here ["command register explain done ignore", "[unk]"].
            String grammar = "[\"" + word_list + "\", \"[unk]\"]";
            // Recognizer and service use the same 16000 Hz sample rate.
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

        // Same cleanup as shutdown_recognizer, for when the activity is destroyed without going
        // through onBackPressed.
        if (speechService != null) {
            speechService.cancel();
            speechService.shutdown();
            speechService = null;
            is_listening = false;
        }
    }

    @Override
    public void onResult(String hypothesis) {
        // Each result is a JSON object whose "text" field holds the recognized words.
        JsonElement jelement = new JsonParser().parse(hypothesis);
        if (jelement == null)
            return;

        JsonObject jobject = jelement.getAsJsonObject();

        if (jobject == null)
            return;

        if (jobject.has("text") == false)
            return;

        String verbal_text = jobject.get("text").getAsString();

        if (verbal_text.length() > 0) {
            // process_speech may open dialogs and change views, so it runs on the UI thread.
            runOnUiThread(new Runnable() {
                public void run() {
                    process_speech(verbal_text);
                }
            });
        }

    }

    /**
     * Final and partial results are ignored; only onResult drives commands.
     */
    @Override
    public void onFinalResult(String hypothesis) {
    }

    @Override
    public void onPartialResult(String hypothesis) {
    }

    @Override
    public void onError(Exception e) {
        // Errors are only shown as a toast; the service is left as it is.
        setErrorState(e.getMessage());
    }

    /**
     * After a timeout the service is shut down and dropped. Listening resumes only through
     * setup_recognizer, e.g. when a dialog returns.
     */
    @Override
    public void onTimeout() {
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
