package com.elrotia.verbalchess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private Phone phone;

    @Before
    public void setUp() throws Exception {
        phone = new Phone();
    }

    @After
    public void tearDown() {
        phone.stop();
    }

    @Test
    public void launchEndsInMainMenuWithStartupInfo() {
        phone.launch();
        assertEquals("Verbal Chess", phone.text(R.id.main_menu_title));
        assertEquals(Arrays.asList("Login / Register", "Play Lichess", "Play Engines", "Subscribe",
                "Support (V1.10.0)", "Show New Information"), phone.rows(R.id.mainlistview));
        assertTrue(phone.passed.get(0) instanceof StartASRActivity);
    }

    @Test
    public void noServerStillBuildsMenuAndShowsIoError() {
        System.setProperty("verbalchess.url", "http://127.0.0.1:1/");
        MainActivity main = phone.launch();
        assertEquals("Login / Register", ((android.widget.ListView) main.findViewById(R.id.mainlistview)).getItemAtPosition(0));
        phone.waitForScreen(MessageActivity.class);
        assertEquals("IO Error", phone.text(R.id.message_title));
    }
}
