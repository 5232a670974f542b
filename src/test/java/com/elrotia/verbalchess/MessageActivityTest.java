package com.elrotia.verbalchess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MessageActivityTest {
    @Test
    public void showsTitleAndMessageAndOkayReturnsOk() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MessageActivity.class)
                .putExtra("title", "IO Error").putExtra("message", "No answer");
        MessageActivity activity = Robolectric.buildActivity(MessageActivity.class, intent).setup().get();
        assertEquals("IO Error", ((TextView) activity.findViewById(R.id.message_title)).getText().toString());
        assertEquals("No answer", ((TextView) activity.findViewById(R.id.message_text)).getText().toString());
        activity.okay_click(null);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("okay", shadowOf(activity).getResultIntent().getStringExtra("clicked"));
    }
}
