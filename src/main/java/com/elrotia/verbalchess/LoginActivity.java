/*
 * Lets a user sign in or request a password reset against a web backend, by tapping buttons or by
 * saying short voice commands. A Vosk speech service limited to a fixed word list hands recognized
 * text to process_speech on the UI thread, which matches 'command' followed by an action and calls
 * the same handlers as the buttons. Every reply or input error is shown through MessageActivity;
 * the recognizer is shut down before that screen opens and rebuilt in onActivityResult. A
 * successful login stores the returned cookie and, after its message is dismissed, finishes with a
 * 'login' result of 1, while backing out returns 0.
 */
package com.elrotia.verbalchess;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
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

import stanford.androidlib.SimplePreferences;

public class LoginActivity extends HenryActivity implements RecognitionListener {
    /**
     * Shared-preference file that holds the backend base URL, the last email address tried and the
     * session cookie.
     */
    private String PREFERENCE_FILE = "verbalchesspref";
    private static final int LOGIN_ACTIVITY_CODE = 101;
    private static final int LOGIN_RESET_ACTIVITY_CODE = 102;
    private static final int LOGIN_ERROR_ACTIVITY_CODE = 103;
    private static final int LOGIN_GOOD_ACTIVITY_CODE = 104;
    private static final int EXPLAIN_ACTIVITY_CODE = 120;

    public Model model;
    public SpeechService speechService = null;
    private boolean is_listening = false;
    /**
     * Passed to the recognizer as one grammar phrase, so only these words (or [unk]) can come back
     * in results; process_speech should only test for words in this list.
     */
    private String word_list = "command log in request password reset explain done ignore";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The recognizer runs while this screen is in front and is stopped again by
        // display_message or login_done.
        setup_recognizer();
        setup_text();

        // Prefills the email that request_login saved on an earlier attempt, which is stored
        // whether or not that login succeeded.
        if (SimplePreferences.with(this).hasShared(PREFERENCE_FILE, "email")) {
            String email = SimplePreferences.with(this).getSharedString(PREFERENCE_FILE, "email");
            TextView email_field = findById(R.id.login_email);
            email_field.setText(email);
        }
    }

    private void setup_text() {
        findTextView(R.id.login_title).setText(get_string_by_name("login_title"));
        findTextView(R.id.login_email_label).setText(get_string_by_name("universal_email_string"));
        findTextView(R.id.login_password_label).setText(get_string_by_name("universal_password_string"));

        findButton(R.id.login_button).setText(get_string_by_name("universal_login"));
        findButton(R.id.login_request_password_reset).setText(get_string_by_name("login_button_request_password_reset"));
    }

    /**
     * Posts the address as field 'e' to the backend's reset page; the stored base URL is
     * concatenated directly, so it must already end with a path separator. The reply is handled
     * asynchronously by process_password_reset_callback.
     */
    private void request_password_reset(String email_address) {
        String url = getSharedPreferenceString(PREFERENCE_FILE, "url");
        String full_url = url + "send_password_reset.php";
        Ion.with(this)
                .load(full_url)
                .setHeader("Connection", "close")
                .setTimeout(mylib.ION_TIMEOUT)  // 30 second timeout
                .setBodyParameter("e", email_address)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                            @Override
                            public void onCompleted(Exception e, JsonObject result) {
                                process_password_reset_callback(e, result);
                            }
                        });
    }

    /**
     * Transport failures and replies carrying 'error' are both reported as IO errors; otherwise
     * 'stat' decides, with 'g' meaning the reset mail went out and 'e' meaning the address is
     * unknown. Any other stat value shows nothing. Each message joins three string resources with
     * blank lines between them.
     */
    private void process_password_reset_callback(Exception e, JsonObject result) {
        String title, msg;

        if (e != null) {
            title = "IO Error";
            msg = io_error_message(e, null, "done tag");
            display_message(title, msg, IO_ERROR_ACTIVITY_CODE);
            return;
        }
        if (result.has("error")) {
            title = "IO Error";
            msg = io_error_message(null, result, "done tag");
            display_message(title, msg, IO_ERROR_ACTIVITY_CODE);
            return;
        }
        // Assumes a reply without 'error' always has 'stat'; a missing field would throw here.
        String stat = result.get("stat").getAsString();
        if (stat.equals("g")) {
            // Best case. The reset link was sent
            title = "Password Reset Sent";
            msg = get_string_by_name("login_password_reset_email_sent_line1");
            msg += "\n\n";
            msg += get_string_by_name("login_password_reset_email_sent_line2");
            msg += "\n\n";
            msg += get_string_by_name("login_password_reset_email_sent_line3");
            display_message(title, msg, LOGIN_RESET_ACTIVITY_CODE);
            return;
        }
        if (stat.equals("e")) {
            // The email address wasn't in Chessvis system
            title = "Login Error";
            msg = get_string_by_name("login_unknown_email_address_line1");
            msg += "\n\n";
            msg += get_string_by_name("login_unknown_email_address_line2");
            msg += "\n\n";
            msg += get_string_by_name("login_unknown_email_address_line3");
            display_message(title, msg, LOGIN_ERROR_ACTIVITY_CODE);
            return;
        }
    }

    /**
     * Also called with null from process_speech; the view argument is never read.
     */
    public void password_reset_clicked(View view) {
        // If the email address is known to Chessvis, then
        // this email address string will be a valid Chessvis user.
        // Chessvis will send an email with a reset link. So
        //   (1) check for no email format.
        //   (2) send ajax to backend
        String email = ((EditText) $(R.id.login_email)).getText().toString();
        // Only emptiness is checked here; the backend decides whether the address exists.
        if (email.isEmpty()) {
            display_message("Password Reset Error", get_string_by_name("login_no_email_address_given"), LOGIN_ERROR_ACTIVITY_CODE);
            return;
        }
        request_password_reset(email);
    }

    /**
     * Reads both fields at call time, so a spoken 'command log in' uses whatever has been typed.
     */
    public void login_clicked(View view) {
        // Check that both the email address and the password were given,
        // then send them to the backend.
        EditText email_field = $(R.id.login_email);
        EditText password_field = $(R.id.login_password);
        String email = email_field.getText().toString();
        String password = password_field.getText().toString();

        if (email.isEmpty()) {
            display_message("Login Error", get_string_by_name("login_no_email_address_given"), LOGIN_ERROR_ACTIVITY_CODE);
            return;
        }
        if (password.isEmpty()) {
            display_message("Login Error", get_string_by_name("login_no_password_given"), LOGIN_ERROR_ACTIVITY_CODE);
            return;
        }
        request_login(email, password);
    }

    /**
     * Checks run in order: transport error, server 'error' reply, stat 'e' (unknown email), stat
     * 'p' (wrong password). Any other stat is treated as success, and the reply must then carry a
     * 'cookie' string.
     */
    private void process_login_callback(Exception e, JsonObject result) {
        if (e != null) {
            display_message("IO Error", io_error_message(e, null, "login"), IO_ERROR_ACTIVITY_CODE);
            return;
        }
        if (result.has("error")) {
            display_message("IO Error", io_error_message(null, result, "login"), IO_ERROR_ACTIVITY_CODE);
            return;
        }
        String stat = result.get("stat").getAsString();
        if (stat.equals("e")) {
            display_message("Login Error", get_string_by_name("login_email_not_in_chessvis"), LOGIN_ERROR_ACTIVITY_CODE);
            return;
        }
        if (stat.equals("p")) {
            display_message("Login Error", get_string_by_name("login_password_wrong"), LOGIN_ERROR_ACTIVITY_CODE);
            return;
        }

        String cookie = result.get("cookie").getAsString();
        SimplePreferences.with(this).setShared(PREFERENCE_FILE,"cookie", cookie);
        SimplePreferences.with(this).setShared(PREFERENCE_FILE,"dummy", 0);
        // The screen does not close yet: once this message is dismissed, onActivityResult sees
        // LOGIN_GOOD_ACTIVITY_CODE and calls login_done(1).
        display_message("Login Successful", "Welcome Back.\n\nAfter you leave this screen, you'll go straight to the main screen", LOGIN_GOOD_ACTIVITY_CODE);
    }

    private void request_login(String email_address, String password) {
        String url = getSharedPreferenceString(PREFERENCE_FILE, "url");
        String full_url = url + "mobile_login.php";

        // Saved before the request is sent, so onCreate prefills it next time even after a failed
        // login.
        SimplePreferences.with(this).setShared(PREFERENCE_FILE,"email", email_address);

        Ion.with(this)
                .load(full_url)
                .setHeader("Connection", "close")
                .setTimeout(mylib.ION_TIMEOUT)  // 30 second timeout
                .setBodyParameter("e", email_address)
                .setBodyParameter("p", password)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        process_login_callback(e, result);
                    }
                });
    }

    /**
     * Always returns RESULT_OK; the caller tells outcomes apart by the 'login' extra, 1 after a
     * successful login and 0 when the user backs out. The recognizer is released before finishing.
     */
    private void login_done(int status) {
        shutdown_recognizer();
        Intent i = new Intent();
        i.putExtra("login", status);
        setResult(Activity.RESULT_OK, i);
        finish();
    }

    public void onBackPressed() {
        login_done(0);
    }

    /**
     * Scans the phrase with a two-word window (word1, word2) that shifts one word per pass; 'xyz'
     * pads past the end so two-word checks cannot match there. Nothing acts until 'command' has
     * been seen, and 'ignore' in word1 stops the scan. For 'command log in': pass 0 sees 'command'
     * and sets the flag, the window shifts to ('log', 'in'), and pass 1 calls login_clicked.
     */
    private void process_speech(String speech) {
        String word1, word2, word3;
        int i;
        int command_heard;
        String[] words_array = speech.split(" ");
        // split drops trailing empty strings, so text made only of spaces yields an empty array.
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
            // The word that sets the flag is never itself checked as an action; the window shifts
            // first.
            if (command_heard == 0) {
                if (word1.equals("command")) {
                    command_heard = 1;
                }
            } else {
                if (word1.equals("explain")) {
                    display_message("Login Explanation", "First, you don't have to login to use Verbal Chess but it makes it easier to manage your preferences\n\nSecond, Verbal Chess and Chessvis share the same user table. So if you've got a Chessvis login, please use that.\n\nThird, right now, the speech recognizer doesn't fill in text fields like your email address and password", EXPLAIN_ACTIVITY_CODE);
                    return;
                }
                if (word1.equals("log") && word2.equals("in")) {
                    login_clicked(null);
                    return;
                }
                if (word1.equals("password") && word2.equals("reset")) {
                    password_reset_clicked(null);
                    return;
                }
                if (word1.equals("done")) {
                    onBackPressed();
                    return;
                }
            }
            // word3 is the word at index i+2, which becomes word2 after the shift; the last two
            // passes get the pad value instead.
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
     * Every return from MessageActivity restarts the recognizer that display_message shut down.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        setup_recognizer();
        if (requestCode == LOGIN_GOOD_ACTIVITY_CODE) {
            login_done(1);
        }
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
     * Stops listening so no spoken command is acted on while the message screen is showing;
     * onActivityResult starts a new recognizer when it returns.
     */
    public void display_message(String title, String message, int request_code) {
        shutdown_recognizer();

        Intent i = new Intent(this, com.elrotia.verbalchess.MessageActivity.class);
        i.putExtra("title", title);
        i.putExtra("message", message);
        startActivityForResult(i, request_code);
    }

    /**
     * Builds a recognizer at 16 kHz limited to word_list plus [unk] and starts sending results to
     * this activity. If the shared model isn't loaded it returns without listening, and no retry
     * happens until the next onActivityResult.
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
     * The hypothesis is a JSON object whose 'text' field holds the recognized words; empty text is
     * dropped, and the rest is handed to process_speech on the UI thread because it updates views
     * and starts activities.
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
     * The service is released and not restarted here; listening resumes only when a message screen
     * returns through onActivityResult.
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
