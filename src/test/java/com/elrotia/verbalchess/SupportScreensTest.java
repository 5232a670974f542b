/*
 * Robolectric tests of the support menu and the screens it leads to: contact form, help pages,
 * message screen, speech restart and the voice test screen. Each test starts from the MainActivity
 * that phone.launch returns, kept in main so returns can be checked with assertSame. Screens are
 * driven both by row taps and by phone.say commands. The helpers do the navigation: opens takes
 * the first screen newly recorded in phone.passed and then backs out to a given screen. tap
 * searches the top window's view tree for a button by its label.
 */
package com.elrotia.verbalchess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

import standin.SupportPaths;

@RunWith(RobolectricTestRunner.class)
public class SupportScreensTest {
    private Phone phone;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        phone = new Phone();
        main = phone.launch();
    }

    @After
    public void tearDown() {
        phone.stop();
    }

    @Test
    public void supportMenuOpensEachEntryByTapAndVoice() {
        SupportActivity support = support();
        assertEquals(Arrays.asList("Contact Us", "Show New Information", "Terms of Service and Privacy",
                "Restart Speech Recognizer"), phone.rows(R.id.support_view));
        // Each entry is opened once by tap and once by its spoken command. opens returns to this
        // SupportActivity every time, so all six checks share it.
        opens(support, ContactActivity.class, () -> phone.tapRow(R.id.support_view, 0));
        opens(support, ContactActivity.class, () -> phone.say("command contact"));
        // Both help entries open HelpActivity, so they are told apart by the page extra that opens
        // returns.
        assertEquals("verbal_whatsnew", opens(support, HelpActivity.class, () -> phone.tapRow(R.id.support_view, 1)));
        assertEquals("verbal_whatsnew", opens(support, HelpActivity.class, () -> phone.say("command show new")));
        assertEquals("verbal_tos", opens(support, HelpActivity.class, () -> phone.tapRow(R.id.support_view, 2)));
        assertEquals("verbal_tos", opens(support, HelpActivity.class, () -> phone.say("command terms of service")));
        phone.say("command done");
        assertSame(main, phone.top());
        // Support is reopened after each way out, since done, the Done button and restart all
        // leave it.
        support = support();
        tap("Done");
        assertSame(main, phone.top());
        support = support();
        phone.say("command restart");
        assertTrue(phone.top() instanceof StartASRActivity);
        // Restart must finish SupportActivity, not just cover it with the start screen.
        assertTrue(support.isFinishing());
    }

    @Test
    public void restartRunsStartAgainAndOpensMainMenu() {
        support();
        // Row 3 is Restart Speech Recognizer. The new start screen is followed to a main menu once
        // both of its engines are reported ready by hand.
        phone.tapRow(R.id.support_view, 3);
        StartASRActivity start = phone.waitForScreen(StartASRActivity.class);
        shadowOf(start.tts_player).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        shadowOf(start.tts_opponent).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        MainActivity again = phone.waitForScreen(MainActivity.class);
        phone.settle();
        // again != main shows a new main menu was created rather than the old one brought back.
        assertTrue(again != main && start.isFinishing());
        assertEquals("Verbal Chess", phone.text(R.id.main_menu_title));
        assertTrue(phone.rows(R.id.mainlistview).contains("Support (V1.10.0)"));
    }

    @Test
    public void contactNamesEachEmptyField() {
        support();
        phone.tapRow(R.id.support_view, 0);
        // The form checks the fields in this order. Each send names the first empty field, which
        // is then filled with "x", so the next send must name the next field.
        String[] fields = {"contact_name_is_empty", "contact_email_is_empty", "contact_message_is_empty"};
        int[] ids = {R.id.contact_name, R.id.contact_email, R.id.contact_message};
        for (int i = 0; i < 3; i++) {
            phone.click(R.id.contact_send);
            assertEquals("Contact Error", phone.text(R.id.message_title));
            // Expected text is looked up by resource name through get_string_by_name, so the test
            // follows the string resources rather than fixed wording.
            assertEquals(main.get_string_by_name(fields[i]), phone.text(R.id.message_text));
            tap("OK");
            ((EditText) phone.top().findViewById(ids[i])).setText("x");
        }
        // All three sends stopped at a field check, so the server holds no message.
        assertTrue(SupportPaths.messages(phone.server).isEmpty());
    }

    @Test
    public void contactSendsByButtonAndByVoice() {
        support();
        phone.say("command contact");
        ((EditText) phone.top().findViewById(R.id.contact_name)).setText("Ann");
        ((EditText) phone.top().findViewById(R.id.contact_email)).setText("ann@mail.example");
        ((EditText) phone.top().findViewById(R.id.contact_message)).setText("Hello there");
        // Sent once by the Send button and once by voice from the same filled form. sent() checks
        // that okay returns to the form, so the second send reuses the same entries.
        phone.click(R.id.contact_send);
        sent();
        phone.say("command send");
        sent();
        List<SupportPaths.Message> messages = SupportPaths.messages(phone.server);
        assertEquals(2, messages.size());
        // The second stored message is checked with its name, email and text joined by spaces.
        assertEquals("Ann ann@mail.example Hello there", messages.get(1).name + " " + messages.get(1).email + " " + messages.get(1).text);
    }

    @Test
    public void whatsNewPageShowsPagesAndLeavesDroppingTheEntry() {
        phone.say("command show new");
        HelpActivity help = phone.waitForScreen(HelpActivity.class);
        phone.settle();
        // The page is shown whole, its "#" included.
        assertEquals("<html><body style=\"color:#333\"><h1>verbal_whatsnew</h1><p>The verbal_whatsnew page.</p></body></html>",
                shadowOf((WebView) help.findViewById(R.id.help_web)).getLastLoadDataWithBaseURL().data);
        // Scrolling by voice must leave HelpActivity on top.
        phone.say("command scroll down");
        phone.say("command scroll up");
        assertSame(help, phone.top());
        phone.say("command done");
        phone.settle();
        assertSame(main, phone.top());
        // Launch showed six rows. After leaving the whats-new page only five remain, without Show
        // New Information.
        assertEquals(Arrays.asList("Login / Register", "Play Lichess", "Play Engines", "Subscribe", "Support (V1.10.0)"),
                phone.rows(R.id.mainlistview));
    }

    @Test
    public void unknownHelpPageShowsIoError() {
        // Started with a page name that has no help page. The error must name that page.
        phone.start(new Intent(main, HelpActivity.class).putExtra("page", "verbal_nothing"));
        phone.waitForScreen(MessageActivity.class);
        assertEquals("IO Error", phone.text(R.id.message_title));
        assertTrue(phone.text(R.id.message_text).contains("No help page verbal_nothing"));
    }

    @Test
    public void messageShowsTitleAndTextAndEachWayReturns() {
        // Four ways out of the message screen: the OK button, the back key, and the spoken okay
        // and done. Each pass reopens the explanation from the main menu first.
        Runnable[] ways = {() -> tap("OK"), () -> phone.top().onBackPressed(),
                () -> phone.say("command okay"), () -> phone.say("command done")};
        for (Runnable way : ways) {
            phone.say("command explain");
            assertEquals("Main Menu Explanation", phone.text(R.id.message_title));
            assertTrue(phone.text(R.id.message_text).startsWith("Say 'Command' and:"));
            way.run();
            phone.idle();
            assertSame(main, phone.top());
        }
    }

    @Test
    public void voiceTestScreenShowsEachPhraseAndClosesOnPrevious() throws Exception {
        // getActivityInfo throws NameNotFoundException when SecondActivity is not declared, so a
        // missing declaration fails here rather than at start.
        RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(new ComponentName(main, SecondActivity.class), 0);
        phone.start(SecondActivity.class);
        // Each spoken phrase replaces the previous one, word for word, in verbal_text.
        phone.say("pawn e four");
        assertEquals("pawn e four", phone.text(R.id.verbal_text));
        phone.say("rook takes d one");
        assertEquals("rook takes d one", phone.text(R.id.verbal_text));
        phone.say("previous");
        assertSame(main, phone.top());
    }

    private SupportActivity support() {
        // Row 4 is the Support entry, the one labelled with the version.
        phone.tapRow(R.id.mainlistview, 4);
        return phone.waitForScreen(SupportActivity.class);
    }

    /** The contact form was posted: the screen says so and its okay goes back to the form. */
    private void sent() {
        phone.waitForScreen(MessageActivity.class);
        assertEquals("Contact Message", phone.text(R.id.message_title));
        assertEquals(main.get_string_by_name("contact_acknowledge_information_sent"), phone.text(R.id.message_text));
        tap("OK");
        assertTrue(phone.top() instanceof ContactActivity);
    }

    /** The action opens the screen first (its page extra is returned); the user then backs out to from. */
    private String opens(Activity from, Class<?> screen, Runnable action) {
        // Only the first screen recorded after the action is checked, so screens it opens in turn
        // do not count.
        int before = phone.passed.size();
        action.run();
        assertTrue("nothing opened", phone.passed.size() > before);
        Activity opened = phone.passed.get(before);
        assertEquals(screen, opened.getClass());
        phone.settle();
        // Backs out one screen at a time, settling after each, so screens chained after the opened
        // one are closed too.
        while (phone.top() != from) {
            phone.top().onBackPressed();
            phone.settle();
        }
        // Null for screens started without a page extra, such as ContactActivity.
        return opened.getIntent().getStringExtra("page");
    }

    /** Taps the top screen's button with the given text. */
    private void tap(String text) {
        // The search starts from the decor view, so a button anywhere in the top window is found.
        tap(phone.top().getWindow().getDecorView(), text);
        phone.idle();
    }

    private boolean tap(View view, String text) {
        // Depth-first: the first Button whose text equals the label exactly is clicked and the
        // search stops. With no match it returns false, and tap(String) clicks nothing.
        if (view instanceof Button && ((Button) view).getText().toString().equals(text)) return view.performClick();
        if (!(view instanceof ViewGroup)) return false;
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            if (tap(((ViewGroup) view).getChildAt(i), text)) return true;
        }
        return false;
    }
}
