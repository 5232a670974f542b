package com.elrotia.verbalchess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;

import standin.StandinServer;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    private Phone phone;
    private StandinServer.Account ann;

    @Before
    public void setUp() throws Exception {
        phone = new Phone();
        ann = new StandinServer.Account("anncookie");
        ann.email = "ann@example.com";
        ann.password = "secret";
        phone.server.accounts.put(ann.cookie, ann);
        phone.launch();
        phone.tapRow(R.id.mainlistview, 0);
        phone.waitForScreen(AccountActivity.class);
    }

    @After
    public void tearDown() {
        phone.stop();
    }

    /** Taps a row of the account menu as a finger does: on its text. */
    private void tapEntry(int position) {
        ListView list = phone.top().findViewById(R.id.account_menu);
        ((ViewGroup) list.getChildAt(position)).getChildAt(0).performClick();
        phone.idle();
    }

    private void type(int id, String text) {
        ((EditText) phone.top().findViewById(id)).setText(text);
    }

    /** Waits for the message screen, checks its title and dismisses it by voice; gives its text. */
    private String message(String title) {
        phone.waitForScreen(MessageActivity.class);
        assertEquals(title, phone.text(R.id.message_title));
        String text = phone.text(R.id.message_text);
        phone.say("command okay");
        return text;
    }

    private SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("verbalchesspref", Context.MODE_PRIVATE);
    }

    private void assertMainMenuFirstRow(String row) {
        phone.waitForScreen(MainActivity.class);
        phone.settle();
        assertEquals(row, phone.rows(R.id.mainlistview).get(0));
    }

    @Test
    public void loginByButtonAndVoice() {
        tapEntry(0);
        phone.waitForScreen(LoginActivity.class);
        phone.click(R.id.login_button);
        assertEquals("Please enter your email address.", message("Login Error"));
        type(R.id.login_email, "ann@example.com");
        phone.click(R.id.login_button);
        assertEquals("Please enter your password.", message("Login Error"));
        type(R.id.login_password, "wrong");
        phone.say("command log in");
        phone.settle();
        assertEquals("The password is not correct.", message("Login Error"));
        type(R.id.login_email, "bob@example.com");
        phone.click(R.id.login_button);
        phone.settle();
        assertEquals("That email address is not registered with Chessvis.", message("Login Error"));
        type(R.id.login_email, "ann@example.com");
        type(R.id.login_password, "secret");
        phone.click(R.id.login_button);
        phone.settle();
        message("Login Successful");
        assertEquals("anncookie", prefs().getString("cookie", ""));
        assertEquals(0, prefs().getInt("dummy", 1));
        assertMainMenuFirstRow("My Account");
    }

    @Test
    public void passwordResetKnownUnknownAndEmpty() {
        phone.say("command log in");
        phone.waitForScreen(LoginActivity.class);
        phone.click(R.id.login_request_password_reset);
        assertEquals("Please enter your email address.", message("Password Reset Error"));
        type(R.id.login_email, "ann@example.com");
        phone.say("command password reset");
        phone.settle();
        assertTrue(message("Password Reset Sent").startsWith("A password reset link has been sent"));
        type(R.id.login_email, "bob@example.com");
        phone.click(R.id.login_request_password_reset);
        phone.settle();
        assertTrue(message("Login Error").startsWith("That email address is not known."));
        assertTrue(phone.top() instanceof LoginActivity);
    }

    @Test
    public void registerMakesAccountAndClosesAccountScreen() {
        tapEntry(1);
        phone.waitForScreen(RegisterActivity.class);
        phone.click(R.id.register_button);
        assertEquals("Please enter your email address.", message("Registration Error"));
        type(R.id.register_email, "ann@example.com");
        phone.say("command register");
        assertEquals("Please enter a password.", message("Registration Error"));
        type(R.id.register_password, "pw1");
        type(R.id.register_password2, "pw2");
        phone.click(R.id.register_button);
        assertEquals("The two passwords do not match.", message("Registration Error"));
        type(R.id.register_password2, "pw1");
        phone.click(R.id.register_button);
        phone.settle();
        assertTrue(message("Registration Error").startsWith("That email address is already registered."));
        type(R.id.register_email, "cat@example.com");
        phone.click(R.id.register_button);
        phone.settle();
        message("Welcome");
        StandinServer.Account cat = phone.server.accountByEmail("cat@example.com");
        assertEquals("pw1", cat.password);
        assertEquals(cat.cookie, prefs().getString("cookie", ""));
        assertEquals(0, prefs().getInt("dummy", 1));
        assertMainMenuFirstRow("My Account");
    }

    @Test
    public void logoffByVoiceBringsBackLoginAndRegister() {
        tapEntry(0);
        phone.waitForScreen(LoginActivity.class);
        type(R.id.login_email, "ann@example.com");
        type(R.id.login_password, "secret");
        phone.click(R.id.login_button);
        phone.settle();
        message("Login Successful");
        assertMainMenuFirstRow("My Account");
        phone.tapRow(R.id.mainlistview, 0);
        phone.waitForScreen(AccountActivity.class);
        assertEquals(Arrays.asList("Logoff", "*** Subscribers ***", "Board Coordinates"), entries());
        phone.say("command log off");
        phone.waitForScreen(LogoffActivity.class);
        assertEquals("You are now logged off.", phone.text(R.id.logoff_title));
        assertEquals("", prefs().getString("cookie", "x"));
        assertEquals(1, prefs().getInt("dummy", 0));
        phone.say("command done");
        phone.waitForScreen(AccountActivity.class);
        assertEquals(Arrays.asList("Login (shared with Chessvis)", "Register", "*** Subscribers ***", "Board Coordinates"), entries());
        phone.say("command done");
        assertMainMenuFirstRow("Login / Register");
    }

    @Test
    public void boardCoordinatesAreForSubscribersOnly() {
        phone.say("command board coordinates");
        assertEquals("Subscribers can set the board coordinates to outside the board or remove them.", message("Subscriber Options"));
        phone.waitForScreen(AccountActivity.class);
        assertFalse(phone.server.received.toString().contains("account_preferences"));
    }

    @Test
    @Config(qualifiers = "w320dp-h150dp")
    public void voiceScrollMovesTheAccountMenu() {
        ListView list = phone.top().findViewById(R.id.account_menu);
        assertEquals(0, list.getFirstVisiblePosition());
        assertTrue(list.getLastVisiblePosition() < 3);
        phone.say("command scroll down");
        phone.pass(50);
        int first = list.getFirstVisiblePosition();
        assertTrue(first > 0);
        phone.say("command scroll up");
        phone.pass(50);
        assertEquals(first - 1, list.getFirstVisiblePosition());
    }

    /** The texts the account menu shows. */
    private java.util.List<String> entries() {
        ListView list = phone.top().findViewById(R.id.account_menu);
        java.util.List<String> texts = new java.util.ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(((android.widget.TextView) ((ViewGroup) list.getChildAt(i)).getChildAt(0)).getText().toString());
        }
        return texts;
    }
}
