/*
 * Runs a chess game screen where moves and commands are spoken through Vosk speech recognition or
 * made by dragging or tapping on the board, against an app-server engine (computer, blindfold or
 * continued games) or a lichess opponent. Every server exchange is an Ion request with a callback.
 * Replies that carry moves all land in process_moves_from_server_callback, which buffers them in
 * the next_* arrays; apply_new_move later copies them into the current arrays that speech and
 * touch input check moves against. For non-lichess games a take-back window (run_take_back_timer,
 * mUpdateTimeTask) holds the engine reply back until it closes, while lichess games long-poll the
 * app server for the opponent's move and post the player's move to the lichess board API.
 * game_state, can_take_back, new_move_loaded, did_take_back and lichess_waiting_for_opponent are
 * shared by the speech, touch, timer and callback paths and together decide when a move may be
 * entered.
 */
package com.elrotia.verbalchess;

import android.content.Intent;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.concurrent.TimeoutException;

import org.vosk.Model;
import org.vosk.Recognizer;
import org.vosk.android.RecognitionListener;
import org.vosk.android.SpeechService;

/**
 * Implements RecognitionListener so the Vosk SpeechService hands recognized phrases to onResult;
 * the partial and final hooks are left empty, so only complete results drive moves and commands.
 */
public class VerbalPlayActivity extends HenryActivity implements RecognitionListener {
    /**
     * Shared-preference file read for the app-server base url, the session cookie, the dummy value
     * and the coordinate style; every app-server request reads its url and cookie from here.
     */
    private String PREFERENCE_FILE = "verbalchesspref";

    /**
     * Request codes for startActivityForResult. onActivityResult acts on the confirm and options
     * codes; the review and explain codes, and the code 99 used for IO errors, lead only to the
     * recognizer restart at its top.
     */
    private final int BLINDFOLD_OPTIONS_ACTIVITY_CODE = 107;
    private final int REVIEW_ACTIVITY_CODE = 108;
    private final int CONFIRM_END_GAME_ACTIVITY_CODE = 109;
    private final int CONFIRM_DRAW_ACTIVITY_CODE = 110;
    private final int EXPLAIN_ACTIVITY_CODE = 120;

    /**
     * Lifecycle kept in game_state. start_game_click, the spoken commands and onTouchEvent all
     * branch on it, and only IN_GAME lets a move be entered.
     */
    private final int NO_GAME=0;
    private final int IN_GAME=1;
    private final int GAME_ENDED=2;

    /**
     * Chosen once in onCreate from the gametype extra. Apart from onCreate the code tests only for
     * GAME_IS_LICHESS and GAME_IS_COMPUTER, so continued and blindfold games take the non-lichess
     * paths, and the blindfold options screen adds a blindness page.
     */
    private final int GAME_IS_LICHESS=1;
    private final int GAME_IS_COMPUTER=2;
    private final int GAME_IS_BLINDFOLD=3;
    private final int GAME_IS_CONTINUE=4;
    int game_type;

    BoardView board_view;
    /**
     * Squares of the move being entered, in BoardView's square numbering; touch and spoken moves
     * both set them before they are sent to the server.
     */
    int start_square;
    int end_square;
    /**
     * Board model drawn by board_view; reset from a FEN for new games, rebuilt from each lichess
     * display_fen, and saved and restored with the instance state under the "board_" prefix.
     */
    board_support board_rec;

    /**
     * Game id for a "continue" start; once loaded it is parsed into game_id, and
     * onRestoreInstanceState refills it from game_id to reload a game whose reply was lost.
     */
    String open_game_id;
    String lichess_game_id;
    /**
     * Bearer token used only on the direct lichess board API calls (move, abort, resign, draw);
     * the long-poll goes to the app server with the cookie instead.
     */
    String lichess_access_token;
    String lichess_opponent_username;
    int lichess_playing_white;
    /**
     * Stays "?" until the first full poll reply names the player's colour. The callback uses that
     * to set up the opponent name, board orientation and clock exactly once, and
     * onRestoreInstanceState uses it to poll with "initial" or "wait".
     */
    String lichess_playing_color_string = "?";
    int lichess_move_number;
    /**
     * Set from the lichess move number: true up to move 1 and false after, so the start button,
     * the spoken commands and the confirm dialog pick the abort or the resign endpoint from it.
     */
    boolean lichess_can_abort = false;
    /**
     * True while a lichess move is outstanding; touches and spoken play words are refused while it
     * is set, and the only place that clears it is a poll reply with status "move".
     */
    boolean lichess_waiting_for_opponent=true;
    /**
     * One of the LICHESS_*_DRAW constants below, refreshed from each poll's draw field; the spoken
     * offer and accept commands act only in the matching state.
     */
    int lichess_draw_status = 0;
    /**
     * Marker clock value: a side reported with it is kept as is rather than divided from
     * milliseconds, the clocks read "Not Timed", and the clock loop is not started.
     */
    private final int lichess_no_timer_value = Integer.MAX_VALUE;

    boolean game_over_after_engine_move=false;  // could be set if engine move or lichess ended game

    private final int LICHESS_NO_DRAW_ON_TABLE=0;
    private final int LICHESS_PLAYER_OFFERED_DRAW=1;
    private final int LICHESS_OPPONENT_OFFERED_DRAW=2;

    /**
     * Standard starting-position FEN, loaded into board_rec when the screen opens and again before
     * a new game after one has ended.
     */
    private final String initial_board_fen = "rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1";
    /**
     * Piece picked up by the current touch, or ' ' when the press was not on a square that starts
     * a legal move; ACTION_MOVE and ACTION_UP act only when it is set.
     */
    char which_piece_at_square = ' ';

    /**
     * Read from the "coor" preference and handed to BoardView when the board is sized.
     */
    String coordinate_style_string;

    String pgn;
    /**
     * Both come from each lichess poll; pgn_last10 is the text shown in the status area for
     * lichess games.
     */
    String pgn_last10;
    String player_score_string;
    String engine_score_string;
    String engine_source;

    int game_id=0;  // game_id returned from create game
    /**
     * Level from the server, passed to board_view.set_bitmap_piece_type to choose how pieces are
     * drawn.
     */
    int blindness_level;

    int game_state=NO_GAME;
    /**
     * For non-lichess games counted up in apply_new_move from the 0 set at game creation; for
     * lichess copied from the server's move_number. It prefixes the shown SAN as "N. " for white
     * or "N... " for black.
     */
    int move_number;
    int playing_as_white;
    int player_in_check;
    /**
     * Non-zero once the server reports the game over; the value 10 also brings up the move-limit
     * message in apply_new_move.
     */
    int game_is_over;

    /**
     * These three flags drive the take-back window. can_take_back is true from the player's move
     * until mUpdateTimeTask fires; new_move_loaded is true once the server's reply sits in the
     * next_* arrays; did_take_back is true after the player took the move back, which keeps that
     * reply from being applied and lets a new move be entered.
     */
    boolean can_take_back=false;
    boolean new_move_loaded=false;
    boolean did_take_back=false;

    /**
     * Created lazily in run_take_back_timer and reused; timer_sleep_amount is its delay in
     * milliseconds, replaced by the server's takeback value when a game is created or loaded.
     */
    private Handler play_timer_handler = null;
    Boolean play_timer_end;
    int timer_sleep_amount = 2000;

    // after the take back delay, disable take back and apply any move that has arrived
    private Runnable mUpdateTimeTask = new Runnable() {
        @Override
        public void run() {
            // The enabled state of the options button doubles as the take-back permission, so
            // disabling it closes the window both for the button and for the spoken take back
            // command.
            findById(R.id.options_button).setEnabled(false);
            can_take_back=false;
            // A reply that arrived during the window is applied now; one that has not arrived yet
            // is applied on arrival, because can_take_back is now false.
            if(new_move_loaded && did_take_back==false)
                apply_new_move();
        }
    };

    Boolean game_timer_is_counting_down = false;
    /**
     * Selects which clock the loop decrements: true for the player's, false for the opponent's.
     * Both counts are whole seconds converted from the lichess milliseconds.
     */
    Boolean game_timer_against_player;
    int player_seconds_left;
    int opponent_seconds_left;
    private Handler game_timer_handler = null;

    // counts down the clock of the side to move once a second
    private Runnable mUpdateGameTimeTask = new Runnable() {
        @Override
        public void run() {
            // The loop reschedules itself even when not counting, so starting or stopping a clock
            // only needs game_timer_is_counting_down; onDestroy removes the pending post.
            if(game_timer_is_counting_down==true) {
                String time_string="";
                TextView tview;
                if(game_timer_against_player) {
                    player_seconds_left--;
                    // Clamped at zero so the display stops at ":00"; the next poll reply
                    // overwrites the count with the server's value.
                    if(player_seconds_left<0)
                        player_seconds_left=0;
                    time_string = format_time(player_seconds_left);
                    tview = findById(R.id.player_time);
                }
                else {
                    opponent_seconds_left--;
                    if(opponent_seconds_left<0)
                        opponent_seconds_left=0;
                    time_string = format_time(opponent_seconds_left);
                    tview = findById(R.id.opponent_time);
                }
                tview.setText(time_string);
            }
            game_timer_handler.postDelayed(this, 1000);
        }
    };

    /**
     * Tap-to-move state: a press and release on the same from-square sets TAP_STATE_DID_START and
     * keeps that square in tap_start_square until a second tap picks the destination.
     */
    private final int TAP_STATE_NONE=0;
    private final int TAP_STATE_DID_START=1;

    int tap_state=TAP_STATE_NONE;
    int tap_start_square;
    int tap_end_square;

    /**
     * Screen size in pixels taken during layout; landscape layout subtracts the status bar height.
     */
    int width;
    int height;

    /**
     * The greeting is spoken at most once per activity instance, on the first user-info reply.
     */
    boolean say_shall_we_play_a_game=true;
    /**
     * Two voices from myasrlib: tts_opponent speaks opponent moves and prompts, tts_player reads
     * back the player's own moves and errors; every use checks for null.
     */
    TextToSpeech tts_opponent, tts_player;
    /**
     * Spoken text of the last opponent move, for the "repeat" command; cleared whenever the player
     * sends a move, so repeating before the reply is applied reports that there is nothing to
     * repeat.
     */
    String engine_opponent_move_to_repeat="";

    /**
     * Current move lists from the last applied server reply. The unprefixed arrays are parallel:
     * index m gives one legal player move's FEN, from square, to square, SAN, spoken form and
     * promotion character. The engine_ arrays hold the opponent's reply, of which only index 0 is
     * shown and spoken.
     */
    String[] engine_fens, engine_froms, engine_tos, engine_sans, engine_verbal_sans, engine_promotions;
    int engine_move_count;
    String[] fens, froms, tos, sans, verbal_sans, promotions;
    int player_move_count;

    /**
     * Latest server reply, parked here until apply_new_move copies it into the current arrays, so
     * a reply arriving inside the take-back window does not replace the moves the player can still
     * take back.
     */
    String[] next_engine_fens, next_engine_froms, next_engine_tos, next_engine_sans;
    String[] next_engine_promotions, next_fens, next_froms, next_tos, next_sans;
    String[] next_engine_verbal_sans, next_verbal_sans;
    String[] next_promotions;
    int next_engine_move_count, next_player_move_count;
    String next_player_score_string, next_engine_score_string, next_engine_source;
    int next_player_in_check, next_game_is_over;

    /**
     * Option data from the options request: each *_string_array holds display texts, *_value_array
     * values and *_word_array spoken words in matching order, and original_* is the current
     * setting sent to the options screen as each page's selection.
     */
    String           current_blind;
    String           current_engine;
    String           current_color;
    String           current_skill;
    String           current_takeback;

    String[] blind_string_array;
    String[] engine_string_array;
    String[] color_string_array;
    String[] skill_string_array;
    String[] takeback_string_array;

    String[] blind_value_array;
    String[] engine_value_array;
    String[] color_value_array;
    String[] skill_value_array;
    String[] takeback_value_array;

    String[] blind_word_array;
    String[] engine_word_array;
    String[] color_word_array;
    String[] skill_word_array;
    String[] takeback_word_array;

    String original_blind;
    String original_engine;
    String original_color;
    String original_skill;
    String original_takeback;

    /**
     * Vosk model from myasrlib and the service listening with it; speechService is null whenever
     * listening has been shut down.
     */
    public Model model;
    public SpeechService speechService;

    private boolean is_listening;

    /**
     * Shown after play_explain when "explain" is said in the command stage.
     */
    private String command_explain="Say 'command' and the text on the enabled buttons. As always, 'command done' will " +
            "leave the screen. Commands that will end a game, will ask you for confirmation.";

    private String play_explain="To move, say 'play' followed by the algebraic notation. " +
            "For example, 'play bishop h4'." +
            "\n\nPhonetic words are okay: "+
            "Alfa, Bravo, Charlie, Delta, Echo, Fox/Foxtrot, Golf, Hotel" +
            "\n\nFor a pawn move, just say the file and rank it is moving to. For example, 'play e4'. If it " +
            "a capture, say the file it is starting on as in 'play f takes e4'." +
            "\n\n'check', 'checkmate', 'promotes', 'to' and 'takes' are ignored. If move is ambiguous, say either the file " +
            "or rank as in 'play knight d to f6'" +
            "\n\nIf castle both sides possible, add 'short', 'king', 'long' or 'queen'" +
            "\n\n'command repeat' will say the engine's last move again";

    /**
     * Vocabulary for the recognizer grammar in setup_recognizer: the grammar lets Vosk return only
     * these words and the name arrays below, so any new command or move word the parser checks for
     * must be added to one of these lists.
     */
    private String lichess_command_word_list = "command explain abort resign draw take back done offer offered accept repeat";
    private String computer_command_word_list = "command explain start game end new option options take back review done repeat";
    private String play_word_list = "play ignore at move takes capture captures castle side short long";

    /**
     * piece_names[j] maps to the SAN letter piece_values[j]; "pawn" gives 'P', which
     * process_speech treats as a pawn move instead of adding a letter.
     */
    String[] piece_names = {"rook", "bishop", "night", "king", "queen", "pawn"};
    String[] piece_values = {"R", "B", "N", "K", "Q", "P"};

    /**
     * file_names[k] maps to file_values[k], so the two arrays must stay aligned; both phonetic
     * words and spoken letters are accepted, and "fox" and "foxtrot" both give f.
     */
    String[] file_names = {"alfa", "bravo", "charlie", "delta", "echo", "fox", "foxtrot", "golf", "hotel",
            "a", "bee", "see", "d",  "e",  "f",       "g",    "h"};
    String[] file_values = {"a",    "b",     "c",       "d",     "e",    "f",   "f",        "g",    "h",
            "a",    "b",    "c",    "d",     "e",     "f",   "g",    "h"};
    /**
     * rank_names[k] maps to the digit rank_values[k].
     */
    String[] rank_names = {"one", "two", "three", "four", "five", "six", "seven", "eight"};
    String[] rank_values = {"1", "2", "3", "4", "5", "6", "7", "8"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verbal_play);
        // The display stays on for the whole game, since play can go on without touching the
        // screen.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        Intent intent= getIntent();
        lichess_access_token=intent.getStringExtra("token");
        String gtype=intent.getStringExtra("gametype");
        // Any gametype other than continue, lichess or computer is treated as blindfold.
        if(gtype.equals("continue")) {
            game_type = GAME_IS_CONTINUE;
            open_game_id=intent.getStringExtra("gameid");
        }
        else if(gtype.equals("lichess")) {
            game_type = GAME_IS_LICHESS;
            lichess_game_id=intent.getStringExtra("gameid");
        }
        else if(gtype.equals("computer"))
            game_type = GAME_IS_COMPUTER;
        else
            game_type=GAME_IS_BLINDFOLD;

        coordinate_style_string=getSharedPreferenceString(PREFERENCE_FILE,"coor");

        // onCreate runs on the UI thread, so runOnUiThread runs this block at once, and board_view
        // and board_rec exist before the layout code and onRestoreInstanceState use them.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                board_view=findById(R.id.play_board);
                board_rec = new board_support();
                board_rec.fen_to_board_support(initial_board_fen);
                board_view.set_leave_room_for_inventory_pieces(0);
                board_view.set_show_inventory_pieces(0);
                board_view.associate_board_to_view(board_rec);
            }
        });

        // Both layouts size the board first and give the rest of the screen to the status text and
        // the button row.
        if(isPortrait())
            setup_portrait_screen_elements();
        else
            setup_landscape_screen_elements();

        setup_tts();  // text to speech
        // The grammar depends on game_type, so the recognizer is set up only after the intent has
        // been read.
        setup_recognizer();   // speech to text

        // On recreation the saved state restores the game, and onRestoreInstanceState starts its
        // waits again.
        if(savedInstanceState == null) {

            // Each start path ends in a server request whose callback fills the screen: a
            // continued game loads its moves, a lichess game starts the first poll, and other
            // games show the saved settings and wait for a start command.
            if(game_type==GAME_IS_CONTINUE) {
                ((TextView) findById(R.id.play_status)).setText("Loading Open Game");
                request_load_open_game();
            }
            else if(game_type==GAME_IS_LICHESS) {
                ((TextView) findById(R.id.play_status)).setText("Retrieving Game");
                request_lichess_opponent_move("initial");
            }
            else
                request_blind_user_info();
        }
    }

    /**
     * Leaves the screen, stopping speech first; for lichess games the game id goes back to the
     * caller as the result.
     */
    private void done_click() {
        shutdown_recognizer();
        if(game_type==GAME_IS_LICHESS) {
            Intent outInt = new Intent();
            outInt.putExtra("gameid", lichess_game_id);
            setResult(RESULT_OK, outInt);
        }
        finish();
    }
    /**
     * Does nothing when no service is running, so it can be called before every child screen and
     * again when leaving.
     */
    public void shutdown_recognizer() {
        if (speechService != null) {
            speechService.cancel();
            speechService.shutdown();
            speechService = null;
            is_listening=false;
        }
    }

    @Override
    public void onBackPressed() {
        done_click();
    }

    public void setup_tts() {
        tts_opponent=myasrlib.getTextToSpeech(true);
        tts_player=myasrlib.getTextToSpeech(false);
    }

    public void setup_recognizer() {
        model=myasrlib.getModel();
        // Without a model nothing listens, and the game can still be played by touch.
        if(model==null) {
            return;
        }
        try {
            String all_piece_words = mylib.implode(" ", piece_names);
            String all_file_words = mylib.implode(" ", file_names);
            String all_rank_words = mylib.implode(" ", rank_names);
            String command_word_list = game_type==GAME_IS_LICHESS ? lichess_command_word_list : computer_command_word_list;
            // The grammar is a JSON array with one phrase holding every allowed word plus "[unk]",
            // which limits Vosk to that vocabulary; only the command words differ between lichess
            // and other games. 16000 Hz is the audio sample rate given to both the recognizer and
            // the service.
            Recognizer rec = new Recognizer(model, 16000.0f, "[\""+command_word_list+" "+play_word_list+" "+all_piece_words+" "+
                    all_file_words+" "+all_rank_words+"\", \"[unk]\"]");

            // Listening starts at once and results arrive in onResult; a failure to build the
            // recognizer or service only shows a toast and leaves is_listening false.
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
        // The clock loop reposts itself, so it is stopped with the screen.
        if (game_timer_handler != null)
            game_timer_handler.removeCallbacks(mUpdateGameTimeTask);
        // Stop recording when activity destroyed
        if (speechService != null) {
            speechService.cancel();
            speechService.shutdown();
            speechService = null;
            is_listening = false;
        }
    }

    @Override
    public void onFinalResult(String hypothesis) {
    }

    @Override
    public void onPartialResult(String hypothesis) {
    }

    @Override
    public void onResult(String hypothesis) {
        // Each Vosk result is JSON with a "text" field; a result without one, or with empty text,
        // is dropped.
        JsonElement jsonElement = new JsonParser().parse(hypothesis);
        if (jsonElement == null) {
            return;
        }
        JsonObject jsonObject = jsonElement.getAsJsonObject();
        if (jsonObject == null) {
            return;
        }
        if (!jsonObject.has("text")) {
            return;
        }
        String text_string = jsonObject.get("text").getAsString();
        if (text_string.length() > 0) {
            // process_speech reads and changes views and game state, so it is posted to the UI
            // thread.
            runOnUiThread(new java.lang.Runnable() {
                @Override
                public void run() {
                    VerbalPlayActivity.this.process_speech(text_string);
                }
            });
        }
    }

    @Override
    public void onError(Exception e) {
        // Errors are only toasted; the service is left as it is.
        setErrorState(e.getMessage());
    }

    @Override
    public void onTimeout() {
        if (speechService != null) {
            speechService.cancel();
            speechService.shutdown();
        }

        speechService = null;
        is_listening=false;
    }

    private void setErrorState(String message) {
        toast(message);
    }

    /**
     * Formats seconds as a clock: h:mm:ss when there are hours, otherwise m:ss, or just :ss under
     * a minute. Examples: 3725 gives 1:02:05, 65 gives 1:05, 7 gives :07. Minutes are zero-padded
     * only when hours are shown.
     */
    public String format_time(int total_seconds) {
        int hours = total_seconds/3600;
        int remain = total_seconds % 3600;
        int minutes = remain/60;
        int seconds = remain % 60;
        String seconds_string = ":";
        if(seconds>=10)
            seconds_string += Integer.toString(seconds);
        else
            seconds_string += "0"+Integer.toString(seconds);
        String hours_string = "";
        String minutes_string = "";
        if(hours>0) {
            hours_string = Integer.toString(hours)+":";
            if(minutes>=10)
                minutes_string = Integer.toString(minutes);
            else
                minutes_string = "0"+Integer.toString(minutes);
        }
        else {
            minutes_string = (minutes > 0) ?Integer.toString(minutes) : "";
        }
        return  hours_string+minutes_string+seconds_string;

    }

    /**
     * Starts the one-second clock loop with counting off; removing any pending post first keeps a
     * single loop even when called again, as onRestoreInstanceState does.
     */
    private void setup_game_timer() {
        game_timer_is_counting_down = false;
        if(game_timer_handler==null) {
            game_timer_handler = new Handler();
        }
        game_timer_handler.removeCallbacks(mUpdateGameTimeTask);
        game_timer_handler.postDelayed(mUpdateGameTimeTask, 1000);
    }


    /**
     * Asks the app server for an unfinished game by id; the reply carries the game settings plus
     * the same move fields as an engine reply, so its callback reuses
     * process_moves_from_server_callback.
     */
    private void request_load_open_game() {
        String url = getSharedPreferenceString(PREFERENCE_FILE,"url");
        String cookie = getSharedPreferenceString(PREFERENCE_FILE,"cookie");
        String dummy = String.valueOf(getSharedPreferenceInt(PREFERENCE_FILE,"dummy",0));
        // Like the other app-server requests, this posts the cookie with the cook and dummy fields
        // and a Connection: close header; the reply arrives in the callback as a JsonObject or an
        // exception.
        Ion.with(this)
                .load(url+"get18_load_open_game.php")
                .setHeader("Connection", "close")
                .setTimeout(mylib.ION_TIMEOUT) // time out in milliseconds
                .setBodyParameter("gameid", open_game_id)
                .setBodyParameter("cook", "3")
                .setBodyParameter("cookie", cookie)
                .setBodyParameter("dummy", dummy)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result){
                        process_load_open_game_callback(e,result);
                    }
                });
    }

    private void process_load_open_game_callback(Exception e, JsonObject result) {
        // Both a transport exception and an "error" field in the reply go to a message screen,
        // whose return restarts the recognizer.
        if(e!=null) {
            display_message("IO Error",io_error_message(e,null,"load open game"), 99);
            return;
        }
        if(result.has("error")) {
            display_message("IO Error",io_error_message(null,result,"load open game"), 99);
            return;
        }
        update_cookie(result);

        // The requested id becomes game_id for later engine-move and end-game requests; clearing
        // both take-back flags lets process_moves_from_server_callback apply the loaded moves at
        // once.
        game_id = Integer.parseInt(open_game_id);
        blindness_level = result.get("level").getAsInt();
        timer_sleep_amount = result.get("takeback").getAsInt();
        playing_as_white = result.get("white").getAsInt();
        can_take_back=false;
        did_take_back=false;

        process_moves_from_server_callback(null, result);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                TextView tview=findById(R.id.play_status);
                tview.setText("Make Move");
                if(tts_opponent!=null)
                    tts_opponent.speak("make move", TextToSpeech.QUEUE_FLUSH, null);

                game_state=IN_GAME;
                Button start_button = findById(R.id.start_game_button);
                start_button.setText("End Game");
                Button options_button = findById(R.id.options_button);
                options_button.setText("Take Back");
                options_button.setEnabled(false);
                Button review_button = findById(R.id.review_game_button);
                review_button.setEnabled(false);

                board_view.set_bitmap_piece_type(blindness_level);
                board_view.set_flip_orientation(playing_as_white==0);
                // engine_fens[0] was just filled by apply_new_move and is the position shown after
                // loading.
                board_rec.fen_to_board_support(engine_fens[0]);
                board_view.invalidate();

            }
        });

    }

    /**
     * Tells the app server that the computer game has ended; end_game_clicked sends it after the
     * user confirms, and the reply is only checked for errors and passed to update_cookie.
     */
    private void request_end_game() {
        String url = getSharedPreferenceString(PREFERENCE_FILE,"url");
        String cookie = getSharedPreferenceString(PREFERENCE_FILE,"cookie");
        String dummy = String.valueOf(getSharedPreferenceInt(PREFERENCE_FILE,"dummy",0));
        Ion.with(this)
                .load(url+"set18_game_ended.php")
                .setHeader("Connection", "close")
                .setTimeout(mylib.ION_TIMEOUT) // time out in milliseconds
                .setBodyParameter("gameid", String.valueOf(game_id))
                .setBodyParameter("cook", "3")
                .setBodyParameter("cookie", cookie)
                .setBodyParameter("dummy", dummy)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result){
                        process_end_game_callback(e,result);
                    }
                });
    }

    private void process_end_game_callback(Exception e, JsonObject result) {
        if(e!=null) {
            display_message("IO Error",io_error_message(e,null,"load open game"), 99);
            return;
        }
        if(result.has("error")) {
            display_message("IO Error",io_error_message(null,result,"load open game"), 99);
            return;
        }
        update_cookie(result);
    }

    /**
     * Fetches the saved game settings for display, both when the screen opens and after the
     * options screen saved changes.
     */
    private void request_blind_user_info() {
        String url = getSharedPreferenceString(PREFERENCE_FILE,"url");
        String cookie = getSharedPreferenceString(PREFERENCE_FILE,"cookie");
        String dummy = String.valueOf(getSharedPreferenceInt(PREFERENCE_FILE,"dummy",0));
        Ion.with(this)
                .load(url+"get39_blind_user_info.php")
                .setHeader("Connection", "close")
                .setTimeout(mylib.ION_TIMEOUT) // time out in milliseconds
                .setBodyParameter("cook", "3")
                .setBodyParameter("cookie", cookie)
                .setBodyParameter("dummy", dummy)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result){
                        process_blind_user_info_callback(e,result);
                    }
                });
    }

    private void process_blind_user_info_callback(Exception e, JsonObject result) {
        if(e!=null) {
            display_message("IO Error",io_error_message(e,null,"blind user info"), 99);
            return;
        }
        if(result.has("error")) {
            display_message("IO Error",io_error_message(null,result,"blind user info"), 99);
            return;
        }
        update_cookie(result);
        String blind_display = result.get("blindness").getAsString();
        String color_display = result.get("color").getAsString();
        String engine_display = result.get("engine").getAsString();
        String level_display = result.get("skill").getAsString();
        String takeback_display = result.get("takeback").getAsString();
        TextView tview=findById(R.id.play_status);
        // Computer games leave out the blindness line.
        if(game_type==GAME_IS_COMPUTER)
            tview.setText(color_display+"\n"+engine_display+"\n"+level_display+"\n"+takeback_display);
        else
            tview.setText(blind_display+"\n"+color_display+"\n"+engine_display+"\n"+level_display+"\n"+takeback_display);

        if(say_shall_we_play_a_game) {
            if(tts_opponent!=null)
                tts_opponent.speak("Shall we play a game ?", TextToSpeech.QUEUE_FLUSH, null);
            say_shall_we_play_a_game=false;
        }
    }

    /**
     * Long-poll for the lichess game through the app server. action is "initial" for the first
     * fetch and "wait" after; the 60 second timeout lets the request stay open while waiting, and
     * each timeout or "wait" reply leads back here through process_moves_from_server_callback
     * until a move or an ending arrives.
     */
    private void request_lichess_opponent_move(String action) {
        String url = getSharedPreferenceString(PREFERENCE_FILE,"url");
        String cookie = getSharedPreferenceString(PREFERENCE_FILE,"cookie");
        String dummy = String.valueOf(getSharedPreferenceInt(PREFERENCE_FILE,"dummy",0));
        Ion.with(this)
                .load(url+"get_verbal_lichess_opponent_move.php")
                .setHeader("Connection", "close")
                .setTimeout(60*1000) // time out in milliseconds
                .setBodyParameter("gameid", lichess_game_id)
                .setBodyParameter("action", action)
                .setBodyParameter("cook", "3")
                .setBodyParameter("cookie", cookie)
                .setBodyParameter("dummy", dummy)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result){
                        process_moves_from_server_callback(e,result);
                    }
                });
    }

    /**
     * Posts the player's move straight to the lichess board API in UCI form, the from and to
     * squares as in e2e4, followed by the promotion character when there is one. The clock stops
     * and the screen goes to waiting before sending, so no second move can be entered meanwhile.
     */
    private void request_lichess_player_made_move(int start_square, int end_square, String promotion_string) {
        String url = getSharedPreferenceString(PREFERENCE_FILE,"url");
        String cookie = getSharedPreferenceString(PREFERENCE_FILE,"cookie");
        String dummy = String.valueOf(getSharedPreferenceInt(PREFERENCE_FILE,"dummy",0));
        String uci_string="";
        // Both "" and " " count as no promotion.
        boolean does_promote_to_something = (promotion_string.equals("")==false) && (promotion_string.equals(" ")==false);
        if(does_promote_to_something)
            uci_string = board_rec.to_uci(start_square, end_square)+promotion_string;
        else
            uci_string = board_rec.to_uci(start_square, end_square);
        url = System.getProperty("verbalchess.lichess", "https://lichess.org") + "/api/board/game/"+lichess_game_id+"/move/"+uci_string;
        game_timer_is_counting_down=false;
        lichess_waiting_for_opponent=true;
        Button review_button = findById(R.id.review_game_button);
        review_button.setEnabled(false);
        TextView pname = findById(R.id.player_name);
        pname.setText("Waiting...");
        // Clearing the repeat text makes "repeat" report no move until the opponent's reply is
        // applied.
        engine_opponent_move_to_repeat="";
        Ion.with(this)
                .load(url)
                .setHeader("Connection", "close")
                .setHeader("Accept", "application/json")
                .setHeader("Authorization", "Bearer "+lichess_access_token)
                .setTimeout(mylib.ION_TIMEOUT) // time out in milliseconds
                .setBodyParameter("goop", "noop")
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result){
                        process_lichess_player_made_move(e,result);
                    }
                });

    }

    /**
     * Once lichess accepts the move, the opponent's clock starts counting down and polling resumes
     * with "wait".
     */
    private void process_lichess_player_made_move(Exception e, JsonObject result) {
        if(e!=null) {
            display_message("IO Error",io_error_message(e,null,"lichess make move"), 99);
            return;
        }
        if(result.has("error")) {
            display_message("IO Error",io_error_message(null,result,"lichess make move"), 99);
            return;
        }
        game_timer_against_player = false;
        game_timer_is_counting_down=true;
        // now start polling for the opponent's move
        request_lichess_opponent_move("wait");
    }

    /**
     * Sends abort, resign or a draw offer or acceptance to the lichess board API; only abort and
     * resign change the screen when the reply comes back.
     */
    private void request_lichess_abort_resign(final String command_string) {
        String url = getSharedPreferenceString(PREFERENCE_FILE,"url");
        String cookie = getSharedPreferenceString(PREFERENCE_FILE,"cookie");
        String dummy = String.valueOf(getSharedPreferenceInt(PREFERENCE_FILE,"dummy",0));
        // command_string is the end of the path: "abort", "resign" or "draw/yes".
        url = System.getProperty("verbalchess.lichess", "https://lichess.org") + "/api/board/game/"+lichess_game_id+"/"+command_string;
        Ion.with(this)
                .load(url)
                .setHeader("Connection", "close")
                .setHeader("Accept", "application/json")
                .setHeader("Authorization", "Bearer "+lichess_access_token)
                .setTimeout(mylib.ION_TIMEOUT) // time out in milliseconds
                .setBodyParameter("goop", "noop")
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result){
                        process_lichess_abort_resign(e,result, command_string);
                    }
                });

    }
    private void process_lichess_abort_resign(Exception e, JsonObject result,String command_string) {
        TextView status = findById(R.id.play_status);
        TextView pname = findById(R.id.player_name);
        if(e!=null) {
            display_message("IO Error",io_error_message(e,null,"lichess abort resign"), 99);
            return;
        }
        if(result.has("error")) {
            display_message("IO Error",io_error_message(null,result,"lichess abort resign"), 99);
            return;
        }
        // A draw offer leaves the game going; the next poll's draw field sets the button's label.
        if(command_string.equals("draw/yes")) return;
        // Marking the game ended makes any later poll reply return early in
        // process_moves_from_server_callback.
        game_state = GAME_ENDED;
        game_timer_is_counting_down=false;
        Button start_button = findById(R.id.start_game_button);
        start_button.setEnabled(false);
        if(command_string.equals("resign")) {
            status.setText("Game Resigned");
            pname.setText("Resigned");
        }
        else {
            status.setText("Game Aborted");
            pname.setText("Aborted");
        }
        Button review_button = findById(R.id.review_game_button);
        review_button.setEnabled(false);
    }

    /**
     * Sends the chosen move (its FEN, SAN, squares and promotion) to the app server; the reply is
     * parsed into the engine move and the next legal player moves. takeback is "1" when the
     * previous move was taken back. process_create_game_callback also calls it with "PLAYER" or
     * "ENGINE" in place of the FEN, zero squares and empty SAN to start a new game.
     */
    private void request_computer_player_made_move( String fen_string, String san_string, int start_square, int end_square, String promotion_string, boolean previous_move_taken_back) {
        String url = getSharedPreferenceString(PREFERENCE_FILE,"url");
        String cookie = getSharedPreferenceString(PREFERENCE_FILE,"cookie");
        String dummy = String.valueOf(getSharedPreferenceInt(PREFERENCE_FILE,"dummy",0));
        String takeback_int = (previous_move_taken_back) ? ("1") : ("0");
        engine_opponent_move_to_repeat="";
        Ion.with(this)
                .load(url+"get18_verbal_engine_move.php")
                .setHeader("Connection", "close")
                .setTimeout(mylib.ION_TIMEOUT) // time out in milliseconds
                .setBodyParameter("gameid", String.valueOf(game_id))
                .setBodyParameter("fen",fen_string)
                .setBodyParameter("san",san_string)
                .setBodyParameter("takeback",takeback_int)
                .setBodyParameter("from_square",String.valueOf(start_square))
                .setBodyParameter("to_square",String.valueOf(end_square))
                .setBodyParameter("promotion",promotion_string)
                .setBodyParameter("cook", "3")
                .setBodyParameter("cookie", cookie)
                .setBodyParameter("dummy", dummy)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result){
                        process_moves_from_server_callback(e,result);
                    }
                });
    }

    /**
     * Shared handler for every reply that carries moves: loaded games, engine replies and lichess
     * polls. For lichess it first acts on the status field and may stop there or poll again; the
     * remaining replies have their move fields split into the next_* arrays and are applied at
     * once unless a take-back window is open or the move was taken back.
     */
    private void process_moves_from_server_callback(Exception e, JsonObject result) {
        TextView pname = findById(R.id.player_name);
        if( e!=null) {
            // For lichess a timed-out or dropped long poll just starts another one, so waiting can
            // outlast the 60 second timeout; SocketTimeoutException is itself an IOException.
            if(game_type==GAME_IS_LICHESS && ((e instanceof TimeoutException) || (e instanceof SocketTimeoutException) || (e instanceof IOException))) {
                pname.setText("Waiting...");
                request_lichess_opponent_move("wait");
                return;
            }
            display_message("IO Error", io_error_message(e, null, "opponent moves"), 99);
            return;
        }
        if(result.has("error")) {
            // "wait" in the error field means nothing new yet and is handled as another poll.
            if(result.get("error").getAsString().equals("wait")) {
                pname.setText("Waiting...");
                request_lichess_opponent_move("wait");
                return;
            }
            display_message("IO Error", io_error_message(null, result, "opponent moves"), 99);
            return;
        }
        update_cookie(result);

        if (game_type == GAME_IS_LICHESS) {
            if (game_state == GAME_ENDED) {
                // already resigned or drawn , just return
                return;
            }
            Button review_button = findById(R.id.review_game_button);
            TextView status = findById(R.id.play_status);
            String status_string = result.get("status").getAsString();

            // gameover with a positive eng_count means the opponent's move ended the game, so that
            // move is still parsed and shown below; with no such move only the result is
            // displayed.
            if (status_string.equals("gameover")) {
                next_engine_move_count = result.get("eng_count").getAsInt();
                if(next_engine_move_count>0)
                    game_over_after_engine_move=true;
                else
                    game_over_after_engine_move=false;
                status.setText("Winner -> "+result.get("gameover").getAsString());
                pname.setText("Game Over");
                game_state = GAME_ENDED;
                game_timer_is_counting_down=false;
                Button sbutton = findById(R.id.start_game_button);
                sbutton.setEnabled(false);
                if(game_over_after_engine_move==false)
                    return;
                // otherwise, need to read verbal_sans, froms, tos, promotions fro engine move before game end
            }
            if (status_string.equals("error") || status_string.equals("move_error")) {
                status.setText("Error -> "+result.get("message").getAsString());
                game_state = GAME_ENDED;
                game_timer_is_counting_down=false;
                Button sbutton = findById(R.id.start_game_button);
                sbutton.setEnabled(false);
                return;
            }
            // The opponent has not moved: input stays locked and another poll is queued.
            if (status_string.equals("stillwaiting")) {
                pname.setText("Waiting");
                review_button.setEnabled(false);
                lichess_waiting_for_opponent = true;
                // queue up another timer get_moves and return
                request_lichess_opponent_move("wait");
                return;
            }
            // A "draw" status returns without touching the board, clocks or buttons.
            if(status_string.equals("draw"))
                return;
            if(status_string.equals("resign") || status_string.equals("abort")) {
                game_state = GAME_ENDED;
                game_timer_is_counting_down=false;
                Button sbutton = findById(R.id.start_game_button);
                sbutton.setEnabled(false);
                if(status_string.equals("resign")) {
                    status.setText("Game Resigned");
                    pname.setText("Resigned");
                }
                else {
                    status.setText("Game Aborted");
                    pname.setText("Aborted");
                }
                review_button.setEnabled(false);
                return;
            }
            // The review button is the draw button in lichess games: "none" offers a draw,
            // "player" shows the pending offer, "opponent" asks whether to accept.
            String draw_string = result.get("draw").getAsString();
            if(draw_string.equals("none")) {
                review_button.setText("Offer Draw?");
                lichess_draw_status = LICHESS_NO_DRAW_ON_TABLE;
            }
            else if(draw_string.equals("player")) {
                review_button.setText("Draw Offered");
                lichess_draw_status = LICHESS_PLAYER_OFFERED_DRAW;
            }
            else if(draw_string.equals("opponent")) {
                review_button.setText("Accept Draw?");
                lichess_draw_status = LICHESS_OPPONENT_OFFERED_DRAW;
            }
            String display_fen = result.get("display_fen").getAsString();
            pgn = result.get("pgn").getAsString();
            pgn_last10 = result.get("pgn_last10").getAsString();
            int oleft = result.get("opponent_time").getAsInt();
            // Clocks arrive in milliseconds, so 180000 becomes 180 seconds and shows as 3:00; the
            // marker value is kept unchanged.
            opponent_seconds_left = ( oleft== lichess_no_timer_value) ? oleft : (oleft / 1000);
            int pleft = result.get("player_time").getAsInt();
            player_seconds_left = ( pleft == lichess_no_timer_value) ? pleft : (pleft / 1000);
            TextView tview = findById(R.id.opponent_time);
            TextView ptview = findById(R.id.player_time);
            // Only the player's value decides "Not Timed", and both clocks show it.
            if(player_seconds_left == lichess_no_timer_value) {
                tview.setText("Not Timed");
                ptview.setText("Not Timed");
            }
            else {
                tview.setText(format_time(opponent_seconds_left));
                ptview.setText(format_time(player_seconds_left));
            }

            if (lichess_playing_color_string.equals("?")) {
                // first time moves from server ...
                lichess_opponent_username = result.get("opponent").getAsString();
                TextView opponent = findById(R.id.opponent_name);
                opponent.setText(lichess_opponent_username);
                lichess_playing_color_string = result.get("color").getAsString();
                playing_as_white = (lichess_playing_color_string.equals("w")) ? 1 : 0;
                runOnUiThread(new java.lang.Runnable() {
                    @Override
                    public void run() {
                        board_view.set_flip_orientation(playing_as_white==0);
                    }
                });
                // Untimed games never start the clock loop.
                if (pleft != lichess_no_timer_value) {
                    setup_game_timer();
                }
                // The player's clock is selected but does not count until the move number passes 1
                // below.
                game_timer_against_player = true;
                game_timer_is_counting_down=false;
                review_button.setEnabled(true);

                String status_text = pgn_last10+"\n\nSay 'play' before the move\n\nLike: 'play e4' or 'play echo 4'";
                status = findById(R.id.play_status);
                status.setText(status_text);
            }
            // The board is rebuilt from the server's FEN on every poll reply rather than by
            // replaying moves.
            board_rec.fen_to_board_support(display_fen);
            runOnUiThread(new java.lang.Runnable() {
                @Override
                public void run() {
                    board_view.invalidate();
                }
            });

            // A game that ended on the opponent's move stays ended.
            game_state = game_over_after_engine_move ? GAME_ENDED : IN_GAME;
            Button sbutton = findById(R.id.start_game_button);
            lichess_move_number = result.get("move_number").getAsInt();
            move_number = lichess_move_number;
            // From move 2 on the clock runs on the player's side and the start button resigns; the
            // waiting branch below switches the clock to the opponent. Up to move 1 the start
            // button aborts.
            if (lichess_move_number > 1) {
                game_timer_against_player = true;
                game_timer_is_counting_down = true;
                sbutton.setText("Resign");
                lichess_can_abort = false;

            } else {
                sbutton.setText("Abort");
                lichess_can_abort = true;
            }
            // Only "move" means it is the player's turn and unlocks input; any other status polls
            // again unless the game just ended on the opponent's move.
            if (status_string.equals("move")) {
                pname.setText("Make Move");
                lichess_waiting_for_opponent = false;
                review_button.setEnabled(true);
            } else {
                if(game_over_after_engine_move==false) {
                    pname.setText("Waiting");
                    lichess_waiting_for_opponent = true;
                    if (game_timer_is_counting_down)
                        game_timer_against_player = false;
                    review_button.setEnabled(false);

                    // queue up another timer get_moves
                    request_lichess_opponent_move("wait");
                    return;
                }
            }

            // at this point we have moves from an engine (which might end game)
        }

        // Move fields are comma-separated lists and the spoken SANs are tab-separated; the code
        // indexes each side's arrays in parallel, so entry m of every list must describe the same
        // move.
        next_game_is_over = result.get("game_is_over").getAsInt();
        next_player_in_check = result.get("player_in_check").getAsInt();
        next_player_score_string = result.get("player_score").getAsString();
        next_engine_score_string = result.get("engine_score").getAsString();
        next_engine_source = result.get("engine_source").getAsString();
        next_engine_move_count = result.get("eng_count").getAsInt();
        next_engine_fens = result.get("eng_fens").getAsString().split(",");
        next_engine_froms = result.get("eng_froms").getAsString().split(",");
        next_engine_tos = result.get("eng_tos").getAsString().split(",");
        next_engine_sans = result.get("eng_sans").getAsString().split(",");
        next_engine_verbal_sans = result.get("eng_verbal_sans").getAsString().split("\t");
        next_engine_promotions = result.get("eng_promotion").getAsString().split(",");

        next_player_move_count = result.get("play_count").getAsInt();
        next_fens = result.get("play_fens").getAsString().split(",");
        next_froms = result.get("play_froms").getAsString().split(",");
        next_tos = result.get("play_tos").getAsString().split(",");
        next_sans = result.get("play_sans").getAsString().split(",");
        next_verbal_sans = result.get("play_verbal_sans").getAsString().split("\t");
        next_promotions = result.get("play_promotion").getAsString().split(",");

        // Applying is deferred while can_take_back is true, in which case mUpdateTimeTask applies
        // it, and after a take back, in which case the reply to the player's next move replaces
        // it.
        new_move_loaded = true;
        if(can_take_back==false && did_take_back==false)
            apply_new_move();
    }

    /**
     * Speaks the saved opponent move again, or says there is none, worded for lichess or engine
     * games.
     */
    private void repeat_engine_opponent_move() {
        if(tts_opponent!=null) {
            if("".equals(engine_opponent_move_to_repeat)) {
                if(game_type==GAME_IS_LICHESS)
                    tts_opponent.speak("no opponent move to repeat", TextToSpeech.QUEUE_FLUSH, null);
                else
                    tts_opponent.speak("no engine move to repeat", TextToSpeech.QUEUE_FLUSH, null);
            }
            else
                tts_opponent.speak(engine_opponent_move_to_repeat, TextToSpeech.QUEUE_FLUSH, null);


        }

    }

    /**
     * Copies the buffered reply into the current arrays, then shows, animates and speaks the
     * opponent's move at index 0, or at the start of a game prompts the player, and finally
     * handles a reported game end.
     */
    private void apply_new_move() {
        // Lichess move numbers come from the server; for other games a new game starts at 0 and
        // becomes 1 with the first reply.
        if(game_type != GAME_IS_LICHESS)
            move_number++;
        player_in_check = next_player_in_check;
        game_is_over = next_game_is_over;
        player_score_string = next_player_score_string;
        engine_score_string = next_engine_score_string;
        engine_source = next_engine_source;
        engine_move_count = next_engine_move_count;
        engine_fens = next_engine_fens.clone();
        engine_froms = next_engine_froms.clone();
        engine_tos = next_engine_tos.clone();
        engine_sans = next_engine_sans.clone();
        engine_verbal_sans = next_engine_verbal_sans.clone();
        engine_promotions = next_engine_promotions.clone();
        player_move_count = next_player_move_count;
        fens = next_fens.clone();
        froms = next_froms.clone();
        tos = next_tos.clone();
        sans=next_sans.clone();
        verbal_sans = next_verbal_sans.clone();
        promotions = next_promotions.clone();

        TextView play_status = findById(R.id.play_status);
        if(engine_move_count>0) {
            int eng_start_square = Integer.parseInt(engine_froms[0]);
            int eng_end_square = Integer.parseInt(engine_tos[0]);
            // The how-to-move hint is added only on the first move.
            String add_more = (move_number <= 1) ? ("\n\nSay 'play' before the move\n\nLike: 'play e4' or 'play echo 4'") : ("");
            if(game_type == GAME_IS_LICHESS) {
                play_status.setText(pgn_last10 + add_more);
            }
            else {
                String move_string = engine_sans[0] + "\n\n" + engine_source + "\n" + engine_score_string;
                play_status.setText(move_string + add_more);
            }
            // animate move
            animate_move(eng_start_square,eng_end_square,engine_promotions[0]);
            // Saved before speaking so "repeat" says exactly what was announced.
            engine_opponent_move_to_repeat=engine_verbal_sans[0];
            if(tts_opponent!=null)
                tts_opponent.speak(engine_verbal_sans[0], TextToSpeech.QUEUE_FLUSH, null);

            // When lichess reported gameover on this move the clock stays stopped and the
            // end-of-game buttons below are skipped; the lichess callback already disabled the
            // start button.
            if(game_over_after_engine_move) {
                game_timer_is_counting_down=false;
                return;
            }
        }
        else {
            // With no opponent move, as when the player moves first, the prompt is given only at
            // the start of a game.
            if(move_number <= 1) {
                if(game_type != GAME_IS_LICHESS)
                    play_status.setText("Make Move"+"\n\nSay 'play' before the move\n\nLike: 'play e4' or 'play echo 4'");
                if(tts_opponent!=null)
                    tts_opponent.speak("make move", TextToSpeech.QUEUE_FLUSH, null);
            }
        }
        // Ends a non-lichess game on screen: start becomes New Game, options reopen, and review is
        // offered only if more than one move was played.
        if(game_is_over>0) {
            Button start_button = findById(R.id.start_game_button);
            start_button.setText("New Game");
            Button options_button = findById(R.id.options_button);
            options_button.setText("Options");
            options_button.setEnabled(true);
            Button review_button = findById(R.id.review_game_button);
            review_button.setEnabled(move_number>1);
            game_state = GAME_ENDED;
            if(game_is_over==10)
                display_message("Limit Reached","The non-subscriber limit of 10 moves has been reached.", EXPLAIN_ACTIVITY_CODE);
        }
    }

    /**
     * Parses one recognized phrase. The first "play" or "command" word picks a stage and later
     * words are read in that stage; words before it are skipped, and "ignore" anywhere drops the
     * phrase. Play words are collected into a target SAN matched against the legal SANs, while
     * command words are checked together with the word after them.
     */
    private void process_speech(String spoken_text) {
        String[] words = spoken_text.split(" ");
        if (words.length == 0)
            return;
        String word = words[0];
        String word2;
        // "xyz" fills the slots past the end of the phrase; it matches no keyword, so a two-word
        // command cut short at the end simply fails.
        if (words.length > 1)
            word2 = words[1];
        else
            word2 = "xyz";
        String word3;
        if (words.length > 2)
            word3 = words[2];
        else
            word3 = "xyz";

        // stage 0 looks for the keyword, 1 collects move words, 2 reads lichess commands and 3
        // other games' commands. which_file and which_rank mark that a first file or rank was
        // heard; a second one goes into the to_ fields and sets the is_second_ flags.
        int stage = 0;
        int which_file = 0;
        int which_rank = 0;
        int which_piece = 0;
        char piece = 'X';
        String piece_spelled="";
        String from_file_asr="";
        String from_rank_asr="";
        String to_file_asr="";
        String to_rank_asr="";
        int castle_request = 0;
        int castle_side = 0;
        boolean did_pawn=false;
        boolean is_second_file_input=false;
        boolean is_second_rank_input=false;

        for (int i = 0; i < words.length; i++) {

            if (word.equals("ignore")) {
                return;
            }
            if (stage == 0) {
                if (word.equals("play")) {
                    // As with touches, no move is taken while an online game waits for the
                    // opponent, or while the last move's take-back window or reply is pending.
                    if (game_state != IN_GAME || (game_type == GAME_IS_LICHESS ? lichess_waiting_for_opponent : (can_take_back || !new_move_loaded) && !did_take_back))
                        return;

                    // No move list exists until the first reply has been applied.
                    if(sans==null)
                        return;
                    piece_spelled = "";
                    stage = 1;
                    which_piece = 0;
                    which_file = 0;
                    which_rank = 0;
                }
                else if (word.equals("command")) {
                    // Every later word of the phrase is read as a command for this game type.
                    stage = (game_type== GAME_IS_LICHESS) ? (2) : (3);
                }
            } // the play word
            else if (stage == 1) { // look for pieces, files, ranks and "castle"
                // Each word is tried as a piece, then a file, then a rank, then a castle word;
                // anything else is ignored.
                boolean found_in_this_word = false;
                for(int j=0;j<piece_names.length;j++) {
                    if(piece_names[j].equals(word)) {
                        piece=piece_values[j].charAt(0);
                        piece_spelled=word;
                        which_piece=1;
                        if(piece=='P')
                            did_pawn=true;
                        found_in_this_word=true;
                        break;
                    }
                }
                if(!found_in_this_word) {
                    for (int k = 0; k < file_names.length; k++) {
                        if (file_names[k].equals(word)) {
                            // The first file heard is kept in from_file_asr; a second one means
                            // the first was the departure file, as in "knight delta foxtrot six"
                            // giving d and then f.
                            if(which_file==1) {
                                to_file_asr = file_values[k];
                                is_second_file_input=true;
                            }
                            else {
                                from_file_asr = file_values[k];
                                which_file = 1;
                            }
                            found_in_this_word=true;
                            break;
                        }
                    }
                    if(!found_in_this_word) {
                        for (int k = 0; k < rank_names.length; k++) {
                            if (rank_names[k].equals(word)) {
                                if(which_rank==1) {
                                    to_rank_asr = rank_values[k];
                                    is_second_rank_input=true;
                                }
                                else {
                                    from_rank_asr = rank_values[k];
                                    which_rank = 1;
                                }
                                found_in_this_word=true;
                                break;
                            }
                        }
                        if(!found_in_this_word) {
                            if (word.equals("castle")) {
                                castle_request = 1;
                            } else if (word.equals("short")) {
                                castle_side = 1;
                            } else if (word.equals("long")) {
                                castle_side = 2;
                            }
                        }

                    }
                }
            }
            else if (stage == 2) {
                if(word.equals("explain")) {
                    String explain_string = play_explain+"\n\n"+command_explain;
                    display_message("Play Explanation",explain_string, EXPLAIN_ACTIVITY_CODE);
                }
                else if(word.equals("done")) done_click();
                else if(word.equals("abort")) {
                    // abort and resign both go through start_game_click and its confirmation, and
                    // only the one matching lichess_can_abort is accepted.
                    if(lichess_can_abort)
                        start_game_click(null);
                }
                else if(word.equals("resign")) {
                    if(!lichess_can_abort)
                        start_game_click(null);
                }
                else if(word.equals("repeat")) {
                    repeat_engine_opponent_move();
                }
                else if(word.equals("offer") && word2.equals("draw")) {
                    // Offer and accept both open the draw confirmation through review_game_click,
                    // each only in the matching draw state.
                    if(lichess_draw_status==LICHESS_NO_DRAW_ON_TABLE)
                        review_game_click(null);
                }
                else if(word.equals("accept") && word2.equals("draw")) {
                    if(lichess_draw_status==LICHESS_OPPONENT_OFFERED_DRAW)
                        review_game_click(null);
                }
            }
            else if (stage == 3) {
                if(word.equals("explain")) {
                    String explain_string = play_explain+"\n\n"+command_explain;
                    display_message("Play Explanation",explain_string, EXPLAIN_ACTIVITY_CODE);
                }
                else if(word.equals("start") && word2.equals("game")) {
                    // Each game command is accepted only in the game_state where start_game_click
                    // performs it; end game still asks for confirmation.
                    if(game_state==NO_GAME) start_game_click(null);
                }
                else if(word.equals("end") && word2.equals("game")) {
                    if(game_state==IN_GAME) start_game_click(null);
                }
                else if(word.equals("new") && word2.equals("game")) {
                    if(game_state==GAME_ENDED) start_game_click(null);
                }
                else if(word.equals("take") && word2.equals("back")) {
                    Button b = findById(R.id.options_button);
                    // An enabled options button means the take-back window is still open.
                    if(game_state==IN_GAME && b.isEnabled()) options_click(null); // take back
                }
                else if(word.equals("option") || word.equals("options")) {
                    if(game_state==NO_GAME || game_state==GAME_ENDED) options_click(null);
                }
                else if(word.equals("review")) {
                    if(game_type != GAME_IS_LICHESS) {
                        Button b = findById(R.id.review_game_button);
                        if (b.isEnabled()) review_game_click(null);
                    }
                }
                else if(word.equals("done"))  done_click();
                else if(word.equals("repeat")) repeat_engine_opponent_move();
            }

            // shift the three-word window one word ahead
            word = word2;
            word2 = word3;
            // Example: for "command take back" the first pass sees "command"; after the shift word
            // is "take" and word2 "back", so the next pass matches take back.
            if (i < words.length - 3)
                word3 = words[i + 3];
            else
                word3 = "xyz";
        }
        // Command phrases also reach this point, but they leave which_file, which_rank and
        // castle_request at 0 and so return below without feedback.
        if(game_state == IN_GAME && sans!=null) {
            // Starts as short castling, which is also the result for "castle king".
            String must_be_this_san = "O-O";
            String san_display = "";
            if(castle_request==0) { // regular algebraic notation is desired ... have to determine if legal
                if (which_file == 1 && which_rank == 1) {
                    // Piece moves put the piece letter first and the heard files and ranks in SAN
                    // disambiguation order. "knight foxtrot three" gives Nf3, "knight bravo delta
                    // two" gives Nbd2, and "rook one alfa three" gives R1a3.
                    if (which_piece == 1 && did_pawn==false) {
                        if (is_second_file_input && is_second_rank_input) {
                            must_be_this_san = piece + from_file_asr + from_rank_asr + to_file_asr + to_rank_asr;
                            san_display = piece_spelled + " on file " + from_file_asr + " and rank " + from_rank_asr +
                                    " moving to " + to_file_asr + " " + to_rank_asr;
                        } else if (is_second_file_input && !is_second_rank_input) {
                            must_be_this_san = piece + from_file_asr + to_file_asr + from_rank_asr;
                            san_display = piece_spelled + " on file " + from_file_asr +
                                    " moving to " + to_file_asr + " " + from_rank_asr;
                        } else if (!is_second_file_input && is_second_rank_input) {
                            must_be_this_san = piece + from_rank_asr + from_file_asr + to_rank_asr;
                            san_display = piece_spelled + " on rank " + from_rank_asr +
                                    " moving to " + from_file_asr + " " + to_rank_asr;
                        }
                        else {
                            must_be_this_san = piece + from_file_asr + from_rank_asr;
                            san_display = piece_spelled + " " + from_file_asr + " " + from_rank_asr;
                        }
                    } else {
                        // Pawn moves, also reached when the piece word was "pawn": "e four" gives
                        // e4, and "f echo five" gives fe5, which matches the capture fxe5 because
                        // x is skipped in the comparison.
                        if (is_second_file_input) {
                            must_be_this_san = from_file_asr + to_file_asr + from_rank_asr;
                            san_display = "pawn on file " + from_file_asr + " moving to " + to_file_asr + " " + from_rank_asr;
                        }
                        else {
                            must_be_this_san = from_file_asr + from_rank_asr;
                            san_display = from_file_asr + " " + from_rank_asr;
                        }
                    }
                } // if file,rank given
                else {
                    // Without both a file and a rank there is no square to match, so the phrase is
                    // dropped.
                    return;
                }
            } // if castle is not requested
            else { // castle requested
                // "short" or "long" decides the side directly, "king" or "queen" picks it from the
                // piece word, and a bare "castle" is accepted only when the legal SANs, with their
                // check or mate suffixes, hold exactly one castling move.
                if(castle_side !=0) {
                    must_be_this_san = (castle_side == 1) ? ("O-O") : ("O-O-O");
                    san_display = (castle_side == 1) ? ("castle short") : ("castle long");
                }
                else if(which_piece==1 && piece=='K') {
                    san_display = "castle king side";
                }
                else if(which_piece==1 && piece=='Q') {
                    san_display = "castle queen side";
                    must_be_this_san="O-O-O";
                }
                else {
                    boolean has_short_castle = false;
                    boolean has_long_castle = false;
                    for (int i = 0; i < sans.length; i++) {
                        if (sans[i].equals("O-O") || sans[i].equals("O-O+") || sans[i].equals("O-O#"))
                            has_short_castle = true;
                        else if (sans[i].equals("O-O-O") || sans[i].equals("O-O-O+") || sans[i].equals("O-O-O#"))
                            has_long_castle = true;
                    }
                    if (has_short_castle && has_long_castle) {
                        if(tts_player!=null)
                            tts_player.speak("Castle is ambiguous", TextToSpeech.QUEUE_FLUSH, null);
                        return;
                    } else if (has_short_castle || has_long_castle) {
                        if (has_short_castle)
                            must_be_this_san = "O-O";
                        else
                            must_be_this_san = "O-O-O";
                        san_display="castle";
                    } else {
                        return;
                    }
                }
            }
            // from here on very similar, must be this san


            boolean acceptable_san=false;
            // A legal SAN matches when, with x, + and # skipped and everything from = on ignored,
            // its characters equal must_be_this_san exactly. "Nd2" therefore matches neither Nbd2
            // nor Nfd2 and falls through to the ambiguity message, while "e8" matches e8=Q. The
            // first matching index m is played.
            for(int m=0;m<sans.length;m++) {
                int mindex=0;
                acceptable_san=true;
                for(int n=0;n<sans[m].length();n++) {
                    char c = sans[m].charAt(n);
                    if(c=='x' || c=='+' || c=='#') { // will be ignored
                        continue;
                    }
                    else if(c=='=') { // the promotion suffix is not compared
                        break;
                    }
                    else {
                        if (mindex < must_be_this_san.length() && c == must_be_this_san.charAt(mindex))
                            mindex++;
                        else
                            acceptable_san = false;
                    }
                    if(acceptable_san==false)
                        break;
                } // end of string
                // Target characters left unmatched, as with a shorter SAN, reject the candidate.
                if(mindex<must_be_this_san.length())
                    acceptable_san=false;

                // The chosen move is shown with its move number, read back by the player voice,
                // animated and sent, and the take-back button is enabled.
                if(acceptable_san) {
                    String move_string;
                    if(playing_as_white==1)
                        move_string = move_number+". ";
                    else
                        move_string = move_number+"... ";
                    TextView play_status = findById(R.id.play_status);
                    play_status.setText(move_string + sans[m] + "\n\n\n    ");
                    if(tts_player!=null)
                        tts_player.speak(verbal_sans[m], TextToSpeech.QUEUE_FLUSH, null);

                    findById(R.id.options_button).setEnabled(true);

                    start_square = Integer.valueOf(froms[m]).intValue(); // players turn should be to move
                    end_square = Integer.valueOf(tos[m]).intValue();

                    animate_move(start_square, end_square, promotions[m]);
                    // Lichess moves open no take-back window, so the flags are cleared and the
                    // reply applies on arrival. Computer moves send did_take_back as the takeback
                    // parameter before clearing it, then open the window.
                    if(game_type==GAME_IS_LICHESS) {
                        request_lichess_player_made_move(start_square,end_square,promotions[m]);
                        can_take_back=false;
                        did_take_back=false;
                    }
                    else {
                        request_computer_player_made_move(fens[m], sans[m], start_square, end_square, promotions[m], did_take_back);
                        can_take_back=true;
                        did_take_back=false;
                        new_move_loaded=false;
                        run_take_back_timer();
                    }
                    return;
                } // end if found correct sans to move
            } // end of sans[] array
            // No legal SAN matched: the target SAN is displayed, and its spoken description is
            // read out with the same message.
            TextView play_status = findById(R.id.play_status);
            play_status.setText(must_be_this_san+" not possible or ambiguous");
            if(tts_player!=null)
                tts_player.speak(san_display+" not possible or ambiguous", TextToSpeech.QUEUE_FLUSH, null);
        }
    }

    private void request_new_game() {
        String url = getSharedPreferenceString(PREFERENCE_FILE,"url");
        String cookie = getSharedPreferenceString(PREFERENCE_FILE,"cookie");
        String dummy = String.valueOf(getSharedPreferenceInt(PREFERENCE_FILE,"dummy",0));
        String blindfold_int= (game_type == GAME_IS_COMPUTER) ? ("0") : ("1"); // computer is 0, but blind is 1

        Ion.with(this)
                .load(url+"get18_verbal_create_game.php")
                .setHeader("Connection", "close")
                .setTimeout(mylib.ION_TIMEOUT) // time out in milliseconds
                .setBodyParameter("blindfold", blindfold_int)
                .setBodyParameter("cook", "3")
                .setBodyParameter("cookie", cookie)
                .setBodyParameter("dummy", dummy)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result){
                        process_create_game_callback(e,result);
                    }
                });
    }
    /**
     * The reply sets the game's id, drawing level, take-back delay and colour. Buttons switch to
     * their in-game labels, and a first move request with "PLAYER" or "ENGINE" from
     * playing_as_white follows, whose reply fills the move lists through
     * process_moves_from_server_callback.
     */
    private void process_create_game_callback(Exception e, JsonObject result) {
        if(e!=null) {
            display_message("IO Error",io_error_message(e,null,"create computer/blindfold game"), 99);
            return;
        }
        if(result.has("error")) {
            display_message("IO Error",io_error_message(null,result,"create computer/blindfold game"), 99);
            return;
        }
        update_cookie(result);
        game_id = result.get("gameid").getAsInt();
        blindness_level = result.get("level").getAsInt();
        timer_sleep_amount = result.get("takeback").getAsInt();
        playing_as_white = result.get("white").getAsInt();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                board_view.set_bitmap_piece_type(blindness_level);
                board_view.set_flip_orientation(playing_as_white==0);
                board_view.invalidate();
            }
        });
        Button start_button = findById(R.id.start_game_button);
        start_button.setText("End Game");
        Button options_button = findById(R.id.options_button);
        options_button.setText("Take Back");
        options_button.setEnabled(false);
        Button review_button = findById(R.id.review_game_button);
        review_button.setEnabled(false);
        game_state = IN_GAME;
        move_number=0;
        did_take_back=false;
        request_computer_player_made_move(playing_as_white==1 ? ("PLAYER") : ("ENGINE"),"",0,0,"",false);
    }

    private void animate_move(int start_square, int end_square, String promotion_string) {
        // Squares 0 and 0 mean there is no move to show. promotion_string must hold at least one
        // character, since its first character goes to the board view.
        if(start_square==0 && end_square==0)
            return;

        char promote_to_char = promotion_string.charAt(0);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // animation type 1: forward move
                board_view.animate_moving_piece(start_square, end_square, promote_to_char, board_view.ANIMATE_ADD_ONE_OPPONENT_MOVE);
            }
        });
    }

    /**
     * Linear scan of the current legal moves; froms holds square numbers as text and is parsed on
     * each check. onTouchEvent uses it to decide whether a press may pick up a piece.
     */
    public Boolean is_from_square_valid(int square) {
        int i;
        for (i = 0; i < player_move_count; i++)
            if (square == Integer.valueOf(froms[i]).intValue())
                return true;
        return false;
    }
    /**
     * Returns the index of the first legal move with these squares, used to pick the matching
     * sans, fens and promotions entries; when several listed moves share the squares, as
     * promotions to different pieces would, the first one wins.
     */
    public int is_to_square_valid(int start_square, int end_square) {
        int i;
        for (i = 0; i < player_move_count; i++) {
            if (start_square == Integer.valueOf(froms[i]).intValue() &&
                    Integer.valueOf(tos[i]).intValue() == end_square)
                return i;
        }
        return -1;   // -1 means not valid

    }

    /**
     * Opens the take-back window: mUpdateTimeTask runs after timer_sleep_amount milliseconds, and
     * any earlier pending run is removed so each move gets the full delay.
     */
    private void run_take_back_timer() {
        play_timer_end = false;
        if(play_timer_handler==null) {
            play_timer_handler = new Handler();
        }
        play_timer_handler.removeCallbacks(mUpdateTimeTask);
        play_timer_handler.postDelayed(mUpdateTimeTask, timer_sleep_amount);
    }

    /**
     * Opens a Yes/No list screen with "yes" preselected; the answer returns as the selected index,
     * 1 meaning No, and is_end_game picks the request code so onActivityResult knows whether to
     * end the game or handle a draw.
     */
    public void confirm_end_game(String title, boolean is_end_game) {
        String[] yes_no={"Yes", "No"};
        String[] yes_no_v={"yes", "no"};
        String[] yes_no_w={"yes", "no"};
        shutdown_recognizer();
        Intent intent = new Intent(this, GenericListActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("display", yes_no);
        intent.putExtra("value", yes_no_v);
        intent.putExtra("display_words", yes_no_w);
        intent.putExtra("current", "yes");
        intent.putExtra("current_index", 0);
        if(is_end_game)
            startActivityForResult(intent, CONFIRM_END_GAME_ACTIVITY_CODE);
        else
            startActivityForResult(intent, CONFIRM_DRAW_ACTIVITY_CODE);

    }

    /**
     * Start button and spoken-command action, chosen by state: create a game, ask to end, abort or
     * resign the running one, or reset the board and create a new game after an end.
     */
    public void start_game_click(View view) {
        if(game_state==NO_GAME) {
            request_new_game();
        }
        else if(game_state==IN_GAME) {
            if(game_type==GAME_IS_LICHESS) {
                if(lichess_can_abort)
                    confirm_end_game("Confirm Abort Game?", true);
                else
                    confirm_end_game("Confirm Resign Game?", true);
            }
            else {
                confirm_end_game("Confirm End Game?", true);
            }
        }
        else if(game_state==GAME_ENDED) {
            board_rec.fen_to_board_support(initial_board_fen);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    board_view.invalidate();
                }
            });
            request_new_game();
        }
    }

    /**
     * In a game this is the take-back button: the player's last move is animated backwards and
     * did_take_back keeps the pending engine reply from being applied. Outside a game it fetches
     * the option lists and opens the options screen.
     */
    public void options_click(View view) {

        if(game_state==IN_GAME) {
            // take back the player's last move
            TextView tview=findById(R.id.play_status);
            tview.setText("Move Taken Back");
            if(tts_opponent!=null)
                tts_opponent.speak("Move Taken Back", TextToSpeech.QUEUE_FLUSH, null);
            did_take_back=true;
            Button options_button = findById(R.id.options_button);
            options_button.setEnabled(false);
            // board_rec supplies the last move's squares and promotion so the animation can run it
            // in reverse.
            final int from_square = board_rec.get_square_for_last_move(false);
            final int to_square = board_rec.get_square_for_last_move(true);
            final char promotion_char = board_rec.get_promotion_for_last_move();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // animation type 2: take back
                    board_view.animate_moving_piece(to_square, from_square, promotion_char, board_view.ANIMATE_REMOVE_ONE_USER_MOVE);
                    // backwards to go from receiver to piece
                }
            });
            return;
        }
        else if(game_state != NO_GAME && game_state != GAME_ENDED) {
            return;
        }
        request_blind_user_info_options();
    }
    private void request_blind_user_info_options() {
        String url = getSharedPreferenceString(PREFERENCE_FILE,"url");
        String cookie = getSharedPreferenceString(PREFERENCE_FILE,"cookie");
        String dummy = String.valueOf(getSharedPreferenceInt(PREFERENCE_FILE,"dummy",0));
        Ion.with(this)
                .load(url+"get7_blind_options_verbal.php")
                .setHeader("Connection", "close")
                .setTimeout(mylib.ION_TIMEOUT) // time out in milliseconds
                .setBodyParameter("cook", "3")
                .setBodyParameter("cookie", cookie)
                .setBodyParameter("dummy", dummy)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result){
                        process_initial_blind_user_options_callback(e,result);
                    }
                });
    }

    /**
     * In lichess games this button offers or accepts a draw after confirmation; otherwise it opens
     * the review screen with id "0".
     */
    public void review_game_click(View view) {
        if(game_type==GAME_IS_LICHESS) {
            confirm_end_game("Confirm Draw?", false);
        }
        else {
            shutdown_recognizer();
            Intent myIntent = new Intent(this, BlindReviewActivity.class);
            myIntent.putExtra("id", "0");
            startActivityForResult(myIntent, REVIEW_ACTIVITY_CODE);
        }
    }


    /**
     * Each option arrives as three tab-separated lists (display texts, values and spoken words)
     * plus the initial value, which is stored as both original and current before the options
     * screen opens.
     */
    private void process_initial_blind_user_options_callback(Exception e, JsonObject result) {
        if(e!=null) {
            display_message("IO Error",io_error_message(e,null,"blindfold user options"), 99);
            return;
        }
        if(result.has("error")) {
            display_message("IO Error",io_error_message(null,result,"blindfold user options"), 99);
            return;
        }
        update_cookie(result);
        blind_string_array = result.get("blind_strings").getAsString().split("\t");
        blind_value_array = result.get("blind_values").getAsString().split("\t");
        blind_word_array = result.get("blind_words").getAsString().split("\t");
        original_blind = current_blind = result.get("blind_initial").getAsString();
        engine_string_array = result.get("engine_strings").getAsString().split("\t");
        engine_value_array = result.get("engine_values").getAsString().split("\t");
        engine_word_array = result.get("engine_words").getAsString().split("\t");
        original_engine = current_engine = result.get("engine_initial").getAsString();
        color_string_array = result.get("color_strings").getAsString().split("\t");
        color_value_array = result.get("color_values").getAsString().split("\t");
        color_word_array = result.get("color_words").getAsString().split("\t");
        original_color = current_color = result.get("color_initial").getAsString();
        skill_string_array = result.get("skill_strings").getAsString().split("\t");
        skill_value_array = result.get("skill_values").getAsString().split("\t");
        skill_word_array = result.get("skill_words").getAsString().split("\t");
        original_skill = current_skill = result.get("skill_initial").getAsString();
        takeback_string_array = result.get("takeback_strings").getAsString().split("\t");
        takeback_value_array = result.get("takeback_values").getAsString().split("\t");
        takeback_word_array = result.get("takeback_words").getAsString().split("\t");
        original_takeback = current_takeback = result.get("takeback_initial").getAsString();
        setup_call_to_generic_options();
    }

    /**
     * Passes each option page as numbered extras such as heading1 and display1. Computer games
     * have no blindness page, so the engine page is 1 there and 2 for blindfold; onActivityResult
     * reads current1 to current5 in this same order, so the two must change together.
     */
    private void setup_call_to_generic_options() {
        shutdown_recognizer();
        Intent intent = new Intent(this, GenericOptionsActivity.class);
        int index=1;
        if(game_type==GAME_IS_COMPUTER) {
            intent.putExtra("count", 4);
            intent.putExtra("lines", 8);
            intent.putExtra("title", "Computer Options");
        }
        else { // this is blindfold options
            intent.putExtra("count", 5);
            intent.putExtra("lines", 10);
            intent.putExtra("title", "Blindfold Options");

            intent.putExtra("heading" + index, "Blindness Difficulty");
            intent.putExtra("headword" + index, "blindness difficulty blind");
            intent.putExtra("display" + index, blind_string_array);
            intent.putExtra("value" + index, blind_value_array);
            intent.putExtra("word" + index, blind_word_array);
            intent.putExtra("current" + index, original_blind);
            index++;
        }
        intent.putExtra("heading"+index,"Engine for Opponent Moves");
        intent.putExtra("headword"+index,"engine for opponent moves");
        intent.putExtra("display"+index,engine_string_array);
        intent.putExtra("value"+index,engine_value_array);
        intent.putExtra("word"+index,engine_word_array);
        intent.putExtra("current"+index,original_engine);
        index++;

        intent.putExtra("heading" + index, "Engine Strength (Skill)");
        intent.putExtra("headword" + index, "engine strength skill");
        intent.putExtra("display" + index, skill_string_array);
        intent.putExtra("value" + index, skill_value_array);
        intent.putExtra("word" + index, skill_word_array);
        intent.putExtra("current" + index, original_skill);
        index++;

        intent.putExtra("heading"+index,"Color You Play");
        intent.putExtra("headword"+index,"color you play");
        intent.putExtra("display"+index,color_string_array);
        intent.putExtra("value"+index,color_value_array);
        intent.putExtra("word"+index,color_word_array);
        intent.putExtra("current"+index,original_color);
        index++;

        intent.putExtra("heading"+index,"Takeback Time Delay");
        intent.putExtra("headword"+index,"take back time delay takeback");
        intent.putExtra("display"+index,takeback_string_array);
        intent.putExtra("value"+index,takeback_value_array);
        intent.putExtra("word"+index,takeback_word_array);
        intent.putExtra("current"+index,original_takeback);

        startActivityForResult(intent, BLINDFOLD_OPTIONS_ACTIVITY_CODE);
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Check which request we're responding to
        super.onActivityResult(requestCode, resultCode, data);
        // Every child screen was opened after shutdown_recognizer, so listening restarts here for
        // any request code, message screens included.
        setup_recognizer();
        if(requestCode==CONFIRM_END_GAME_ACTIVITY_CODE) {
            int index = data.getIntExtra("selected",0);
            String end_word;
            if(index==1) {
                // pressed no
            }
            else {
                if(game_type==GAME_IS_LICHESS) {
                    end_word = lichess_can_abort ? ("abort") : ("resign");
                    request_lichess_abort_resign(end_word);
                }
                else
                   end_game_clicked();
            }
        }
        else if(requestCode==CONFIRM_DRAW_ACTIVITY_CODE) {
            // Index 1 is "No"; any other answer offers or accepts the draw on lichess.
            if(data.getIntExtra("selected",0)!=1) request_lichess_abort_resign("draw/yes");
        }
        else if (requestCode == BLINDFOLD_OPTIONS_ACTIVITY_CODE) {
            // Unchanged options need no save; for computer games the blindness value is sent back
            // as it was.
            Boolean didchange = data.getBooleanExtra("didchange", false);
            if(!didchange)
                return;
            String blind_display;
            String engine_display;
            String skill_display;
            String takeback_display;
            String color_display;
            if(game_type==GAME_IS_COMPUTER) {
                blind_display=original_blind;
                engine_display = data.getStringExtra("current1");
                skill_display = data.getStringExtra("current2");
                color_display = data.getStringExtra("current3");
                takeback_display = data.getStringExtra("current4");
            }
            else {
                blind_display = data.getStringExtra("current1");
                engine_display = data.getStringExtra("current2");
                skill_display = data.getStringExtra("current3");
                color_display = data.getStringExtra("current4");
                takeback_display = data.getStringExtra("current5");
            }
            request_save_blindfold_options(blind_display,engine_display,skill_display,color_display,takeback_display);

        }
    }

    /**
     * The request code decides what happens on return; 99 and EXPLAIN_ACTIVITY_CODE match no
     * branch and only restart the recognizer.
     */
    public void display_message(String title, String message, int request_code) {
        shutdown_recognizer();
        Intent intent = new Intent(this, MessageActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("message", message);
        startActivityForResult(intent, request_code);
    }

    /**
     * Saves the chosen options on the app server; its callback then calls request_blind_user_info
     * so the status area shows the new settings.
     */
    private void request_save_blindfold_options(String blind_display, String engine_display, String skill_display,
                                                String color_display, String takeback_display) {
        String url = getSharedPreferenceString(PREFERENCE_FILE,"url");
        String cookie = getSharedPreferenceString(PREFERENCE_FILE,"cookie");
        String dummy = String.valueOf(getSharedPreferenceInt(PREFERENCE_FILE,"dummy",0));
        Ion.with(this)
                .load(url+"set39_blind_options.php")
                .setHeader("Connection", "close")
                .setTimeout(mylib.ION_TIMEOUT) // time out in milliseconds
                .setBodyParameter("blindfold", blind_display)
                .setBodyParameter("engine",engine_display)
                .setBodyParameter("skill",skill_display)
                .setBodyParameter("color",color_display)
                .setBodyParameter("takeback",takeback_display)
                .setBodyParameter("cook", "3")
                .setBodyParameter("cookie", cookie)
                .setBodyParameter("dummy", dummy)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result){
                        process_save_blindfold_options_callback(e,result);
                    }
                });
    }

    private void process_save_blindfold_options_callback(Exception e, JsonObject result) {
        if(e!=null) {
            display_message("IO Error",io_error_message(e,null,"save blindfold options"), 99);
            return;
        }
        if(result.has("error")) {
            display_message("IO Error",io_error_message(null,result,"save blindfold options"), 99);
            return;
        }
        request_blind_user_info();
    }

    /**
     * Ends the computer game on screen at once and tells the server; nothing waits for the
     * server's reply.
     */
    private void end_game_clicked() {
        Button start_button = findById(R.id.start_game_button);
        start_button.setText("New Game");
        Button options_button = findById(R.id.options_button);
        options_button.setText("Options");
        options_button.setEnabled(true);
        Button review_button = findById(R.id.review_game_button);
        review_button.setEnabled(move_number>1);
        game_state =GAME_ENDED;
        request_end_game();
    }

    /**
     * Moves are made by dragging or by two taps. With taps, a press and release on e2 sets
     * TAP_STATE_DID_START with tap_start_square e2; the press on e4 is no from-square and returns
     * early after overwriting start_square, and its release sees end_square equal to start_square,
     * swaps in e2 and checks e2 to e4.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        int raw_x,raw_y, x, y, board_x, board_y;

        int[] xy = new int[2];
        int index;
        // Touches are refused while lichess waits for the opponent, during a take-back window,
        // outside a game and while a piece is still animating.
        if(game_type==GAME_IS_LICHESS && lichess_waiting_for_opponent) {
            return true;
        }
        if(can_take_back)
            return true;
        if(game_state != IN_GAME) {
            TextView tview = findById(R.id.play_status);
            tview.setText("Please Start Game");
            return true;
        }

        if(board_view.get_animation_done_flag()==false)
            return true;

        raw_x = (int) (event.getX());
        raw_y = (int) (event.getY());
        board_view.getLocationOnScreen(xy);
        x = raw_x - xy[0];
        y = raw_y - xy[1];

        // get off by margin
        board_x = x-board_view.indent_x;
        board_y = y-board_view.indent_y;

        switch(event.getAction()) {
            case MotionEvent.ACTION_DOWN:

                start_square = board_view.which_square(board_x, board_y);

                // A press off the board gives a negative square and picks up nothing.
                if(start_square<0)
                    which_piece_at_square =' ';
                else {
                    if(tap_state==TAP_STATE_DID_START) { // new start must be a separate from-location
                        if(is_from_square_valid(start_square))
                            tap_state=TAP_STATE_NONE;
                        else
                            return true;
                    }
                    if(is_from_square_valid(start_square)==false)
                        which_piece_at_square =' ';
                    else {
                        which_piece_at_square = board_view.piece_at_square(start_square);
                        board_view.set_highlight_wrong_piece(false, 0);

                        board_view.set_piece_for_drag(start_square, which_piece_at_square);
                        board_view.set_drag_piece_location(board_x, board_y);
                        board_view.invalidate();
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if(which_piece_at_square != ' ' && tap_state==TAP_STATE_NONE) {
                    board_view.set_drag_piece_location(board_x,board_y);
                    board_view.invalidate();
                }
                break;
            case MotionEvent.ACTION_UP:
                if (which_piece_at_square != ' ') {
                    end_square = board_view.which_square(board_x,board_y);
                    if(end_square==start_square) { // toggle back and forth
                        if (tap_state == TAP_STATE_NONE) {
                            if (which_piece_at_square == ' ')
                                return true; // protect against accidental tap on empty square
                            tap_state = TAP_STATE_DID_START;
                            tap_start_square = start_square;
                            return true;
                        } else if (tap_state == TAP_STATE_DID_START) {
                            start_square = tap_start_square;
                            tap_state=TAP_STATE_NONE;
                            which_piece_at_square = board_view.piece_at_square(start_square);
                        }
                    }

                    // A release off the board only drops the dragged piece.
                    if(end_square>=0) {
                        index = is_to_square_valid(start_square, end_square);
                        if (index >= 0) {
                            TextView tview=findById(R.id.play_status);
                            String move_string;
                            if(playing_as_white==1)
                                move_string = move_number+". ";
                            else
                                move_string = move_number+"... ";
                            tview.setText(move_string+sans[index]+"\n\n\n    ");
                            findById(R.id.options_button).setEnabled(true);
                            // Touch moves update board_rec directly, while spoken moves go through
                            // animate_move.
                            board_rec.process_move(start_square,end_square,promotions[index].charAt(0));
                            if(game_type==GAME_IS_LICHESS) {
                                request_lichess_player_made_move(start_square,end_square,promotions[index]);
                            }
                            else {
                                request_computer_player_made_move(fens[index], sans[index], start_square, end_square, promotions[index], did_take_back);
                            }

                            // On this path every game type opens the take-back window, lichess
                            // included.
                            can_take_back=true;
                            did_take_back=false;
                            new_move_loaded=false;
                            run_take_back_timer();
                        }
                    }
                    board_view.release_drag();

                    board_view.invalidate();
                }

                break;
        }
        return true;
    }

    /**
     * Portrait worked example for a lichess game: height 2000, board bottom 1080 and font 40 leave
     * 2000 - 160 - 1080 - 140 = 620 pixels of status text, the two name rows taking 4 font heights
     * and the button row 7% of the height.
     */
    private void setup_portrait_screen_elements() {

        float font_size;
        font_size = getResources().getDimensionPixelSize(R.dimen.opening_board_font_size);

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        width = size.x;
        height = size.y;

        BoardView bview = findById(R.id.play_board);
        Rect board_rect = bview.set_boardview_dimensions(width,height, coordinate_style_string);
        float status_height;

        TextView opponent=findById(R.id.opponent_name);
        TextView opponent_time=findById(R.id.opponent_time);
        TextView player=findById(R.id.player_name);
        TextView player_time=findById(R.id.player_time);

        float button_pct;

        if(game_type== GAME_IS_LICHESS) {
            mylib.set_textview_width_height_textsize(opponent, width / 2, (int) font_size*2, 2.0f * font_size);
            mylib.set_textview_width_height_textsize(opponent_time,width/2, (int) font_size*2,2.0f*font_size);
            mylib.set_linear_layout_width_height(findById(R.id.opponent_text_layout), width, (int) (font_size * 2));
            mylib.set_textview_width_height_textsize(player, width / 2, (int) font_size*2, 2.0f * font_size);
            mylib.set_textview_width_height_textsize(player_time,width/2, (int) font_size*2,2.0f*font_size);
            mylib.set_linear_layout_width_height(findById(R.id.player_text_layout), width, (int) (font_size * 2));
            button_pct=0.07f;
            status_height= height-4.0f*font_size-board_rect.bottom- button_pct *height;
        }
        else {
            // Non-lichess games have no names or clocks, so both rows collapse to zero height.
            mylib.set_linear_layout_width_height(findById(R.id.opponent_text_layout), width, 0);
            mylib.set_linear_layout_width_height(findById(R.id.player_text_layout), width, 0);
            button_pct=0.07f;
            status_height= height-board_rect.bottom- button_pct *height;
        }

        TextView tview = findById(R.id.play_status);
        mylib.set_textview_width_height_textsize(tview,width,(int)status_height,font_size);
        tview.setText("");

        Button start_button = findById(R.id.start_game_button);
        Button options_button = findById(R.id.options_button);
        Button review_button = findById(R.id.review_game_button);
        int max_fraction;
        // Lichess games hide the options button and split the row in halves; other games use
        // thirds.
        if(game_type==GAME_IS_LICHESS) {
            options_button.setVisibility(View.GONE);
            max_fraction = 2;
        }
        else {
            mylib.set_button_width_height(options_button, width / 3, (int) (button_pct * height));
            max_fraction = 3;
        }

        mylib.set_button_width_height(start_button, width / max_fraction, (int) (button_pct * height));
        mylib.set_button_width_height(review_button, width / max_fraction, (int) (button_pct * height));
        mylib.set_linear_layout_width_height(findById(R.id.blind_button_layout), width, (int) (button_pct * height));

        if(game_type==GAME_IS_LICHESS) {
            // The draw button starts enabled in lichess games.
            review_button.setEnabled(true);
        }
    }

    /**
     * Landscape puts the board on the left, sized by BoardView, and a right column of width minus
     * the board's right edge holding names, status text and buttons; the button row takes 12.5% of
     * the height, which is also taken from the status height.
     */
    private void setup_landscape_screen_elements() {

        float font_size = getResources().getDimensionPixelSize(R.dimen.opening_board_font_size);

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        width = size.x;
        height = size.y;
        height-=getStatusBarHeight();

        BoardView bview = findById(R.id.play_board);
        Rect board_rect = bview.set_boardview_dimensions(width,height, coordinate_style_string);
        mylib.set_linear_layout_width_height(findById(R.id.left_side), board_rect.right, board_rect.bottom);
        int right_side_width= width-board_rect.right;

        TextView opponent = findById(R.id.opponent_name);
        TextView opponent_time = findById(R.id.opponent_time);
        TextView player = findById(R.id.player_name);
        TextView player_time = findById(R.id.player_time);

        float status_height;

        if(game_type==GAME_IS_LICHESS) {
            mylib.set_textview_width_height_textsize(opponent, right_side_width / 2, (int)(2.0f*font_size), 2f * font_size);
            mylib.set_textview_width_height_textsize(opponent_time,right_side_width/2, (int)(2.0f*font_size),2f * font_size);
            mylib.set_linear_layout_width_height(findById(R.id.opponent_text_layout), right_side_width, (int) (font_size * 2));
            mylib.set_textview_width_height_textsize(player, right_side_width / 2, (int)(2.0f*font_size), 2f * font_size);
            mylib.set_textview_width_height_textsize(player_time,right_side_width/2, (int)(2.0f*font_size),2f * font_size);
            mylib.set_linear_layout_width_height(findById(R.id.player_text_layout), right_side_width, (int) (font_size * 2));
            status_height= height-4.0f*font_size;
        }
        else {
            mylib.set_linear_layout_width_height(findById(R.id.opponent_text_layout), width, 0);
            mylib.set_linear_layout_width_height(findById(R.id.player_text_layout), width, 0);
            status_height= height;

        }
        status_height= status_height- ( 0.125f *height);

        TextView tview = findById(R.id.play_status);
        mylib.set_textview_width_height_textsize(tview,right_side_width,(int)status_height,font_size);
        tview.setText("");

        Button start_button = findById(R.id.start_game_button);
        Button options_button = findById(R.id.options_button);
        Button review_button = findById(R.id.review_game_button);

        int max_fraction;
        if(game_type==GAME_IS_LICHESS) {
            options_button.setVisibility(View.GONE);
            max_fraction = 2;
        }
        else {
            mylib.set_button_width_height(options_button, right_side_width / 3, (int) (0.125f * height));
            max_fraction = 3;
        }
        mylib.set_button_width_height(start_button, right_side_width/max_fraction, (int)(0.125f*height));
        mylib.set_button_width_height(review_button, right_side_width/max_fraction, (int)(0.125f*height));
        mylib.set_linear_layout_width_height(findById(R.id.blind_button_layout), right_side_width, (int) (0.125f * height));

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // restoreAllFields brings back the fields saved by saveAllFields, which the restarts below
        // depend on; board_view already exists because onCreate built it synchronously.
        restoreAllFields(savedInstanceState);
        board_view.restore_board_view(savedInstanceState, "bv_");
        board_rec.restore_board_support(savedInstanceState, "board_");
        engine_opponent_move_to_repeat=savedInstanceState.getString("engine_opponent_move_to_repeat");
        // Requests and timers stay with the old screen, so the clock loop, the wait for the
        // opponent or the engine, and the take-back window start again here.
        if (game_type == GAME_IS_LICHESS && game_state != GAME_ENDED) {
            if (player_seconds_left != lichess_no_timer_value && !lichess_playing_color_string.equals("?")) {
                // setup_game_timer clears the counting flag, so the saved value is put back after
                // it.
                Boolean counting = game_timer_is_counting_down;
                setup_game_timer();
                game_timer_is_counting_down = counting;
            }
            if (lichess_waiting_for_opponent)
                request_lichess_opponent_move(lichess_playing_color_string.equals("?") ? "initial" : "wait");
        }
        else if (game_state == IN_GAME && !new_move_loaded && !did_take_back) {
            // A computer game whose reply had not arrived is reloaded from the server as an open
            // game, since that reply went to the old screen.
            open_game_id = String.valueOf(game_id);
            request_load_open_game();
        }
        else if (can_take_back)
            run_take_back_timer();

        // Labels and enabled states come back as saved; the options button's enabled state is also
        // what the spoken take back command checks.
        TextView tview=findById(R.id.play_status);
        String tstring= savedInstanceState.getString("display_string");
        tview.setText(tstring);

        Button start_button = findById(R.id.start_game_button);
        Button options_button = findById(R.id.options_button);
        Button review_button = findById(R.id.review_game_button);

        tstring = savedInstanceState.getString("start_string");
        boolean start_state = savedInstanceState.getBoolean("start_state");
        start_button.setText(tstring);
        start_button.setEnabled(start_state);

        tstring = savedInstanceState.getString("option_string");
        boolean option_state = savedInstanceState.getBoolean("option_state");
        options_button.setText(tstring);
        options_button.setEnabled(option_state);

        tstring = savedInstanceState.getString("review_string");
        boolean review_state = savedInstanceState.getBoolean("review_state");
        review_button.setText(tstring);
        review_button.setEnabled(review_state);

    }

    /**
     * Saves the fields, the status text, each button's label and enabled state, the repeat text
     * and both board objects under their prefixes; the keys must match onRestoreInstanceState.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        saveAllFields(savedInstanceState);
        TextView tview=findById(R.id.play_status);
        String tstring=tview.getText().toString();
        savedInstanceState.putString("display_string",tstring);

        Button start_button = findById(R.id.start_game_button);
        Button options_button = findById(R.id.options_button);
        Button review_button = findById(R.id.review_game_button);

        tstring = start_button.getText().toString();
        boolean start_state = start_button.isEnabled();
        savedInstanceState.putString("start_string",tstring);
        savedInstanceState.putBoolean("start_state",start_state);

        tstring = options_button.getText().toString();
        boolean option_state = options_button.isEnabled();
        savedInstanceState.putString("option_string",tstring);
        savedInstanceState.putBoolean("option_state",option_state);

        tstring = review_button.getText().toString();
        boolean review_state = review_button.isEnabled();
        savedInstanceState.putString("review_string",tstring);
        savedInstanceState.putBoolean("review_state",review_state);
        savedInstanceState.putString("engine_opponent_move_to_repeat",engine_opponent_move_to_repeat);

        board_rec.save_board_support(savedInstanceState,"board_");
        board_view.save_board_view(savedInstanceState,"bv_");

        super.onSaveInstanceState(savedInstanceState);
    }

}
