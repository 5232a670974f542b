/*
 * Shows a server-supplied help page in a WebView and lets the user page through it by voice.
 * onCreate reads the system night setting, which decides both whether the WebView forces dark
 * rendering and the dark flag sent with the request. It then posts the page name from the
 * launching Intent. The "html" field of the JSON reply replaces a placeholder, and any failure
 * opens a message screen instead. The speech service is shut down before a message screen opens or
 * the activity finishes, and onActivityResult starts it again.
 */
package com.elrotia.verbalchess;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.WindowManager;
import android.webkit.WebView;

import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewFeature;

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

public class HelpActivity extends HenryActivity implements RecognitionListener {
    /**
     * onActivityResult does not check request codes, so closing this message, like the error
     * messages with code 99, only restarts the recognizer.
     */
    private static final int EXPLAIN_ACTIVITY_CODE = 120;
    String dark_mode_string;
    boolean is_dark_mode;
    WebView wv;
    String page;
    String display_text;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); // don't sleep the screen on us
        // Started before the WebView is set up; if no model is loaded it returns without
        // listening, and the screen still works by touch and back.
        setup_recognizer();
        // The night bits of uiMode give "1" or "0" for the server's dark parameter, plus the
        // boolean used for the WebView.
        if ((getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) != Configuration.UI_MODE_NIGHT_YES) {
            dark_mode_string = "0";
            is_dark_mode = false;
        } else {
            dark_mode_string = "1";
            is_dark_mode = true;
        }

        /// Setup Web View and force scrolling and turn on "force dark" if dark mode desired
        wv = findById(R.id.help_web);
        wv.getSettings().setJavaScriptEnabled(true);
        wv.getSettings().setLoadWithOverviewMode(true);
        wv.getSettings().setUseWideViewPort(true);
        wv.getSettings().setBuiltInZoomControls(true);
        wv.getSettings().setDisplayZoomControls(false);
        if (is_dark_mode) {
            // Force-dark is applied only where the WebView supports it; otherwise the page is
            // shown as the server styled it for the dark flag.
            if (WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK)) {
                WebSettingsCompat.setForceDark(wv.getSettings(),WebSettingsCompat.FORCE_DARK_ON);
            }
        }
        // Placeholder shown until process_help_callback loads the fetched page.
        wv.loadData("<html><body><h1><b>"+"loading page"+"</b></body></hmtl>","text/html; charset=UTF-8", null);

        page  = this.getIntent().getStringExtra("page");
        request_help_page(page);
    }

    // request a help page to display
    private void request_help_page(String request_page) {
        // The stored url is a prefix, and the script name is appended directly, so it must already
        // end where a path can follow.
        String url = getSharedPreferenceString(PREFERENCE_FILE, "url");
        String cookie = getSharedPreferenceString(PREFERENCE_FILE, "cookie");
        // Read as an int with default 0 and sent as its decimal string.
        String dummy = String.valueOf(getSharedPreferenceInt(PREFERENCE_FILE,"dummy",0));

        Ion.with(this)
                .load(url + "get502_help.php")
                .setHeader("Connection","close")
                .setTimeout(mylib.ION_TIMEOUT)
                .setBodyParameter("p",request_page)
                .setBodyParameter("lang","en")
                .setBodyParameter("dark",dark_mode_string)
                .setBodyParameter("cook","3")
                .setBodyParameter("cookie",cookie)
                .setBodyParameter("dummy",dummy)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                       process_help_callback(e,result);
                    }
                });
    }

    // process callback returning a help page
    private void process_help_callback(Exception e, JsonObject result) {
        String html;
        // Checked first, so result is never read when the request itself failed.
        if (e!=null) {
            display_message("IO Error", io_error_message(e, null, "help"), 99);
            return;
        }
        if (result.has("error")) {
            display_message("IO Error", io_error_message(null, result, "help"), 99);
            return;
        }
        // Assumes every reply without "error" carries an "html" string.
        html = result.get("html").getAsString();
        display_text = html;
        // Taken as it is: loadData would read "#" and "%" as URL syntax.
        wv.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
     }

    // our speech recognizer class
    public Model model;
    public SpeechService speechService = null;
    private boolean is_listening = false;
    private final String PREFERENCE_FILE = "verbalchesspref";

    // set up the voice recognizer
    public void setup_recognizer() {
        model = myasrlib.getModel();
        if (model==null) return;
        try {
            // The grammar is a JSON array holding word_list as one phrase plus "[unk]", which
            // limits recognition to those seven words; both objects use a 16000 Hz sample rate.
            Recognizer rec = new Recognizer(model,  16000.0f, "[\""+word_list+"\", \"[unk]\"]");
            speechService = new SpeechService(rec, 16000.0f);
            speechService.startListening(this);
            is_listening = true;
        } catch (IOException e) {
            is_listening = false;
            setErrorState(e.getMessage());
        }
    }

    // shutdown the speech service
    public void shutdown_recognizer() {
        // The null check makes repeated calls harmless, and clearing the field lets
        // setup_recognizer build a new service.
        if (speechService!=null) {
            speechService.cancel();
            speechService.shutdown();
            speechService = null;
            is_listening = false;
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

    // word list
    private String word_list = "command scroll up down explain done ignore";

    @Override
     public void onPartialResult(String hypothesis) {
    }

    // process speech
    private void process_speech(String msg) {
        int pos;
        String words[];
        String a,b,c;

        // blank msg
        words = msg.split(" ");
        // The check only catches input made entirely of spaces, since splitting such a string
        // leaves no elements; onResult already drops empty text.
        if (words.length==0) {
            return;
        }
        // Mode 0 waits for "command"; mode 1 treats each following word as a possible action until
        // one acts.
        int mode=0; // what state are we in
        a = words[0];
        if (words.length>1) {
            b = words[1];
        } else {
            // "xyz" stands for a missing word and matches nothing.
            b = "xyz";
        }
        // a is the current word, b the next and c the one after. For example, "command scroll
        // down" sets mode 1 at pos 0, shifts to a="scroll" and b="down", then pages down at pos 1.
        for (pos=0;pos<words.length;pos++) {
            // "ignore" reaching a before any action discards the rest of the utterance.
            if (a.equals("ignore")) {
                return;
            }
            else if (mode==0) { // about to enter command mode
                if (a.equals("command")) {
                    mode = 1;
                }
            } else if (mode==1) { // in command mode
                if (a.equals("explain")) {
                    display_message("Help Explanation", "Say 'command scroll up' or 'command scroll down' to page through",EXPLAIN_ACTIVITY_CODE);
                    return;
                }
                else if (a.equals("done")) {
                    onBackPressed();
                    return;
                }
                else if (a.equals("scroll")) {
                    // Scroll uses b as its direction; any other word still ends processing without
                    // scrolling.
                    if (b.equals("up")) {
                        wv.pageUp(false);
                    } else if (b.equals("down")) {
                        wv.pageDown(false);
                    }
                    return;
                }
            }
            if (pos+2<words.length) {
                c = words[pos+2]; // look two words ahead
            } else {
                c = "xyz";
            }
            a = b;
            b = c;
        }
    }

    // do the back action
    @Override
    public void onBackPressed() {
        // Releases the audio before finishing; onDestroy then finds a null service and does
        // nothing more.
        shutdown_recognizer();
        finish();
    }

    // processed returned values
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Every child screen that returns restarts listening, whatever its code or result, to undo
        // the shutdown in display_message.
        setup_recognizer();
    }

    // display message and when done, allow "onActivityResult" to process the next command
    public void display_message(final String title, final String message, int code) {
        // The recognizer is stopped first and restarted in onActivityResult when the message
        // screen closes.
        shutdown_recognizer();
        Intent intent = new Intent(this,MessageActivity.class);
        intent.putExtra("title",title);
        intent.putExtra("message",message);
        startActivityForResult(intent, code);
    }

    // got a recognizer result
    @Override
    public void onResult(String hypothesis) {
        JsonElement r;
        JsonObject obj;
        JsonElement text;

        r = new JsonParser().parse(hypothesis);
        if (r==null) return;
        obj = r.getAsJsonObject();
        if (obj==null) return;
        if (obj.has("text")) {
            text = obj.get("text");
            final String text_string = text.getAsString();
            // Empty text is skipped, and process_speech runs on the UI thread because it scrolls
            // the WebView and starts activities.
            if (text_string.length()>0) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        process_speech(text_string);
                    }
                });
            }
        }
    }

    @Override
    public void onFinalResult(String hypothesis) {
    }

    @Override
    public void onError(Exception e) {
        setErrorState(e.getMessage());
    }

    @Override
    public void onTimeout() {
        // The dropped service is not replaced here; listening resumes only when onActivityResult
        // calls setup_recognizer.
        if (speechService != null) {
            speechService.cancel();
            speechService.shutdown();
        }
        speechService = null;
        is_listening = false;
    }

    /**
     * Recognizer and setup errors are only shown as a toast, and the activity stays open.
     */
    private void setErrorState(String message) {
        toast(message);
    }
}
