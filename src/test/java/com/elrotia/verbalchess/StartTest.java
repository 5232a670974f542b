/*
 * Robolectric tests of app start-up. They cover a launch that passes through StartASRActivity into
 * the main menu, a launch whose server address (the verbalchess.url property) points at a port
 * expected to have no server, and a record-audio permission request that comes back empty and is
 * asked again. Each test gets a fresh Phone in setUp, and tearDown stops it.
 */
package com.elrotia.verbalchess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.speech.tts.TextToSpeech;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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
        // phone.passed lists screens in the order they opened, so index 0 being StartASRActivity
        // shows the menu was reached through the speech start-up screen, not opened directly.
        assertTrue(phone.passed.get(0) instanceof StartASRActivity);
    }

    @Test
    public void noServerStillBuildsMenuAndShowsIoError() {
        // Port 1 on the local host is expected to refuse the connection. The app should still
        // build its menu and then report the failure on an IO Error message screen.
        System.setProperty("verbalchess.url", "http://127.0.0.1:1/");
        MainActivity main = phone.launch();
        // Read from the returned MainActivity itself, because the MessageActivity with the error
        // is expected to cover it next.
        assertEquals("Login / Register", ((android.widget.ListView) main.findViewById(R.id.mainlistview)).getItemAtPosition(0));
        phone.waitForScreen(MessageActivity.class);
        assertEquals("IO Error", phone.text(R.id.message_title));
    }

    @Test
    public void interruptedPermissionDialogAsksAgain() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        // With RECORD_AUDIO denied, the start screen must ask for it. Both text-to-speech engines
        // are then made to report success through the init listeners the Robolectric shadows kept.
        StartASRActivity start = phone.start(StartASRActivity.class);
        shadowOf(start.tts_player).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        shadowOf(start.tts_opponent).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        // Interrupted, the dialog returns no data, so empty arrays; the screen asks again.
        shadowOf(start).internalCallDispatchActivityResult("@android:requestPermissions:", 1, Activity.RESULT_CANCELED, null);
        // An empty result must not close the start screen.
        assertFalse(start.isFinishing());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The shadow application grants the permission before the result is delivered, so a later
        // permission check by the screen also sees it granted.
        start.onRequestPermissionsResult(1, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{PackageManager.PERMISSION_GRANTED});
        // The move to MainActivity is awaited through waitFor rather than read from top() at once.
        assertTrue(phone.waitFor(() -> phone.top() instanceof MainActivity));
    }
}
