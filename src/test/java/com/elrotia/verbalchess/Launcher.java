package com.elrotia.verbalchess;

import android.app.Activity;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: runs the app as a phone would, against the stand-in server, and prints each screen
 * it passed through with the texts that it shows. Not part of the test suite; the README names
 * the command that runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    @Test
    public void launch() throws Exception {
        Phone phone = new Phone();
        try {
            phone.launch();
            for (Activity screen : phone.passed) {
                System.out.println("== " + screen.getClass().getSimpleName());
                if (screen instanceof StartASRActivity) {
                    System.out.println(((TextView) screen.findViewById(R.id.verbal_text)).getText());
                } else if (screen instanceof MainActivity) {
                    System.out.println(((TextView) screen.findViewById(R.id.main_menu_title)).getText());
                    for (String row : phone.rows(R.id.mainlistview)) System.out.println("  " + row);
                }
            }
        } finally {
            phone.stop();
        }
    }
}
