/*
 * Robolectric tests of games against the engine: setUp opens main-menu row 2 (EngineActivity), and
 * from there the tests start computer or blindfold games by voice or tap. They play, take back,
 * end and continue games, and open the history and review screens. Requests go out through Ion,
 * and received(path) returns the text of the last request to a path so its fields (fen, san,
 * gameid, takeback and others) can be checked. move and waitForReply block until the take-back
 * window is closed, no Ion request is pending and the board animation is done, so the board and
 * status are read only after the engine's reply. Some tests drive board_support directly, or start
 * GenericListActivity and GenericOptionsActivity with hand-built intents.
 */
package com.elrotia.verbalchess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.koushikdutta.ion.Ion;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EngineGameTest {
    private Phone phone;

    @Before
    public void setUp() throws Exception {
        phone = new Phone();
        phone.launch();
        phone.tapRow(R.id.mainlistview, 2);
        phone.waitForScreen(EngineActivity.class);
        // settle lets the menu fill in; the "Continue Previous Game" row depends on whether an
        // unfinished game exists.
        phone.settle();
    }

    @After
    public void tearDown() {
        phone.stop();
    }

    @Test
    public void menuOffersContinueOnlyWithAnUnfinishedGameAndOpensEachScreen() {
        // With no game started yet there is no continue row, and row 0 is "Play Computer (Easy)".
        assertEquals(List.of("Play Computer (Easy)", "Play Blindfold (Easy)", "Game History", "*** Subscribers ***",
                "Play Computer", "Play Blindfold"), menu());
        phone.say("command game history");
        phone.waitForScreen(BlindHistoryActivity.class);
        // The history screen is left with a back press here rather than by voice.
        phone.top().onBackPressed();
        phone.idle();
        phone.say("command blindfold");
        // The menu choice reaches the game screen as the "gametype" extra: "blindfold",
        // "computer", and later "continue".
        assertEquals("blindfold", game().getIntent().getStringExtra("gametype"));
        phone.say("command done");
        tapMenu("Play Computer (Easy)");
        assertEquals("computer", game().getIntent().getStringExtra("gametype"));
        // Starting a game and then leaving with "command done" leaves an unfinished game behind,
        // which makes the continue row appear as row 0.
        phone.say("command start game");
        phone.settle();
        phone.say("command done");
        phone.waitForScreen(EngineActivity.class);
        phone.settle();
        assertEquals("Continue Previous Game", menu().get(0));
        phone.say("command continue");
        VerbalPlayActivity game = game();
        assertEquals("continue", game.getIntent().getStringExtra("gametype"));
        // Continuing loads the open game by its open_game_id, and the engine move request carries
        // the same id.
        assertTrue(received("get18_load_open_game").contains("gameid=" + game.open_game_id));
        assertTrue(received("get18_verbal_engine_move").contains("gameid=" + game.open_game_id));
    }

    @Test
    public void computerGameByVoicePlaysToMateAndStartsAgain() {
        phone.say("command computer");
        VerbalPlayActivity game = game();
        // These are the default options for an easy computer game.
        assertEquals("Color: White\nEngine: Komodo\nSkill: 0 (Very Easy)\nTake Back Delay: 1 Second", status());
        phone.say("command start game");
        phone.settle();
        // After the start request, the last engine request carries fen=PLAYER, since the player
        // moves first as White.
        assertTrue(received("get18_verbal_engine_move").contains("fen=PLAYER"));
        assertTrue(status().startsWith("Make Move"));
        move("play e four");
        assertTrue(received("get18_verbal_engine_move").contains("san=e4"));
        // The text from "\n\nSay" onward is cut off; what remains is the engine's reply Na6
        // followed by a line with the engine name.
        assertEquals("Na6\n\nKomodo (stand-in)\n", status().split("\n\nSay")[0]);
        // The opponent's move is spoken in words, so Na6 becomes "knight a 6".
        assertEquals("knight a 6", shadowOf(myasrlib.tts_opponent).getLastSpokenText());
        // "hotel" names the h file, so this plays Qh5. "command repeat" then speaks the opponent's
        // last reply again, which is Rb8.
        move("play queen hotel five");
        phone.say("command repeat");
        assertEquals("rook b 8", shadowOf(myasrlib.tts_opponent).getLastSpokenText());
        move("play bishop charlie four");
        move("play queen takes f seven");
        // Qxf7# ends the game on move 4; game_is_over becomes 1 and the start button turns into
        // "New Game".
        assertEquals("4. Qxf7#\n\n\n    ", status());
        assertEquals(1, game.game_is_over);
        assertEquals("New Game", ((Button) game.findViewById(R.id.start_game_button)).getText().toString());
        assertEquals("r1bqkbnr/pppppQpp/n7/8/2B1P3/8/PPPP1PPP/RNB1K1NR", game.board_rec.board_to_fen());
        // "command new game" resets the board to the starting position and changes the button back
        // to "End Game".
        phone.say("command new game");
        phone.settle();
        assertEquals("rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR", game.board_rec.board_to_fen());
        assertEquals("End Game", ((Button) game.findViewById(R.id.start_game_button)).getText().toString());
    }


    @Test
    public void blindfoldGameByTouchCastlesAndEndsWithConfirmation() {
        tapMenu("Play Blindfold (Easy)");
        VerbalPlayActivity game = game();
        assertTrue(status().startsWith("Blindness: Pieces Share One Color\nColor: White"));
        phone.click(R.id.start_game_button);
        phone.settle();
        // Choosing "Play Blindfold (Easy)" starts the game with blindness_level 2.
        assertEquals(2, game.blindness_level);
        // e2 to e4 is played as a single drag; the moves in the loop below are played as two taps
        // each.
        touch("e2", "e4");
        waitForReply();
        // Squares are counted from a8 = 0 along each rank. e2 is row 6 from the top and column 4,
        // so 6*8+4 = 52.
        assertTrue(received("get18_verbal_engine_move").contains("from_square=52"));
        for (String[] squares : new String[][]{{"g1", "f3"}, {"f1", "c4"}, {"e1", "g1"}}) {
            // The first tap selects the piece and the second tap selects the target square.
            touch(squares[0], squares[0]);
            touch(squares[1], squares[1]);
            waitForReply();
        }
        // Moving the king from e1 to g1 by taps is sent as O-O.
        assertTrue(received("get18_verbal_engine_move").contains("san=O-O"));
        assertEquals("1rbqkbnr/pppppppp/n7/8/2B1P3/5N2/PPPP1PPP/RNBQ1RK1", game.board_rec.board_to_fen());
        endGame();
        // The confirmation screen has already closed, so its title is read from the last screen in
        // phone.passed.
        assertEquals("Confirm End Game?", ((TextView) phone.passed.get(phone.passed.size() - 1).findViewById(R.id.generic_list_title)).getText().toString());
        // Ending the game reports game_id to set18_game_ended.
        assertTrue(received("set18_game_ended").contains("gameid=" + game.game_id));
        assertEquals("New Game", ((Button) game.findViewById(R.id.start_game_button)).getText().toString());
    }

    @Test
    public void spokenMovesMatchOnlyLegalSansAndPromoteToAQueen() {
        phone.say("command computer");
        game();
        phone.say("command start game");
        phone.settle();
        // "night" is heard as a knight. Ne5 is not legal from the start position, so it is
        // reported in the status and spoken back, and the last engine request is still the opening
        // one with fen=PLAYER.
        phone.say("play night e five");
        assertEquals("Ne5 not possible or ambiguous", status());
        assertEquals("night e 5 not possible or ambiguous", shadowOf(myasrlib.tts_player).getLastSpokenText());
        assertTrue(received("get18_verbal_engine_move").contains("fen=PLAYER"));
        // The moves are b4, b5, bxa6, axb7 and bxc8. A promotion that is not named is sent as
        // promotion=q, and a white queen lands on c8.
        for (String phrase : new String[]{"play bee four", "play bravo five", "play bee takes a six", "play a takes bee seven", "play bee takes see eight"}) move(phrase);
        assertTrue(received("get18_verbal_engine_move").contains("promotion=q"));
        assertEquals("r1Qqkbnr/p1pppppp/8/8/8/8/P1PPPPPP/RNBQKBNR", ((VerbalPlayActivity) phone.top()).board_rec.board_to_fen());
    }

    @Test
    public void castlingNeedsItsRightAndNoPawnCoveringTheKingsPath() {
        phone.say("command computer");
        board_support board = game().board_rec;
        // Black pawns on b2 and h2 cover c1 and g1.
        board.fen_to_board_support("4k3/8/8/8/8/8/1p5p/R3K2R w KQ - 0 1");
        // Square 60 is e1. The legal squares are listed for the king there, and 58 (c1) and 62
        // (g1) are its castling targets.
        board.generate_list_of_legal_squares(60);
        // A sum of 0 means that neither castling square is legal while the pawns cover c1 and g1.
        assertEquals(0, board.is_square_legal(58) + board.is_square_legal(62));
        board.fen_to_board_support("4k3/8/8/8/8/8/8/R3K2R w Q - 0 1");
        board.generate_list_of_legal_squares(60);
        // With only the Q right, c1 is legal and g1 is not.
        assertEquals(List.of(1, 0), List.of(board.is_square_legal(58), board.is_square_legal(62)));
        // The king goes to d1 and back; taking both moves back gives the right back.
        board.process_move(60, 59, ' ');
        // After the king moves out to d1 and back, castling is lost even though the king stands on
        // e1 again.
        board.process_move(59, 60, ' ');
        board.generate_list_of_legal_squares(60);
        assertEquals(0, board.is_square_legal(58));
        board.remove_move();
        // Undoing both king moves restores the right, so remove_move must restore the castling
        // rights along with the pieces.
        board.remove_move();
        board.generate_list_of_legal_squares(60);
        assertEquals(1, board.is_square_legal(58));
    }

    @Test
    public void takeBackWithinTheWindowUndoesTheMoveHereAndOnTheServer() {
        phone.say("command computer");
        VerbalPlayActivity game = game();
        phone.say("command start game");
        phone.settle();
        phone.say("play e four");
        // 300 ms is inside the one-second take-back delay shown in the options.
        phone.pass(300);
        phone.say("command take back");
        // The status changes at once; waitForReply then waits for the server to finish the
        // take-back before the board is read.
        assertEquals("Move Taken Back", status());
        waitForReply();
        assertEquals("rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR", game.board_rec.board_to_fen());
        move("play d four");
        // The next move request carries takeback=1.
        assertTrue(received("get18_verbal_engine_move").contains("takeback=1"));
        // The server dropped e4 and its reply: the engine answers d4 as it answered the first move.
        assertTrue(status().startsWith("Na6"));
        assertEquals("r1bqkbnr/pppppppp/n7/8/3P4/8/PPP1PPPP/RNBQKBNR", game.board_rec.board_to_fen());
    }

    @Test
    public void optionsChosenByVoiceAndTapAreSavedAndASubscriberChoiceEndsTheGameAtMoveTen() {
        phone.say("command computer");
        game();
        phone.say("command options");
        phone.waitForScreen(GenericOptionsActivity.class);
        ListView options = phone.top().findViewById(R.id.generic_options_view);
        phone.say("command scroll down");
        assertTrue(options.getFirstVisiblePosition() > 0);
        phone.say("command engine");
        phone.waitForScreen(GenericListActivity.class);
        phone.say("command stockfish");
        phone.say("command done");
        phone.waitForScreen(GenericOptionsActivity.class);
        // Row 3 of the options and then row 1 of its list; the status below shows the resulting
        // skill of 5.
        phone.tapRow(R.id.generic_options_view, 3);
        phone.waitForScreen(GenericListActivity.class);
        phone.tapRow(R.id.generic_list_view, 1);
        phone.say("command done");
        phone.waitForScreen(GenericOptionsActivity.class);
        phone.say("command done");
        VerbalPlayActivity game = game();
        // Saving the options sends the chosen engine in set39_blind_options.
        assertTrue(received("set39_blind_options").contains("engine=stockfish"));
        assertEquals("Color: White\nEngine: Stockfish (Subscribers)\nSkill: 5 (Subscribers)\nTake Back Delay: 1 Second", status());
        phone.say("command start game");
        phone.settle();
        // The knight goes back and forth between f3 and g1 for ten moves. With subscriber-only
        // choices the game stops at move 10 with "Limit Reached", and game_is_over is set to 10.
        for (int i = 0; i < 10; i++) move(i % 2 == 0 ? "play night f three" : "play night g one");
        phone.waitForScreen(MessageActivity.class);
        assertEquals("Limit Reached", phone.text(R.id.message_title));
        assertEquals(10, game.game_is_over);
    }

    @Test
    public void listScreenShowsAnItemOfFifteenWords() {
        String item = "one two three four five six seven eight nine ten eleven twelve thirteen fourteen fifteen";
        // The same fifteen-word text is given as the display text and as the words to listen for.
        phone.start(new Intent(phone.top(), GenericListActivity.class).putExtra("title", "Long").putExtra("display", new String[]{item})
                .putExtra("value", new String[]{"v"}).putExtra("display_words", new String[]{item}));
        assertEquals(List.of(item), phone.rows(R.id.generic_list_view));
    }

    @Test
    public void optionsWithAHeadingWithoutValueShowItsRowsAndReturn() {
        // With lines set to 0, the options list holds 5 rows.
        options(0);
        assertEquals(5, ((ListView) phone.top().findViewById(R.id.generic_options_view)).getCount());
        phone.say("command done");
        // "command done" closes the options screen and returns to EngineActivity underneath.
        assertTrue(phone.top() instanceof EngineActivity);
    }

    @Test
    public void voiceOpensTheHeadingsOwnRowAfterAHeadingWithoutValue() {
        options(5);
        phone.say("command color");
        phone.waitForScreen(GenericListActivity.class);
        assertEquals("Color", phone.text(R.id.generic_list_title));
    }

    /** Opens the options screen with the heading Info (no value, so no option row), then Color and Speed. */
    private void options(int lines) {
        // Extras are numbered per heading from 1 to count. Heading 1 gets only a title and a
        // headword, with no display or value arrays.
        Intent intent = new Intent(phone.top(), GenericOptionsActivity.class).putExtra("title", "Options").putExtra("count", 3)
                .putExtra("lines", lines).putExtra("heading1", "Info").putExtra("headword1", "info");
        String[] headings = {"Color", "Speed"};
        // i runs over 2 and 3, and i - 2 picks "Color" and then "Speed"; each heading's current
        // value is its first entry.
        for (int i = 2; i <= 3; i++) {
            String[] values = {headings[i - 2] + " one", headings[i - 2] + " two"};
            intent.putExtra("heading" + i, headings[i - 2]).putExtra("headword" + i, headings[i - 2].toLowerCase())
                    .putExtra("display" + i, values).putExtra("value" + i, values).putExtra("word" + i, values).putExtra("current" + i, values[0]);
        }
        phone.start(intent);
    }

    @Test
    public void continueRestoresTheBoardAndPlayGoesOn() {
        phone.say("command computer");
        game();
        phone.say("command start game");
        phone.settle();
        move("play e four");
        phone.say("command done");
        phone.waitForScreen(EngineActivity.class);
        phone.settle();
        tapMenu("Continue Previous Game");
        VerbalPlayActivity game = game();
        // After the reply, the restored board includes the engine's Na6, and it is the player's
        // turn again.
        waitForReply();
        assertEquals("Make Move", status());
        assertEquals("r1bqkbnr/pppppppp/n7/8/4P3/8/PPPP1PPP/RNBQKBNR", game.board_rec.board_to_fen());
        move("play d four");
        // Play resumes from the restored position, and the engine answers d4 with Rb8.
        assertTrue(status().startsWith("Rb8"));
        assertEquals("1rbqkbnr/pppppppp/n7/8/3PP3/8/PPP2PPP/RNBQKBNR", game.board_rec.board_to_fen());
    }

    @Test
    public void historyListsTheFinishedGameAndATapOpensItsReview() {
        phone.say("command computer");
        VerbalPlayActivity game = game();
        phone.say("command start game");
        phone.settle();
        move("play e four");
        endGame();
        phone.say("command done");
        phone.waitForScreen(EngineActivity.class);
        phone.say("command game history");
        phone.waitForScreen(BlindHistoryActivity.class);
        phone.settle();
        ListView list = phone.top().findViewById(R.id.game_list_view);
        assertEquals(1, list.getCount());
        // The history row shows "Game 1" and today's date in yyyy-MM-dd form.
        assertEquals("\"Game 1\" " + new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date()), rowText(list, 0, R.id.blind_game_text1));
        assertEquals("White/Regular Pieces  1 moves", rowText(list, 0, R.id.blind_game_text2));
        assertEquals("Komodo(0)   Result=*", rowText(list, 0, R.id.blind_game_text3));
        phone.tapRow(R.id.game_list_view, 0);
        phone.waitForScreen(BlindReviewActivity.class);
        phone.settle();
        // The review screen gets the finished game's game_id as a string "id" extra.
        assertEquals(String.valueOf(game.game_id), phone.top().getIntent().getStringExtra("id"));
        assertEquals("1. e4", rowText(phone.top().findViewById(R.id.move_list), 0, R.id.list_element_white_move));
        assertEquals("Na6", rowText(phone.top().findViewById(R.id.move_list), 0, R.id.list_element_black_move));
    }

    @Test
    public void reviewOfTheLastGameStepsThroughItsPositions() {
        phone.say("command computer");
        game();
        phone.say("command start game");
        phone.settle();
        move("play e four");
        move("play queen h five");
        endGame();
        phone.click(R.id.review_game_button);
        BlindReviewActivity review = phone.waitForScreen(BlindReviewActivity.class);
        phone.settle();
        // The review of the last game loads it with id=0, and "back" is disabled at the first
        // position.
        assertTrue(received("get39_blind_game").contains("id=0"));
        assertFalse(review.findViewById(R.id.backup_button).isEnabled());
        String start = "rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR", e4 = "rnbqkbnr/pppppppp/8/8/4P3/8/PPPP1PPP/RNBQKBNR",
                na6 = "r1bqkbnr/pppppppp/n7/8/4P3/8/PPPP1PPP/RNBQKBNR", qh5 = "r1bqkbnr/pppppppp/n7/7Q/4P3/8/PPPP1PPP/RNB1KBNR";
        phone.say("command last");
        // "command last" jumps to the final position, after the engine's reply Rb8 to Qh5.
        assertEquals("1rbqkbnr/pppppppp/n7/7Q/4P3/8/PPPP1PPP/RNB1KBNR", review.board_rec.board_to_fen());
        phone.click(R.id.backup_button);
        assertEquals(qh5, review.board_rec.board_to_fen());
        phone.say("command back");
        assertEquals(na6, review.board_rec.board_to_fen());
        phone.click(R.id.forward_button);
        // Stepping forward animates the board, so the test waits for the animation to finish
        // before reading the position.
        phone.waitFor(() -> ((BoardView) review.findViewById(R.id.game_board)).get_animation_done_flag());
        assertEquals(qh5, review.board_rec.board_to_fen());
        // "move one" jumps to the position after White's first move.
        phone.say("command move one");
        assertEquals(e4, review.board_rec.board_to_fen());
        ((ListView) review.findViewById(R.id.move_list)).getChildAt(0).findViewById(R.id.list_element_black_move).performClick();
        assertEquals(na6, review.board_rec.board_to_fen());
        phone.say("command rewind");
        assertEquals(start, review.board_rec.board_to_fen());
        phone.say("command next");
        // "command next" steps forward one move from the start, with animation.
        phone.waitFor(() -> ((BoardView) review.findViewById(R.id.game_board)).get_animation_done_flag());
        assertEquals(e4, review.board_rec.board_to_fen());
    }

    // ---- helpers ----

    /** Ends the game in play with "command end game" and its confirmation. */
    private void endGame() {
        phone.say("command end game");
        // Ending a game opens a confirmation list, and "command done" accepts it.
        phone.waitForScreen(GenericListActivity.class);
        phone.say("command done");
        phone.waitForScreen(VerbalPlayActivity.class);
        phone.settle();
    }

    private String rowText(ListView list, int row, int id) {
        // getChildAt counts only the visible rows, so the row index is relative to the first one
        // on screen.
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    /** Puts a finger down on one square and lifts it on another (the same one for a tap). */
    private void touch(String from, String to) {
        VerbalPlayActivity game = (VerbalPlayActivity) phone.top();
        // One timestamp is used for the down, move and up events, so together they form one quick
        // gesture.
        long time = SystemClock.uptimeMillis();
        game.dispatchTouchEvent(event(game, from, MotionEvent.ACTION_DOWN, time));
        game.dispatchTouchEvent(event(game, to, MotionEvent.ACTION_MOVE, time));
        game.dispatchTouchEvent(event(game, to, MotionEvent.ACTION_UP, time));
        phone.idle();
    }

    private MotionEvent event(VerbalPlayActivity game, String square, int action, long time) {
        BoardView board = game.board_view;
        int[] at = new int[2];
        board.getLocationOnScreen(at);
        // Squares are mapped as seen from White, with rank 8 in the top row. For e4 the column is
        // 4 and the row is '8' - '4' = 4, and the touch lands at the centre of that cell.
        int column = square.charAt(0) - 'a', row = '8' - square.charAt(1), size = board.square_size;
        return MotionEvent.obtain(time, time, action, at[0] + board.indent_x + column * size + size / 2f,
                at[1] + board.indent_y + row * size + size / 2f, 0);
    }

    private List<String> menu() {
        List<String> rows = new ArrayList<>();
        // Only the visible menu rows are read.
        for (int i = 0; i < list().getChildCount(); i++) rows.add(((TextView) list().getChildAt(i).findViewById(R.id.list_element_text)).getText().toString());
        return rows;
    }

    private ListView list() {
        return phone.top().findViewById(R.id.engine_list_view);
    }

    private void tapMenu(String label) {
        // If the label is missing, indexOf gives -1 and getChildAt returns null, so the test fails
        // with an exception.
        list().getChildAt(menu().indexOf(label)).findViewById(R.id.list_element_text).performClick();
        phone.idle();
    }

    private VerbalPlayActivity game() {
        // settle after the screen opens, so the status and board are filled in before they are
        // read.
        VerbalPlayActivity game = phone.waitForScreen(VerbalPlayActivity.class);
        phone.settle();
        return game;
    }

    private String status() {
        return phone.text(R.id.play_status);
    }

    /** The last request to the path, as "field=value ..." text. */
    private String received(String path) {
        List<String> found = phone.received("/" + path);
        // An empty string is returned when there is no request, so the contains checks fail
        // instead of throwing.
        return found.isEmpty() ? "" : found.get(found.size() - 1);
    }

    /** Says a move and waits until the take-back window closes and the engine's reply is shown. */
    private void move(String phrase) {
        phone.say(phrase);
        waitForReply();
    }

    private void waitForReply() {
        VerbalPlayActivity game = (VerbalPlayActivity) phone.top();
        // All three conditions must hold: the take-back window is closed, no Ion request for this
        // activity is pending, and the board animation is done.
        phone.waitFor(() -> !game.can_take_back && Ion.getDefault(game).getPendingRequestCount(game) == 0
                && game.board_view.get_animation_done_flag());
        // The extra 50 ms lets the UI update that follows the last condition run.
        phone.pass(50);
    }
}
