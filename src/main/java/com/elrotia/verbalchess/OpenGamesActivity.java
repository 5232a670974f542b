/*
 * Lists the user's Lichess games in progress, previews a chosen game on a BoardView and opens it
 * in VerbalPlayActivity, with every action available by touch or by voice commands. onCreate
 * starts the recognizer, shows the starting position, sizes the views for the screen orientation
 * and fetches the games. process_lichess_open_games filters the reply into parallel arrays that
 * CustomAdapter reads by row position. A tap or "command game N" sets clicked_on_game_index and
 * enables the goto button. The recognizer is shut down before any other activity starts and
 * restarted in onActivityResult, which after a play session also asks the app's server to end that
 * game's stream and fetches the list again.
 */
package com.elrotia.verbalchess;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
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

public class OpenGamesActivity extends HenryActivity implements RecognitionListener {
    // This app uses Lichess APIs to access the open games of the user.
    board_support board_rec;
    String coordinate_style_string;
    boolean is_dark_mode;
    /**
     * Parallel arrays with one slot per listed game at indexes 0 to open_game_count-1; they are
     * sized to every game in the reply, so trailing slots stay unused when games are filtered out.
     */
    String[] fens;
    String[] ids;
    String[] opponents;
    /**
     * rateds, mymoves and aswhites hold 1 or 0 for rated, user to move and user playing White.
     */
    int[] rateds;
    String[] speeds;
    int[] mymoves;
    int[] aswhites;
    String lichess_access_token;
    int width;
    int height;
    int open_game_height;
    private String PREFERENCE_FILE = "verbalchesspref";
    private final int VERBAL_PLAY_ACTIVITY_CODE = 101;
    private final String initial_board_fen = "rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1";
    /**
     * Row index of the selected game, -1 when none; goto_click reads ids at this index and getView
     * highlights this row.
     */
    int clicked_on_game_index = -1;
    /**
     * Number of filled array slots; it is also the adapter's row count and the upper bound for
     * spoken game numbers.
     */
    int open_game_count = 0;
    int first_visible_index_number = 0;
    public Model model;
    public SpeechService speechService = null;
    private boolean is_listening = false;
    private static final int EXPLAIN_ACTIVITY_CODE = 120;
    /**
     * Recognizer vocabulary: command keywords plus number words, so "command game twenty one" can
     * be spoken; any other word comes back as [unk].
     */
    private String word_list = "command scroll up down game go refresh explain done ignore one two three four five six seven eight nine ten eleven twelve thirteen fourteen fifteen sixteen seventeen eighteen nineteen twenty thirty forty fifty";

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_open_games);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        final Intent intent = getIntent();
        // Sent as the Bearer token on the open-games request and passed on to the play screen.
        lichess_access_token = intent.getStringExtra("token");
        setup_recognizer();
        coordinate_style_string = getSharedPreferenceString(PREFERENCE_FILE, "coor");
        BoardView boardview = findById(R.id.game_board);
        board_rec = new board_support();
        board_rec.fen_to_board_support(initial_board_fen);
        boardview.set_leave_room_for_inventory_pieces(0);
        boardview.set_show_inventory_pieces(0);
        boardview.associate_board_to_view(board_rec);
        // Dark mode decides the row colors CustomAdapter uses for selected and unselected games.
        int nightModeFlags = getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        if (nightModeFlags == Configuration.UI_MODE_NIGHT_YES) {
            is_dark_mode = true;
        } else {
            is_dark_mode = false;
        }
        // Both layout paths read the display size into width and height before sizing the board,
        // list and buttons.
        if (isPortrait()) {
            setup_portrait_screen_elements();
        }
        else {
            setup_landscape_screen_elements();
        }
        request_lichess_open_games();
    }

    private void request_lichess_open_games() {
        // A placeholder list stays up until the callback replaces it with real rows.
        show_retrieving_games_message();
        // The base URL can be overridden through the verbalchess.lichess system property; nb=50
        // limits the reply to at most 50 games.
        Ion.with(OpenGamesActivity.this)
                .load(System.getProperty("verbalchess.lichess", "https://lichess.org") + "/api/account/playing?nb=50")
                .setHeader("Connection", "close")
                .setHeader("Accept", "application/json")
                .setHeader("Authorization", "Bearer " + lichess_access_token)
                .setTimeout(mylib.ION_TIMEOUT)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject response) {
                        // Both network failures and replies land in process_lichess_open_games.
                        process_lichess_open_games(e, response);
                    }
                });
    }

    private void process_lichess_open_games(Exception e, JsonObject response) {

        // Reset first, so after a failed fetch speech selection rejects every game number.
        open_game_count = 0;
        if (e != null) {
            String message = io_error_message(e, null,"open games");
            display_message("IO Error", message, IO_ERROR_ACTIVITY_CODE);
            return;
        }
        // Without "nowPlaying" nothing is rebuilt, and the "retrieving" placeholder stays in the
        // list; an error reply is shown.
        if (!response.has("nowPlaying")) {
            if (response.has("error")) {
                display_message("IO Error", io_error_message(null, response,"open games"), IO_ERROR_ACTIVITY_CODE);
            }
            return;
        }
        // Keeps only Standard games at correspondence, rapid or classical speed against a human;
        // for example a reply of three games where one is blitz and one is against the AI leaves
        // open_game_count at 1, with the remaining game in slot 0.
        JsonArray openGames = response.get("nowPlaying").getAsJsonArray();
        int n = openGames.size();
        fens = new String[n];
        ids = new String[n];
        opponents = new String[n];
        rateds = new int[n];
        speeds = new String[n];
        mymoves = new int[n];
        aswhites = new int[n];
        for (int i = 0; i < n; i++) {
            JsonObject game = openGames.get(i).getAsJsonObject();
            String variant = game.get("variant").getAsJsonObject().get("name").getAsString();
            if (! variant.equals("Standard")) {
                continue; // only standard chess is listed
            }
            String speed = game.get("speed").getAsString();
            if (!(speed.equals("correspondence") ||
                    speed.equals("rapid") ||
                    speed.equals("classical"))) {
                continue;
            }
            // fen and id are written into the current slot before the opponent checks; a game
            // skipped after this point is overwritten by the next accepted one, because the count
            // only advances at the end of the loop body.
            fens[open_game_count] = game.get("fen").getAsString();
            ids[open_game_count] = game.get("gameId").getAsString();
            JsonObject opponent = game.get("opponent").getAsJsonObject();
            if (opponent.has("ai")) {
                continue;
            }
            String username = opponent.get("username").getAsString();
            // Usernames beginning with "BOT " are skipped too; the length check keeps substring in
            // range for names shorter than four characters.
            if (username.length() >= 4 && username.substring(0,4).equals("BOT ")) {
                continue;
            }
            opponents[open_game_count] = username;
            String rated = game.get("rated").getAsString();
            // JSON booleans read with getAsString give "true" or "false", stored here as 1 or 0.
            rateds[open_game_count] = (rated.equals("true")) ? 1 : 0;
            speeds[open_game_count] = game.get("speed").getAsString();
            String ismoveable = game.get("isMyTurn").getAsString();
            mymoves[open_game_count] = (ismoveable.equals("true")) ? 1 : 0;
            String color = game.get("color").getAsString();
            aswhites[open_game_count] = (color.equals("white")) ? 1 : 0;
            open_game_count++;
        }
        // An error field in an otherwise valid reply shows the message and leaves the placeholder
        // list up instead of the parsed games.
        if (response.has("error")) {
            display_message("IO Error", io_error_message(null, response,"open games"), IO_ERROR_ACTIVITY_CODE);
        }
        else {
            setup_list();
        }
    }

    /**
     * Posts the game id to a script on the app's server, whose base url and cookie are kept in
     * shared preferences; it is called after leaving a game so that game's stream is ended there.
     */
    private void request_kill_game_stream(String id) {
        String url = getSharedPreferenceString(PREFERENCE_FILE, "url");
        String cook = getSharedPreferenceString(PREFERENCE_FILE, "cookie");
        String dummy = String.valueOf(getSharedPreferenceInt(PREFERENCE_FILE, "dummy", 0));
        Ion.with(OpenGamesActivity.this)
                .load(url + "kill_one_lichess_game_stream.php")
                .setHeader("Connection", "close")
                .setTimeout(mylib.ION_TIMEOUT)
                .setBodyParameter("gameid", id)
                .setBodyParameter("cook", "3")
                .setBodyParameter("cookie", cook)
                .setBodyParameter("dummy", dummy)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject response) {
                        process_kill_one_game_stream_callback(e, response);
                    }
                });
    }

    /**
     * Success needs no work; only a network failure or an error field produces a message.
     */
    private void process_kill_one_game_stream_callback(Exception e, JsonObject response) {
        if (e != null) {
            String message = io_error_message(e, null,"end game stream");
            display_message("IO Error", message, IO_ERROR_ACTIVITY_CODE);
            return;
        }
        if (response.has("error")) {
            display_message("IO Error", io_error_message(null, response,"end game stream"), IO_ERROR_ACTIVITY_CODE);
        }
        // no action needed
    }

    private void setup_portrait_screen_elements () {
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        width = size.x;
        height = size.y;
        BoardView boardview = findById(R.id.game_board);
        Rect board_rect = boardview.set_boardview_dimensions(width, height, coordinate_style_string);
        // put game list in remaining space
        open_game_height = (int)(height - board_rect.bottom - height*0.07f);
        ListView list = findById(R.id.open_game_list);
        mylib.set_list_width_height(list, width, open_game_height);
        Button goto_game_button = findById(R.id.goto_game_button);
        Button refresh_button = findById(R.id.refresh_button);
        // The two buttons share the screen width equally and take the same 7% height as the bar.
        int button_width = width/2;
        int button_height = (int)(0.07f*height);
        mylib.set_button_width_height(goto_game_button, button_width, button_height);
        mylib.set_button_width_height(refresh_button, button_width, button_height);
        LinearLayout open_games_button_bar = findById(R.id.open_games_button_layout);
        mylib.set_linear_layout_width_height(open_games_button_bar, width, (int) (height*0.07f));
    }

    private void setup_landscape_screen_elements () {
        // maximize the board
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        width = size.x;
        height = size.y;
        // The status bar height is subtracted so the board is sized to the visible area.
        height = height - getStatusBarHeight();
        BoardView boardview = findById(R.id.game_board);
        Rect board_rect = boardview.set_boardview_dimensions(width, height, coordinate_style_string);
        LinearLayout ll = findById(R.id.left_side);
        mylib.set_linear_layout_width_height(ll, board_rect.right, board_rect.bottom);
        // now we look at the right side
        // we want our list to take up the whole remaining space
        int list_width = width-board_rect.right;
        mylib.set_list_width_height(findById(R.id.open_game_list), list_width, (int)(height*0.75f));
        Button goto_game_button = findById(R.id.goto_game_button);
    }


    private void show_retrieving_games_message() {
        // show a retrieving message in the list for now
        String[] data = getResources().getStringArray(R.array.lichess_retrieving_open_games);
        // Placeholder rows come from a string array resource, shown with the menu row layout.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.list_element_menu, data);
        ListView list = $(R.id.open_game_list);
        list.setAdapter(adapter);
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

    private void setup_list(){
        ListView lv = findById(R.id.open_game_list);
        // The adapter draws from the parallel arrays, so it needs no backing data. Resetting the
        // selection avoids highlighting a row from the previous list, and goto waits for a new one.
        lv.setAdapter(new CustomAdapter(OpenGamesActivity.this, 0));
        lv.setOnItemClickListener(this);
        lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        clicked_on_game_index = -1;
        Button goto_game_button = findById(R.id.goto_game_button);
        goto_game_button.setEnabled(false);
    }

    @Override
    public void onItemClick(ListView lv, int i) {
        // i is the zero-based row position, the same index used for the parallel arrays.
        clicked_on_game_index = i;
        board_rec.fen_to_board_support(fens[clicked_on_game_index]);
        // Games played as Black are shown flipped; the board is set back to unflipped after
        // returning from play.
        boolean flip_orientation = (aswhites[clicked_on_game_index] == 0) ? true : false;
        BoardView boardview = findById(R.id.game_board);
        boardview.set_flip_orientation(flip_orientation);
        boardview.invalidate();
        // Redraws the rows so getView moves the highlight to the new clicked_on_game_index.
        lv.invalidateViews();
        Button goto_game_button = findById(R.id.goto_game_button);
        goto_game_button.setEnabled(true);
    }

    public void select_game_by_speech(int index) {
        // user is 1 based but array indexes from 0
        if (index > open_game_count) {
            return;
        }
        // For "command game three" index is 3, which selects row 2; numbers beyond the list are
        // ignored.
        ListView lv = findById(R.id.open_game_list);
        lv.setSelection(index-1);
        onItemClick(lv, index-1);
    }

    public void goto_click(View view) {
        // The recognizer is stopped before the play screen opens; onActivityResult starts it again
        // on return.
        shutdown_recognizer();
        Intent intent = new Intent(this, VerbalPlayActivity.class);
        intent.putExtra("gametype", "lichess");
        intent.putExtra("gameid", ids[clicked_on_game_index]);
        intent.putExtra("token", lichess_access_token);
        startActivityForResult(intent, VERBAL_PLAY_ACTIVITY_CODE);
    }

    public void refresh_click(View view) {
        request_lichess_open_games();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Restarted for every returning activity, since goto_click and display_message both shut
        // it down before leaving.
        setup_recognizer(); // we are back from another activity so start listening
        if (requestCode == VERBAL_PLAY_ACTIVITY_CODE) {
            // ask the server to end the stream of the game we just left
            String gameid = data.getStringExtra("gameid");
            request_kill_game_stream(gameid);
            // The board returns to the starting position, unflipped, and goto stays disabled until
            // a game from the refreshed list is picked.
            board_rec.fen_to_board_support(initial_board_fen);
            BoardView boardview = findById(R.id.game_board);
            boardview.set_flip_orientation(false);
            boardview.invalidate();
            Button goto_game_button = findById(R.id.goto_game_button);
            goto_game_button.setEnabled(false);
            // re-get our open games
            request_lichess_open_games();
        }
    }

    public void display_message(String title, String message, int request_code) {
        // MessageActivity starts its own recognizer, so this one is stopped first; only the play
        // screen's request code triggers extra work in onActivityResult.
        shutdown_recognizer();
        Intent intent = new Intent(this, MessageActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("message", message);
        startActivityForResult(intent, request_code);
    }


    private void process_speech(String speech_text) {
        String words[] = speech_text.split(" ");
        if (words.length == 0) {
            return;
        }
        // stage 0 waits for "command"; stage 1 then matches a command word in word1 with up to two
        // look-ahead words. stage never drops back to 0, so after an unknown word a later word in
        // the same utterance can still match.
        int stage = 0;
        String word1 = words[0];
        String word2 = "xyz";
        if (words.length > 1) { // need to trap because we usually do look-ahead
            word2 = words[1];
        }
        String word3 = "xyz";
        if (words.length > 2) { // need to trap because we usually do look-ahead
            word3 = words[2];
        }
        // can take up to 4 words to get a command: command game twenty one
        for (int i = 0; i < words.length; i++) {
            // "ignore" ends processing wherever it appears before a command has matched.
            if (word1.equals("ignore")) {
                return;
            }
            if (stage == 0) {
                if (word1.equals("command")) {
                    stage = 1;
                }
            }
            else if (stage == 1) {
                // Scrolling moves the selection one row past the visible edge: with rows 3 to 7
                // visible, "scroll down" selects row 8 and "scroll up" selects row 2; nothing
                // happens at either end of the list.
                if (word1.equals("scroll")) { // command scroll up/down
                    ListView lv = findById(R.id.open_game_list);
                    int topIndex = lv.getFirstVisiblePosition();
                    int bottomIndex = lv.getLastVisiblePosition();
                    if (word2.equals("up")) {
                        if (topIndex == 0) {
                            return;
                        }
                        int new_top = topIndex-1;
                        lv.setSelection(new_top);
                    }
                    else if (word2.equals("down")) {
                        if (bottomIndex == open_game_count-1) {
                            return;
                        }
                        int new_bottom = bottomIndex + 1;
                        lv.setSelection(new_bottom);
                    }
                    return;
                }
                if (word1.equals("game")) { // command game #
                    // "command game twenty one" passes twenty and one here, while "command game
                    // five" passes five and the filler xyz; -1 is taken as no number heard.
                    int game_index = parse_number_words(word2, word3);
                    if (game_index == -1) {
                        return;
                    }
                    select_game_by_speech(game_index);
                    return;
                }
                // Spoken "go to game" is matched as go two, since word_list contains two but not
                // to; it acts only when a game is selected and the button is enabled.
                if (word1.equals("go") && word2.equals("two")) {
                    Button goto_game_button = findById(R.id.goto_game_button);
                    if(goto_game_button.isEnabled()) {
                        goto_click(null);
                    }
                    return;
                }
                if (word1.equals("refresh")) {
                    refresh_click(null);
                    return;
                }
                if (word1.equals("done")) {
                    // done behaves like the back key: stop listening and leave without a result.
                    onBackPressed(); // done is basically a back call
                    return;
                }
                if (word1.equals("explain")) {
                    display_message("Open Games Explanation", "This is a list of your open games on Lichess. The player 'to move' has an asterisk. Each game has a number.\n\nTo display a game's board, say 'command game #' as in 'command game 5'.\n\nOnce a game is displayed, say 'command go to game' to starting playing on that game.\n\nTo refresh the list, (important for tournaments), say 'command refresh'\n\nIf you have more games than can be displayed, say 'command scroll up' or 'command scroll down'", EXPLAIN_ACTIVITY_CODE);
                    return;
                }
            }
            // Shifts the window by one word; word3 takes the word three ahead of i, or the filler
            // xyz past the end.
            word1 = word2;
            word2 = word3;
            if (i < words.length-3) {
                word3 = words[i+3];
            }
            else {
                word3 = "xyz";
            }
        }
    }

    @Override
    public void onBackPressed() {
        shutdown_recognizer();
        finish();
    }

    // ********************************************
    //  O P E N   G A M E S  A D A P T E R
    // ********************************************

    public class CustomAdapter extends ArrayAdapter {
        public CustomAdapter(Context context, int resourceId) {
            super(context, resourceId);
        }

        /**
         * The row count comes from open_game_count rather than adapter storage, so rows exist only
         * through the parallel arrays.
         */
        @Override
        public int getCount() {
            return open_game_count;
        }

        @Override
        public long getItemId(int position){
            return position;
        }

        @Override
        public int getItemViewType(int position){
            return 0;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows reuse their ViewHolder, so each row view inflates
            // list_element_open_games once.
            View rowView = convertView;
            ViewHolder viewHolder = null;
            if (rowView == null) {
                viewHolder = new ViewHolder(position);
                LayoutInflater inflater = LayoutInflater.from(getContext());
                rowView = inflater.inflate(R.layout.list_element_open_games, null);
                viewHolder.textview1 = rowView.findViewById(R.id.text1);
                viewHolder.textview2 = rowView.findViewById(R.id.text2);
                rowView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) rowView.getTag();
            }
            viewHolder.position = position;

            // Rows are numbered from 1 to match spoken game numbers; position 0 played as White
            // with the user to move reads "Game 1" (*) White vs the opponent, and the asterisk
            // marks whichever side is to move.
            int index = position + 1;
            String user_color = "";
            if (aswhites[position] == 1) {
                user_color = "White";
            }
            else {
                user_color = "Black";
            }
            String user_actor = "";
            String opponent_actor = "";
            if (mymoves[position] == 1) {
                user_actor = "(*)";
            }
            else {
                opponent_actor = "(*)";
            }
            String display_string1 = "\"Game " + index + "\" " + user_actor + " " + user_color + " vs " + opponents[position] + " " + opponent_actor;
            String display_string2 = "";
            // The second line reads, for example, "rated correspondence" or "casual rapid".
            if (rateds[position] == 1) {
                display_string2 = "rated ";
            }
            else {
                display_string2 = "casual ";
            }
            display_string2 += speeds[position];
            viewHolder.textview1.setText(display_string1);
            viewHolder.textview2.setText(display_string2);
            // Every row sets its color, because recycled views would otherwise keep the highlight
            // from an earlier position.
            if (position == clicked_on_game_index) {
                viewHolder.textview1.setBackgroundColor(is_dark_mode ? Color.BLUE : Color.YELLOW);
                viewHolder.textview2.setBackgroundColor(is_dark_mode ? Color.BLUE : Color.YELLOW);
            }
            else {
                viewHolder.textview1.setBackgroundColor(is_dark_mode ? Color.BLACK : Color.WHITE);
                viewHolder.textview2.setBackgroundColor(is_dark_mode ? Color.BLACK : Color.WHITE);
            }
            return rowView;
        }
    }

    /**
     * Caches a row's two text views so binding a recycled row skips the view lookups.
     */
    public class ViewHolder {
        TextView textview1;
        TextView textview2;
        int position;

        public ViewHolder(int position) {
            this.position = position;
        }
    }

    public void setup_recognizer() {
        // Without a loaded model the list works by touch only and no error is shown.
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
        // Releases the recognizer if it is still running when the activity is destroyed.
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
            // process_speech changes views and may start activities, so it is posted to the UI
            // thread.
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
        // After a timeout listening stays off until setup_recognizer runs again, as it does on
        // return from another activity.
        if (speechService != null) {
            speechService.cancel();
            speechService.shutdown();
        }
        speechService = null;
        is_listening = false;
    }

    /**
     * Recognizer and model errors are shown as a toast and do not stop the screen.
     */
    private void setErrorState(String message) {
        toast(message);
    }
}
