/*
 * Shows a single-choice list of options passed in the starting Intent and returns the chosen
 * position, picked by tap or by speaking words from an option. onCreate reads the extras and fills
 * the list, which also builds the recognizer vocabulary from six fixed command words plus each
 * distinct word of display_words; only then does it start the recognizer. Spoken words are matched
 * against display_words, whose entries line up with the rows shown. Leaving through 'command
 * done', back or generic_list_done returns RESULT_OK with the selected position and whether it
 * differs from the starting one.
 */
package com.elrotia.verbalchess;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;

import org.vosk.Model;
import org.vosk.Recognizer;
import org.vosk.android.RecognitionListener;
import org.vosk.android.SpeechService;

public class GenericListActivity extends HenryActivity implements RecognitionListener {
    // members

	int original_index;
	/**
	 * The currently checked row, returned as 'selected'.
	 */
	int current_index;
	String[] displays;
	String[] values;
	String title;
	/**
	 * The count of display_words entries, which also sizes display_word_match_count.
	 */
	int display_string_count;
	/**
	 * The recognizer vocabulary; only the first word_count entries are filled.
	 */
	String[] word_array;
	int word_count;
	String[] display_words;
	/**
	 * Per-row score for the current utterance, indexed like display_words.
	 */
	int[] display_word_match_count;

	public Model model;
	public SpeechService speechService = null;//needed for Vosk interface
	private boolean is_listening = false;
	private String word_list;
	private static final int EXPLAIN_ACTIVITY_CODE = 140;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_generic_list);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		Intent intent = getIntent();
		load_values(intent);
		setup_list();
	    // This has to come after setup_list, which builds word_list through build_word_list; the
	    // recognizer grammar is made from word_list.
	    setup_recognizer();//interface to convert voice commands into button presses
	}
	private void build_word_list(String[] display_words) {
		int i,i2,i3;
		int found_flag;

		display_string_count = display_words.length;
		display_word_match_count = new int[display_string_count];

		// Holds the six fixed words and every word of the display strings.
		word_array = new String[6 + String.join(" ", display_words).split(" ").length];
		word_count = 0;
		word_count++; word_array[word_count-1] = "command";
		word_count++; word_array[word_count-1] = "explain";
		word_count++; word_array[word_count-1] = "done";
		word_count++; word_array[word_count-1] = "scroll";
		word_count++; word_array[word_count-1] = "up";
		word_count++; word_array[word_count-1] = "down";
		for(i = 0;i < display_string_count;i++)
		{
			String display_string = display_words[i];
			String[] display_string_array = display_string.split(" ");
			for(i2 = 0;i2 < display_string_array.length;i2++)
			{
				found_flag = 0;
				// Each word is stored only once, even if it matches one of the fixed command
				// words.
				for(i3 = 0;i3 < word_count;i3++)
				{
					if(display_string_array[i2].equals(word_array[i3]))
					{
						found_flag = 1;
						break;
					}
				}
				if(found_flag == 0)
				{
					word_array[word_count++] = display_string_array[i2];
				}
			}
		}
		// A single space-separated string, which setup_recognizer puts into the grammar as one
		// phrase.
		word_list = mylib.implode_string_array_with_count(" ",word_count,word_array);
	}
    ////////////////////////////////////////////////////////////////////////////
	//////////  Display List Code
	////////////////////////////////////////////////////////////////////////////
	private void load_values(Intent intent)
	{
		int i;
		title = intent.getStringExtra("title");
		displays = intent.getStringArrayExtra("display");
		values   = intent.getStringArrayExtra("value");
		// Defaults to row 0 when the extra is absent.
		original_index = intent.getIntExtra("current_index",0);
		display_words = intent.getStringArrayExtra("display_words");
		current_index = original_index;
		for(i = 0;i < displays.length;i++)
		{
			displays[i] = expand_server_string(displays[i]);
		}
	}
	private void setup_list()
	{
		TextView title_textview = findById(R.id.generic_list_title);
		title_textview.setText(title);
		ListView listView = findById(R.id.generic_list_view);
		ArrayAdapter<String> arrayAdapter =
				new ArrayAdapter<String>(this,R.layout.generic_list_radiobutton, displays);
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		listView.setAdapter(arrayAdapter);
		// Checks the starting row and scrolls so the row above it is at the top; starting at index
		// 4 shows row 3 first, so the choice has one row of context.
		listView.setItemChecked(current_index,true);
		if(current_index != 0)
			listView.setSelection(current_index - 1);
		else
			listView.setSelection(0);

		listView.setOnItemClickListener(this);
		build_word_list(display_words);//vocabulary for the speech recognizer
	}
	//////////////////////////////////////////////////////////////////////////
	/////////////////////////   Speech Recognition Code //////////////////////
	//////////////////////////////////////////////////////////////////////////
	private void process_speech(String command)
	{
		// Only words after a 'command' count. Right after it, done, explain or scroll act at once;
		// any other word adds one to each row whose entry contains it. Scores build up across the
		// utterance, even past a later 'command'. For rows 'red pawn' and 'red king', 'command red
		// king' scores 1 and 2, so row 1 is checked.
		int i,i2,i3;
		ListView list_view = findById(R.id.generic_list_view);
		for(i = 0;i < display_string_count;i++)
		{
			// Scores start from zero for each utterance.
			display_word_match_count[i] = 0;
		}
		String[] spoken_words = command.split(" ");
		int max_matches = 0;
		int max_match_index = -1;
		int command_found_flag = -1;
		for(i = 0;i < spoken_words.length;i++)
		{
			if(spoken_words[i].equals("command"))
			{
				command_found_flag = i;
				continue;
			}
			if(command_found_flag == -1)
				continue;

			if((i == command_found_flag + 1) &&
			   (spoken_words[i].equals("done"))) {
				generic_list_done(null);
				return;
			}
			if((i == command_found_flag + 1) &&
					spoken_words[i].equals("explain")) {
				String message = "Say 'command' and the text in the particular option item line.\n\n"+
						"That item will then be selected.\n\n"+
						"If the options don't fit on the screen, 'command scroll up' and 'command scroll down' will scroll the list.";
				display_message("Item Choices",message,EXPLAIN_ACTIVITY_CODE);
				return;
			}
			if((i == command_found_flag + 1) &&
					spoken_words[i].equals("scroll")) {
				int first_shown_index = list_view.getFirstVisiblePosition();
				int last_shown_index = list_view.getLastVisiblePosition();
				// One screen's worth of rows, used as the step when scrolling up.
				int delta_item_count = last_shown_index - first_shown_index;
				if(i+1 < spoken_words.length) {
					if (spoken_words[i + 1].equals("up")) {
						// Moves up by one screen, clamped at 0: with rows 10 to 16 shown, row 4
						// becomes the top.
						int first_new_index = first_shown_index - delta_item_count;
						if(first_new_index < 0)
							first_new_index = 0;
						list_view.setSelection(first_new_index);
						return;
					} else if (spoken_words[i + 1].equals("down")) {
						// The last visible row becomes the new top.
						list_view.setSelection(last_shown_index);
						return;
					}
				}
				// 'command scroll' with no up or down word does nothing, and no row is chosen
				// either.
				return;
			}
			//each spoken word counts once for every item containing it; counts add up over all spoken words
			for(i2 = 0;i2 < display_string_count;i2++)
			{
				String display_string = display_words[i2];
				String[] display_string_array = display_string.split(" ");
				for(i3 = 0;i3 < display_string_array.length;i3++) {
					if(!display_string_array[i3].equals(spoken_words[i])) {
						continue;
					}
					display_word_match_count[i2]++;
					// Stops at the first match, so a word repeated within one row adds only one to
					// it.
					break;
				}
			}

		}
		max_matches = 0;
		max_match_index = -1;
		for(i2 = 0;i2 < display_string_count;i2++)
		{
			// The comparison is strict, so ties keep the earlier row, and with no matches at all
			// the selection does not change.
			if(display_word_match_count[i2] > max_matches)
			{
				max_matches = display_word_match_count[i2];
				max_match_index = i2;
			}
		}
		if(max_match_index >= 0) {
			current_index = max_match_index;
			list_view.setItemChecked(current_index,true);
		}
		return;
	}
	public void generic_list_done(View button)
	{
		shutdown_recognizer();//no ASR to subactivity
		Intent intent_back = new Intent();
		// Tells the caller whether the choice moved away from the starting row.
		intent_back.putExtra("didchange",original_index != current_index);
		intent_back.putExtra("selected",current_index);
		setResult(RESULT_OK,intent_back);
		finish();
	}
	@Override
	public void onItemClick(ListView l, int index)
	{
		// A tap changes only the stored selection; it is returned when the screen closes.
		current_index = index;
	}
	@Override
	public void onBackPressed() {
		// Back returns the current selection with RESULT_OK rather than cancelling.
		generic_list_done(null);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		setup_recognizer();//recognizer was shut down before the message screen, so recreate it
	}

	public void display_message(String window_title, String window_message,int activity_code)
	{
		shutdown_recognizer();//no speech to subactivity
		Intent intent = new Intent(this, MessageActivity.class);
		intent.putExtra("title",window_title);
		intent.putExtra("message",window_message);
		startActivityForResult(intent,activity_code);
	}
	//////////////////////////////////////////////////////////////////////////
	/////////////////////////   Speech Recognizer Setup //////////////////////
	//////////////////////////////////////////////////////////////////////////
	public void setup_recognizer() {
		model = myasrlib.getModel();
		if(model == null)
			return;
		try {
			// The grammar is the vocabulary string plus "[unk]", at 16 kHz; if no model is loaded,
			// voice control stays off.
			Recognizer rec = new Recognizer(model, 16000.0f, "[\"" + word_list + "\", \"[unk]\"]");
			speechService = new SpeechService(rec, 16000.0f);
			speechService.startListening(this);
			is_listening = true;
		} catch (IOException e) {
			is_listening = false;
			setErrorState(e.getMessage());
		}
	}
	public void shutdown_recognizer() {
		if (speechService != null) {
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
	// Speech service gone
	@Override
	public void onError(Exception e) {
		setErrorState(e.getMessage());
	}
	// Speech service gone
	@Override
	public void onTimeout() {
		if (speechService != null) {
			speechService.cancel();
			speechService.shutdown();
		}
		// Cleared even when the service was already null; voice input stays off until
		// setup_recognizer runs again.
		speechService = null;
		is_listening = false;
	}

	private void setErrorState(String message) {
		toast(message);
	}
	@Override
	public void onResult(String hypothesis)
	{
		// Vosk results are JSON with a text field.
		JsonParser jParser = new JsonParser();
		JsonElement jElement = jParser.parse(hypothesis);
		if(jElement == null)
			return;
		JsonObject jobject = jElement.getAsJsonObject();
		if(jobject == null)
			return;
		if(!jobject.has("text"))
			return;
		// Unlike the friend list, empty text is passed on too; with no 'command' in it,
		// process_speech changes nothing.
		final String text_string = jobject.get("text").getAsString();
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						GenericListActivity.this.process_speech(text_string);
					}
				});
	}
	@Override
	public void onFinalResult(String hypothesis) {
	}

	@Override
	public void onPartialResult(String hypothesis) {
	}
}
