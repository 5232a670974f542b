/*
 * Static helpers shared across screens: setters that resize buttons, text views, lists, edit
 * fields, rating bars, check boxes and linear layouts; a lookup that turns an emoji code into a
 * display string; and functions that join strings or ints with a separator. All resize helpers
 * except the linear-layout one edit the view's existing layout params in place and reapply them,
 * so the view must already have layout params. Only static members are defined; the class extends
 * SimpleActivity but adds no instance behaviour.
 */
package com.elrotia.verbalchess;

import android.os.Build;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import stanford.androidlib.SimpleActivity;

public class mylib extends SimpleActivity {
    public static final int ION_TIMEOUT = 30000;


    public static final int BUTTON_TEXTSIZE = 20;
    private static final float FRACTION_TEXTSIZE = 0.5f;

    //Message Display emoji types
    public static final int EMOJI_SUCCESS = 1;
    public static final int EMOJI_GOOD_MOVE = 2;
    public static final int EMOJI_WRONG_MOVE = 3;
    public static final int EMOJI_STOPWATCH = 4;

    //My global utility functions and drop-in replacements for Android functions I wish did more
    public static void set_button_width_height(Button button, int width, int height) {
        // Unlike the other setters, this one also forces the button text to BUTTON_TEXTSIZE, which
        // is 20 in the default sp unit.
        ViewGroup.LayoutParams lptemp = button.getLayoutParams();
        lptemp.width = width;
        lptemp.height = height;
        button.setLayoutParams(lptemp);
        button.setTextSize(BUTTON_TEXTSIZE);
    }

    public static void set_textview_width_height_textsize(TextView tv, int width, int height, float textsize) {
        ViewGroup.LayoutParams lptemp = tv.getLayoutParams();
        lptemp.width = width;
        lptemp.height = height;
        tv.setLayoutParams(lptemp);
        // The requested size is scaled by 0.8, so asking for 20 yields 16.
        tv.setTextSize(textsize * 0.8f);
    }

    public static void set_textview_width_height(TextView tv, int width, int height) {
        ViewGroup.LayoutParams lptemp = tv.getLayoutParams();
        lptemp.width = width;
        lptemp.height = height;
        tv.setLayoutParams(lptemp);
    }

    public static void set_list_width_height(ListView list, int width, int height) {
        ViewGroup.LayoutParams lptemp = list.getLayoutParams();
        lptemp.width = width;
        lptemp.height = height;
        list.setLayoutParams(lptemp);
    }

    public static void set_edit_width_height(EditText et, int width, int height) {
        ViewGroup.LayoutParams lptemp = et.getLayoutParams();
        lptemp.width = width;
        lptemp.height = height;
        et.setLayoutParams(lptemp);
    }

    public static void set_ratingbar_width_height(RatingBar rb, int width, int height) {
        ViewGroup.LayoutParams lptemp = rb.getLayoutParams();
        lptemp.width = width;
        lptemp.height = height;
        rb.setLayoutParams(lptemp);
    }

    public static void set_checkbox_width_height(CheckBox cb, int width, int height) {
        ViewGroup.LayoutParams lptemp = cb.getLayoutParams();
        lptemp.width = width;
        lptemp.height = height;
        cb.setLayoutParams(lptemp);
    }

    public static void set_linear_layout_width_height(LinearLayout ll, int width, int height) {
        // Builds fresh LinearLayout params instead of editing the old ones. Any earlier margins or
        // weight reset to defaults, and the view need not have params yet.
        ll.setLayoutParams(new LinearLayout.LayoutParams(width, height));
    }

    public static String get_emoji(int emoji_code) {
        // Emoji glyphs are used only on API 21 and up. Older systems get plain-text equivalents,
        // and the stopwatch becomes an empty string.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (emoji_code == EMOJI_SUCCESS) {
                // Character.toChars handles code points above 0xFFFF, turning this one into a
                // surrogate pair of two chars.
                String myEmoji = new String(Character.toChars(0x1F601));
                return "!! " + myEmoji + myEmoji + " !!";
            }
            else if (emoji_code == EMOJI_GOOD_MOVE) {
                return new String(Character.toChars(0x1F600));
            }
            else if (emoji_code == EMOJI_WRONG_MOVE) {
                return new String(Character.toChars(0x2639));
            }
            else if (emoji_code == EMOJI_STOPWATCH) {
                return new String(Character.toChars(0x23F1)) + " ";
            }
        }
        else {
            // emoji is not available, display text instead
            if (emoji_code == EMOJI_SUCCESS) {
                return "!! SUCCESS !!";
            }
            else if (emoji_code == EMOJI_GOOD_MOVE) {
                return "Good Move!";
            }
            else if (emoji_code == EMOJI_WRONG_MOVE) {
                return "Wrong Move";
            }
            else if (emoji_code == EMOJI_STOPWATCH) {
                return "";
            }
        }
        // Reached for any unknown code on either API branch.
        return "Bad Emoji Type Code";
    }


    /**
     * Joins the strings, skipping any element before the last that is empty or only spaces, and
     * trims the last. Example: (", ", "a", " ", "b ") appends "a, ", skips " ", then adds "b" to
     * give "a, b".
     */
    public static String implode(String separator, String... data) {
        StringBuilder sb = new StringBuilder();
        int i = 0;
        if (data.length == 0) {
            return "";
        }
        if (data.length == 1) {
            // A lone element is returned as is, without the trim that the last element gets below.
            return data[0];
        }
        while (i < data.length - 1) {
            if (! data[i].matches(" *")) {
                sb.append(data[i]);
                sb.append(separator);
            }
            i++;
        }
        sb.append(data[data.length - 1].trim());

        return sb.toString();
    }

    /**
     * Joins only the first count elements, and count must not exceed data.length or the indexing
     * throws. Example: (",", 2, "a", "b", "c") gives "a,b".
     */
    public static String implode_string_array_with_count(String separator, int count, String... data) {
        StringBuilder sb = new StringBuilder();
        int i = 0;
        if (count == 0) {
            return "";
        }
        if (count == 1) {
            return data[0];
        }
        while (i < count - 1) {
            sb.append(data[i]);
            sb.append(separator);
            i++;
        }
        sb.append(data[count - 1]);

        return sb.toString();

    }

    /**
     * Needs at least one element, since an empty array reaches in_ints[-1] and throws. Example:
     * ("-", {1, 2, 3}) gives "1-2-3".
     */
    public static String implode_int_array(String separator, int in_ints[]) {

        StringBuilder sb = new StringBuilder();
        int i = 0;

        while (i < in_ints.length - 1) {
            sb.append(Integer.toString(in_ints[i]));
            sb.append(separator);
            i++;
        }
        sb.append(Integer.toString(in_ints[in_ints.length - 1]));

        return sb.toString();

    }
}
