/*
 * Shows the Lichess connection screen, where the user authorizes the app by tapping or by saying
 * "command connect". onCreate reads the stored uuid and starts a Vosk speech service limited to a
 * four-word grammar. Each recognized utterance arrives in onResult as JSON, and its text goes to
 * process_speech on the UI thread. connect_click opens the authorization page in a Custom Tab with
 * the uuid as the state value and arms shouldCloseCustomTab, so the next onResume finishes this
 * activity.
 */
package com.elrotia.verbalchess;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.content.ContextCompat;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;

import org.vosk.Model;
import org.vosk.Recognizer;
import org.vosk.android.RecognitionListener;
import org.vosk.android.SpeechService;

public class LichessConnectActivity extends HenryActivity implements RecognitionListener {
    /**
     * Same preference file name that LichessMenuActivity reads, so both screens see the same
     * stored uuid.
     */
    private String PREFERENCE_FILE = "verbalchesspref";
    /**
     * Read once in onCreate and sent back as the state parameter of the authorization request.
     */
    String uuid;
    /**
     * Set to true only just before the Custom Tab launches, and read in onResume.
     */
    Boolean shouldCloseCustomTab = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lichess_connect);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        uuid =getSharedPreferenceString(PREFERENCE_FILE, "uuid");

        // Listening starts at once, so spoken commands work as soon as the screen appears.
        setup_recognizer();
    }

    /**
     * The view argument is never read, which is why process_speech can call this with null.
     */
    public void connect_click(View view) {
        CustomTabsIntent.Builder intentBuilder = new CustomTabsIntent.Builder();
        int colorInt = ContextCompat.getColor(this, R.color.purple_200); //set whatever color you want
        intentBuilder.setToolbarColor(colorInt);
        CustomTabsIntent customTabsIntent = intentBuilder.build();
        // Scope names are joined by %20, an encoded space, and state carries the stored uuid
        // through to the redirect handler.
        String uri = "https://oauth.lichess.org/oauth/authorize?"
                + "scope=board:play%20challenge:write%20tournament:write%20follow:read&"
                + "redirect_uri=https://callback.example/lichess_callback.php&"
                + "client_id=YOUR_LICHESS_CLIENT_ID&"
                + "response_type=code&"
                + "state="+uuid;
        // Armed before launching. The tab covers this activity, and when the user comes back
        // onResume sees true and finishes, handing control back to the screen that started this
        // one.
        shouldCloseCustomTab = true;
        customTabsIntent.launchUrl(this, Uri.parse(uri));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only connect_click arms the flag, so only the return from the tab finishes the activity.
        if(shouldCloseCustomTab) finish();
    }
    //______________________________________________________________________________________________
    public Model model;
    public SpeechService speechService = null;
    private boolean is_listening = false;
    /**
     * Does nothing when no service exists, so repeated calls are harmless. Nulling the field lets
     * onDestroy skip a second shutdown.
     */
    public void shutdown_recognizer(){
        if (speechService != null) {
            speechService.cancel();
            speechService.shutdown();
            speechService = null;
            is_listening = false;
        }
    }
    @Override
    public void onBackPressed(){
        // Stops listening before finishing, so the microphone is released right away rather than
        // at onDestroy.
        shutdown_recognizer();
        finish();
    }
    /**
     * Scans the words left to right. State 0 waits for "command", and state 1 looks for a keyword
     * after it. An "ignore" reached before a keyword discards the utterance. Example: in "command
     * connect", k=0 sets state 1 and k=1 calls connect_click; "ignore command connect" returns at
     * k=0.
     */
    private void process_speech(final String text_string){
        String[] words = text_string.split(" ");
        int k;
        int word_count = words.length;
        // Text made only of spaces splits into zero words, because split drops trailing empty
        // strings, and this returns early.
        if(word_count==0) return;
        int word_state=0;
        String word;
        word = words[0];
        String word1 = "xyz";
        if(words.length>1) word1 = words[1];
        String word2 = "xyz";
        if(words.length>2) word2 = words[2];

        for(k=0; k<words.length; k++){
            word = words[k];
            if( word.equals("ignore")) return;
            switch(word_state){
                case 0:
                    if( word.equals("command")){
                        word_state = 1;
                    }
                    break;
                case 1: // keyword following "command"
                    if( word.equals("done")) {
                        // Same path as the back button: stop listening, then finish.
                        this.onBackPressed();
                        return;
                    }
                    if( word.equals("connect")) {
                        connect_click(null);
                        return;
                    }
            }
            word = "xyz";
            if( k < words.length-3) word = words[k+3];
            word1 = word2;
            word2 = word;
        }

    }

    /**
     * If the shared model isn't loaded, the screen simply gets no voice control. The Recognizer
     * and the SpeechService are both given 16000 Hz, and the two rates have to agree.
     */
    public void setup_recognizer() {
        model = myasrlib.getModel();
        if(model==null) return;
        try {
            // A Vosk grammar is a JSON array of phrases: the whole word list as one phrase plus
            // "[unk]", so out-of-list speech comes back as "[unk]" instead of being forced onto a
            // keyword.
            String grammar = "[\"" + word_list + "\", \"[unk]\"]";
            Recognizer rec = new Recognizer(model, 16000.0f, grammar);
            speechService = new SpeechService(rec, 16000.0f);
            speechService.startListening(LichessConnectActivity.this);
            is_listening = true;
        } catch (IOException e) {
            is_listening = false;
            setErrorState(e.getMessage());
        }
    }
    @Override
    public void onDestroy(){
        super.onDestroy();
        if (speechService != null) {
            speechService.cancel();
            speechService.shutdown();
            speechService = null;
            is_listening = false;
        }
    }
    /**
     * Only the "text" field is used. Word handling is posted to the UI thread because it can start
     * or finish activities.
     */
    @Override
    public void onResult(String json_string) {
        //   {
        //  "text" : "black two to move"
        //   }
        JsonElement jse = new JsonParser().parse(json_string);
        if(jse==null) return;
        JsonObject jso = jse.getAsJsonObject();
        if(jso==null) return;
        if(!jso.has("text")) return;

        final String text_string = jso.get("text").getAsString();
        runOnUiThread(new Runnable() {
            public void run(){
                process_speech(text_string);
            }});
    }

    /**
     * Final and partial hypotheses are ignored; only onResult drives commands.
     */
    @Override
    public void onFinalResult(String hypothesis) {
    }

    @Override
    public void onPartialResult(String hypothesis){
    }

    /**
     * Recognition errors only produce a toast, and the service field is not changed.
     */
    @Override
    public void onError(Exception e) {
        setErrorState(e.getMessage());
    }

    @Override
    public void onTimeout() {
        // Cancels and shuts down. Listening stays off for the rest of this screen, because
        // setup_recognizer runs only from onCreate.
        if(speechService!=null) {
            speechService.cancel();
            speechService.shutdown();
        }
        speechService =null;
        is_listening = false;
    }
    /**
     * Must hold every keyword process_speech checks, or the grammar could never produce it.
     */
    private String word_list = "command done connect ignore";

    private void setErrorState(String message) {
        toast(message);
    }

}
