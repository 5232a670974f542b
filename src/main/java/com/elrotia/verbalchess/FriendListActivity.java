/*
 * Shows the accounts the user follows, with online ones first, and lets the user open a challenge
 * screen for an online friend by tapping a row or by voice. Startup fetches the followed list as
 * one JSON object per line, joins their ids and then asks for each id's online status. That second
 * reply fills the parallel lists ids_online and names_online, whose positions match the numbered
 * rows. A Vosk recognizer with a fixed vocabulary runs while this screen is in front; it is shut
 * down before any child screen starts, and onActivityResult rebuilds it and fetches the statuses
 * again.
 */
package com.elrotia.verbalchess;

import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.vosk.Model;
import org.vosk.Recognizer;
import org.vosk.android.RecognitionListener;
import org.vosk.android.SpeechService;

public class FriendListActivity extends HenryActivity implements RecognitionListener
{
    // members

	private static final int EXPLAIN_ACTIVITY_CODE = 120;
	String lichess_access_token;//NOTE lichess_access_token is guaranteed to be defined in onCreate
	String friend_ids_string;
	List<String> ids_online = new ArrayList<>();//ids of the friends who are online
	List<String> names_online = new ArrayList<>();//corresponds to ids_online
	/**
	 * Online rows take list positions 0 to friends_online_count-1, so the friend spoken as number
	 * n is index n-1.
	 */
	int friends_online_count = 0;
	List<String> display_string_list = new ArrayList<>();//description of each list item "\"4\" : name" or "Off : name"
	String[] display_string_array;
	/**
	 * Counts online and offline rows; voice scroll-down compares against it to tell whether the
	 * last row is already visible.
	 */
	int total_friend_count = 0;
	int first_visible_index_number = 0;
	public SpeechService speechService = null;//needed for Vosk interface
	private boolean is_listening = false;
	public Model model;//needed for Vosk interface
	/**
	 * Recognizer grammar: apart from the unknown token added in setup_recognizer, only these words
	 * can come out, so process_speech sees only command words and number words.
	 */
	private String word_list = "command scroll up down challenge explain done ignore "+
			"one two three four five six seven eight nine ten eleven twelve thirteen fourteen fifteen sixteen seventeen eighteen nineteen twenty thirty forty fifty sixty seventy eighty ninety";
	private final int CHALLENGE_FRIEND_ACTIVITY_CODE = 101;
	private String PREFERENCE_FILE = "verbalchesspref";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_friend_list);
		// Keeps the screen on while the user waits to speak commands.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		Intent intent = getIntent();
		lichess_access_token = intent.getStringExtra("token");
	    // The recognizer is started before the network request, so voice commands such as
	    // 'explain' work while the list is still loading.
	    setup_recognizer();//interface to convert voice commands into button presses
		request_friends_list();
	}
    ////////////////////////////////////////////////////////////////////////////
	//////////  Friend List Code
	////////////////////////////////////////////////////////////////////////////
    private void request_friends_list()
	{
		// The base URL can be replaced through the verbalchess.lichess system property; the reply
		// is parsed below as newline-separated JSON objects.
		String url = System.getProperty("verbalchess.lichess", "https://lichess.org") + "/api/rel/following";
		Ion.with(this)
				.load(url)
				.setHeader("Connection", "close")
				.setHeader("Accept", "application/json")
				.setHeader("Authorization", "Bearer "+lichess_access_token)
				.setTimeout(mylib.ION_TIMEOUT)
				.asString()
				.setCallback(new FutureCallback<String>() {
					@Override
					public void onCompleted(Exception e, String json_response)
					{
						process_friend_list_callback(e,json_response);
					}
				});
	}
	private void process_friend_list_callback(Exception e, String json_response)
	{
		// On a network failure nothing is shown; the error screen is opened instead, and returning
		// from it starts the request again.
		if(e != null)
		{
			// Returning from the message screen runs onActivityResult, which restarts the
			// recognizer and requests the friend list again.
			String error_message = io_error_message(e,null,"friend list");
			display_message("IO Error",error_message,IO_ERROR_ACTIVITY_CODE);
			return;
		}
		// An empty reply means no followed accounts: no rows are shown and the status request is
		// never made.
		if(json_response.length() == 0)
			return;

		String[] line_array = json_response.split("\n");
		if(line_array.length == 0)
			return;

		// One slot per reply line; a line without an id field leaves its slot null.
		String[] ids = new String[line_array.length];
		JsonParser parser = new JsonParser();
		for(int line_index = 0;line_index < line_array.length;line_index++)
		{
			String line = line_array[line_index];
			JsonObject jobject = parser.parse(line).getAsJsonObject();
			if(jobject.has("id")) {
				ids[line_index] = jobject.get("id").getAsString();
			}
		}
		// For lines with ids a, b and c this gives "a,b,c"; the status request can only run after
		// this is set.
		friend_ids_string = mylib.implode_string_array_with_count(",",line_array.length,ids);//comma separated ids for the status request
		request_online_friends_list();
	}
	private void request_online_friends_list()
	{
		// The reply is read as a JSON array of objects with id, name and online fields.
		String url = System.getProperty("verbalchess.lichess", "https://lichess.org") + "/api/users/status?ids="+friend_ids_string;
		Ion.with(this)
				.load(url)
				.setHeader("Connection", "close")
				.setHeader("Accept", "application/json")
				.setHeader("Authorization", "Bearer "+lichess_access_token)
				.setTimeout(mylib.ION_TIMEOUT)
				.asJsonArray()
				.setCallback(new FutureCallback<JsonArray>() {
					@Override
					public void onCompleted(Exception e, JsonArray result)
					{
						process_online_friends_list_callback(e,result);
					}
				});
	}
	/**
	 * Appends to the lists and counters without clearing them, so onActivityResult must reset them
	 * before it repeats the request.
	 */
	private void process_online_friends_list_callback(Exception e, JsonArray json_array)
	{
		List<String> capital_online_list = new ArrayList<>();
		if(e != null)
		{
			String error_message = io_error_message(e,null,"online friend list");
			display_message("IO Error",error_message,IO_ERROR_ACTIVITY_CODE);
			return;
		}
		//NOTE pass is so we can get the online users first
		for(int pass = 0;pass < 2;pass++) {
			for (int i = 1; i <= json_array.size(); i++) {
				JsonObject jobject = json_array.get(i-1).getAsJsonObject();
				boolean online = false;
				// An object without an online field counts as offline.
				if(jobject.has("online"))
					online = jobject.get("online").getAsBoolean();
				if(pass == 0) {
					if (online) {
						friends_online_count++;
						total_friend_count++;
						ids_online.add(jobject.get("id").getAsString());
						String name = jobject.get("name").getAsString();
						names_online.add(name);
						display_string_list.add("\""+friends_online_count+"\" : "+name);
					}
				} else {
					if(!online) {
						display_string_list.add("Off : "+jobject.get("name").getAsString());
						total_friend_count++;
					}
				}
			}
		}

		// ArrayAdapter is given an array, so the list is copied into one sized to match.
		display_string_array = new String[display_string_list.size()];
		display_string_array = display_string_list.toArray(display_string_array);
		setup_online_friend_list();
	}
	private void setup_online_friend_list()
	{
		TextView title_textview = $(R.id.friend_list_title);
		title_textview.setText("Online Friends");

		ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(this,R.layout.list_element_menu, display_string_array);
		ListView listView = $(R.id.friendlistview);
		listView.setAdapter(arrayAdapter);
		listView.setOnItemClickListener(this);
	}

	/**
	 * index is a 0-based position into ids_online and names_online. The recognizer is stopped
	 * first so voice commands are not handled here while the challenge screen is open.
	 */
	void start_challenge_activity(int index)
	{
		shutdown_recognizer();
		Intent intent = new Intent(this, ChallengeActivity.class);
		intent.putExtra("gametype","friend");
		intent.putExtra("id",ids_online.get(index));
		intent.putExtra("name",names_online.get(index));
		intent.putExtra("token",lichess_access_token);
		startActivityForResult(intent,CHALLENGE_FRIEND_ACTIVITY_CODE);
	}
	@Override
	public void onItemClick(ListView l, int index)
	{
		// Rows at or after friends_online_count are offline friends, which cannot be challenged.
		if(index >= friends_online_count)
			return;
		start_challenge_activity(index);
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Runs after any child screen returns, whether challenge, error or explanation. The
		// recognizer is recreated and all list state is reset because the status callback only
		// appends.
		super.onActivityResult(requestCode, resultCode, data);
		setup_recognizer();
		ids_online.clear();
		names_online.clear();
		display_string_list.clear();
		friends_online_count = 0;
		total_friend_count = 0;
		TextView title_textview = $(R.id.friend_list_title);
		title_textview.setText("Finding Online Friends");//change display text so user knows something is happening
		// Until the friend list itself has come in, there are no ids to ask the status of.
		if(friend_ids_string == null)
			request_friends_list();
		else
			request_online_friends_list();
	}
	//////////////////////////////////////////////////////////////////////////
	/////////////////////////   Speech Recognition Code //////////////////////
	//////////////////////////////////////////////////////////////////////////
	private void process_speech(String value)
	{
		// Walks the words with a window of the current word and the next two, where 'xyz' fills
		// missing look-ahead slots and matches no command word. For 'command challenge three',
		// stage 1 is reached at 'challenge' with word2 three and word3 xyz. parse_number_words
		// then reads 3, and index 2 is challenged.
		int speechStage;
		String word,word2,word3;
		String[] word_array = value.split(" ");
		if(word_array.length == 0)
			return;
		int word_index = 0;
		speechStage = 0;
		word = word_array[0];
		word2 = "xyz";
		if(word_array.length > 1)
			word2 = word_array[1];
		word3 = "xyz";
		if(word_array.length > 2)
			word3 = word_array[2];
		while(true)
		{
			if(word_index >= word_array.length)
				break;
			// 'ignore' seen before any command has run discards the whole utterance.
			if(word.equals("ignore"))
				return;
			switch(speechStage)
			{
				case 0:
					// Once 'command' is seen the stage stays 1, so unknown words after it are
					// skipped: 'command foo scroll down' still scrolls.
					if (word.equals("command"))
						speechStage = 1;
					break;
				case 1:
					if (word.equals("scroll")) {
						ListView list_view = findById(R.id.friendlistview);
						int first_shown_index = list_view.getFirstVisiblePosition();
						int last_shown_index = list_view.getLastVisiblePosition();
						if (word2.equals("up")) {
							// Scrolls by one row; at the top already, it does nothing.
							if (first_shown_index == 0)
								return;
							list_view.setSelection(first_shown_index - 1);
						} else if (word2.equals("down")) {
							// When the last row is already visible, scrolling down does nothing.
							if (last_shown_index == total_friend_count - 1)//i.e. last shown number on screen = last entry in list
								return;
							list_view.setSelection(last_shown_index + 1);
						}
						return;
					} else if(word.equals("challenge"))
					{
						int friend_number = parse_number_words(word2,word3);
						// -1 means the words did not form a number, so nothing happens.
						if(friend_number != -1)
						{
							// Numbers larger than the count of online friends are ignored, so
							// offline rows can't be reached by voice.
							if(friend_number <= friends_online_count) {
								start_challenge_activity(friend_number - 1);
							}
						}
						return;
					}
					else if(word.equals("done"))
					{
						onBackPressed();
						return;
					} else if (word.equals("explain")) {
						String explain_message = "This is a list of your friends with those online shown first. Each onlne friend has a number.\n\n"+
								"To go to the challenge issuing screen, say 'command challenge #' as in 'command challenge 5'.\n\n"+
								"If you have more friends than can be displayed, say 'command scroll up' or 'command scroll down'";
						display_message("Friend Challenge Explanation",explain_message,EXPLAIN_ACTIVITY_CODE);
						return;
					}
			}
			// Shifts the window by one word; after the shift word, word2 and word3 hold
			// word_array[word_index+1], [word_index+2] and [word_index+3].
			word = word2;
			word2 = word3;
			word3 = "xyz";
			if(word_index < word_array.length - 3)
				word3 = word_array[word_index+3];
			word_index++;
		}
		return;
	}
	@Override
	public void onFinalResult(String hypothesis) {
	}

	public void display_message(String window_title, String window_message,int activity_code)
	{
		// Each caller passes a request code, and onActivityResult restarts the recognizer when the
		// message screen returns.
		shutdown_recognizer();//no speech to subactivity
		Intent intent = new Intent(this, MessageActivity.class);
		intent.putExtra("title",window_title);
		intent.putExtra("message",window_message);
		startActivityForResult(intent,activity_code);
	}
	@Override
	public void onBackPressed() {
		shutdown_recognizer();
		finish();
		return;
	}

	@Override
	public void onPartialResult(String hypothesis) {
	}

	public void shutdown_recognizer() {

		if (speechService != null) {
			speechService.cancel();
			speechService.shutdown();
			speechService = null;
			is_listening = false;
		}
	}
	/**
	 * The grammar is a JSON array holding two phrases, the whole word list and "[unk]". Audio runs
	 * at 16 kHz. With no model loaded, voice control stays off.
	 */
	public void setup_recognizer() {
		model = myasrlib.getModel();
		if(model == null)
			return;
		try {
			Recognizer rec = new Recognizer(model, 16000.0f, "[\"" + word_list + "\", \"[unk]\"]");
			speechService = new SpeechService(rec, 16000.0f);
			speechService.startListening(this);
			is_listening = true;
		} catch (IOException e) {
			is_listening = false;
			setErrorState(e.getMessage());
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
		// Cancels and shuts down, and drops the reference. Voice input stays off until
		// setup_recognizer runs again.
		if (speechService != null) {
			speechService.cancel();
			speechService.shutdown();
		}
		// Cleared even when the service was already null, so is_listening is false after any
		// timeout.
		speechService = null;
		is_listening = false;
	}

	private void setErrorState(String message) {
		toast(message);
	}
	/**
	 * Vosk results are JSON with a text field. process_speech is posted to the UI thread because
	 * it reads and changes the list view.
	 */
	@Override
	public void onResult(String hypothesis)
	{
		JsonParser jParser = new JsonParser();
		JsonElement jElement = jParser.parse(hypothesis);
		if(jElement == null)
			return;
		JsonObject jobject = jElement.getAsJsonObject();
		if(jobject == null)
			return;
		if(!jobject.has("text"))
			return;
		String text_string = jobject.get("text").getAsString();
		// An empty text means nothing was recognized, so it is dropped.
		if(text_string.length() > 0) {
			final String this_string = text_string;
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					FriendListActivity.this.process_speech(this_string);
				}
			});
		}

	}
}
