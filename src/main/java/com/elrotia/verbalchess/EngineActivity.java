/*
 * Shows the play menu for games against the engine and routes each choice, by touch or voice, to
 * the next screen. On creation the recognizer starts and the server is asked for an unfinished
 * game, and only its reply builds the list, adding a Continue line when a game id other than "0"
 * comes back. The list is an array of menu_entry items shown through CustomAdapter, and each
 * item's 1-based index picks the action in list_element_text_click. Voice results go through
 * onResult to process_speech, which calls the same start_next_activity. Launching any screen stops
 * the recognizer; onActivityResult restarts it and, after play, checks again for an open game.
 */
package com.elrotia.verbalchess;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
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

public class EngineActivity extends HenryActivity implements RecognitionListener {

    /**
     * View types for CustomAdapter; they must stay 0 and 1, because getViewTypeCount returns 2 and
     * Android requires each type to be below that count.
     */
    public static final int MENU_SEPARATOR = 0;
    public static final int MENU_TEXT_ONLY = 1;

    private String PREFERENCE_FILE = "verbalchesspref";

    /**
     * Choices passed to start_next_activity.
     */
    private final int PLAY_COMPUTER             = 3;
    private final int PLAY_BLINDFOLD            = 4;
    private final int GAME_HISTORY              = 5;
    private final int PLAY_CONTINUE_OPEN_GAME   = 6;

    /**
     * Request codes; onActivityResult checks only VERBAL_PLAY_ACTIVITY_CODE, to refresh the
     * open-game check.
     */
    private final int VERBAL_PLAY_ACTIVITY_CODE =110;
    private final int GAME_HISTORY_ACTIVITY_CODE =112;
    private final int EXPLAIN_ACTIVITY_CODE =120;



    public Model model;

    public SpeechService speechService = null;
    private boolean is_listening = false;

    /**
     * Words the grammar allows; process_speech reacts to them only after command, and the two-word
     * choice "game history" is read as a pair.
     */
    private String word_list =
            "command scroll up down done explain ignore " +
                    "play computer blindfold game history continue";

    private String explain_title =
            "Play Engines Menu";

    private String explain_text =
            "Play complete games against the computer. " +
                    "Choose between using regular pieces and 'blindfold'.\n\n" +
                    "Everyone can play against the Komodo engine at " +
                    "skill level zero.\n\n" +
                    "For blindfold chess, everyone can play with either all " +
                    "the pieces sharing one color or two color disks.\n\n" +
                    "Subscribers can select between two chess engines: Komodo and Stockfish " +
                    "and skill levels from very easy to impossible to beat. " +
                    "And two additional blindfold levels: one shared disk color and an empty board.\n\n" +
                    "";

    /***********************************************************************/
    /***********************************************************************/
    /*******************ENGINE LIST CLASS STUFF*****************************/
    /***********************************************************************/

    /*
     * Entry for the list itself. List of these is the input array for
     * the adaptor that fills the list view.
     */
    public class menu_entry {
        String name;

        /**
         * entry_type is MENU_TEXT_ONLY or MENU_SEPARATOR and picks the row layout; index is the
         * 1-based list position that chooses the action.
         */
        int entry_type;
        int index;

        boolean selected;
        /**
         * menu_select marks the highlighted row and is read by getView, so the highlight survives
         * view recycling.
         */
        boolean menu_select;

        /**
         * Set by getView to the holder now showing this entry; list_element_text_click uses it to
         * clear the old highlight.
         */
        ViewHolder view_holder;

        public menu_entry(int type, String member_name, int i) {
            name = member_name;

            entry_type = type;
            index = i;

            selected = false;
            view_holder = null;
        }
    }

    /*
     * Holder of the list element view in the array adaptor below. Keeps a pointer to the list elemnt.
     * Const'ed with such a pointer.
     */
    public class ViewHolder {
        /**
         * entry is reassigned on each getView, since a recycled row view can show a different
         * entry.
         */
        TextView text_view;
        menu_entry entry;

        public ViewHolder( menu_entry e) {
            entry = e;
        }
    }

    /*
     * Adapter for the engine list view. Needs to support 2 different cell layouts.
     */
    public class CustomAdapter extends ArrayAdapter {
        /**
         * The same array the activity holds in items.
         */
        menu_entry menu_entries[];

        /**
         * Returns the activity's item_count, which setup_list leaves equal to the array length.
         */
        @Override
        public int getCount() {
            return(item_count);
        }

        /**
         * Reporting the entry type makes recycled views go only to rows with the same layout.
         */
        @Override
        public int getItemViewType(int position) {
            return menu_entries[position].entry_type;
        }

        @Override
        public int getViewTypeCount() {
            return(2);
        }

        public CustomAdapter(Context context, int resId, menu_entry embedded_entries[]) {
            super(context, resId, embedded_entries);

            menu_entries = embedded_entries;
        }

        /**
         * Builds a row view and ViewHolder on first use, picking the layout by entry type and
         * storing the holder in the view's tag; a recycled view gets its holder back from the tag.
         * The holder is then pointed at the current entry, and its text and background are set. An
         * unselected separator keeps its layout's own background.
         */
        @Override
        public View getView(int position, View listelement_view, ViewGroup parent) {
            ViewHolder holder;
            menu_entry entry = menu_entries[position];

            if(listelement_view == null) {
                holder = new ViewHolder(entry);

                /*
                 * Split the layout behavior on the entry type.
                 */
                switch(entry.entry_type) {
                    case MENU_TEXT_ONLY:
                        listelement_view = LayoutInflater.from(getContext()).inflate(R.layout.list_element_text_only, null);

                        break;

                    case MENU_SEPARATOR:
                        listelement_view = LayoutInflater.from(getContext()).inflate(R.layout.list_element_separator_red, null);
                        break;
                }

                // Both layouts must contain a list_element_text view, since the holder finds it by
                // that one id.
                holder.text_view = listelement_view.findViewById(R.id.list_element_text);

                /*
                 * Keep the holder with the view.
                 */
                listelement_view.setTag(holder);
            }
            else {
                holder = (ViewHolder)listelement_view.getTag();
            }

            holder.entry = entry;

            holder.text_view.setText(entry.name);

            /*
             * Highlight the menu element that has been selected.
             */
            if(entry.menu_select) {
                holder.text_view.setBackgroundResource(R.color.list_element_text_only_selected_background);
            }
            else {
                if(entry.entry_type != MENU_SEPARATOR) {
                    holder.text_view.setBackgroundResource(R.color.list_element_text_only_background);
                }
            }

            // Back link from the entry to its current row, so the highlight can be cleared outside
            // the adapter.
            entry.view_holder = holder;

            return listelement_view;
        }
    }


    menu_entry[] items;
    menu_entry selected_menu_item;
    String selected_menu_item_index;

    int item_count = 0;

    /**
     * "0" means no unfinished game; any other value is the server's game id, passed on when
     * continuing.
     */
    String open_game_id = "0";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_engine);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setup_recognizer();

        /*
         * Check for an open game.
         */
        request_find_open_game();
    }

    /*
     * Ask the server whether there is an unfinished game.
     */
    private void request_find_open_game() {
        /*
         * Access shared preferences
         */
        String url_string = getSharedPreferenceString(PREFERENCE_FILE, "url");
        // The stored cookie identifies the session; the request posts verbal, cook, cookie and
        // dummy to get18_game_in_progress.php under the stored base URL and hands the reply to
        // process_find_open_game_callback.
        String cookie_string = getSharedPreferenceString(PREFERENCE_FILE, "cookie");
        String dummy_string = String.valueOf(getSharedPreferenceInt(PREFERENCE_FILE, "dummy", 0));

        /*
         * Submitt and set user callback.
         * On the chessserver side, apply the params.
         */
        Ion.with(this)
                .load(url_string + "get18_game_in_progress.php")
                .setHeader("Connection","close")
                .setTimeout(mylib.ION_TIMEOUT)
                .setBodyParameter("verbal", "1")
                .setBodyParameter("cook","3")
                .setBodyParameter("cookie",cookie_string)
                .setBodyParameter("dummy",dummy_string)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        process_find_open_game_callback(e,result);
                    }
                });
    }

    /**
     * A transport error shows an error screen. A reply with an error key returns without touching
     * the list, so on first load the menu stays empty. Otherwise the game id is stored and the
     * list is rebuilt, adding or dropping the Continue line.
     */
    private void process_find_open_game_callback(Exception e, JsonObject result) {
        TextView tv;

        tv = findById(R.id.challenge_status);

        if (e != null) {
            display_message("IO Error", io_error_message(e,null,"open game check"), IO_ERROR_ACTIVITY_CODE);
            return;
        }

        if (result.has("error")) {
            return;
        }

        open_game_id = result.get("gameid").getAsString();

        setup_list();
    }


    /***********************************************************************/
    /***********************************************************************/
    /****************MENU MANAGEMENT****************************************/
    /***********************************************************************/


    /*
     * Texts of the menu lines.
     * Some are textonly, some are headings.
     */

    public String[] build_menu_headings () {
        List<String> tempList = new ArrayList<String>();

        tempList.add("*** Subscribers ***");

        return tempList.toArray(new String[tempList.size()]);
    }

    /**
     * The Continue line comes first, and only while a game is open; that shifts the other lines
     * down by one, and list_element_text_click undoes the shift.
     */
    public String[] build_menu_free () {
        List<String> tempList = new ArrayList<String>();

        if(!open_game_id.equals("0")) {
            tempList.add("Continue Previous Game");
        }

        tempList.add("Play Computer (Easy)");
        tempList.add("Play Blindfold (Easy)");

        tempList.add("Game History");

        return tempList.toArray(new String[tempList.size()]);
    }

    public String[] build_menu_subscriber () {
        List<String> tempList = new ArrayList<String>();

        tempList.add("Play Computer");
        tempList.add("Play Blindfold");

        return tempList.toArray(new String[tempList.size()]);
    }

    /*
     * Looks more complicated than it is.
     */
    private void setup_list() {

        /*
         * Form an array of menu entries. This records the selections.
         * Some are textonly, some are headings.
         * Each entry's index is its 1-based position in the list.
         */
        String[] menu_headings = build_menu_headings();
        String[] free_menu_items = build_menu_free();
        String[] subscriber_menu_items = build_menu_subscriber();

        // Room for the free items, one separator heading and the subscriber items; with no open
        // game that is 3 + 1 + 2 = 6 entries.
        items = new menu_entry[free_menu_items.length+1+subscriber_menu_items.length];

        int index;
        item_count = 0;
        for(index = 0; index < free_menu_items.length; ++index) {
            // The item_count++ in the array index runs before the constructor argument is read, so
            // the first item is stored at 0 with index 1.
            items[item_count++] = new menu_entry(MENU_TEXT_ONLY, free_menu_items[index], item_count);
        }
        // Only the first heading is used, as the separator between the free and subscriber items.
        items[item_count++] = new menu_entry(MENU_SEPARATOR, menu_headings[0], item_count);
        for(index = 0; index < subscriber_menu_items.length; ++index) {
            items[item_count++] = new menu_entry(MENU_TEXT_ONLY, subscriber_menu_items[index], item_count);
        }

        ListView lv = findById(R.id.engine_list_view);
        // Each call sets a new adapter, so a refresh after an open-game check replaces the whole
        // list.
        lv.setAdapter(new CustomAdapter(this,R.id.list_element_text,items));

    }

    /*
     * Within a menu, seelct one of the lines
     */
    public void list_element_text_click(View v) {
        // The clicked view's parent must be the row view that carries the ViewHolder tag set in
        // getView.
        LinearLayout parent_layout = (LinearLayout) v.getParent();
        ViewHolder holder = (ViewHolder) parent_layout.getTag();

        // Clears the previous highlight through its stored holder before marking the new entry.
        if(selected_menu_item != null && selected_menu_item.view_holder != null) {
            selected_menu_item.view_holder.text_view.setBackgroundResource(R.color.list_element_text_only_background);
            selected_menu_item.menu_select = false;
        }

        /*
         * Keep track, so you can clear it next time.
         */
        selected_menu_item = holder.entry;
        holder.entry.menu_select = true;

        // Without an open game, Play Computer (Easy) is 1 and subscriber Play Computer is 5. With
        // one, Continue is 1 and becomes 0 after the shift, and the other lines land on the same
        // cases as before. The separator, 4 after the shift in both layouts, falls to default.
        int index = holder.entry.index;
        if(!open_game_id.equals("0")) {
            index = index - 1;
        }

        switch(index) {

            case 0: /* Continue Previous Game */

                start_next_activity(PLAY_CONTINUE_OPEN_GAME);
                break;

            case 1: /* Play Computer (Easy) */
            case 5: /* Play Computer */

                start_next_activity(PLAY_COMPUTER);
                break;

            case 2: /* Play Blindfold (Easy) */
            case 6: /* Play Blindfold */

                start_next_activity(PLAY_BLINDFOLD);
                break;

            case 3: /* Game History */

                start_next_activity(GAME_HISTORY);
                break;

            default:
                break;
        }
    }

    /**
     * Stops listening before launching. It passes gametype computer, blindfold, or continue with
     * the open game id to VerbalPlayActivity, or opens the history screen; other types start
     * nothing.
     */
    public void start_next_activity(int type) {
        Intent intent;

        shutdown_recognizer();

        switch(type) {
            case PLAY_COMPUTER:

                intent = new Intent(this, VerbalPlayActivity.class);
                intent.putExtra("gametype","computer");
                startActivityForResult(intent,VERBAL_PLAY_ACTIVITY_CODE);

                break;

            case PLAY_BLINDFOLD:

                intent = new Intent(this, VerbalPlayActivity.class);
                intent.putExtra("gametype","blindfold");
                startActivityForResult(intent,VERBAL_PLAY_ACTIVITY_CODE);

                break;

            case GAME_HISTORY:

                intent = new Intent(this, BlindHistoryActivity.class);
                startActivityForResult(intent,GAME_HISTORY_ACTIVITY_CODE);

                break;

            case PLAY_CONTINUE_OPEN_GAME:

                intent = new Intent(this, VerbalPlayActivity.class);
                intent.putExtra("gametype","continue");
                intent.putExtra("gameid",open_game_id);
                startActivityForResult(intent,VERBAL_PLAY_ACTIVITY_CODE);

                break;

            default:

                break;
        }
    }

    /**
     * Any returning screen left the recognizer shut down, so it is rebuilt. After a play screen
     * the open-game check runs again, since a game may have been started or finished.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode,resultCode,intent);

        setup_recognizer();

        /*
         * Check for an open game.
         */
        if(requestCode == VERBAL_PLAY_ACTIVITY_CODE) {
            request_find_open_game();
        }
    }

    @Override
    public void onBackPressed() {
        shutdown_recognizer();
        finish();
    }

    /*
     * Show a message screen; listening stops until it returns.
     */
    public void display_message(String title, String text, int activity_code) {
        shutdown_recognizer();

        Intent intent = new Intent(this, MessageActivity.class);

        intent.putExtra("title",title);
        intent.putExtra("message",text);

        startActivityForResult(intent,activity_code);
    }

    /***********************************************************************/
    /***********************************************************************/
    /**********************VOSK INTERFACE***********************************/
    /***********************************************************************/

    /*
     * Act on recognized speech; commands follow the word "command".
     */

    private void process_speech(String speechtext) {
        // Uses the same command scan as ContactActivity, but with a three-word window (word,
        // next_word, word_plus refilled from word_far), so an action can read the word after it.
        // For example, "command scroll down" reaches scroll in state 1 and then checks next_word
        // for down, while "command game history" needs both words.
        String word,next_word,word_plus,word_far;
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

        // Primes the third slot so the first shift already brings in the word two ahead.
        if(j>2) {
            word_plus = parts[2];
        }
        else {
            word_plus = "xyz";
        }

        int state = 0;

        for(i=0;i<parts.length;i++,word=next_word,next_word=word_plus,word_plus=word_far) {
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

                    if((word.equals("done"))) {
                        onBackPressed();
                        return;
                    }
                    else if(word.equals("continue") && !open_game_id.equals("0")) {
                        start_next_activity(PLAY_CONTINUE_OPEN_GAME);
                        return;
                    }
                    else if(word.equals("explain")) {
                        display_message(explain_title, explain_text, EXPLAIN_ACTIVITY_CODE);
                        return;
                    }
                    else if(word.equals("game") && next_word.equals("history")) {
                        start_next_activity(GAME_HISTORY);
                        return;
                    }
                    else if(word.equals("computer")) {
                        start_next_activity(PLAY_COMPUTER);
                        return;
                    }
                    else if(word.equals("blindfold")) {
                        start_next_activity(PLAY_BLINDFOLD);
                        return;
                    }
                    else if((word.equals("scroll"))) {
                        // Moves one row past the visible range: up selects the row above the first
                        // visible one, down selects the row below the last. Nothing happens at
                        // either end of the list, and a scroll without up or down still ends the
                        // utterance.
                        int first,last;
                        ListView view = findById(R.id.engine_list_view);

                        first = view.getFirstVisiblePosition();
                        last = view.getLastVisiblePosition();

                        if(next_word.equals("up")) {
                            if(first == 0) {
                                return;
                            }
                            else {
                                view.setSelection(first-1);
                            }
                        }
                        else if(next_word.equals("down")) {
                            // item_count - 1 is the last row, so with six entries and rows 0 to 5
                            // visible, down does nothing.
                            if(last == (item_count-1)) {
                                return;
                            }
                            else {
                                view.setSelection(last+1);
                            }
                        }
                        return;
                    }

                    break;


                default:
                case 2:

                    break;
            }

            // Fetches the word three places ahead, so word_plus holds it after the next shift.
            if(i<(parts.length - 3)) {
                word_far = parts[i + 3];
            }
            else {
                word_far = "xyz";
            }
        }
    }

    /*
     * Methods for Vosk
     */
    public void setup_recognizer() {

        // With no shared model loaded, this screen runs without voice control.
        model = myasrlib.getModel();
        if(model == null) {
            return;
        }

        try {
            Recognizer rec = new Recognizer(model, 16000.0f, "[\"" + word_list + "\", \"[unk]\"]");

            speechService = new SpeechService(rec, 16000.0f);
            speechService.startListening(this);

            is_listening = true;
        } catch (IOException e) {
            is_listening = false;
            setErrorState(e.getMessage());
        }
    }

    public void shutdown_recognizer() {
        if (speechService != null) {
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

    @Override
    public void onPartialResult(String s) {
    }

    /**
     * Takes the text field from Vosk's JSON result and posts non-empty text to process_speech on
     * the UI thread, where the list view and activity launches can be used.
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

        text_string = json_result.get("text").getAsString();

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
     * The service is released and not restarted here; listening resumes when a launched screen
     * returns and onActivityResult runs.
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
