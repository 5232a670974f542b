/*
 * Checks the main menu under Robolectric. Each entry opens its screen both by a tapped row and by
 * a spoken command phrase, voice scrolling moves the list, and returning from the account or
 * subscribe screens repeats the startup request. The opens helper ties these checks together: it
 * asserts which screen an action started first. It then backs out until the main menu is on top
 * again, so each check starts from the same menu.
 */
package com.elrotia.verbalchess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;


@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {
    private Phone phone;
    /**
     * Compared against phone.top() when backing out, and used to read the app's preferences.
     */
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
    public void eachEntryOpensItsScreenByTapAndByVoice() {
        Class<?>[] screens = {AccountActivity.class, LichessMenuActivity.class, EngineActivity.class,
                SubscriberBlurbActivity.class, SupportActivity.class};
        // Phrases line up with screens by index, each giving the same screen as the tapped row.
        String[] phrases = {"command my account", "command lee chess", "command engines", "command subscribe", "command support"};
        for (int row = 0; row < screens.length; row++) {
            final int tapped = row;
            opens(screens[row], () -> phone.tapRow(R.id.mainlistview, tapped));
            opens(screens[row], () -> phone.say(phrases[tapped]));
        }
        // A leading word does not always stop a match: "please" before "command" still opens the
        // screen, while "ignore" below does not.
        opens(AccountActivity.class, () -> phone.say("command log in"));
        opens(AccountActivity.class, () -> phone.say("please command register"));
        opens(MessageActivity.class, () -> {
            phone.say("command explain");
            assertEquals("Main Menu Explanation", phone.text(R.id.message_title));
        });
        // passed counts every screen ever started, so an unchanged size shows that neither phrase
        // opened anything.
        int passed = phone.passed.size();
        phone.say("ignore command support");
        phone.say("command ignore support");
        assertEquals(passed, phone.passed.size());
        // The what's-new entry opens its page, and is gone on return, so the phrase then does nothing.
        opens(HelpActivity.class, () -> phone.tapRow(R.id.mainlistview, 5));
        assertFalse(phone.rows(R.id.mainlistview).contains("Show New Information"));
        phone.say("command show new");
        // Exactly one screen more than before, the what's-new page itself; the phrase added none.
        assertEquals(passed + 1, phone.passed.size());
    }

    @Test
    @Config(qualifiers = "w320dp-h260dp")
    public void scrollMovesTheList() {
        ListView list = main.findViewById(R.id.mainlistview);
        int last = list.getLastVisiblePosition();
        assertTrue(last < 5);
        phone.say("command scroll down");
        assertTrue(list.getLastVisiblePosition() > last);
        int first = list.getFirstVisiblePosition();
        assertTrue(first > 0);
        phone.say("command scroll up");
        // Scrolling up moves back by exactly one row.
        assertEquals(first - 1, list.getFirstVisiblePosition());
    }

    @Test
    public void returningFromAccountOrSubscribeAsksForStartupInfoAgain() {
        // Launch made one startup request; opening the Lichess menu and returning does not repeat
        // it.
        assertEquals(1, startupRequests());
        opens(LichessMenuActivity.class, () -> phone.tapRow(R.id.mainlistview, 1));
        assertEquals(1, startupRequests());
        opens(AccountActivity.class, () -> {
            phone.tapRow(R.id.mainlistview, 0);
            // What the account screen changed on the server reaches the app on return.
            String cookie = main.getSharedPreferenceString("verbalchesspref", "cookie");
            // Changes the account's coordinates setting on the server while the account screen is
            // open, keyed by the cookie saved in the app's preferences.
            phone.server.accounts.get(cookie).coordinates = "out";
        });
        assertEquals(2, startupRequests());
        // The repeated startup request copied the new value into the coor preference.
        assertEquals("out", main.getSharedPreferenceString("verbalchesspref", "coor"));
        opens(SubscriberBlurbActivity.class, () -> phone.tapRow(R.id.mainlistview, 3));
        assertEquals(3, startupRequests());
    }

    private int startupRequests() {
        return phone.received("/get160").size();
    }

    /** The action opens the screen first; the user then backs out to the main menu. */
    private void opens(Class<?> screen, Runnable action) {
        // The size before the action indexes the first screen it started, even if that screen
        // starts others.
        int before = phone.passed.size();
        action.run();
        assertTrue("nothing opened", phone.passed.size() > before);
        assertEquals(screen, phone.passed.get(before).getClass());
        phone.settle();
        // Back presses continue until the main menu is on top, closing any screens the opened one
        // started.
        while (phone.top() != main) {
            phone.top().onBackPressed();
            phone.settle();
        }
    }
}
