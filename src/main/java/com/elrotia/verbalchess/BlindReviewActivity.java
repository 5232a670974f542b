package com.elrotia.verbalchess;

import android.content.Context;
import android.content.Intent;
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

/**
 * Reviews a finished blind game fetched from the server. Plies are stepped through with the
 * buttons, by clicking rows, or by voice commands that start with "command".
 */
public class BlindReviewActivity extends HenryActivity implements RecognitionListener {
    private final String PREFERENCE_FILE = "verbalchesspref";

    // page activity code
    private static final int EXPLAIN_ACTIVITY_CODE = 120;

    private final String initial_board_fen = "rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1"; // initial board

    /**
     * These six arrays are parallel and indexed by ply: white plies sit at even indexes and black
     * plies at odd ones. fens[i] is the position after ply i, and the start position is kept
     * separately in initial_board_fen.
     */
    String[] sans; // all san moves in order
    String[] fens; // all fen moves in order
    String[] froms; // all from square moves in order
    String[] tos; // all to square moves in order
    String[] promotes; // all promote pieces in order
    String[] scores; // all engine scores in order

    int height;
    int width;
    int move_list_height;
    int height_for_each_move_listview;
    int width_for_available_moves_listview;

    /**
     * Number of list rows, one per full move: white, then black if present.
     */
    int move_count = 0;

    // coordinate style from shared
    String coordinate_style_string;

    // blind game support
    int playing_white = 1;

    board_support board_rec;
    /**
     * selected_move is a row index, or -1 for the start position. selected_white is 1 when the
     * white ply of that row is current and 0 for black.
     */
    int selected_move;
    int selected_white;

    // variables for custom adapter
    int first_visible_index_number = 0; // for list
    BlindReviewActivity.CustomAdapter customAdapter; // custom adapter

    // all for speech recognition
    public Model model;
    public SpeechService speechService = null;
    private boolean is_listening = false;

    private String word_list =
            "command scroll up down move rewind next back last explain done " +
            "ignore one two three four five six seven eight nine ten eleven twelve thirteen fourteen fifteen sixteen seventeen eighteen nineteen twenty " +
            "thirty forty fifty sixty seventy eighty ninety";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get and set up screen objects
        this.set_layout_direction();
        setContentView(R.layout.activity_blind_review);

        // don't let screen go to sleep during this activity
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        Intent received_intent = getIntent();
        String game_id = received_intent.getStringExtra("id");

        // Get square coordinate preference from phone
        coordinate_style_string = getSharedPreferenceString(PREFERENCE_FILE, "coor");

        // Selected move from user. Initially nothing is selected
        selected_move = -1;
        selected_white = 0;

        // Get the board view
        BoardView Bv = findById(R.id.game_board);

        // Board object shown by the board view
        board_rec = new board_support();

        // Setup with no games moves yet
        board_rec.fen_to_board_support(initial_board_fen);

        // Turn off inventory white and black pieces for blind mode and set coordinates
        Bv.set_leave_room_for_inventory_pieces(0);
        Bv.set_show_inventory_pieces(0);
        Bv.set_coordinate_label_strings(get_string_by_name("file_chars"),
                get_string_by_name("piece_chars"),
                get_string_by_name("capture_char"));

        Bv.associate_board_to_view(board_rec);

        if (isPortrait()) {
            setup_portrait_screen_elements();
        } else {
            setup_landscape_screen_elements();
        }

        // setup speech recognize
        setup_recognizer();

        // Get game from game number
        request_blind_game(game_id);
    }

    /**
     * Parameters are rewind, backup, forward, lastmove, in that order, which is not the order the
     * buttons are set.
     */
    private void update_button_state(boolean rewind, boolean backup, boolean forward, boolean lastmove) {
        Button backup_button = findById(R.id.backup_button);
        Button rewind_button = findById(R.id.rewind_button);
        Button forward_button = findById(R.id.forward_button);
        Button lastmove_button = findById(R.id.lastmove_button);
        backup_button.setEnabled(backup);
        rewind_button.setEnabled(rewind);
        forward_button.setEnabled(forward);
        lastmove_button.setEnabled(lastmove);
    }


    public void select_move_by_speech(int select_move) {
        // jump to the white move of a spoken move number (one based)

        ListView list = findById(R.id.move_list);
        BoardView Bv = findById(R.id.game_board);
        int fen_index;

        // Input is ignored while a piece is still animating, so the board and selection cannot be
        // changed mid-animation.
        if (!Bv.get_animation_done_flag()) {
            return;
        }

        if (select_move - 1 < 0)
            return;

        // The spoken move number is one based, convert it to a zero based index
        fen_index = (select_move - 1) * 2;
        board_rec.fen_to_board_support(fens[fen_index]);
        Bv.invalidate();

        // We need to save the selected move position when we scroll up and down
        selected_move = (select_move - 1);
        selected_white = 1;
        list.invalidateViews();
        list.setSelection(selected_move);

        // If we selected the last move, we can't go forward
        update_button_state(true, true, (fen_index != sans.length-1), (fen_index != sans.length-1));
    }

    // Click a white move we clicked on that row in listview
    public void list_element_white_move_click(View clicked_object) {
        ListView list = findById(R.id.move_list);
        BoardView Bv = findById(R.id.game_board);
        int fen_index;

        // Get the view holder of the row of the clicked move
        LinearLayout row = (LinearLayout) clicked_object.getParent();
        BlindReviewActivity.ViewHolder viewHolder = (BlindReviewActivity.ViewHolder) row.getTag();


        if (!Bv.get_animation_done_flag()) {
            return;
        }

        // When move is clicked, we get its move index from the view holder and then multiply by two to get the corresponding index from fens or sans array
        // since we always have white followed by black move indexed in the arrays
        fen_index = viewHolder.position*2;
        board_rec.fen_to_board_support(fens[fen_index]);
        Bv.invalidate();

        // We need to save the selected move position when we scroll up and down
        selected_move = viewHolder.position;
        selected_white = 1;
        list.invalidateViews();

        update_button_state(true, true, (fen_index != sans.length-1), (fen_index != sans.length-1));
    }

    // Click a black move we clicked on that row in listview
    public void list_element_black_move_click(View clicked_object) {
        ListView list = findById(R.id.move_list);
        BoardView Bv = findById(R.id.game_board);
        int fen_index;

        // Get the view holder of the row of the clicked move
        LinearLayout row = (LinearLayout) clicked_object.getParent();
        BlindReviewActivity.ViewHolder viewHolder = (BlindReviewActivity.ViewHolder) row.getTag();


        if (!Bv.get_animation_done_flag()) {
            return;
        }

        // Normally, we just add 1 to the index of the white index.
        // If the row has no black move, because the game ended on a white move,
        // we highlight the white move (and table list)
        if (sans.length  <= (viewHolder.position*2+1)) {
            fen_index = sans.length-1;
            selected_move = viewHolder.position;
            selected_white = 1;
        } else {
            fen_index = (viewHolder.position*2+1);
            selected_move = viewHolder.position;
            selected_white = 0;
        }

        update_button_state(true, true, (fen_index != sans.length-1), (fen_index != sans.length-1));

        board_rec.fen_to_board_support(fens[fen_index]);
        Bv.invalidate();

        // We need to save the selected move position when we scroll up and down
        list.invalidateViews();
    }

    // Rewind button is clicked, reset everything to nothing selected yet
    public void rewind_click(View clicked_object) {
        ListView list = findById(R.id.move_list);
        BoardView Bv = findById(R.id.game_board);

        if (!Bv.get_animation_done_flag()) {
            return;
        }

        // Move -1 with white marks the start position, and the next forward goes to move 0 white.
        selected_move = -1;
        selected_white = 1;
        list.setSelection(0);
        board_rec.fen_to_board_support(initial_board_fen);
        Bv.invalidate();
        update_button_state(false, false, true, true);
        // Redraws the rows so the old highlight is cleared.
        customAdapter.notifyDataSetInvalidated();
    }

    // Last move button is clicked, go to the final position of the game
    public void lastmove_click(View clicked_object) {
        ListView list = findById(R.id.move_list);
        BoardView Bv = findById(R.id.game_board);

        if (!Bv.get_animation_done_flag()) {
            return;
        }

        // get the ending board position and selected move
        selected_move = (sans.length-1)/2;
        // an odd number of moves means the last move was a white move
        selected_white = (sans.length)%2;

        // If the move we clicked on is off the listview visible then
        // scroll the listview to that location
        if ((selected_move) < list.getFirstVisiblePosition()
                || (selected_move) > list.getLastVisiblePosition()) {
            list.setSelection(selected_move);
        }

        board_rec.fen_to_board_support(fens[sans.length-1]);
        Bv.invalidate();
        update_button_state(true, true, false, false);
        customAdapter.notifyDataSetInvalidated();
    }

    // Backup button is clicked
    public void backup_click(View clicked_object) {
        ListView list = findById(R.id.move_list);
        BoardView Bv = findById(R.id.game_board);

        if (!Bv.get_animation_done_flag()) {
            return;
        }

        // Backing up from white's first move leads to the start position, which has no entry in
        // fens, so rewind handles it.
        if (selected_move == 0 && selected_white == 1) {
            // If on white move 0 when backing up, it's the same thing as rewind always (how to get to initial board position - there isn't a button for that)
            rewind_click(null);
            return;
        }

        if (selected_white == 0) {
            selected_white = 1;
        } else {
            selected_move--;
            selected_white = 0;
        }

        // Ply index is move*2 plus 0 for white or 1 for black, so after backing up from white move
        // 3 we load fens[5], the position after black's third move.
        board_rec.fen_to_board_support(fens[(selected_move*2) + (1-selected_white)]);
        Bv.invalidate();

        list.invalidateViews();

        // If the move we clicked on is off the listview visible then
        // scroll the listview to that location
        if ((selected_move) < list.getFirstVisiblePosition()
                || (selected_move) > list.getLastVisiblePosition()) {
            list.setSelection(selected_move);
        }
        update_button_state(true, true, true, true);
    }

    // Forward button is clicked
    public void forward_click(View clicked_object) {
        ListView list = findById(R.id.move_list);
        BoardView Bv = findById(R.id.game_board);

        if (!Bv.get_animation_done_flag()) {
            return;
        }

        // From the start position, forward goes to white's first move.
        if (selected_move == -1) {
            // before any move, no forward, we set it to first position
            selected_move = 0;
            selected_white = 1;
        } else if (selected_white == 1) {
            selected_white = 0;
        } else {
            selected_white = 1;
            selected_move++;
        }

        // Plies run white, black, white, ..., so move 2 as black gives index 2*2+1 = 5. Forward
        // animates the piece from froms/tos instead of loading fens, so the board reaches that
        // position only once the animation ends.
        int fen_index = (selected_move*2)+(1-selected_white);
        int from_square = Integer.parseInt(froms[fen_index]);
        int to_square = Integer.parseInt(tos[fen_index]);
        char promote = promotes[fen_index].charAt(0);
        Bv.animate_moving_piece(from_square, to_square, promote, Bv.ANIMATE_ADD_ONE_OPPONENT_MOVE);
        list.invalidateViews();

        // If the move we clicked on is off the listview visible then
        // scroll the listview to that location
        if ((selected_move) < list.getFirstVisiblePosition()
                || (selected_move) > list.getLastVisiblePosition()) {
            list.setSelection(selected_move);
        }

        update_button_state(true, true, ((fen_index) != sans.length-1), ((fen_index) != sans.length-1));
    }

    // Set up the move list with its adapter
    private void setup_list() {
        ListView line_list = findById(R.id.move_list);

        customAdapter = new BlindReviewActivity.CustomAdapter(this, R.id.list_element_text);
        line_list.setAdapter(customAdapter);
    }


    // Get the blind game from the server
    private void request_blind_game(String game_id) {

        // get IPaddress / url from shared
        String ipaddress = getSharedPreferenceString(PREFERENCE_FILE, "url");
        String cookie = getSharedPreferenceString(PREFERENCE_FILE, "cookie");
        String dummy = Integer.toString(getSharedPreferenceInt(PREFERENCE_FILE, "dummy", 0));

        Ion.with(this)
                .load(ipaddress + "get39_blind_game.php")
                .setHeader("Connection", "close")
                .setTimeout(mylib.ION_TIMEOUT)
                .setBodyParameter("cook", "3")
                .setBodyParameter("cookie", cookie)
                .setBodyParameter("dummy", dummy)
                .setBodyParameter("id", game_id)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception io_error, JsonObject received_json) {
                        process_get_blind_game_callback(io_error, received_json);
                    }
                });
    }

    // get_blind_game callback asynchronous function
    private void process_get_blind_game_callback(Exception io_error, JsonObject received_json) {
        BoardView Bv = findById(R.id.game_board);

        if (io_error != null) {
            display_message("IO Error", io_error_message(io_error, null, "get blind game"), IO_ERROR_ACTIVITY_CODE);
        } else if (received_json.has("error")) {
            display_message("IO Error", io_error_message(null, received_json, "get blind game"), IO_ERROR_ACTIVITY_CODE);
        } else {

            update_cookie(received_json);

            // Each field is one comma-separated string, split into the parallel per-ply arrays.
            sans = received_json.get("sans").getAsString().split(",");
            fens = received_json.get("fens").getAsString().split(",");
            froms = received_json.get("froms").getAsString().split(",");
            tos = received_json.get("tos").getAsString().split(",");
            promotes = received_json.get("promotes").getAsString().split(",");
            scores = received_json.get("scores").getAsString().split(",");
            playing_white = received_json.get("white").getAsInt();
            move_count = received_json.get("move_count").getAsInt();

            // Get the board oriented correctly up front
            Bv.set_flip_orientation(playing_white == 0);
            Bv.invalidate();

            update_button_state(false, false, (move_count > 0), (move_count > 0));

            // The adapter is created only after the arrays are filled, because getView indexes
            // sans and scores.
            setup_list();
        }
    }

    // Setup all screen elements
    private void setup_portrait_screen_elements() {
        // get dimensions of this view to setup elements of the page elements
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        width = size.x;
        height = size.y;

        width_for_available_moves_listview = width;

        // adjust for status bar given we disabled fullscreen
        height -= getStatusBarHeight();

        // Row height is 2.4% of the usable height, e.g. 48 px for a usable height of 2000.
        height_for_each_move_listview = (int)(height * 0.024);

        // set the board width height
        BoardView Bv = findById(R.id.game_board);
        Rect myboardRect = Bv.set_boardview_dimensions(width, height, coordinate_style_string);

        // consume the rest for the list box, leaving room for the buttons
        move_list_height = (int) (height - myboardRect.bottom - height * 0.07f);
        mylib.set_list_width_height(findById(R.id.move_list), width, move_list_height);

        Button backup_button = findById(R.id.backup_button);
        Button rewind_button = findById(R.id.rewind_button);
        Button forward_button = findById(R.id.forward_button);
        Button lastmove_button = findById(R.id.lastmove_button);
        // The four buttons share one row, a quarter of the width each.
        mylib.set_button_width_height(backup_button, width/4, (int)(height * 0.07f));
        mylib.set_button_width_height(rewind_button, width/4, (int)(height * 0.07f));
        mylib.set_button_width_height(forward_button, width/4, (int)(height * 0.07f));
        mylib.set_button_width_height(lastmove_button, width/4, (int)(height * 0.07f));

        LinearLayout layout = findById(R.id.game_button_layout);
        mylib.set_linear_layout_width_height(layout, width, (int)(height * 0.07f));
    }

    // Setup all screen elements
    private void setup_landscape_screen_elements() {
        final int TOOL_BUTTON_HEIGHT_RATIO = 8;

        LinearLayout layout;

        getResources().getDimensionPixelSize(R.dimen.opening_board_font_size);

        // get dimensions of this view to setup elements of the page elements
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        width = size.x;
        height = size.y;

        // adjust for status bar given we disabled fullscreen
        height -= getStatusBarHeight();

        height_for_each_move_listview = (int)(width * 0.024);

        // set the board width height
        BoardView Bv = findById(R.id.game_board);
        Rect myboardRect = Bv.set_boardview_dimensions(width, height, coordinate_style_string);

        layout = findById(R.id.left_side);
        mylib.set_linear_layout_width_height(layout, myboardRect.right, myboardRect.bottom);

        layout = findById(R.id.blind_button_layout);

        // consume the rest for the list box
        width_for_available_moves_listview = width - myboardRect.right;
        mylib.set_list_width_height(findById(R.id.move_list), width_for_available_moves_listview, (int) (height * 0.75f));

        Button backup_button = findById(R.id.backup_button);
        Button rewind_button = findById(R.id.rewind_button);
        Button forward_button = findById(R.id.forward_button);
        Button lastmove_button = findById(R.id.lastmove_button);
        // Buttons are half the list width and an eighth of the height tall, two per row over the
        // two button layouts.
        mylib.set_button_width_height(backup_button, width_for_available_moves_listview/2, (int) ((float) height / TOOL_BUTTON_HEIGHT_RATIO));
        mylib.set_button_width_height(rewind_button, width_for_available_moves_listview/2, (int) ((float) height / TOOL_BUTTON_HEIGHT_RATIO));
        mylib.set_button_width_height(forward_button, width_for_available_moves_listview/2, (int) ((float) height / TOOL_BUTTON_HEIGHT_RATIO));
        mylib.set_button_width_height(lastmove_button, width_for_available_moves_listview/2, (int) ((float) height / TOOL_BUTTON_HEIGHT_RATIO));
        mylib.set_linear_layout_width_height(layout, width_for_available_moves_listview, (int) ((float) height / TOOL_BUTTON_HEIGHT_RATIO));

        layout = findById(R.id.blind2_button_layout);
        mylib.set_linear_layout_width_height(layout, width_for_available_moves_listview, (int)((float) height/TOOL_BUTTON_HEIGHT_RATIO));

    }

    public void display_message(String title, String message, int message_type) {
        // The recognizer is shut down before every message screen and restarted in
        // onActivityResult, so each call here is matched by a restart when that screen returns.
        shutdown_recognizer();
        Intent intent = new Intent(this, MessageActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("message", message);
        startActivityForResult(intent, message_type);
    }

    private void process_speech(String speech_string) {
        String[] inputs;
        String current, one, two;
        int command_state = 0;
        int move_number;

        inputs = speech_string.split(" ");

        // If there are no words in the speech, we ignore it
        if (inputs.length == 0)
            return;

        // We store the state of the speech being processed and always start a new command after a speech
        // state 0: we expect to only process the keyword command
        // state 1: we are in the middle of processing a command going up the list of word
        int i = 0;

        current = inputs[0];
        one = (inputs.length > 1)?inputs[1]:"xyz";
        two = (inputs.length > 2)?inputs[2]:"xyz";

        // We move through a series of speech words and stay in this loop until we process a complete command

        while (i<inputs.length) {

            // this is an easy way to get out, so pre-handle it
            if (current.equals("ignore")) {
                return;
            }

            switch (command_state) {
                case 0:
                    if (current.equals("command")) {
                        command_state = 1;
                    }
                    break;


                case 1:
                    if (current.equals("scroll")) {
                        ListView list = findById(R.id.move_list);
                        int first_visible_index_number = list.getFirstVisiblePosition();
                        int last_visible_index_number = list.getLastVisiblePosition();

                        if (one.equals("up")) {
                            if (first_visible_index_number == 0)
                                return;
                            list.setSelection(first_visible_index_number - 1);
                        } else if (one.equals("down")) {
                            // move_count is the number of rows, so its last row index is
                            // move_count-1 and scrolling down stops there.
                            if (last_visible_index_number == move_count - 1)
                                return;

                            list.setSelection(last_visible_index_number + 1);
                        }
                        return;
                    } else if (current.equals("rewind")) {
                        Button rewind_button = findById(R.id.rewind_button);
                        if (rewind_button.isEnabled())
                            rewind_click(null);
                        return;
                    } else if (current.equals("last")) {
                        Button last_button = findById(R.id.lastmove_button);
                        if (last_button.isEnabled())
                            lastmove_click(null);
                        return;
                    } else if (current.equals("next")) {
                        Button forward_button = findById(R.id.forward_button);
                        if (forward_button.isEnabled())
                            forward_click(null);
                        return;
                    } else if (current.equals("back")) {
                        Button backup_button = findById(R.id.backup_button);
                        if (backup_button.isEnabled())
                            backup_click(null);
                        return;
                    } else if (current.equals("move")) {
                        // parse_number_words reads one or two number words and returns -1 if they
                        // are not a number. Values above move_count are dropped here, and values
                        // below 1 are dropped in select_move_by_speech.
                        move_number = parse_number_words(one, two);
                        if (move_number != -1 && move_number <= move_count)
                            select_move_by_speech(move_number);
                        return;
                    } else if (current.equals("done")) {
                        onBackPressed();
                        return;
                    } else if (current.equals("explain")) {
                        display_message("Game Review Explanation",
                                "This displays the game moves and Stockfish scores.\n\n" +
                                        "'command move #' will jump to that move number.\n\n" +
                                        "If you have more moves than can be displayed, say 'command scroll up' or 'command scroll down'",
                                EXPLAIN_ACTIVITY_CODE);
                        return;
                    }
                    break;
                default:
                    break;
            }

            // shift to the next word
            current = one;
            one = two;
            two = (i < inputs.length - 3)?inputs[i + 3]:"xyz";
            i++;
        }
    }

    // handle hardware back button
    @Override
    public void onBackPressed () {

        // stop speech recognizer
        shutdown_recognizer();

        finish();
    }

    // called when the message activity returns
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // we always start up the recognizer again since we shut it down before the message was issued
        setup_recognizer();
    }

    public void setup_recognizer() {
        // No speech model available, so no speech recognition
        model = myasrlib.getModel();
        // With no speech model the screen works only through buttons and row clicks.
        if (model == null)
            return;

        try {
            // The grammar is a JSON array holding the space-separated word list plus "[unk]", so
            // recognition is limited to these words. Anything else comes back as [unk]. The 16000
            // Hz rate must match between the Recognizer and the SpeechService.
            Recognizer rec = new Recognizer(model, 16000.0f,"[\"" + word_list + "\", \"[unk]\"]");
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
    public void onResult(String hypothesis_string) {
        String text_string;

        JsonElement element = new JsonParser().parse(hypothesis_string);
        if (element == null) {
            return;
        } else {
            JsonObject sentence = element.getAsJsonObject();

            if (sentence == null) {
                return;
            }
            if (!sentence.has("text")) {
                return;
            }

            text_string = sentence.get("text").getAsString();

            // process_speech reads and changes views, so it is posted to the UI thread.
            if (text_string.length() > 0) {
                runOnUiThread(new Runnable() {
                    @Override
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
    public void onPartialResult(String hypothesis) {
    }

    @Override
    public void onError(Exception exception) {
        setErrorState(exception.getMessage());
    }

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

    public static final int LIST_ELEMENT_BLANK = 0;

    // This is a custom adapter that we use to manage the white, black moves and scores and the highlighting.
    // All the other listadapters we use are simple strings from arrays.  Here, we have
    // a pair of moves and scores we want to set in each list item.
    public class CustomAdapter extends ArrayAdapter {

        @Override
        public int getCount() {
            // Rows are counted from move_count, not from the adapter's own items. getView reads
            // sans[position*2] and scores[position*2], so move_count must not exceed
            // (sans.length+1)/2.
            return move_count;
        }

        private String[] fenids_inside_adapter;

        public CustomAdapter(Context context, int id) {
            super(context, id);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            BlindReviewActivity.ViewHolder viewHolder;

            if (convertView == null) {
                // Create a new ViewHolder instance if existing one is null
                viewHolder = new BlindReviewActivity.ViewHolder(position);

                // Inflate the layout for list item
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_element_blind_move, null);

                // Initialize views of the current list item
                viewHolder.white_move_view = convertView.findViewById(R.id.list_element_white_move);
                viewHolder.white_score_view = convertView.findViewById(R.id.list_element_white_score);
                viewHolder.black_move_view = convertView.findViewById(R.id.list_element_black_move);
                viewHolder.black_score_view = convertView.findViewById(R.id.list_element_black_score);

                float blind_move_height = getResources().getDimensionPixelSize(R.dimen.blind_move_height);

                // Column widths are 35%, 25%, 20% and 20%, which add up to the whole list width.
                mylib.set_textview_width_height(viewHolder.white_move_view, (int) (width_for_available_moves_listview*0.35), (int) blind_move_height);
                mylib.set_textview_width_height(viewHolder.black_move_view, (int) (width_for_available_moves_listview*0.25), (int) blind_move_height);
                mylib.set_textview_width_height(viewHolder.white_score_view, (int) (width_for_available_moves_listview*0.20), (int) blind_move_height);
                mylib.set_textview_width_height(viewHolder.black_score_view, (int) (width_for_available_moves_listview*0.20), (int) blind_move_height);

                // Store view holder inside convertView tag attribute
                // so that it can be recycled
                convertView.setTag(viewHolder);
            } else {
                // Recycle existing view holder
                viewHolder = (BlindReviewActivity.ViewHolder) convertView.getTag();
            }

            // Especially if we recycle, we need to reset stuff
            viewHolder.position = position;

            // Set the move text
            viewHolder.white_move_view.setText((position +1) + ". " + localize_move_text(sans[(position *2)]));

            // Set the score text
            viewHolder.white_score_view.setText(scores[(position *2)]);

            if (sans.length <= (position*2+1)) {
                // hit the end, no more blackmoves
                viewHolder.black_move_view.setText("---");
                viewHolder.black_score_view.setText("---");
            } else {
                viewHolder.black_move_view.setText(localize_move_text(sans[(position *2)+1]));
                viewHolder.black_score_view.setText(scores[(position *2)+1]);
            }

            // Both backgrounds are set on every path because a recycled view keeps the highlight
            // of its previous row.
            if (position == selected_move) {
                // highlight the side we were on
                if (selected_white == 1) {
                    viewHolder.white_move_view.setBackgroundResource(R.color.blind_review_current_move_background);
                    viewHolder.black_move_view.setBackgroundResource(R.color.blind_review_move_background);
                } else {
                    viewHolder.black_move_view.setBackgroundResource(R.color.blind_review_current_move_background);
                    viewHolder.white_move_view.setBackgroundResource(R.color.blind_review_move_background);
                }
            } else {
                viewHolder.black_move_view.setBackgroundResource(R.color.blind_review_move_background);
                viewHolder.white_move_view.setBackgroundResource(R.color.blind_review_move_background);
            }

            return convertView;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            return LIST_ELEMENT_BLANK;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }
    }

    // Holds the views of one move list row
    public class ViewHolder {
        int position;
        TextView white_move_view;
        TextView white_score_view;
        TextView black_move_view;
        TextView black_score_view;

        public ViewHolder(int position) {
            this.position = position;
        }
    }

}
