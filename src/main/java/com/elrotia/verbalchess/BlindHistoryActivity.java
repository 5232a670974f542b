/*
 * Shows the player's blindfold game history, fetched from a server, and lets them open a game for
 * review by tapping a row or by voice command. onCreate starts a speech recognizer with a
 * restricted grammar and then posts the history request. The callback splits tab-separated server
 * columns into parallel arrays that the list adapter reads by row position. The recognizer is shut
 * down before each child activity starts and rebuilt in onActivityResult. Recognized phrases
 * arrive from the speech service and are handed to the UI thread to be parsed as commands.
 */
package com.elrotia.verbalchess;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;

import java.io.IOException;

import org.vosk.Model;
import org.vosk.Recognizer;
import org.vosk.android.RecognitionListener;
import org.vosk.android.SpeechService;

public class BlindHistoryActivity extends HenryActivity implements RecognitionListener {

	/**
	 * Number of games the adapter reports; it comes from the server and is capped at 99 once the
	 * columns are parsed.
	 */
	int game_count = 0;
	/**
	 * Parallel arrays filled from one tab-separated server field each, so index n in every array
	 * describes the same game.
	 */
	String id[];
	String date[];
	String color[];
	String moves[];
	String engine[];
	String skill[];
	String blindness[];
	String score[];
	String reveal[];
	String result_word_string;
	String moves_word_string;
	String reveal_word_string;
	
	int first_visible_index_number = 0;

	private String PREFERENCE_FILE = "verbalchesspref";

	private final int REVIEW_ACTIVITY_CODE = 108;
	private final static int EXPLAIN_ACTIVITY_CODE = 120;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		set_layout_direction();
     setContentView(R.layout.activity_blind_history);

		getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		setup_recognizer();
		setup_text();
		request_game_history();
	}

	private void setup_text() {
		result_word_string = get_string_by_name("blindfold_result_string");
		moves_word_string = get_string_by_name("server_moves");
		reveal_word_string = get_string_by_name("universal_button_reveal");
		findTextView(R.id.blind_history_title).setText(get_string_by_name("blind_history_title"));
	}
	
	private void request_game_history() {
		String url = getSharedPreferenceString(PREFERENCE_FILE, "url");
		String cookie = getSharedPreferenceString(PREFERENCE_FILE, "cookie");
		// Request parameters come from the shared preference file, and the time parameter is in
		// whole seconds rather than milliseconds.
		String dummy = String.valueOf(getSharedPreferenceInt(PREFERENCE_FILE, "dummy", 0));
		String time = String.valueOf(System.currentTimeMillis() / 1000);

		Ion.with(this)
				.load(url + "get51_blind_history.php")
				.setHeader("Connection", "close")
				.setTimeout(mylib.ION_TIMEOUT)
				.setBodyParameter("cook", "3")
				.setBodyParameter("cookie", cookie)
				.setBodyParameter("dummy", dummy)
				.setBodyParameter("time", time)
				.asJsonObject()
				.setCallback(new FutureCallback<JsonObject>() {
					@Override
					public void onCompleted(Exception e, JsonObject result) {
						process_game_history_callback(e, result);
					}
				});
	}

	/**
	 * On an exception or an "error" key, a message is shown and the method returns before
	 * setup_list, so the arrays stay unset and no adapter is attached.
	 */
	private void process_game_history_callback(Exception e, JsonObject result) {
		if( e != null )
		{
			display_message("IO Error", io_error_message(e, null, "import info"), IO_ERROR_ACTIVITY_CODE);
			return;
		}
		if( result.has("error") )
		{
			display_message("IO Error", io_error_message(null, result, "import info"), IO_ERROR_ACTIVITY_CODE);
			return;
		}

		// The server reply also carries cookie data, which is stored before the game columns are
		// read.
		update_cookie(result);
		game_count = result.get("game_count").getAsInt();
		id = result.get("id").getAsString().split("\t");
		blindness = result.get("blindness").getAsString().split("\t");
		moves = result.get("moves").getAsString().split("\t");
		engine = result.get("engine").getAsString().split("\t");
		skill = result.get("skills").getAsString().split("\t");
		date = result.get("date").getAsString().split("\t");
		color = result.get("color").getAsString().split("\t");
		score = result.get("score").getAsString().split("\t");
		reveal = result.get("reveal").getAsString().split("\t");
		// Uses the uncapped count, so every returned entry is expanded; only the color and
		// blindness columns pass through expand_server_string.
		for( int n = 0; n < game_count; ++n )
		{
			color[n] = expand_server_string(color[n]);
			blindness[n] = expand_server_string(blindness[n]);
		}
		// With 120 games returned, all 120 are expanded, but getCount reports 99, so the list
		// shows only the first 99.
		if( game_count > 99 )
			game_count = 99;
		
		ListView l = findById(R.id.game_list_view);
		setup_list();
		l.invalidate();
	}

	private void setup_list() {
		ListView l = findById(R.id.game_list_view);
		// getView below inflates its own row layout, so the resource id passed here is not used to
		// draw rows.
		l.setAdapter(new CustomAdapter(this, R.id.download_date_text));
		l.setOnItemClickListener(this);

		l.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
	}

	/**
	 * Caches a recycled row's three text views so getView does not search the layout again when
	 * the row is reused.
	 */
	public class ViewHolder {
		TextView textview1;
		TextView textview2;
		TextView textview3;
		int position;

		public ViewHolder(int position) {
			this.position = position;
		}
	}

	public class CustomAdapter extends ArrayAdapter {
		public CustomAdapter(Context context, int resource_id) {
			super(context, resource_id);

		}
		@Override
		public int getCount() {
			return game_count;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getItemViewType(int position) {
			return 0;
		}

		@Override
		public int getViewTypeCount() {
			return 1;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;

			// One-based label, so the row at position 4 reads "Game 5", matching the number spoken
			// in "command game five".
			int game_number = position + 1;
			if( convertView == null ) {
				holder = new ViewHolder(position);
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_element_blind_game, null);
				holder.textview1 = convertView.findViewById(R.id.blind_game_text1);
				holder.textview2 = convertView.findViewById(R.id.blind_game_text2);
				holder.textview3 = convertView.findViewById(R.id.blind_game_text3);
				convertView.setTag(holder);
			}
			else {
				holder = (ViewHolder) convertView.getTag();
			}

			// A recycled holder keeps its old position, so it is refreshed for the row being
			// drawn.
			holder.position = position;
			String reveal_string;
			// A reveal value of "0" becomes three spaces; a value such as "2" becomes a space, the
			// localized reveal word, "=2" and a trailing space.
			if( reveal[position].equals("0") )
				reveal_string = "   ";
			else
				reveal_string = " " + reveal_word_string + "=" + reveal[position] + " ";
			holder.textview1.setText("\"Game " + game_number + "\" " + date[position]);
			holder.textview2.setText(color[position] + "/" + blindness[position] + "  " + moves[position] + " " + moves_word_string);
			holder.textview3.setText(engine[position] + "(" + skill[position] + ")" + reveal_string + result_word_string + "=" + score[position]);
			return convertView;
		}
	}

	@Override
	public void onItemClick(ListView l, int position) {
		// The recognizer is released before the review screen opens and rebuilt when that screen
		// returns.
		shutdown_recognizer();

		String id_string = id[position];

		Intent intent = new Intent(this, BlindReviewActivity.class);
		intent.putExtra("id", id_string);
		startActivityForResult(intent, REVIEW_ACTIVITY_CODE);
	}

	/**
	 * Takes a one-based number and ignores values above game_count, so "game five" opens the game
	 * stored at index 4.
	 */
	public void select_game_by_speech(int game_number) {
		if( game_number > game_count )
			return;

		shutdown_recognizer();

		String id_string = id[game_number - 1];

		Intent intent = new Intent(this, BlindReviewActivity.class);
		intent.putExtra("id", id_string);
		startActivityForResult(intent, REVIEW_ACTIVITY_CODE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Runs for every returning request code, including the message and explanation screens, so
		// listening resumes after any child activity.
		setup_recognizer();
	}

	public void display_message(String title, String message, int activity_code)
	{
		shutdown_recognizer();

		Intent intent = new Intent(this, MessageActivity.class);
		intent.putExtra("title", title);
		intent.putExtra("message", message);
		startActivityForResult(intent, activity_code);
	}

	// ------- voice ---------

	public Model model;
	public SpeechService speechService = null;
	private boolean is_listening = false;

	private void process_speech(String voice)
	{
		// Reads the phrase through a sliding window of three words, w0 to w2, padded with "xyz"
		// past the end. Until "command" is seen, words are skipped. After it, only the next word
		// is treated as a command.
		String[] word = voice.split(" ");
		if( word.length == 0 )
			return;
		String w0 = word[0];
		String w1 = (word.length > 1) ? word[1] : "xyz";
		String w2 = (word.length > 2) ? word[2] : "xyz";

		// Example: for "command game five", the first pass sets state to 1. The window then
		// shifts, and the second pass calls parse_number_words("five", "xyz").
		int state = 0;
		for( int index = 0; index < word.length; ++index )
		{
			// "ignore" in the window's first slot drops the rest of the phrase, even after
			// "command".
			if( w0.equals("ignore") )
				return;

			if( state == 0 )
			{
				if( w0.equals("command") )
					state = 1;
			}
			else if( state == 1 )
			{
				if( w0.equals("scroll") )
				{
					ListView l = findById(R.id.game_list_view);
					int first = l.getFirstVisiblePosition();
					int last = l.getLastVisiblePosition();
					if( w1.equals("up") )
					{
						// The selection moves by one row per spoken command; at the top, nothing
						// happens.
						if( first == 0 )
							return;
						l.setSelection(first - 1);
					}
					else if( w1.equals("down") )
					{
						// The last row is already visible, so scrolling further would pass the end
						// of the list.
						if( last == game_count - 1 )
							return;
						l.setSelection(last + 1);
					}
					return;
				}
				else if( w0.equals("game") )
				{
					int game_number = parse_number_words(w1, w2);
					if( game_number == -1 )
						return;
					select_game_by_speech(game_number);
					return;
				}
				else if( w0.equals("done") )
				{
					onBackPressed();
					return;
				}
				else if( w0.equals("explain") )
				{
					String explanation = "This is a list of your computer and blindfold games. Each game has a number.\n\n";
					explanation += "To review the game's moves, say 'command game #' as in 'command game 5'.\n\n";
					explanation += "If you have more games than can be displayed, say 'command scroll up' or 'command scroll down'";
					display_message("Game History Explanation", explanation, EXPLAIN_ACTIVITY_CODE);
					return;
				}
			}
			w0 = w1;
			w1 = w2;
			// Brings in the word after w2; once fewer than three words remain ahead, it pads with
			// "xyz".
			w2 = (index < word.length - 3) ? word[index + 3] : "xyz";
		}
	}

	@Override
	public void onBackPressed() {
		shutdown_recognizer();
		finish();
	}

	/**
	 * Every word the grammar accepts; numbers are spoken as words that parse_number_words combines
	 * into a value.
	 */
	private String word_list = "command scroll up down game explain done ignore one two three four five six seven eight nine ten eleven twelve thirteen fourteen fifteen sixteen seventeen eighteen nineteen twenty thirty forty fifty sixty seventy eighty ninety";

	public void setup_recognizer()
	{
		// Without a loaded model, voice control is skipped and the screen works by touch only.
		model = myasrlib.getModel();
		if( model == null )
			return;
    
		try {
			// grammar restricted to the command words plus unknown
			Recognizer recognizer = new Recognizer(model, 16000.0f, "[\"" + word_list + "\", \"[unk]\"]");
			speechService = new SpeechService(recognizer, 16000.0f);
			speechService.startListening(this);
			is_listening = true;
		}
		catch( IOException e ) {
			is_listening = false;
			setErrorState(e.getMessage());
		}
	}

	public void shutdown_recognizer()
	{
		// The null check makes repeated calls harmless, since the first call clears the service.
		if( speechService != null ) {
			speechService.cancel();
			speechService.shutdown();
			speechService = null;
			is_listening = false;
		}
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Releases the service the same way as shutdown_recognizer when the activity is destroyed
		// while still listening.
		if( speechService != null ) {
			speechService.cancel();
			speechService.shutdown();
			speechService = null;
			is_listening = false;
		}
	}

	/**
	 * Partial and final hypotheses are ignored; only onResult acts on speech.
	 */
	@Override
	public void onPartialResult(final String hypothesis) {
	}

	@Override
	public void onFinalResult(final String hypothesis) {
	}

	@Override
	public void onResult(final String hypothesis)
	{
		// Each hypothesis is a JSON object whose "text" field holds the recognized words; a
		// missing or empty text is dropped.
		JsonParser parser = new JsonParser();
		JsonElement hypothesis_element = parser.parse(hypothesis);
		if( hypothesis_element == null )
			return;

		JsonObject hypothesis_object = hypothesis_element.getAsJsonObject();
		if( hypothesis_object == null )
			return;

		if( !hypothesis_object.has("text") )
			return;
		final String voice = hypothesis_object.get("text").getAsString();
		if( voice.length() <= 0 )
			return;

		// process_speech touches views and starts activities, so it is posted to the UI thread
		// instead of running on the calling thread.
		runOnUiThread(
				new Runnable() {
					@Override
					public void run() {
						process_speech(voice);
					}
				});
	}

	@Override
	public void onError(Exception e) {
		setErrorState(e.getMessage());
	}

	@Override
	public void onTimeout() {
		// After a timeout the service is released and listening is not restarted here.
		if( speechService != null ) {
			speechService.cancel();
			speechService.shutdown();
		}
		speechService = null;
		is_listening = false;
	}

	private void setErrorState(String s) {
		toast(s);
	}
}
