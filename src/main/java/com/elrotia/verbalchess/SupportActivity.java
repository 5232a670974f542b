/*
 * Shows a four-entry support menu and lets the user pick an entry either by tapping it or by
 * speaking a command to an offline Vosk recognizer. Taps arrive through onItemClick and spoken
 * results through onResult, which pulls the text field out of the JSON and hands it to
 * process_speech on the UI thread. Both paths end in start_next_activity. The recognizer is shut
 * down before any child screen is launched and rebuilt by onActivityResult when that screen
 * returns, so speechService is null while a child screen is showing. The model comes from the
 * static holder in myasrlib, and if none is loaded the menu works by touch only.
 */
package com.elrotia.verbalchess;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.vosk.Model;
import org.vosk.Recognizer;
import org.vosk.android.RecognitionListener;
import org.vosk.android.SpeechService;

public class SupportActivity extends HenryActivity implements RecognitionListener {
    /**
     * Request codes for the child screens. onActivityResult ignores which one comes back and only
     * restarts listening.
     */
    private final int CONTACT_ACTIVITY_CODE = 101;
    private final int WHATSNEW_ACTIVITY_CODE = 102;
    private final int TOS_ACTIVITY_CODE = 103;
    private final int RESTART_ASR_ACTIVITY_CODE = 104;
    private final int EXPLAIN_ACTIVITY_CODE = 120;

    /**
     * setup_list overwrites this with the real entry count, which is 4 for the current menu.
     * Scroll down uses it to stop at the last row.
     */
    int menu_item_count = 3;
    /**
     * These indices double as list positions, since onItemClick passes the tapped position
     * straight in, so they must follow the order in which build_support_menu adds its entries.
     */
    private final int DO_CONTACT = 0;
    private final int SHOW_WHATSNEW = 1;
    private final int SHOW_TOS = 2;
    private final int DO_RESTART = 3;

    boolean did_restart = false;


    public SpeechService speechService = null;
    private boolean is_listening = false;

    /**
     * This is the vocabulary handed to the recognizer as its grammar, so any word process_speech
     * tests for has to appear here or it can never be heard. The word 'of' lets 'terms of service'
     * come through intact.
     */
    private String word_list = "command scroll up down done explain contact show new terms of service restart ignore";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_support);
        setup_recognizer();
        setup_list();
    }

    /**
     * Entry order here is tied to the DO_ and SHOW_ indices. Two labels come from string resources
     * and two are literal text.
     */
    public String[] build_support_menu() {
        List<String> entries = new ArrayList<String>();

        entries.add(get_string_by_name("support_menu_contact"));
        entries.add("Show New Information");
        entries.add(get_string_by_name("support_menu_terms"));
        entries.add("Restart Speech Recognizer");

        return entries.toArray(new String[entries.size()]);
    }

    private void setup_list() {
        String[] items = build_support_menu();
        menu_item_count = items.length;

        ArrayAdapter<String> myArrayAdapter = new ArrayAdapter<>(this, R.layout.list_element_menu, items);
        ListView support_view = $(R.id.support_view);
        support_view.setAdapter(myArrayAdapter);
        // The activity itself is the click listener, so taps reach onItemClick below with the row
        // position.
        support_view.setOnItemClickListener(this);
    }

    public void support_menu_done(View v) {
        finish();
    }

    /**
     * Cancels and releases the service, then drops the reference, so a second call does nothing
     * and setup_recognizer must build a fresh service to listen again.
     */
    public void shutdown_recognizer() {
        if (speechService != null) {
            speechService.cancel();
            speechService.shutdown();
            speechService = null;
            is_listening = false;
        }
    }

    public void start_next_activity(int index) {
        // Stops listening before the next screen opens. onActivityResult restarts it when a
        // started-for-result screen returns.
        shutdown_recognizer();
        switch(index) {
            case DO_CONTACT:
                startActivityForResult(new Intent(this, ContactActivity.class), CONTACT_ACTIVITY_CODE);
                break;
            case SHOW_WHATSNEW:
                Intent whatsnew = new Intent(this, HelpActivity.class);
                whatsnew.putExtra("page", "verbal_whatsnew");
                startActivityForResult(whatsnew, WHATSNEW_ACTIVITY_CODE);
                break;
            // Restart hands over to StartASRActivity with a plain startActivity and closes this
            // screen, so no result comes back here and this activity never rebuilds its
            // recognizer.
            case DO_RESTART:
                startActivity(new Intent(this, StartASRActivity.class));
                finish();
                break;
            // Any index outside 0 to 3 also falls through to the terms page.
            case SHOW_TOS:
            default:
                Intent tos = new Intent(this, HelpActivity.class);
                tos.putExtra("page", "verbal_tos");
                startActivityForResult(tos, TOS_ACTIVITY_CODE);
                break;

        }
    }

    //////////////////////////////////////////////////
    //
    // Overrides to handle clicking and the back key
    //
    //////////////////////////////////////////////////

    @Override
    public void onItemClick(ListView adapter, int position) {
        start_next_activity(position);
    }



    /**
     * Scans the words in two states. State 0 skips words until 'command' is seen, then state 1
     * tests each following word against the commands, with word0 to word2 as a window on splits[i]
     * to splits[i+2]. An unmatched word leaves state at 1 and moves on, so 'command please
     * contact' still opens the contact screen. The word 'ignore' anywhere before a match drops the
     * whole utterance.
     */
    private void process_speech(String utterance) {


        String[] splits = utterance.split(" ");

        if (splits.length == 0) return;

        String word0 = splits[0];
        // 'xyz' is filler that matches no command, so look-ahead slots past the end compare
        // unequal instead of holding null.
        String word1 = "xyz";
        String word2 = "xyz";
        String word3 = "xyz";

        if (splits.length > 1) word1 = splits[1];
        if (splits.length > 2) word2 = splits[2];

        int state = 0;
        int i = 0;
        while (i < splits.length) {
            if (splits[i].equals("ignore")) return;
            switch (state) {
                case 0:
                    String this_word = splits[i];
                    if (this_word.equals("command")) {
                        state = 1;
                    }
                    break;
                case 1:
                    if (word0.equals("done")) {
                        onBackPressed();
                        return;
                    }
                    else if (word0.equals("explain")) {
                        String explanation_msg = "These are support items for Verbal Chess\n\n";
                        display_message("Support Explanation", explanation_msg, EXPLAIN_ACTIVITY_CODE);
                        return;
                    }
                    else if (word0.equals("contact")) {
                        start_next_activity(DO_CONTACT);
                        return;
                    }
                    else if (word0.equals("restart")) {
                        start_next_activity(DO_RESTART);
                        return;
                    }
                    else if (word0.equals("terms") && (word1.equals("service") || word2.equals("service"))) {
                        start_next_activity(SHOW_TOS);
                        return;
                    }
                    else if (word0.equals("show") || word0.equals("new")) {
                        start_next_activity(SHOW_WHATSNEW);
                        return;
                    }
                    else if (word0.equals("scroll")) {
                        ListView support_list = findById(R.id.support_view);
                        int first_position = support_list.getFirstVisiblePosition();
                        int last_position = support_list.getLastVisiblePosition();
                        if (word1.equals("up")) {
                            // If the first visible row is already 0, there is nothing above to
                            // reveal.
                            if (first_position == 0) return;
                            int item_to_scroll_to = first_position - 1;
                            support_list.setSelection(item_to_scroll_to);
                        } else if (word1.equals("down")) {
                            if (last_position == menu_item_count-1) return;
                            int item_to_scroll_to = last_position + 1;
                            support_list.setSelection(item_to_scroll_to);
                        }
                        return;
                    }

                    break;
            }
            // Slide the three-word look-ahead window one word forward
            if (i < splits.length - 3) {
                // Keeps the window aligned: after i++ word2 must equal splits[i+2], which is
                // splits[i+3] before the increment. Past the end it reverts to the filler.
                word3 = splits[i + 3];
            } else {
                word3 = "xyz";
            }
            word0 = word1;
            word1 = word2;
            word2 = word3;
            i++;
        }
    }

    /**
     * Shows the title and message in MessageActivity. Listening stops here and resumes in
     * onActivityResult when that screen closes with the given request code.
     */
    public void display_message(String title, String message, int code) {
        shutdown_recognizer();
        Intent explain_intent = new Intent(this, MessageActivity.class);
        explain_intent.putExtra("title", title);
        explain_intent.putExtra("message", message);
        startActivityForResult(explain_intent, code);
    }

    @Override
    public void onBackPressed() {
        shutdown_recognizer();
        finish();
    }



    @Override
    protected void onActivityResult(int code, int result, Intent data) {
        // Runs for every child screen regardless of code or result, rebuilding the recognizer that
        // start_next_activity or display_message shut down.
        super.onActivityResult(code, result, data);
        setup_recognizer();
    }

    //////////////////////////////////////////////////
    //
    // Speech recognition methods
    //
    //////////////////////////////////////////////////

    public Model model;

    /**
     * Builds a grammar-limited recognizer on the shared model and starts listening with this
     * activity as listener. Recognizer and service both use 16000 Hz so the rates agree.
     */
    public void setup_recognizer() {
        model = myasrlib.getModel();

        // With no model loaded, speechService stays null, so voice commands are off and touch
        // still works.
        if (model == null) {
            return;
        } else {
            Recognizer rec = null;
            try {
                // The grammar is a JSON array of one phrase holding the whole vocabulary, plus
                // '[unk]', which lets out-of-vocabulary speech come back as unknown instead of
                // being forced onto a command word.
                String cmdList = "[\"" + word_list + "\", \"[unk]\"]";
                rec = new Recognizer(model, 16000.0f, cmdList);
                speechService = new SpeechService(rec, 16000.0f);
                speechService.startListening(this);
                is_listening = true;
            } catch (IOException e) {
                is_listening = false;
                setErrorState(e.getMessage());
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // These are the same release steps as shutdown_recognizer, for when the activity is
        // destroyed while still listening.
        if (speechService != null) {
            speechService.cancel();
            speechService.shutdown();
            speechService = null;
            is_listening = false;
        }
    }

    @Override
    public void onResult(String result) {
        // The result is a JSON object. Only its text field is used, and an empty string is
        // skipped.
        JsonParser parser = new JsonParser();
        JsonElement result_element = parser.parse(result);

        if (result_element == null) return;
        JsonObject result_json = result_element.getAsJsonObject();
        if (result_json == null) return;
        if (! result_json.has("text")) return;

        final String text_string = result_json.get("text").getAsString();


        if (text_string.length() > 0) {
            // process_speech reads the list and starts activities, so it is posted to the UI
            // thread. text_string is final so the Runnable can capture it.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    process_speech(text_string);
                }
            });

        }
    }

    @Override public void onPartialResult(String hypothesis) {
    }

    @Override
    public void onFinalResult(String hypothesis) {

    }


    @Override
    public void onError(Exception exception) {
        setErrorState(exception.getMessage());
    }

    @Override
    public void onTimeout() {
        // The service is shut down and dropped, so shutdown_recognizer and onDestroy skip it.
        // Listening resumes only when a child screen returns and setup_recognizer runs.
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
