/*
 * Robolectric tests of an online game played over Lichess board paths on the StandinServer. setUp
 * opens the Lichess menu, connects using LichessTest's helpers, opens the challenge screen from
 * menu row 1, says "command challenge", and waits for the player's first turn as White against
 * Alice at 10+0. Moves are made by voice or by touches placed with BoardView's own row and column
 * mapping, and the opponent's answers arrive through the poll. posted() counts requests under
 * /api/board/game/<id>. player_name shows the turn state ("Make Move", "Waiting...", "Game Over",
 * "Aborted"), which the tests wait on.
 */
package com.elrotia.verbalchess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.MotionEvent;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandinChess;

/** Lichess play against the stand-in's opponent, from a rapid pairing with Alice (player white, 10+0). */
@RunWith(RobolectricTestRunner.class)
public class LichessPlayTest {
    private Phone phone;
    /**
     * play is reassigned after a rotation or a new challenge, so later reads see the activity that
     * is currently showing.
     */
    private VerbalPlayActivity play;

    @Before
    public void setUp() throws Exception {
        phone = new Phone();
        phone.launch();
        LichessTest.openMenu(phone);
        LichessTest.connect(phone);
        phone.tapRow(R.id.lichess_menu_view, 1);
        phone.waitForScreen(ChallengeActivity.class);
        phone.settle();
        phone.say("command challenge");
        play = phone.waitForScreen(VerbalPlayActivity.class);
        // "Make Move" means the game has started and White may move.
        phone.waitFor(() -> phone.text(R.id.player_name).equals("Make Move"));
    }

    @After
    public void tearDown() {
        phone.stop();
    }

    /** Says a move and waits for the opponent's answer to come through the poll. */
    private void move(String phrase) {
        phone.say(phrase);
        // Right after a move is said, the screen shows "Waiting..." until the opponent's reply
        // arrives.
        assertEquals("Waiting...", phone.text(R.id.player_name));
        phone.waitFor(() -> phone.text(R.id.player_name).equals("Make Move"));
    }

    private int posted(String path) {
        // This counts requests to the game path followed by the suffix, such as "/move/e2e4" or
        // "/resign".
        return phone.received("/api/board/game/" + play.lichess_game_id + path).size();
    }

    /** A touch on the centre of a square, as the board shows it. */
    private void touch(int action, String square) {
        BoardView board = play.board_view;
        int s = StandinChess.square(square);
        int[] at = new int[2];
        board.getLocationOnScreen(at);
        float x = at[0] + board.indent_x + board.get_display_column_for_square(s) * board.square_size + board.square_size / 2f;
        // The board's own display row and column are used, so the touch still lands on the right
        // square if the board is turned. The row is flipped with 7 - row to count from the top of
        // the view.
        float y = at[1] + board.indent_y + (7 - board.get_display_row_for_square(s)) * board.square_size + board.square_size / 2f;
        play.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
        phone.idle();
    }

    private void confirm(String title) {
        phone.waitForScreen(GenericListActivity.class);
        assertEquals(title, phone.text(R.id.generic_list_title));
        // The confirmation needs "command yes" and then "command done" before the game screen
        // returns.
        phone.say("command yes");
        phone.say("command done");
        phone.waitForScreen(VerbalPlayActivity.class);
        phone.settle();
    }

    @Test
    public void movesByVoiceAndTouchWithRunningClocksThenResign() {
        assertEquals("Alice", phone.text(R.id.opponent_name));
        // 10:00 is the starting time of a 10+0 game.
        assertEquals("10:00", phone.text(R.id.player_time));
        assertEquals("Abort", phone.text(R.id.start_game_button));
        move("play e four");
        // A move is posted in from-to square form, here e2e4, as part of the path.
        assertEquals(1, posted("/move/e2e4"));
        assertTrue(phone.text(R.id.play_status).startsWith("1. e4 Na6"));
        assertEquals("knight a 6", shadowOf(play.tts_opponent).getLastSpokenText());
        assertTrue(phone.waitFor(() -> play.board_view.piece_at_square(StandinChess.square("a6")) == 'n'));
        // The abort button becomes "Resign" after the first exchange of moves.
        assertEquals("Resign", phone.text(R.id.start_game_button));
        // From move 2 the player's clock runs.
        assertTrue(phone.waitFor(() -> !phone.text(R.id.player_time).equals("10:00")));

        touch(MotionEvent.ACTION_DOWN, "d2");
        // The finger goes down on d2 and comes up on d4, which plays d2-d4 as one drag.
        touch(MotionEvent.ACTION_UP, "d4");
        assertTrue(phone.waitFor(() -> posted("/move/d2d4") == 1));
        phone.waitFor(() -> phone.text(R.id.play_status).startsWith("1. e4 Na6 2. d4 Rb8"));
        assertEquals('P', play.board_view.piece_at_square(StandinChess.square("d4")));

        phone.say("command resign");
        confirm("Confirm Resign Game?");
        // Resigning posts once and the status changes to "Game Resigned".
        assertEquals(1, posted("/resign"));
        assertEquals("Game Resigned", phone.text(R.id.play_status));
    }

    @Test
    public void abortBeforeTheSecondMove() {
        // Before the second move the button reads "Abort", so clicking it asks for an abort.
        phone.click(R.id.start_game_button);
        confirm("Confirm Abort Game?");
        assertEquals(1, posted("/abort"));
        assertEquals("Aborted", phone.text(R.id.player_name));
        assertFalse(play.findViewById(R.id.start_game_button).isEnabled());
    }

    @Test
    public void aMoveSaidWhileWaitingForTheOpponentIsNotSent() {
        phone.say("play e four");
        phone.say("play d four");
        phone.pass(500);
        // A second move said while waiting for the opponent is never posted, even after 500 ms.
        assertEquals(0, posted("/move/d2d4"));
        assertTrue(phone.waitFor(() -> phone.text(R.id.player_name).equals("Make Move")));
    }

    @Test
    public void aRotationWhileWaitingForTheOpponentKeepsTheGameGoing() {
        phone.say("play e four");
        // rotate returns the new activity, and the game carries on in it: the reply still arrives
        // and is drawn.
        play = (VerbalPlayActivity) phone.rotate();
        assertTrue(phone.waitFor(() -> phone.text(R.id.player_name).equals("Make Move")));
        assertTrue(phone.waitFor(() -> play.board_view.piece_at_square(StandinChess.square("a6")) == 'n'));
    }

    @Test
    public void theClockStopsWhenTheScreenIsLeft() {
        move("play e four");
        phone.say("command done");
        phone.waitForScreen(ChallengeActivity.class);
        // The clock is read from the activity that was just left, and it must not change over 1.5
        // s.
        TextView clock = play.findViewById(R.id.player_time);
        String shown = clock.getText().toString();
        phone.pass(1500);
        assertEquals(shown, clock.getText().toString());
    }

    @Test
    public void mateIsReportedByThePollAndEndsTheGame() {
        move("play e four");
        move("play bishop charlie four");
        move("play queen h five");
        // move() is not used here because after mate the turn never returns to "Make Move".
        phone.say("play queen f seven");
        assertTrue(phone.waitFor(() -> phone.text(R.id.play_status).equals("Winner -> white")));
        assertEquals("Game Over", phone.text(R.id.player_name));
        assertFalse(play.findViewById(R.id.start_game_button).isEnabled());
    }

    @Test
    public void aMateByTheOpponentEndsTheGame() {
        // The game from setUp is left so that the color can be set to black before a new
        // challenge.
        phone.top().onBackPressed();
        phone.waitForScreen(ChallengeActivity.class);
        phone.say("command options");
        phone.waitForScreen(GenericOptionsActivity.class);
        phone.say("command color");
        phone.waitForScreen(GenericListActivity.class);
        phone.say("command black");
        phone.say("command done");
        phone.waitForScreen(GenericOptionsActivity.class);
        phone.say("command done");
        phone.waitForScreen(ChallengeActivity.class);
        phone.settle();
        phone.say("command challenge");
        play = phone.waitForScreen(VerbalPlayActivity.class);
        phone.waitFor(() -> phone.text(R.id.player_name).equals("Make Move"));
        // The opponent plays a4, a5, a6, axb7, bxa8=Q and Qxb8#.
        for (String phrase : new String[]{"play night see six", "play bee six", "play bishop bee seven", "play queen bee eight"}) move(phrase);
        // This last move lets the opponent mate, after which the state shows "Game Over".
        phone.say("play night a five");
        assertTrue(phone.waitFor(() -> phone.text(R.id.player_name).equals("Game Over")));
        phone.say("command resign");
        // Resigning after the game is over opens no confirmation, and the game screen stays on
        // top.
        assertSame(play, phone.top());
    }

    @Test
    public void drawOfferIsSentAndTheGameGoesOn() {
        // Until a draw is offered, the review button reads "Offer Draw?".
        assertEquals("Offer Draw?", phone.text(R.id.review_game_button));
        phone.say("command offer draw");
        confirm("Confirm Draw?");
        // Accepting the confirmation posts /draw/yes once, and it is still the player's turn.
        assertEquals(1, posted("/draw/yes"));
        assertEquals("Make Move", phone.text(R.id.player_name));
        phone.say("play e four");
        // The offer stands while Alice thinks; she declines it by moving.
        assertTrue(phone.waitFor(() -> phone.text(R.id.review_game_button).equals("Draw Offered")));
        phone.waitFor(() -> phone.text(R.id.player_name).equals("Make Move"));
        // Once the opponent has moved, the button goes back to "Offer Draw?".
        assertEquals("Offer Draw?", phone.text(R.id.review_game_button));
        assertTrue(phone.text(R.id.play_status).startsWith("1. e4 Na6"));
    }
}
