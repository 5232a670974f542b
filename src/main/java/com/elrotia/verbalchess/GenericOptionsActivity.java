package com.elrotia.verbalchess;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.Arrays;

import org.vosk.Model;
import org.vosk.Recognizer;
import org.vosk.android.RecognitionListener;
import org.vosk.android.SpeechService;

/**
 * Shows each heading followed by its option row, and lets the user change options by tapping or by
 * voice. Input extras are numbered from 1 ("heading1", "display1", ...). On exit it returns
 * "didchange", plus numbered "current" values if anything changed.
 */
public class GenericOptionsActivity extends HenryActivity implements RecognitionListener {
    private static final int EXPLAIN_ACTIVITY_CODE = 140;
    int item_count; // total items inflated into the list
    item_info_for_list[] items; // all the data shown in the list
    private ListView listView;
    public final int GENERIC_LIST_ACTIVITY_CODE = 100;
    Boolean something_changed = false;
    public static final int TYPE_LIST = 0;
    public static final int TYPE_HEADING = 1;
    public static final int TYPE_HEADING_RED = 2;

    @Override

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_generic_options);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); // don't sleep the screen on us
        setup_list(getIntent());
        setup_recognizer();
     }

    /**
     * Adds each distinct space-separated word of the headings to word_array after the fixed
     * command words, then joins them all into word_list. Every heading string must be non-null,
     * and the total must fit in word_array.
     */
    private void build_word_list(String heading_strings[],int heading_count) {
        int h_index,s_index,w_index;
        String heading_words[];

        for (h_index=0;h_index<heading_count;++h_index) {
            heading_words = heading_strings[h_index].split(" ");
            for (w_index=0;w_index<heading_words.length;++w_index) {
                int found = 0;
                for (s_index=0;s_index<word_count;s_index++) {
                    if (heading_words[w_index].equals(word_array[s_index])) {
                        found = 1;
                        break;
                    }
                }
                if (found==0) { // not in list yet, add it
                    word_array[word_count++] = heading_words[w_index];
                }
            }
        }
        // One space-separated string, used below as a single phrase in the recognizer grammar.
        word_list = mylib.implode_string_array_with_count(" ",word_count,word_array);
    }

    /// class for holding the data we display in the list
    public class CustomAdapter extends ArrayAdapter {
        private item_info_for_list[] objects;
        /**
         * Must return 0, 1 or 2, because getViewTypeCount reports three types and ListView only
         * accepts types below that count.
         */
        public int getItemViewType(int position) {
            return objects[position].entry_type;
        }

        public CustomAdapter(Context context, int textViewResourceId, item_info_for_list[] objects) {
            super(context, textViewResourceId, objects);
            this.objects = objects;
        }

        @Override
        public int getViewTypeCount() {
            // Must equal the number of TYPE_ constants, or recycled rows can come back with the
            // wrong layout.
            return 3;
        }

        public View getView(int position, View old_view, ViewGroup parent) {
            item_info_for_list this_item = objects[position];
            View v = null;
            ViewHolder holder;
            int view_type = getItemViewType(position);

            // ListView only hands back an old view of the same view type, so the holder's text
            // view matches this row's layout.
            if (old_view == null) { // need new view?

                holder = new ViewHolder(position);
                switch (view_type) {
                    case TYPE_LIST:
                        v = LayoutInflater.from(getContext()).inflate(R.layout.generic_element_text, null);
                        break;
                    case TYPE_HEADING:
                        v = LayoutInflater.from(getContext()).inflate(R.layout.generic_element_heading, null);
                        break;
                    case TYPE_HEADING_RED:
                        v = LayoutInflater.from(getContext()).inflate(R.layout.generic_element_heading_red, null);
                        break;
                    default:
                        break;
                }
                // All three row layouts must contain generic_text.
                holder.text_view = v.findViewById(R.id.generic_text); // always need the text view
                v.setTag(holder);
            } else { // view exists, just reuse it
                v = old_view;
                holder = (ViewHolder) old_view.getTag();
            }
            // A recycled holder still carries the position of the row it last showed.
            holder.position = position;
            switch (view_type) {
                case TYPE_LIST:
                   holder.text_view.setText(expand_server_string(this_item.display_string));
                   break;
                case TYPE_HEADING:
                case TYPE_HEADING_RED:
                    holder.text_view.setText(this_item.heading);
                    break;
            }

            return (v);
        }
    }

    /// holds the views of one row in the list
    public class ViewHolder {
        TextView      text_view;
        int           position;

        public ViewHolder(int position) {
            this.position = position;
        }
    }

    /// class to hold the all the item info associated with an entry
    public class item_info_for_list {
        int entry_type; // see above for type def
        String heading; // text of the heading, for header types
        String display_string; // text to display in the view
        String [] displays; // text to display in the pop up
        String [] values; // value for each display entry
        int current_selected_index; // real selection
        String [] display_words; // for speech recognition matching
        String current; // always has the real value

        /// no heading constructor
        public  item_info_for_list() {
        }

        ///heading constructor
        public item_info_for_list(String line) {
            heading = line;
            // A leading "*" picks the red heading style; the "*" stays in the shown text. An empty
            // line throws here, so headings must be non-empty.
            entry_type = line.substring(0,1).equals("*") ? TYPE_HEADING_RED : TYPE_HEADING;
        }

        ///list constructor
        public item_info_for_list(String [] in_displays,String [] in_values,String value,String [] in_display_words) {
            displays = in_displays;
            values = in_values;
            display_words = in_display_words;
            current = value;
            entry_type = TYPE_LIST;
            Boolean found = false;
            // displays and values are parallel arrays; both need at least one entry for the
            // fallback below.
            for (int i = 0; i < values.length; ++i) {
                if (current.equals(values[i])) {
                    display_string = displays[i]; // get right display value
                    current_selected_index = i;
                    found = true;
                    break;
                }
            }
            if (!found) { // if value not found, fall back to the first entry
                display_string = displays[0]; // get nice display value
                current = values[0];   // set to first value
                current_selected_index = 0;
            }
        }
        ///save one item

        public void save_one_item(Bundle bundle,int i) {
            // Keys carry the item index, so items can share one bundle. restore_one_item must read
            // the same keys, including the separate "headingred" key.
            bundle.putInt("item"+i+"entry_type",entry_type);
            switch(entry_type) {
                case TYPE_LIST:
                    bundle.putStringArray("item"+i+"displays",displays);
                    bundle.putStringArray("item"+i+"display_words",display_words);
                    bundle.putStringArray("item"+i+"values",values);
                    bundle.putString("item"+i+"current",current);
                    bundle.putString("item"+i+"display_string",display_string);
                    bundle.putInt("item"+i+"current_selected",current_selected_index);
                    break;
                case TYPE_HEADING_RED:
                    bundle.putString("item"+i+"headingred",heading);
                    break;
                case TYPE_HEADING:
                    bundle.putString("item"+i+"heading",heading);
                    break;
            }
        }

        /// restore one item

        public void restore_one_item(Bundle bundle,int i) {
            entry_type = bundle.getInt("item"+i+"entry_type");
            switch(entry_type) {
                case TYPE_LIST:
                    displays = bundle.getStringArray("item"+i+"displays");
                    display_words = bundle.getStringArray("item"+i+"display_words");
                    values = bundle.getStringArray("item"+i+"values");
                    current  = bundle.getString("item"+i+"current");
                    display_string = bundle.getString("item"+i+"display_string");
                    current_selected_index  = bundle.getInt("item"+i+"current_selected");
                    break;
                case TYPE_HEADING_RED:
                    heading = bundle.getString("item"+i+"headingred");
                    break;
                case TYPE_HEADING:
                    heading = bundle.getString("item"+i+"heading");
                    break;
            }
        }
    }

    String title; // title at top of the display
    String heading_words_array[];
    int heading_word_match_count[];
    int heading_rows[]; // the row after each heading, its option row if it has one
    int heading_count;
    String word_array[];
    private String word_list;
    int word_count;

    /// function to set up the list
    private void setup_list(Intent intent) {
        int pointer; // Pointer into the items array
        int num_headings;

        // fetch and display the title
        title = intent.getStringExtra("title");
        TextView tw = findById(R.id.generic_title);
        tw.setText(title);

        num_headings = intent.getIntExtra("count", 0);
        heading_words_array = new String[num_headings];
        heading_word_match_count = new int[num_headings];
        heading_rows = new int[num_headings];
        heading_count = num_headings;
        // Capacity is an average of twenty words per heading, shared with the six command words.
        // With 3 headings there are 60 slots, so 54 are left for heading words.
        word_array = new String[num_headings*20]; // up to twenty words from each heading
        word_count = 0;
        // Command words go in first so the recognizer can always hear them, whatever the headings
        // say.
        word_array[word_count++] = "command";
        word_array[word_count++] = "explain";
        word_array[word_count++] = "done";
        word_array[word_count++] = "scroll";
        word_array[word_count++] = "up";
        word_array[word_count++] = "down";

        // how many entries
        item_count = intent.getIntExtra("lines", 0);
        // Default layout is one heading row plus one option row per entry. With 4 entries that
        // gives 8 rows.
        if (item_count==0) { // no line count given, assume a heading and a list per entry
            item_count = num_headings*2;
        }
        items = new item_info_for_list[item_count];
        pointer = 0;

        // put all the heading lines in to set up the basic data display structure
        for (int i = 1; i <= num_headings; ++i) {
            String key = "heading"+i;
            String heading_line = intent.getStringExtra(key);
            key = "headword"+i;
            String headword_line = intent.getStringExtra(key);
            key = "display"+i;
            String [] displaysi = intent.getStringArrayExtra(key);
            key = "value"+i;
            String [] valuei = intent.getStringArrayExtra(key);
            key = "word"+i;
            String [] display_wordsi = intent.getStringArrayExtra(key);
            key = "current"+i;
            String current = intent.getStringExtra(key);
            heading_words_array[i-1] = headword_line;
            items[pointer++] = new item_info_for_list(heading_line);
            heading_rows[i-1] = pointer;
            // A heading without a "current" extra gets no option row, and later rows move up by
            // one.
            if (current != null) {
                items[pointer++] = new item_info_for_list(displaysi, valuei, current, display_wordsi);
            }
        }

        // Headings without an option row leave the list shorter than the count or lines gave.
        item_count = pointer;
        items = Arrays.copyOf(items, item_count);
        build_word_list(heading_words_array,heading_count);
        // set up the view for the scrolling list of command/values
        listView = findViewById(R.id.generic_options_view);
        // The adapter keeps this same array, so edits to items show after invalidateViews.
        CustomAdapter adapter = new CustomAdapter(this, R.id.generic_text, items);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

    }

  private void process_item_click(int position) {
      item_info_for_list this_item = items[position];
      int entry_type = this_item.entry_type;

      if (entry_type != TYPE_LIST) { // ignore clicks on non list items
          return;
      }
      // The list screen needs the audio; onActivityResult starts the recognizer again.
      shutdown_recognizer(); // this releases the audio, so someone else can use it temporarily
      // launch the list activity
      Intent intent = new Intent(this, GenericListActivity.class);
      // Relies on an option row always coming right after its heading.
      intent.putExtra("title",items[position-1].heading); // include heading for more info
      intent.putExtra("display",items[position].displays);
      intent.putExtra("value",items[position].values);
      intent.putExtra("display_words",items[position].display_words);
      intent.putExtra("current",items[position].current);
      intent.putExtra("current_index",items[position].current_selected_index);
      // The row position is carried in the request code: row 3 is sent as 103, and
      // onActivityResult subtracts 100.
      startActivityForResult(intent, GENERIC_LIST_ACTIVITY_CODE+position);
  }

    /// handle clicks from the list
    @Override
    public void onItemClick(ListView l, int position) {
        process_item_click(position);
    }

    /// return from the list input
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Every request code reaches the default branch. Only a result with "didchange" true
        // changes the row at requestCode minus 100.
        int listcode = requestCode - GENERIC_LIST_ACTIVITY_CODE;
        // The recognizer was shut down before any screen was launched, so it is rebuilt on every
        // return.
        setup_recognizer();
        switch(requestCode) {
            default: // sub list
                Boolean changed = intent.getBooleanExtra("didchange", false);
                if (changed==false) { break; }
                something_changed = true;
                // selected indexes both values and displays of that row.
                int selected = intent.getIntExtra("selected",0);
                items[listcode].current =items[listcode].values[selected];
                items[listcode].current_selected_index =selected;
                items[listcode].display_string =items[listcode].displays[selected];
                listView.invalidateViews();
                break;
        }
    }


    /// click the done button, send back changed flag and all the bundles with the answers in them
    public void generic_options_done_click(View view) {
        int i,line;
        shutdown_recognizer(); // this releases the audio, so someone else can use it temporarily
        Intent intent = new Intent();
        intent.putExtra("didchange",something_changed);
        /// send back the all the new current values if any of them have changed
        if (something_changed) {
           // Output numbers start at 1. A red heading uses a number and sends an empty string; a
           // plain heading uses none. Red, option, heading, option gives current1 "", current2 and
           // current3.
           for (line=1,i=0;i<item_count;++i) {
               if (items[i].entry_type==TYPE_HEADING_RED) {
                   intent.putExtra("current"+(line++),"");
                   continue;
               }
               if (items[i].entry_type!=TYPE_LIST) {
                   continue;
               }
               intent.putExtra("current" + (line++), items[i].current);
           }
        }
        setResult(RESULT_OK,intent);
        finish();
    }

    /// allow the back button
    @Override
    public void onBackPressed() {
        // Back sends the same result as Done, so changes are not lost.
        generic_options_done_click(null);
    }

    /// process the speech we hear
    private void process_speech(String msg) {
        int pos;
        String spoken_words[];
        int highweight,highline;
        ListView lv = findById(R.id.generic_options_view);

        // Scores start from zero for each utterance.
        for (pos=0;pos<heading_count;++pos) {
            heading_word_match_count[pos]=0;
        }
        spoken_words = msg.split(" ");
        // command_pos holds the index of the latest "command". Words before any "command" are ignored.
        int command_pos=-1;
        for (pos=0;pos<spoken_words.length;pos++) {
            if (spoken_words[pos].equals("command")) {
                command_pos = pos;
            } else if (command_pos!=-1) { // have command word
                switch(command_pos) { // what we are doing
                    default: // new command state, this is the command word
                        // Only the word right after "command" can be a keyword. Other words count
                        // toward heading matches.
                        if (pos==command_pos+1) {
                            if (spoken_words[pos].equals("explain")) {
                                display_message("Options", "Say 'command' and the text in the particular option heading line.\n\nThat will bring up a screen with the option choices\n\nIf the options don't fit on the screen, 'command scroll up' and 'command scroll down' will scroll the list.",EXPLAIN_ACTIVITY_CODE);
                                return;
                            }
                            if (spoken_words[pos].equals("done")) {
                                generic_options_done_click(null);
                                return;
                            }
                            if (spoken_words[pos].equals("scroll")) { // scroll the list
                                int first = lv.getFirstVisiblePosition();
                                int last = lv.getLastVisiblePosition();
                                // "scroll" as the last word does nothing.
                                if (pos+1 >= spoken_words.length) return;
                                if (spoken_words[pos+1].equals("up")) {
                                    // Moves back about one screen: first 10 and last 16 give 4,
                                    // and values below zero become 0.
                                    int top_pos = first - (last - first);
                                    if (top_pos<0) { top_pos = 0; }
                                    lv.setSelection(top_pos);
                                } else if (spoken_words[pos+1].equals("down")) {
                                    lv.setSelection(last);
                                }
                                return;
                            }
                        }
                        // scan all the words
                        for (int i=0;i<heading_count;++i) { // for every heading
                            String heading_words[] = heading_words_array[i].split(" ");
                            for (int n=0;n<heading_words.length;n++) {
                                if (heading_words[n].equals(spoken_words[pos])) {
                                    heading_word_match_count[i]++; // count word hit
                                    break;
                                }
                            }
                        }
                        break;
                }
            }
        }
        // Look for highest scoring heading/items
        highweight = 0;
        highline = -1;
        for (pos=0;pos<heading_count;++pos) {
            if (heading_word_match_count[pos]> highweight) {
                highweight = heading_word_match_count[pos];
                highline = pos;
            }
        }
        // The row after the heading; a heading without an option row opens nothing.
        if (highline>=0 && heading_rows[highline]<item_count) {
            process_item_click(heading_rows[highline]);
        }
    }

    /// display message to user
    public void display_message(String title,String message,int code) {
        // The message screen needs the audio, so the recognizer is released first; it restarts
        // when the message returns.
        shutdown_recognizer(); // needed for message to work at all
        Intent intent = new Intent(this,MessageActivity.class);
        intent.putExtra("title",title);
        intent.putExtra("message",message);
        startActivityForResult(intent,code);
    }

    public Model model;
    public SpeechService speechService = null;
    private boolean is_listening = false;

    // set up the voice recognizer
    public void setup_recognizer() {
        model = myasrlib.getModel();
        // Without a model no speech service exists, and shutdown_recognizer does nothing.
        if (model==null) return;
        try {
            // The grammar is a JSON array holding word_list as one phrase plus "[unk]". The word
            // list must contain no double quotes. The 16 kHz rate is used for both the recognizer
            // and the service.
            Recognizer rec = new Recognizer(model,  16000.0f, "[\""+word_list+"\", \"[unk]\"]");
            speechService = new SpeechService(rec, 16000.0f);
            speechService.startListening(this);
            is_listening = true;
        } catch (IOException e) {
            is_listening = false;
            setErrorState(e.getMessage());
        }
    }

   // shutdown the speech service
    public void shutdown_recognizer() {
       // Only the first call does anything, until a new service is set up.
       if (speechService!=null) {
            speechService.cancel();
            speechService.shutdown();
            speechService = null;
            is_listening = false;
       }
    }

    @Override
     public void onDestroy() {
        super.onDestroy();
        if (speechService != null) {
            speechService.cancel();
            speechService.shutdown();
            speechService = null;
            is_listening = false;
        }
    }

    @Override
      public void onPartialResult(String hypothesis) {
    }

    // get result
    @Override
    public void onResult(String hypothesis) {
        JsonElement r;
        JsonObject obj;
        JsonElement text;

        // The recognizer result is a JSON object whose "text" field holds the recognized words.
        r = new JsonParser().parse(hypothesis);
        if (r==null) return;
        obj = r.getAsJsonObject();
        if (obj==null) return;
        if (obj.has("text")) {
           text = obj.get("text");
           final String text_string = text.getAsString();
           // process_speech changes views, so it runs on the UI thread.
           runOnUiThread(new Runnable() {
                public void run() {
                    process_speech(text_string);
                }
            });
        }
    }

    @Override
    public void onFinalResult(String hypothesis) {
    }

    @Override
    public void onError(Exception e) {
        setErrorState(e.getMessage());
    }

    @Override
    public void onTimeout() {
        // The service is shut down and dropped; the next setup_recognizer call creates a new one.
        if (speechService != null) {
            speechService.cancel();
            speechService.shutdown();
        }
        speechService = null;
        is_listening = false;
    }

    private void setErrorState(String message) {
        toast(message);
    }
}
