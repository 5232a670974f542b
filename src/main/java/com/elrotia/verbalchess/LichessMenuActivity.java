/*
 * Shows the Lichess main menu and sends taps or spoken commands to the screens for connecting,
 * pairing, friend challenges, arena tournaments and open games. onCreate starts the Vosk listener
 * and asks the server for the stored Lichess token. The reply fills lichess_access_token and
 * builds the list, whose first row reads Connect or Disconnect depending on whether the token is
 * empty. Each child screen is started for a result after the recognizer is shut down.
 * onActivityResult then rebuilds the recognizer, fetches the token again after a connect, and
 * sends the disconnect request after a confirmed disconnect.
 */
package com.elrotia.verbalchess;

import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.vosk.Model;
import org.vosk.Recognizer;
import org.vosk.android.RecognitionListener;
import org.vosk.android.SpeechService;

public class LichessMenuActivity extends HenryActivity implements RecognitionListener {
    private String PREFERENCE_FILE = "verbalchesspref";
    /**
     * Empty means not connected. The gates in start_next_activity and process_speech test this
     * field, and it is passed to child screens as the "token" extra.
     */
    String lichess_access_token = "";
    /**
     * Row count used by "scroll down". It starts at 4, but setup_list replaces it with the real
     * length, 6.
     */
    int menu_item_count = 4;
    /**
     * Values 0 to 5 equal row positions in the order lichess_menu_strings adds them, because
     * onItemClick passes the tapped position straight to start_next_activity.
     */
    private final int CONNECT_DISCONNECT = 0;
    private final int QUICK_PAIRING_RAPID = 1;
    private final int QUICK_PAIRING_CORRESPONDENCE = 2;
    private final int CHALLENGE_FRIEND = 3;
    private final int ARENA_TOURNAMENTS = 4;
    private final int OPEN_GAMES = 5;
    private final int CHALLENGE_BOT = 6;

    /**
     * Request codes for startActivityForResult. onActivityResult acts on the CONNECT and
     * DISCONNECT codes; any other returning screen only gets the recognizer restarted.
     */
    private final int CHALLENGE_ACTIVITY_CODE = 101;
    private final int OPEN_GAMES_ACTIVITY_CODE = 102;
    private final int CONNECT_ACTIVITY_CODE = 103;
    private final int DISCONNECT_ACTIVITY_CODE = 104;
    private final int ARENA_ACTIVITY_CODE = 105;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lichess_menu);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Listening begins before the token reply, so "command explain" and "command connect"
        // already work while the list is still empty.
        setup_recognizer();

        request_lichess_token();
    }

    /**
     * Posts the stored uuid and cookie to the server's token script, using the url preference as a
     * prefix to which the script name is appended directly. The reply is handled asynchronously by
     * process_lichess_token_callback.
     */
    private void request_lichess_token() {

        String url = getSharedPreferenceString(PREFERENCE_FILE, "url");
        String cookie = getSharedPreferenceString(PREFERENCE_FILE, "cookie");
        String uuid = getSharedPreferenceString(PREFERENCE_FILE, "uuid");
        String dummy = String.valueOf(getSharedPreferenceInt(PREFERENCE_FILE, "dummy", 0));

        Ion.with(this)
                .load(url + "get151_verbal_lichess_token.php")
                .setHeader("Connection", "close")
                .setTimeout(mylib.ION_TIMEOUT)
                .setBodyParameter("u", uuid)
                .setBodyParameter("cook", "3")
                .setBodyParameter("cookie", cookie)
                .setBodyParameter("dummy", dummy)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject jso) {
                        process_lichess_token_callback(e, jso);
                    }});
    }

    /**
     * A network or parse exception opens a message screen. A reply with an "error" key leaves the
     * token and the list untouched. Otherwise "t" becomes the token, and the list is rebuilt so
     * row 0 shows the matching label.
     */
    private void process_lichess_token_callback(Exception e, JsonObject jso) {

        TextView challenge_status = findById(R.id.challenge_status);
        if (e != null) {
            // display_message shuts the recognizer down, and it is rebuilt when the message screen
            // returns.
            display_message("IO Error", io_error_message(e, null, "setup lichess menu"), IO_ERROR_ACTIVITY_CODE);
            return;
        }
        if (jso.has("error")) return;
        lichess_access_token = jso.get("t").getAsString();

        setup_list();
    }

    /**
     * Same request shape as the token fetch, but without the uuid. On success the local token is
     * cleared.
     */
    private void request_disconnect() {

        String url = getSharedPreferenceString(PREFERENCE_FILE, "url");
        String cookie = getSharedPreferenceString(PREFERENCE_FILE, "cookie");
        String dummy = String.valueOf(getSharedPreferenceInt(PREFERENCE_FILE, "dummy", 0));

        Ion.with(this)
                .load(url + "get_lichess_disconnect.php")
                .setHeader("Connection", "close")
                .setTimeout(mylib.ION_TIMEOUT)
                .setBodyParameter("cook", "3")
                .setBodyParameter("cookie", cookie)
                .setBodyParameter("dummy", dummy)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject jso) {
                        process_disconnect_callback(e, jso);
                    }});
    }

    private void process_disconnect_callback(Exception e, JsonObject jso) {
        if (e != null) {
            display_message("IO Error", io_error_message(e, null, "lichess disconnect"), IO_ERROR_ACTIVITY_CODE);
            return;
        }
        if (jso.has("error")) return;
        // Clearing the token turns row 0 back into Connect on the rebuild below and brings back
        // the must-connect gate.
        lichess_access_token = "";
        setup_list();
    }

    /**
     * Opens a two-choice list with No preselected at index 1. The chosen index comes back as the
     * "selected" extra under DISCONNECT_ACTIVITY_CODE.
     */
    public void confirm_disconnect(){
        String[] display = new String[] { "Yes", "No"};
        String[] value    = new String[] { "yes", "no"};
        String[] display_words = new String[] { "yes", "no"};
        shutdown_recognizer();
        Intent i = new Intent(this, GenericListActivity.class);
        i.putExtra("title", "Confirm Disconnect from Lichess?");
        i.putExtra("display", display);
        i.putExtra("value", value);
        i.putExtra("display_words", display_words);
        i.putExtra("current", "no");
        i.putExtra("current_index", 1);
        startActivityForResult(i, DISCONNECT_ACTIVITY_CODE);
    }

    /**
     * Six labels in the order the menu constants expect. Only the first depends on the token.
     */
    public String[] lichess_menu_strings() {
        List<String> list = new ArrayList<>();
        if (lichess_access_token.equals("")) {
            list.add("Connect to Lichess");
        } else {
            list.add("Disconnect");
        }
        list.add("'Rapid' Pairing");
        list.add("'Correspondence' Pairing");
        list.add("Challenge Friend");
        list.add("Arena Tournaments");
        list.add("Open Games List");
        return list.toArray(new String[list.size()]);
    }

    /**
     * menu_item_count is refreshed here so the scroll bounds match the list actually shown.
     */
    private void setup_list() {
        String[] lichess_list = lichess_menu_strings();
        menu_item_count = lichess_list.length;
        ArrayAdapter<String> adapter =
                new ArrayAdapter<>(this,
                        R.layout.list_element_menu, lichess_list);
        ListView listView = $(R.id.lichess_menu_view);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
    }
    //______________________________________________________________________________________________
    public Model model;
    public SpeechService speechService = null;
    private boolean is_listening = false;
    public void shutdown_recognizer() {
        if (speechService != null) {
            speechService.cancel();
            speechService.shutdown();
            speechService = null;
            is_listening = false;
        }
    }
    /**
     * The tapped position is used directly as a menu constant.
     */
    @Override
    public void onItemClick(ListView list_view, int i) {
        start_next_activity(i);
    }
    /**
     * Without a token only row 0 is allowed. Any other choice shows an explanation under code 120
     * and starts nothing. Example: tapping row 1 while disconnected shows the message; while
     * connected it opens ChallengeActivity with gametype "rapid".
     */
    private void start_next_activity(int selected){
        if(selected!=CONNECT_DISCONNECT && lichess_access_token.equals("")) {
            display_message("Must Connect First", "You must connect to your Lichess account before you can play.\n\nThe permission happens entirely within the lichess.org website.\n\nThe only permission that will be requested is for board play within your account", 120);
            return;
        }
        // setup_recognizer assigns a new speechService without shutting the previous one down, so
        // the recognizer is stopped before any child screen opens and rebuilt when it returns.
        shutdown_recognizer();
        Intent i;
        switch (selected) {
            case CONNECT_DISCONNECT:
                // Row 0 acts by token state: an empty token opens LichessConnectActivity, and any
                // other token opens the yes/no confirmation.
                if (lichess_access_token.equals("")) {
                    i = new Intent(this, LichessConnectActivity.class);
                    startActivityForResult(i, CONNECT_ACTIVITY_CODE);
                } else {
                    confirm_disconnect();
                }
                break;
            case QUICK_PAIRING_RAPID: // "Rapid Pairing"
                i = new Intent(this, ChallengeActivity.class);
                i.putExtra("gametype", "rapid");
                i.putExtra("token",lichess_access_token);
                startActivityForResult(i, CHALLENGE_ACTIVITY_CODE);
                break;
            case QUICK_PAIRING_CORRESPONDENCE: // "Correspondence Pairing"
                i = new Intent(this, ChallengeActivity.class);
                i.putExtra("gametype", "correspondence");
                i.putExtra("token",lichess_access_token);
                startActivityForResult(i, CHALLENGE_ACTIVITY_CODE);
                break;
            case ARENA_TOURNAMENTS: // "Arena Tournaments"
                i = new Intent(this, LichessArenaActivity.class);
                i.putExtra("token",lichess_access_token);
                startActivityForResult(i, ARENA_ACTIVITY_CODE);
                break;
            case CHALLENGE_FRIEND: // "Challenge Friend"
                i = new Intent(this, FriendListActivity.class);
                i.putExtra("token",lichess_access_token);
                startActivityForResult(i, CHALLENGE_ACTIVITY_CODE);
                break;
            case OPEN_GAMES: // "Open Games List"
                i = new Intent(this, OpenGamesActivity.class);
                i.putExtra("token",lichess_access_token);
                startActivityForResult(i, OPEN_GAMES_ACTIVITY_CODE);
                break;
            case CHALLENGE_BOT: // "Challenge Bot"
                i = new Intent(this, ChallengeActivity.class);
                i.putExtra("gametype", "bot");
                i.putExtra("token",lichess_access_token);
                startActivityForResult(i, CHALLENGE_ACTIVITY_CODE);
                break;
        }
    }

    /**
     * Same two-state scan as in LichessConnectActivity, but here some keywords need the following
     * word. At step k, word1 holds words[k+1] and word2 holds words[k+2], or "xyz" past the end.
     * Example: in "command rapid pair", at k=1 word is "rapid" and word1 is "pair", so rapid
     * pairing starts. "command rapid" alone falls through, and scanning continues.
     */
    private void process_speech(final String text_string) {
        String[] words = text_string.split(" ");
        int k;
        int word_count = words.length;
        if (word_count == 0) return;
        int word_state = 0;
        String word;
        word = words[0];
        String word1 = "xyz";
        if (words.length > 1) word1 = words[1];
        String word2 = "xyz";
        if (words.length > 2) word2 = words[2];

        for (k = 0; k < words.length; k++) {
            word = words[k];
            if (word.equals("ignore")) return;
            switch (word_state) {
                case 0:
                    if (word.equals("command")) {
                        word_state = 1;
                    }
                    break;
                case 1: // keyword following "command"
                    if (word.equals("done")) {
                        this.onBackPressed();
                        return;
                    }
                    // The two messages differ only by a leading paragraph about connecting, which
                    // is shown when there is no token yet.
                    if (word.equals("explain")) {
                        if(lichess_access_token.equals("")) {
                            String message = "For Verbal Chess to work with Lichess, " +
                                    "you must give it permission to play on your account.\n\n" +
                                    "Say 'command connect' to display the Lichess permission screen.\n\n" +
                                    "Note: 1. This is done within Lichess.org website. " +
                                    "2. Speech recognition can't be used there\n\n" +
                                    "After connecting to your Lichess Account,\n\n";
                            message += "Rapid Pairing - you create an open challenge of between 10 and 30 minutes per side\n\n";
                            message += "Correspondence Pairing - a 1 day to 14 day 'turn-by-turn challenge\n\n";
                            message += "Challenge Friend - first shows list of online friends " +
                                    "and then you can challenge one of them\n\n" +
                                    "Open Games List - a list of all your games that you can select see and play\n\n";
                            message += "Arena Tournaments - lets you join or leave 'rapid' tournaments";
                            display_message("Lichess Menu Explanation", message, EXPLAIN_ACTIVITY_CODE);
                        } else {
                            String message = "Rapid Pairing - you create an open challenge of between 10 and 30 minutes per side\n\n";
                            message += "Correspondence Pairing - a 1 day to 14 day 'turn-by-turn challenge\n\n";
                            message += "Challenge Friend - first shows list of online friends " +
                                    "and then you can challenge one of them\n\n" +
                                    "Open Games List - a list of all your games that you can select see and play\n\n";
                            message += "Arena Tournaments - lets you join or leave 'rapid' tournaments";
                            display_message("Lichess Menu Explanation", message, EXPLAIN_ACTIVITY_CODE);
                        }
                        return;
                    }
                    // Spoken connect and disconnect act only when the token state gives row 0 that
                    // meaning. Otherwise the utterance is used up with no effect.
                    if (word.equals("connect")) {
                        if(lichess_access_token.equals("")) start_next_activity(CONNECT_DISCONNECT);
                        return;
                    }
                    if (word.equals("disconnect")) {
                        if(!lichess_access_token.equals("")) start_next_activity(CONNECT_DISCONNECT);
                        return;
                    }
                    if (word.equals("rapid")) {
                        if (word1.equals("pairing") || word1.equals("pair")) {
                            start_next_activity(QUICK_PAIRING_RAPID);
                            return;
                        }
                    }
                    if (word.equals("challenge")) {
                        if (word1.equals("friend")) {
                            start_next_activity(CHALLENGE_FRIEND);
                            return;
                        }
                    }
                    if (word.equals("arena")) {
                        if (word1.equals("tournament") || word1.equals("tournaments")) {
                            start_next_activity(ARENA_TOURNAMENTS);
                            return;
                        }
                    }
                    if (word.equals("correspondence")) {
                        if (word1.equals("pairing") || word1.equals("pair")) {
                            start_next_activity(QUICK_PAIRING_CORRESPONDENCE);
                            return;
                        }
                    }
                    if (word.equals("open")) {
                        if (word1.equals("games") || word1.equals("game")) {
                            start_next_activity(OPEN_GAMES);
                            return;
                        }
                    }
                    // Selects one row past the visible edge. Example with 6 rows: if rows 0 to 3
                    // are visible, "scroll down" selects row 4; if rows 2 to 5 are visible it does
                    // nothing, since 5 equals menu_item_count-1. "scroll" followed by any other
                    // word still ends processing.
                    if (word.equals("scroll")){
                        ListView listView = findById(R.id.lichess_menu_view);
                        int top_item = listView.getFirstVisiblePosition();
                        int bottom_item = listView.getLastVisiblePosition();
                        if (word1.equals("up")) {
                            if(top_item==0) return;
                            listView.setSelection(top_item-1);
                            return;
                        }
                        if (word1.equals("down")) {
                            if(bottom_item==menu_item_count-1) return;
                            listView.setSelection(bottom_item+1);
                        }
                        return;
                    }
            }
            // Slides the lookahead so that at k+1, word1 and word2 are words[k+2] and words[k+3].
            // Example with 4 words: after k=0, word2 becomes words[3]; after k=1 there is no index
            // 4, so it becomes "xyz".
            word = "xyz";
            if (k < words.length - 3) word = words[k + 3];
            word1 = word2;
            word2 = word;
        }
    }

    /**
     * Runs whenever any child screen returns, so the recognizer stopped before launch is rebuilt
     * here.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        setup_recognizer();
        if(requestCode==CONNECT_ACTIVITY_CODE){
            request_lichess_token();
        }
        if(requestCode==DISCONNECT_ACTIVITY_CODE){
            // Index 1 is "No" in confirm_disconnect's list. A missing extra defaults to 0 and
            // counts as Yes.
            int selected = data.getIntExtra("selected", 0);
            if(selected!=1) request_disconnect();
        }
    }
    /**
     * Routes message screens through here and stops the recognizer first. The request code lets
     * onActivityResult tell the results apart.
     */
    public void display_message(String title, String message, int code) {
        shutdown_recognizer();
        Intent intent = new Intent(this, MessageActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("message", message);
        startActivityForResult(intent, code);
    }
    @Override
    public void onBackPressed(){
        shutdown_recognizer();
        finish();
    }
    /**
     * If the shared model isn't loaded, the menu works by touch only. Recognizer and SpeechService
     * are both given 16000 Hz.
     */
    public void setup_recognizer() {
        model = myasrlib.getModel();
        if(model==null) return;
        try {
            // A one-phrase grammar of all keywords plus "[unk]", so speech outside the list cannot
            // be turned into a command word.
            String grammar = "[\"" + word_list + "\", \"[unk]\"]";
            Recognizer rec = new Recognizer(model, 16000.0f, grammar);
            speechService = new SpeechService(rec, 16000.0f);
            speechService.startListening(LichessMenuActivity.this);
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
        // Empty text is dropped before anything is posted to the UI thread, where process_speech
        // can touch views and start activities.
        if(text_string.length()>0) runOnUiThread(new Runnable() {
            public void run(){
                process_speech(text_string);
            }});
    }

    @Override
    public void onFinalResult(String hypothesis) {
    }

    @Override
    public void onPartialResult(String hypothesis){
    }

    /**
     * Errors only produce a toast; the service field is left as it is.
     */
    @Override
    public void onError(Exception e) {
        setErrorState(e.getMessage());
    }

    @Override
    public void onTimeout() {
        // Cancels and shuts down. Listening resumes only after the next child screen returns.
        if(speechService!=null) {
            speechService.cancel();
            speechService.shutdown();
        }
        speechService =null;
        is_listening = false;
    }
    /**
     * Must hold every keyword and partner word process_speech checks, such as "pair" and
     * "tournaments", or those phrases can never be recognized.
     */
    private String word_list = "command scroll up down done explain connect disconnect rapid pairing pair correspondence open games game challenge friend arena tournament tournaments ignore";
    /**
     * Same value as the literal 120 that start_next_activity uses for its must-connect message.
     */
    private static final int EXPLAIN_ACTIVITY_CODE = 120;

    private void setErrorState(String message) {
        toast(message);
    }

}
