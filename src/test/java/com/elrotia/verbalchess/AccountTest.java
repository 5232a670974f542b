/*
 * Robolectric tests drive the account screens through a Phone, using taps, typed fields and spoken
 * "command ..." phrases, against a StandinServer that holds one seeded account. setUp seeds ann,
 * launches the app and opens the first main-menu row, so each test starts on AccountActivity while
 * logged out. The tests check the message screens, what reaches the server, and the "cookie" and
 * "dummy" entries in the "verbalchesspref" SharedPreferences. Login and registration close the
 * account screen and change the main menu's first row from "Login / Register" to "My Account";
 * logoff reverses this. The static helpers take the Phone as a parameter instead of reading the
 * field.
 */
package com.elrotia.verbalchess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.StandinServer;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * A new Phone is made for each test in setUp and stopped in tearDown, so no screen or server
     * state carries over between tests.
     */
    private Phone phone;

    @Before
    public void setUp() throws Exception {
        phone = new Phone();
        // The seeding must come before launch, because the account has to exist on the server
        // before the app starts, as seedAnn's comment says.
        seedAnn(phone);
        phone.launch();
        // While logged out, row 0 of the main menu is "Login / Register", as the logoff test shows
        // at its end.
        phone.tapRow(R.id.mainlistview, 0);
        phone.waitForScreen(AccountActivity.class);
    }

    @After
    public void tearDown() {
        // @After runs even when a test fails, so the phone is always stopped.
        phone.stop();
    }

    /** A named account the stand-in holds before the app starts. */
    static void seedAnn(Phone phone) {
        // The cookie is also the key in server.accounts, and a successful login stores this same
        // value under "cookie" in the preferences.
        StandinServer.Account ann = new StandinServer.Account("anncookie");
        ann.email = "ann@example.com";
        ann.password = "secret";
        phone.server.accounts.put(ann.cookie, ann);
    }

    /** From the main menu, logs in as ann by the account screen's Login entry. */
    static void logIn(Phone phone) {
        // Unlike setUp, this helper starts from the main menu, so a caller already on the account
        // screen must leave it first. The logoff test does this with "command done".
        phone.tapRow(R.id.mainlistview, 0);
        phone.waitForScreen(AccountActivity.class);
        tapEntry(phone, 0);
        phone.waitForScreen(LoginActivity.class);
        type(phone, R.id.login_email, "ann@example.com");
        type(phone, R.id.login_password, "secret");
        phone.click(R.id.login_button);
        phone.settle();
        // message asserts the title, so a failed login stops the calling test here instead of
        // later.
        message(phone, "Login Successful");
    }

    /** Taps a row of the account menu as a finger does: on its text. */
    static void tapEntry(Phone phone, int position) {
        // getChildAt counts only the row views that exist, which are the visible ones. Position is
        // therefore relative to the first row on screen, and a row scrolled out of view cannot be
        // tapped this way.
        ListView list = phone.top().findViewById(R.id.account_menu);
        ((ViewGroup) list.getChildAt(position)).getChildAt(0).performClick();
        // idle runs the work the click posted, so the next screen can be waited for.
        phone.idle();
    }

    /**
     * The text is set directly with no key events, and it replaces whatever the field held.
     */
    static void type(Phone phone, int id, String text) {
        ((EditText) phone.top().findViewById(id)).setText(text);
    }

    /** Waits for the message screen, checks its title and dismisses it by voice; gives its text. */
    static String message(Phone phone, String title) {
        phone.waitForScreen(MessageActivity.class);
        assertEquals(title, phone.text(R.id.message_title));
        String text = phone.text(R.id.message_text);
        // The voice dismissal returns to the screen underneath, which is why the tests keep typing
        // into the same form after each error.
        phone.say("command okay");
        return text;
    }

    private SharedPreferences prefs() {
        // This is the app's private preference file, read from the test application so stored
        // values can be checked directly.
        return RuntimeEnvironment.getApplication().getSharedPreferences("verbalchesspref", Context.MODE_PRIVATE);
    }

    private void assertMainMenuFirstRow(String row) {
        phone.waitForScreen(MainActivity.class);
        // settle lets pending work finish before the rows are read, because the first row changes
        // with the login state.
        phone.settle();
        assertEquals(row, phone.rows(R.id.mainlistview).get(0));
    }

    @Test
    public void loginByButtonAndVoice() {
        tapEntry(phone, 0);
        phone.waitForScreen(LoginActivity.class);
        // There is no settle before the empty-field messages, which appear at once; the
        // wrong-password and unknown-email cases below settle first.
        phone.click(R.id.login_button);
        assertEquals("Please enter your email address.", message(phone, "Login Error"));
        type(phone, R.id.login_email, "ann@example.com");
        phone.click(R.id.login_button);
        assertEquals("Please enter your password.", message(phone, "Login Error"));
        type(phone, R.id.login_password, "wrong");
        // The spoken command does the same job as the button and uses the typed fields.
        phone.say("command log in");
        phone.settle();
        assertEquals("The password is not correct.", message(phone, "Login Error"));
        // The password still holds "wrong" from the step before; fields keep their text across
        // messages, so only the email changes here.
        type(phone, R.id.login_email, "bob@example.com");
        phone.click(R.id.login_button);
        phone.settle();
        assertEquals("That email address is not registered with Chessvis.", message(phone, "Login Error"));
        type(phone, R.id.login_email, "ann@example.com");
        type(phone, R.id.login_password, "secret");
        phone.click(R.id.login_button);
        phone.settle();
        message(phone, "Login Successful");
        // The cookie of the seeded account is stored locally once login succeeds.
        assertEquals("anncookie", prefs().getString("cookie", ""));
        // The default of 1 differs from the expected 0, so this passes only if login wrote "dummy"
        // as 0. Logoff later writes it as 1.
        assertEquals(0, prefs().getInt("dummy", 1));
        assertMainMenuFirstRow("My Account");
    }

    @Test
    public void passwordResetKnownUnknownAndEmpty() {
        // From the account screen, "command log in" opens LoginActivity just as tapping entry 0
        // does.
        phone.say("command log in");
        phone.waitForScreen(LoginActivity.class);
        phone.click(R.id.login_request_password_reset);
        assertEquals("Please enter your email address.", message(phone, "Password Reset Error"));
        type(phone, R.id.login_email, "ann@example.com");
        phone.say("command password reset");
        phone.settle();
        // Only the start of the message is fixed; the rest is not checked.
        assertTrue(message(phone, "Password Reset Sent").startsWith("A password reset link has been sent"));
        type(phone, R.id.login_email, "bob@example.com");
        phone.click(R.id.login_request_password_reset);
        phone.settle();
        // An unknown email during a reset is reported under "Login Error", not "Password Reset
        // Error", and the login screen stays open.
        assertTrue(message(phone, "Login Error").startsWith("That email address is not known."));
        assertTrue(phone.top() instanceof LoginActivity);
    }

    @Test
    public void registerMakesAccountAndClosesAccountScreen() {
        tapEntry(phone, 1);
        phone.waitForScreen(RegisterActivity.class);
        phone.click(R.id.register_button);
        assertEquals("Please enter your email address.", message(phone, "Registration Error"));
        type(phone, R.id.register_email, "ann@example.com");
        // No settle is needed: a missing password is caught before any request, like the
        // empty-email case.
        phone.say("command register");
        assertEquals("Please enter a password.", message(phone, "Registration Error"));
        type(phone, R.id.register_password, "pw1");
        type(phone, R.id.register_password2, "pw2");
        phone.click(R.id.register_button);
        assertEquals("The two passwords do not match.", message(phone, "Registration Error"));
        type(phone, R.id.register_password2, "pw1");
        phone.click(R.id.register_button);
        phone.settle();
        assertTrue(message(phone, "Registration Error").startsWith("That email address is already registered."));
        type(phone, R.id.register_email, "cat@example.com");
        phone.click(R.id.register_button);
        phone.settle();
        message(phone, "Welcome");
        // The new account now exists on the server with the typed password, and its cookie is the
        // one stored locally.
        StandinServer.Account cat = phone.server.accountByEmail("cat@example.com");
        assertEquals("pw1", cat.password);
        assertEquals(cat.cookie, prefs().getString("cookie", ""));
        assertEquals(0, prefs().getInt("dummy", 1));
        assertMainMenuFirstRow("My Account");
    }

    @Test
    public void logoffByVoiceBringsBackLoginAndRegister() {
        // The test leaves the account screen first because logIn starts from the main menu.
        phone.say("command done");
        logIn(phone);
        assertMainMenuFirstRow("My Account");
        phone.tapRow(R.id.mainlistview, 0);
        phone.waitForScreen(AccountActivity.class);
        // When logged in, the menu shows the single "Logoff" entry in place of the Login and
        // Register entries.
        assertEquals(Arrays.asList("Logoff", "*** Subscribers ***", "Board Coordinates"), entries());
        phone.say("command log off");
        phone.waitForScreen(LogoffActivity.class);
        assertEquals("You are now logged off.", phone.text(R.id.logoff_title));
        // The defaults "x" and 0 differ from the expected values, so these assertions prove that
        // logoff wrote an empty cookie and "dummy" as 1.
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
        // A user who is not a subscriber gets a message and is returned to the account screen, and
        // no request whose text contains "account_preferences" is sent.
        phone.say("command board coordinates");
        assertEquals("Subscribers can set the board coordinates to outside the board or remove them.", message(phone, "Subscriber Options"));
        phone.waitForScreen(AccountActivity.class);
        assertFalse(phone.server.received.toString().contains("account_preferences"));
    }

    /**
     * The qualifiers give a screen only 150dp high, so fewer than all four account rows fit (the
     * last visible index is below 3) and the list has room to scroll.
     */
    @Test
    @Config(qualifiers = "w320dp-h150dp")
    public void voiceScrollMovesTheAccountMenu() {
        ListView list = phone.top().findViewById(R.id.account_menu);
        assertEquals(0, list.getFirstVisiblePosition());
        assertTrue(list.getLastVisiblePosition() < 3);
        phone.say("command scroll down");
        // pass(50) gives the scroll time to move before the positions are read.
        phone.pass(50);
        int first = list.getFirstVisiblePosition();
        assertTrue(first > 0);
        phone.say("command scroll up");
        phone.pass(50);
        // "scroll up" moves back exactly one row from where "scroll down" stopped. For example, if
        // the first visible row became 2, it is now 1.
        assertEquals(first - 1, list.getFirstVisiblePosition());
    }

    /** The texts the account menu shows. */
    private List<String> entries() {
        ListView list = phone.top().findViewById(R.id.account_menu);
        List<String> texts = new ArrayList<>();
        // Only the row views that exist are read, so on a short screen this lists just the visible
        // entries.
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(((TextView) ((ViewGroup) list.getChildAt(i)).getChildAt(0)).getText().toString());
        }
        return texts;
    }
}
