/*
 * Drives the app's Lichess menu end to end under Robolectric, through the Phone helper that taps
 * rows, speaks recogniser phrases and runs the main looper against a local HTTP server. Each test
 * starts from the Lichess menu that setUp opens, and most tests call connect first. connect
 * finishes the OAuth browser round trip by requesting the callback address directly, with the
 * state the app put in its authorize address. Assertions read both on-screen text and the requests
 * the server logged. The order of settle, waitFor and waitForScreen calls therefore decides
 * whether replies have been applied by the time they are checked.
 */
package com.elrotia.verbalchess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.vosk.android.RecognitionListener;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.StandinChess;

@RunWith(RobolectricTestRunner.class)
public class LichessTest {
    /**
     * Made fresh for each test: its constructor starts a server and points the app's settings at
     * it, and tearDown's stop destroys every screen and stops that server.
     */
    private Phone phone;

    @Before
    public void setUp() throws Exception {
        phone = new Phone();
        phone.launch();
        // Leaves the Lichess menu on top, so every test begins there.
        openMenu(phone);
    }

    @After
    public void tearDown() {
        phone.stop();
    }

    /** From the main menu, "Play Lichess", until the lichess menu is built. */
    static void openMenu(Phone phone) {
        // Row 1 of the main list is the Lichess entry; MainMenuTest checks that the same row opens
        // LichessMenuActivity.
        phone.tapRow(R.id.mainlistview, 1);
        phone.waitForScreen(LichessMenuActivity.class);
        // Waits until the menu's own requests have finished, so its rows are read after the
        // replies have been applied.
        phone.settle();
    }

    /**
     * Connect on the lichess menu: the connect screen opens lichess's authorize address, and the
     * browser's part (the user approves, lichess sends the browser to lichess_callback.php with a
     * code and the state) is done before the user comes back to the app.
     */
    static void connect(Phone phone) throws IOException {
        // The menu takes the phrase and opens the connect screen; the same phrase is then
        // delivered to that screen once it is on top, and it starts the browser intent.
        phone.say("command connect");
        ((RecognitionListener) phone.waitForScreen(LichessConnectActivity.class)).onResult("{\"text\":\"command connect\"}");
        // peek leaves the intent queued, so Phone.follow still takes it later, records its address
        // in browsed and resumes the screen as if back from the browser.
        Uri address = shadowOf(phone.top()).peekNextStartedActivityForResult().intent.getData();
        // Sent before the idle below, so the callback has already reached the server when the
        // connect screen resumes from the browser step.
        http("GET", phone.server.url() + "lichess_callback.php?code=approved&state=" + address.getQueryParameter("state"), null, null);
        // Runs follow: the browser intent is recorded and the connect screen is paused and
        // resumed, as on return from the browser.
        phone.idle();
        phone.waitForScreen(LichessMenuActivity.class);
        phone.settle();
    }

    /**
     * A blocking HttpURLConnection request outside Ion, so Phone.settle's pending-request count
     * never covers it. A non-2xx status makes getInputStream throw IOException, which reaches the
     * caller.
     */
    static String http(String method, String address, String token, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        connection.setRequestMethod(method);
        // The token, when given, goes as a Bearer header, the way the app's own Lichess calls are
        // authorised.
        if (token != null) connection.setRequestProperty("Authorization", "Bearer " + token);
        if (body != null) {
            // setDoOutput must be set before getOutputStream, or the body stream cannot be opened.
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The texts of a list row drawn by its adapter, lines joined with "|". */
    private String row(int listId, int position) {
        ListView list = phone.top().findViewById(listId);
        // Asks the adapter for a new view instead of reading a drawn child, so rows that are off
        // screen can be read too.
        View view = list.getAdapter().getView(position, null, list);
        List<String> texts = new ArrayList<>();
        // Row layouts differ between lists. Ids this view lacks give null and are skipped, so only
        // the fields present are joined, in this order; an open-games row, for example, yields two
        // fields.
        for (int id : new int[] {R.id.blind_game_text1, R.id.blind_game_text2, R.id.blind_game_text3, R.id.text1, R.id.text2}) {
            TextView text = view.findViewById(id);
            if (text != null) texts.add(text.getText().toString());
        }
        return String.join("|", texts);
    }

    /**
     * Valid only while the Lichess menu is on top; on any other screen the cast fails.
     */
    private String token() {
        return ((LichessMenuActivity) phone.top()).lichess_access_token;
    }

    @Test
    public void connectThenDisconnectAndTheGateBeforeConnecting() throws Exception {
        // Row 0 reads "Connect to Lichess" before connecting and "Disconnect" after, so it doubles
        // as the connection state.
        assertEquals("Connect to Lichess", phone.rows(R.id.lichess_menu_view).get(0));
        // Row 3, the friend list, is refused with a message screen while no token is held.
        phone.tapRow(R.id.lichess_menu_view, 3);
        phone.waitForScreen(MessageActivity.class);
        assertEquals("Must Connect First", phone.text(R.id.message_title));
        // Backing out finishes the message screen; idle lets Phone close it and resume the menu.
        phone.top().onBackPressed();
        phone.idle();

        connect(phone);
        // connect left the authorize address in browsed, through Phone.follow.
        assertTrue(phone.browsed.get(0).startsWith("https://oauth.lichess.org/oauth/authorize?"));
        assertEquals("Disconnect", phone.rows(R.id.lichess_menu_view).get(0));
        assertTrue(token().startsWith("lio_"));

        // The confirm list needs a row tapped and then "done"; row 0 confirms, and the menu then
        // makes exactly one disconnect request.
        phone.say("command disconnect");
        phone.waitForScreen(GenericListActivity.class);
        assertEquals("Confirm Disconnect from Lichess?", phone.text(R.id.generic_list_title));
        phone.tapRow(R.id.generic_list_view, 0);
        phone.say("command done");
        phone.waitForScreen(LichessMenuActivity.class);
        phone.settle();
        assertEquals(1, phone.received("/get_lichess_disconnect.php").size());
        assertEquals("Connect to Lichess", phone.rows(R.id.lichess_menu_view).get(0));
        // The stand-in no longer holds a token for the app: a new visit to the menu finds none.
        phone.top().onBackPressed();
        phone.waitForScreen(MainActivity.class);
        openMenu(phone);
        assertEquals("Connect to Lichess", phone.rows(R.id.lichess_menu_view).get(0));
    }

    @Test
    public void rapidPairingOpensTheGame() throws Exception {
        connect(phone);
        // Row 1 is the rapid challenge, shown with its saved parameters: white, casual, 10+0.
        phone.tapRow(R.id.lichess_menu_view, 1);
        phone.waitForScreen(ChallengeActivity.class);
        phone.settle();
        assertEquals("Rapid Challenge", phone.text(R.id.challenge_title));
        assertEquals("White\nRated: No\n10+0", phone.text(R.id.challenge_parameters));
        phone.say("command challenge");
        // The game screen fills in over time, so the test polls until the player's label reads
        // "Make Move" rather than relying on settle.
        phone.waitForScreen(VerbalPlayActivity.class);
        phone.waitFor(() -> phone.text(R.id.player_name).equals("Make Move"));
        assertEquals("Alice", phone.text(R.id.opponent_name));
        assertEquals("10:00", phone.text(R.id.opponent_time));
        assertEquals(1, phone.received("/get_verbal_rapid_game.php").size());
    }

    @Test
    public void correspondenceSeekIsAcceptedIntoOpenGames() throws Exception {
        connect(phone);
        // Row 2 is the correspondence challenge, whose time control reads "3 days" instead of a
        // clock.
        phone.tapRow(R.id.lichess_menu_view, 2);
        phone.waitForScreen(ChallengeActivity.class);
        phone.settle();
        assertEquals("White\nRated: No\n3 days", phone.text(R.id.challenge_parameters));
        phone.click(R.id.challenge_button);
        phone.settle();
        // A correspondence seek opens no game at once; the status points to the Open Games list
        // instead.
        assertEquals("When Challenge Accepted, it will be in your 'Open Games' list", phone.text(R.id.challenge_status));
        String seek = phone.received("/api/board/seek").get(0);
        // Checked by substring on the logged request line, so the order of the form fields does
        // not matter.
        assertTrue(seek, seek.contains("color=white") && seek.contains("rated=false") && seek.contains("days=3"));
        phone.top().onBackPressed();
        phone.idle();
        // Row 5 is Open Games, where the accepted seek now appears as a casual correspondence
        // game.
        phone.tapRow(R.id.lichess_menu_view, 5);
        phone.waitForScreen(OpenGamesActivity.class);
        phone.settle();
        assertEquals("\"Game 1\" (*) White vs Alice |casual correspondence", row(R.id.open_game_list, 0));
    }

    @Test
    public void challengeBeforeTheOptionsLoadedSendsNothing() throws Exception {
        connect(phone);
        // With the server down, the challenge screen's options request fails and a message screen
        // opens; backing out leaves a challenge screen with no options loaded.
        phone.server.stop();
        phone.tapRow(R.id.lichess_menu_view, 2);
        phone.waitForScreen(MessageActivity.class);
        phone.top().onBackPressed();
        phone.waitForScreen(ChallengeActivity.class);
        // The challenge phrase must then start nothing, so the challenge screen stays on top.
        phone.say("command challenge");
        assertTrue(phone.top() instanceof ChallengeActivity);
        // Restarted before tearDown, which stops it again.
        phone.server.start();
    }

    @Test
    public void friendListIsFetchedAgainAfterItFailed() throws Exception {
        connect(phone);
        // The friend list fetch fails while the server is down, and the message screen shows;
        // after the restart, returning from the message fetches the list again.
        phone.server.stop();
        phone.tapRow(R.id.lichess_menu_view, 3);
        phone.waitForScreen(MessageActivity.class);
        phone.server.start();
        // Set again after the restart, so the app's Lichess requests go to whatever address the
        // server now reports.
        System.setProperty("verbalchess.lichess", phone.server.lichess());
        phone.top().onBackPressed();
        phone.waitForScreen(FriendListActivity.class);
        phone.settle();
        // Online friends are listed with the number to speak; the offline one shows "Off" instead.
        assertEquals(Arrays.asList("\"1\" : Alice", "\"2\" : Bob", "Off : Carol"), phone.rows(R.id.friendlistview));
    }

    @Test
    public void challengeAFriendWhoIsFreeThenBusy() throws Exception {
        connect(phone);
        phone.tapRow(R.id.lichess_menu_view, 3);
        phone.waitForScreen(FriendListActivity.class);
        phone.settle();
        assertEquals(Arrays.asList("\"1\" : Alice", "\"2\" : Bob", "Off : Carol"), phone.rows(R.id.friendlistview));
        // "two" picks the friend listed with that spoken number.
        phone.say("command challenge two");
        phone.waitForScreen(ChallengeActivity.class);
        phone.settle();
        assertEquals("Challenge : Bob", phone.text(R.id.challenge_title));
        phone.click(R.id.challenge_button);
        phone.waitForScreen(VerbalPlayActivity.class);
        phone.waitFor(() -> phone.text(R.id.opponent_name).equals("Bob"));
        assertTrue(phone.received("/get_verbal_friend_game.php").get(0).contains("friend=bob"));
        // Back from the game; Bob is still playing it, so a second challenge gets no answer.
        phone.say("command done");
        phone.waitForScreen(ChallengeActivity.class);
        phone.settle();
        // A second challenge to the same friend, who is still in the first game, ends with the
        // status "No Response".
        phone.click(R.id.challenge_button);
        phone.settle();
        assertEquals("No Response", phone.text(R.id.challenge_status));
        assertEquals(1, phone.received("/kill_one_lichess_game_stream.php").size());
    }

    @Test
    public void challengeOptionsAreChosenAndSaved() throws Exception {
        connect(phone);
        phone.tapRow(R.id.lichess_menu_view, 1);
        phone.waitForScreen(ChallengeActivity.class);
        phone.settle();
        // The options screen lists the settings. "color" opens a choice list, where "black" picks
        // and "done" returns.
        phone.say("command options");
        phone.waitForScreen(GenericOptionsActivity.class);
        assertEquals("Rapid Game Options", phone.text(R.id.generic_title));
        phone.say("command color");
        phone.waitForScreen(GenericListActivity.class);
        phone.say("command black");
        phone.say("command done");
        phone.waitForScreen(GenericOptionsActivity.class);
        // Row 5 of the options list asks whether the game is rated; row 1 of its answers turns
        // Rated to Yes, as the parameters checked below show.
        phone.tapRow(R.id.generic_options_view, 5);
        phone.waitForScreen(GenericListActivity.class);
        assertEquals("Rated Game?", phone.text(R.id.generic_list_title));
        phone.tapRow(R.id.generic_list_view, 1);
        phone.say("command done");
        phone.waitForScreen(GenericOptionsActivity.class);
        phone.say("command done");
        phone.waitForScreen(ChallengeActivity.class);
        // Polled until the saved options show on the challenge screen.
        phone.waitFor(() -> phone.text(R.id.challenge_parameters).equals("Black\nRated: Yes\n10+0"));
        String saved = phone.received("/set_verbal_lichess_options.php").get(0);
        // The saved values are checked by substring on the logged request line.
        assertTrue(saved, saved.contains("color=b") && saved.contains("rated=1") && saved.contains("time_control=1000"));
    }

    @Test
    public void arenaTournamentsJoinAndLeave() throws Exception {
        connect(phone);
        // Row 4 opens the arena tournaments. Start times are written relative to now, so two of
        // the four rows are matched by pattern.
        phone.tapRow(R.id.lichess_menu_view, 4);
        phone.waitForScreen(LichessArenaActivity.class);
        phone.settle();
        ListView list = phone.top().findViewById(R.id.arena_tournament_list);
        assertEquals(4, list.getCount());
        assertTrue(row(R.id.arena_tournament_list, 0).matches("\"1\" Hourly Rapid Arena\\|Now for \\d+ minutes \\(Rated\\)\\| Time:10\\+0 Players: 37"));
        assertTrue(row(R.id.arena_tournament_list, 2).matches("\"3\" Daily Rapid Arena\\|At \\d\\d:\\d\\d for 60 mins \\(Casual\\)\\| Time:10\\+5 Players: 4"));
        // Join stays disabled until a tournament is picked.
        assertFalse(phone.top().findViewById(R.id.join_button).isEnabled());
        phone.say("command tournament two");
        assertTrue(phone.top().findViewById(R.id.join_button).isEnabled());
        phone.say("command join");
        phone.settle();
        // Tournament two's join request names it in the path; tapping row 3 and pressing leave
        // then sends one withdraw request for that row's tournament.
        assertEquals(1, phone.received("/api/tournament/rapShld1/join").size());
        phone.tapRow(R.id.arena_tournament_list, 3);
        phone.click(R.id.leave_button);
        phone.settle();
        assertEquals(1, phone.received("/api/tournament/wkRap001/withdraw").size());
        // The stand-in counts the player in the tournament joined.
        phone.top().onBackPressed();
        phone.idle();
        phone.tapRow(R.id.lichess_menu_view, 4);
        phone.waitForScreen(LichessArenaActivity.class);
        phone.settle();
        assertTrue(row(R.id.arena_tournament_list, 1).endsWith("Players: 22"));
    }

    @Test
    public void openGamesShowPositionPlayAndRefresh() throws Exception {
        connect(phone);
        // Posted straight to the server's Lichess API with the app's token. The seek is for black
        // this time, so the open game lists black and the board is flipped.
        http("POST", phone.server.lichess() + "/api/board/seek", token(), "color=black&rated=true&days=3");
        phone.tapRow(R.id.lichess_menu_view, 5);
        OpenGamesActivity games = phone.waitForScreen(OpenGamesActivity.class);
        phone.settle();
        assertEquals("\"Game 1\" (*) Black vs Alice |rated correspondence", row(R.id.open_game_list, 0));
        phone.say("command game one");
        // Alice, white, opened with a4; the board turns for black.
        BoardView board = games.findViewById(R.id.game_board);
        // Uppercase P is a white pawn, standing on a4 after the first move.
        assertEquals('P', board.piece_at_square(StandinChess.square("a4")));
        assertTrue(board.flip_orientation);
        assertTrue(phone.top().findViewById(R.id.goto_game_button).isEnabled());
        // This phrase opens the picked game.
        phone.say("command go two game");
        phone.waitForScreen(VerbalPlayActivity.class);
        phone.waitFor(() -> phone.text(R.id.player_name).equals("Make Move"));
        assertEquals("Alice", phone.text(R.id.opponent_name));
        phone.top().onBackPressed();
        phone.waitForScreen(OpenGamesActivity.class);
        phone.settle();
        // Leaving the game drops its stream, named by game id.
        assertTrue(phone.received("/kill_one_lichess_game_stream.php").get(0).contains("gameid=gm000001"));
        // The playing list has been fetched twice by now; refresh adds exactly one more fetch.
        assertEquals(2, phone.received("/api/account/playing").size());
        phone.say("command refresh");
        phone.settle();
        assertEquals(3, phone.received("/api/account/playing").size());
        // A game picked, then the list refreshed: no row is picked any more.
        phone.say("command game one");
        phone.say("command refresh");
        phone.settle();
        // Refreshing clears the picked row, so "go to game" is disabled again.
        assertFalse(phone.top().findViewById(R.id.goto_game_button).isEnabled());
    }

    @Test
    public void openGamesWithAnExpiredTokenShowTheError() throws Exception {
        connect(phone);
        ((LichessMenuActivity) phone.top()).lichess_access_token = "lio_expired";
        // The replaced token goes with the next request, and the error text the server returns is
        // shown on a message screen.
        phone.tapRow(R.id.lichess_menu_view, 5);
        phone.waitForScreen(MessageActivity.class);
        assertTrue(phone.text(R.id.message_text).contains("No such token"));
    }
}
