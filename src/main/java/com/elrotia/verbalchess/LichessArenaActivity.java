/*
 * Fetches the tournament list from the Lichess API, keeps only standard-variant rapid arenas,
 * shows them in a numbered list, and lets the user pick one by tap or by voice and then join or
 * withdraw. Each kept tournament is appended to a set of parallel lists that the list adapter
 * reads by position, and clicked_on_tournament_index is the selection shared by the click handler,
 * the adapter's highlighting and the join/leave requests. Voice input runs through a Vosk
 * recognizer limited to a fixed word list. The recognizer is shut down before any message screen
 * is opened and is started again when that screen returns.
 */
package com.elrotia.verbalchess;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.vosk.Model;
import org.vosk.Recognizer;
import org.vosk.android.RecognitionListener;
import org.vosk.android.SpeechService;

public class LichessArenaActivity extends HenryActivity implements RecognitionListener {
	/**
	 * Request codes passed to startActivityForResult; onActivityResult does not check them and
	 * restarts the recognizer for every returning screen.
	 */
	private final int ERROR_ACTIVITY_CODE			= 105;
	private final int MESSAGE_ACTIVITY_CODE			= 106;
	private static final int EXPLAIN_ACTIVITY_CODE	= 120;
	
	/**
	 * Read from the "token" intent extra in onCreate and sent as a Bearer Authorization header on
	 * every request this activity makes.
	 */
	String lichess_access_token;
	/**
	 * Chooses the row colours in CustomAdapter.getView: blue or black in dark mode, yellow or
	 * white otherwise.
	 */
	boolean is_dark_mode;
	
	// For arena parsing
	int first_visible_index_number		= 0;
	/**
	 * Index into the parallel lists below, or -1 for no selection; set by onItemClick and reset to
	 * -1 whenever setup_list installs a new adapter.
	 */
	int clicked_on_tournament_index		= -1;
	/**
	 * Parallel lists: entry k of each describes the same tournament, and all are appended together
	 * in process_arena_list_callback, so their sizes stay equal and ids.size() serves as the row
	 * count.
	 */
	List <String> ids							= new ArrayList<String>();
	List <String> has_started_array				= new ArrayList<String>();
	List <String> full_name_array				= new ArrayList<String>();
	List <String> start_time_array				= new ArrayList<String>();
	List <String> first_display_line_array		= new ArrayList<String>();
	List <String> second_display_line_array		= new ArrayList<String>();
	List <String> third_display_line_array		= new ArrayList<String>();
	
	// Speech recognition
	public SpeechService speechService		= null;
	public Model model;
	private boolean is_listening			= false ;
	/**
	 * The recognizer grammar is built only from these words plus "[unk]", so any word
	 * process_speech compares against must also be listed here or it can never be recognized; the
	 * number words feed parse_number_words.
	 */
	private String word_list				=
		"command " +
		"scroll " +
		"up " +
		"down " +
		"tournament " +
		"join " +
		"leave " +
		"explain " +
		"done ignore " +
		"one two three four five six seven eight nine ten " +
		"eleven twelve thirteen fourteen fifteen sixteen seventeen eighteen nineteen " +
		"twenty thirty forty fifty sixty seventy eighty ninety";
	
	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		// The layout must be set before setup_screen_elements looks up and sizes its views.
		setContentView( R.layout.activity_lichess_arena );
		getWindow().addFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON );
		
		// Remember the token passed in the intent
		Intent intent = getIntent();
		lichess_access_token = intent.getStringExtra( "token" );
		
		// Get if this is dark mode
		switch ( getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK ) {
			case Configuration.UI_MODE_NIGHT_NO:
				is_dark_mode = false;
				break;
			case Configuration.UI_MODE_NIGHT_YES:
				is_dark_mode = true;
				break;
			// An undefined night mode is treated like light mode.
			case Configuration.UI_MODE_NIGHT_UNDEFINED:
				is_dark_mode = false;
				break;
		}
		setup_screen_elements();
		setup_recognizer();
		
		// Request the list of arena tournaments from Lichess
		request_arena_list();
	}
	
	/**
	 * Sizes views from the display size minus the status bar: title, directions and button row
	 * each get 10% of the height and the list gets 70%. For example, a 2000-pixel usable height
	 * gives 200, 1400, 200 and 200 pixels, and each button gets half the width. The directions
	 * text is 0.75 of the title's text size.
	 */
	private void setup_screen_elements() {
		Display display = getWindowManager().getDefaultDisplay();
		Point point = new Point();
		display.getSize( point );
		int width = point.x;
		int height = point.y - getStatusBarHeight();
		float text_size = getResources().getDimensionPixelSize( R.dimen.opening_board_font_size ) * 0.75f;
		
		// Title
		TextView tv = findById( R.id.arena_tournament_title );
		mylib.set_textview_width_height_textsize( tv, width, (int) ( height * 0.1f ), text_size );
		
		// List
		ListView list_view = findById( R.id.arena_tournament_list );
		mylib.set_list_width_height( list_view, width, (int) ( height * 0.7f ) );
		
		// Directions
		TextView tv2 = findById( R.id.arena_explain );
		mylib.set_textview_width_height_textsize( tv2, width, (int) ( height * 0.1f ), text_size * 0.75f );
		
		// Join/Leave buttons
		Button join_button = findById( R.id.join_button );
		Button leave_button = findById( R.id.leave_button );
		mylib.set_button_width_height( join_button, width / 2, (int) ( height * 0.1f ) );
		mylib.set_button_width_height( leave_button, width / 2, (int) ( height * 0.1f ) );

        // Set the layout for the join/leave
        mylib.set_linear_layout_width_height( findById( R.id.arena_button_layout ), width, (int) ( height * 0.1f ) );
	}
	
	/**
	 * Base URL comes from the "verbalchess.lichess" system property and defaults to lichess.org;
	 * the JSON reply or the exception is handed to process_arena_list_callback.
	 */
	private void request_arena_list() {
		Ion.with( this )
			.load( System.getProperty("verbalchess.lichess", "https://lichess.org") + "/api/tournament" )
			.setHeader( "Connection", "close" )
			.setHeader( "Accept", "application/json" )
			.setHeader( "Authorization", "Bearer " + lichess_access_token )
			.setTimeout(mylib.ION_TIMEOUT)
			.asJsonObject()
			.setCallback( new FutureCallback <JsonObject>() {
				@Override
				public void onCompleted( Exception e, JsonObject result ) {
					process_arena_list_callback( e,  result );
				}
			});
	}
	
	private void process_arena_list_callback(Exception e, JsonObject result  ) {
		if ( e != null ) {
			// On a network error only the message screen is shown and the list stays unbuilt.
			display_message( "IO Error", io_error_message( e, null, "arena list" ), IO_ERROR_ACTIVITY_CODE );
			return;
		}
		
		// Get current time in ms
		long now_ms = System.currentTimeMillis();
		
		// For each list
		for ( int j = 0; j < 2; j++ ) {
			// Get this JsonArray
			String list_name;
			// Pass 0 reads the "started" array and pass 1 the "created" array, so running
			// tournaments are numbered before scheduled ones.
			if ( j == 0 ) {
				list_name = "started";
			} else {
				list_name = "created";
			}
			// A reply without one of the arrays simply skips that pass.
			if ( !result.has( list_name ) ) continue;
			JsonArray json_array = result.get( list_name ).getAsJsonArray();
			int array_size = json_array.size();
			
			// For each element of this array
			for ( int i = 0; i < array_size; i++ ) {

				// An entry is skipped unless it has every field below, its variant key is
				// "standard" and its perf key is "rapid", so no list gains an entry for a partly
				// described tournament.
				JsonObject next_json_object = json_array.get( i ).getAsJsonObject();
				// id
				if ( !next_json_object.has( "id" ) ) continue;
				String tournament_id = next_json_object.get( "id" ).getAsString();
				// Variant standard
				if ( !next_json_object.has( "variant" ) ) continue;
				JsonObject variant_json_object = next_json_object.get( "variant" ).getAsJsonObject();
				if ( !variant_json_object.has( "key" ) ) continue;
				String variant_string = variant_json_object.get( "key" ).getAsString();
				if ( !variant_string.equals( "standard" ) ) continue;
				// Perf rapid
				if ( !next_json_object.has( "perf" ) ) continue;
				JsonObject perf_json_object = next_json_object.get( "perf" ).getAsJsonObject();
				if ( !perf_json_object.has( "key" ) ) continue;
				String perf_string = perf_json_object.get( "key" ).getAsString();
				if ( !perf_string.equals( "rapid" ) ) continue;
				// Name of tournament
				if ( !next_json_object.has( "fullName" ) ) continue;
				String tournament_full_name = next_json_object.get( "fullName" ).getAsString();
				// Players registered
				if ( !next_json_object.has( "nbPlayers" ) ) continue;
				int players_count = next_json_object.get( "nbPlayers" ).getAsInt();
				// rated, clock( limit, increment )
				if ( !next_json_object.has( "rated" ) ) continue;
				boolean is_rated_bool = next_json_object.get( "rated" ).getAsBoolean();
				String is_rated_string;
				if ( is_rated_bool ) {
					is_rated_string = "Rated";
				} else {
					is_rated_string = "Casual";
				}
				if ( !next_json_object.has( "clock" ) ) continue;
				JsonObject clock_json_object = next_json_object.get( "clock" ).getAsJsonObject();
				if ( !clock_json_object.has( "limit" ) ) continue;
				// The clock limit arrives in seconds and is cut to whole minutes: limit 300 with
				// increment 3 gives "5+3", and limit 90 gives "1+…".
				int limit_minutes = clock_json_object.get( "limit" ).getAsInt() / 60;
				if ( !clock_json_object.has( "increment" ) ) continue;
				String time_control_string = limit_minutes + "+" + clock_json_object.get( "increment" ).getAsInt();
				// startsAt, finishesAt ( in milliseconds )
				long starts_at_ms = next_json_object.get("startsAt").getAsLong();
				long finishes_at_ms = next_json_object.get("finishesAt").getAsLong();
				String running_string;
				String start_time_string;
				// Both times are milliseconds compared with the device clock. A started tournament
				// shows the remaining whole minutes, e.g. finishing 1,800,000 ms from now gives
				// "Now for 30 minutes". A later one shows its local start time in HH:mm and its
				// full length in minutes.
				if ( starts_at_ms <= now_ms ) {
					running_string = "Now for ";
					long time_remaining_ms = finishes_at_ms - now_ms;
					running_string += ( time_remaining_ms / ( 60 * 1000 ) ) + " minutes";
					start_time_string = "Now";
				} else {
					// Get duration in minutes
					long run_time_ms = finishes_at_ms - starts_at_ms;
					long run_time_minutes = run_time_ms / ( 60 * 1000 );
					// Get local time when tournament starts
					SimpleDateFormat sdf = new SimpleDateFormat( "HH:mm" );
					start_time_string = sdf.format( starts_at_ms );
					running_string = "At " + start_time_string + " for " + run_time_minutes + " mins";
				}
				// Only do if we have everything
				ids.add( tournament_id );
				if ( j == 0 ) {
					has_started_array.add( "started" );
				} else {
					has_started_array.add( "notyet" );
				}
				// Taken after ids.add, so the number is 1-based: the third kept tournament is
				// shown as "3" and is the number a user says after "tournament".
				int number = ids.size();
				full_name_array.add( tournament_full_name );
				start_time_array.add( start_time_string );
				first_display_line_array.add( "\"" + number + "\" " + tournament_full_name );
				second_display_line_array.add( running_string + " (" + is_rated_string + ")" );
				third_display_line_array.add( " Time:" + time_control_string + " Players: " + players_count );
			}
		}
		// Runs once both passes are done, so the adapter sees the complete lists.
		setup_list();
	}
	
	private void setup_list() {
		( (TextView) $( R.id.arena_tournament_title ) ).setText( "Arena Tournaments" );
		ListView list_view = findById( R.id.arena_tournament_list );
		// The adapter keeps no copy of the data; getCount and getView read the activity's lists
		// directly.
		list_view.setAdapter( new CustomAdapter( this, 0 ) );
		// Clicks are delivered to this activity, whose onItemClick override records the selection.
		list_view.setOnItemClickListener( this );
		list_view.setChoiceMode( ListView.CHOICE_MODE_SINGLE );
		clicked_on_tournament_index = -1;
	}
	
	@Override
	public void onItemClick( ListView list_view, int index ) {
		// The list is looked up again instead of using the parameter, because process_speech calls
		// this with a null list. invalidateViews makes getView repaint the highlight for the new
		// index.
		clicked_on_tournament_index = index;
		list_view = findById( R.id.arena_tournament_list );
		list_view.invalidateViews(); // Redraw list
		// Enable buttons
		Button leave_button = findById( R.id.leave_button );
		leave_button.setEnabled( true );
		Button join_button = findById( R.id.join_button );
		join_button.setEnabled( true );
	}
	
	/**
	 * Reads ids at clicked_on_tournament_index, so it needs a selection: with the index at -1 the
	 * list lookup throws. The voice commands check this before calling. The action in the URL is
	 * "join" or "withdraw".
	 */
	private void request_join_leave(  boolean is_join ) {
		String action = "join";
		if ( !is_join ) action = "withdraw";
		// https://lichess.org/api/tournament/getAK3VD/join
		String url_string = System.getProperty("verbalchess.lichess", "https://lichess.org") + "/api/tournament/" + ids.get( clicked_on_tournament_index ) + "/" + action;
		Ion.with( this )
			.load( url_string )
			.setHeader( "Connection", "close" )
			.setHeader( "Accept", "application/json" )
			.setHeader( "Authorization", "Bearer " + lichess_access_token )
			.setTimeout(mylib.ION_TIMEOUT)
			.setBodyParameter( "blah", "blah" )
			.asJsonObject()
			.setCallback( new FutureCallback <JsonObject>() {
				@Override
				public void onCompleted( Exception e, JsonObject result ) {
					process_join_leave_callback( e, result, is_join );
				}
			});
	}
	
	/**
	 * Only failures are shown; a successful reply produces no visible change here.
	 */
	private void process_join_leave_callback( Exception e, JsonObject result, boolean is_join ) {
		if ( e != null ) {
			display_message( "IO Error", io_error_message( e, null, "arena join/withdraw" ), IO_ERROR_ACTIVITY_CODE );
		}
	}
	
	public void leave_click( View v ) {
		request_join_leave( false );
	}
	
	public void join_click( View v ) {
		request_join_leave( true );
	}
	
	/**
	 * The recognizer is shut down before MessageActivity starts; onActivityResult starts it again
	 * when the message screen closes.
	 */
	public void display_message( String title, String message, int activity_code ) {
		shutdown_recognizer();
		Intent intent = new Intent( this, MessageActivity.class );
		intent.putExtra( "title", title );
		intent.putExtra( "message", message );
		startActivityForResult( intent, activity_code );
	}
	
	protected void onActivityResult( int request_code, int result_code, Intent data ) {
		super.onActivityResult( request_code, result_code, data );
		setup_recognizer();
	}
	
	/**
	 * Can be called repeatedly: the null check makes later calls do nothing once the service is
	 * gone.
	 */
	public void shutdown_recognizer() {
		if ( speechService != null ) {
			speechService.cancel();
			speechService.shutdown();
			speechService = null;
			is_listening = false;
		}
	}
	
	@Override
	public void onBackPressed() {
		shutdown_recognizer();
		finish();
	}
	
	/**
	 * Scans the words with a window of three (token_1 to token_3), filling missing words with
	 * "xyz". Words are ignored until "command" is seen; the word after it picks the action, which
	 * ends the scan. For "command tournament twenty five", step 0 sets state 1, the window shifts,
	 * step 1 sees "tournament", and parse_number_words("twenty", "five") returns 25, which selects
	 * row 24 if there are at least 25 rows. An "ignore" in the first window position stops the
	 * scan at once.
	 */
	private void process_speech( String underlying_text ) {
		// Parse
		String[] tokens = underlying_text.split( " " );
		int ntoken = tokens.length;
		if ( ntoken == 0 ) return;
		// Look for command or move
		int state = 0;
		String token_1 = tokens[ 0 ];
		String token_2 = "xyz";
		if ( ntoken > 1 ) token_2 = tokens[ 1 ];
		String token_3 = "xyz";
		if ( ntoken > 2 ) token_3 = tokens[ 2 ];
		
		for ( int i = 0; i < ntoken; i++ ) {
			String token_4 = "xyz";
			// Look-ahead word that enters the window on the shift at the end of this pass.
			if ( i < ntoken - 3 ) token_4 = tokens[ i + 3 ];
			
			if ( token_1.equals( "ignore" ) ) {
				break;
			} else if ( state == 0 ) {
				// Initial state
				if ( token_1.equals( "command" ) ) state = 1;
			} else if ( state == 1 ) {
				if ( token_1.equals( "scroll" ) ) {
					ListView list_view = findById( R.id.arena_tournament_list );
					int first_visible = list_view.getFirstVisiblePosition();
					int last_visible = list_view.getLastVisiblePosition();
					if ( token_2.equals( "up" ) ) {
						if ( first_visible == 0 ) break;
						// Scrolls back by one visible page, clamped to the top. For example, rows
						// 10 to 15 visible gives new_pos 5 and selects row 4, while rows 2 to 8
						// give a negative value that is raised to 1 and selects row 0.
						int new_pos = first_visible - ( last_visible - first_visible );
						if ( new_pos <= 1 ) new_pos = 1;
						list_view.setSelection( new_pos - 1 );
						break;
					} else if ( token_2.equals( "down" ) ) {
						// Does nothing when the last row is already visible; otherwise moves the
						// first row after the visible ones to the top.
						if ( last_visible == ids.size() - 1 ) break;
						list_view.setSelection( last_visible + 1 );
						break;
					}
					break;
				} else if ( token_1.equals( "tournament" ) ) {
					int result = parse_number_words( token_2, token_3 );
					// The spoken number is the 1-based display number, so it is checked against
					// the row count and converted to a 0-based index.
					if ( ( result != -1 ) && ( result != 0 ) && ( result <= ids.size() ) ) {
						this.onItemClick( null, result - 1 );
					}
					break;
				} else if ( token_1.equals( "join" ) ) {
					if ( clicked_on_tournament_index >= 0 ) request_join_leave(  true );
					break;
				} else if ( token_1.equals( "leave" ) ) {
					if ( clicked_on_tournament_index >= 0 ) request_join_leave(  false );
					break;
				} else if ( token_1.equals( "done" ) ) {
					onBackPressed();
					break;
				} else if ( token_1.equals( "explain" ) ) {
					display_message(
						"Arena Tournament Explanation",
						"This is a list of the 'Rapid' tournaments scheduled on Lichess. Each tournament has a number.\n\n" +
						"To highlight the tournament, say 'command tournament #' as in 'command tournament 5'.\n\n" +
						"After that, you can say 'command join' or 'commmand leave'\n\n" +
						"Games that you are paired in will show up in the 'Open Games List' menu item. " +
						"Once there, you can refresh the list until your pairing shows up.\n\n" +
						"If you have more games than can be displayed, say 'command scroll up' or 'command scroll down'",
						EXPLAIN_ACTIVITY_CODE );
					break;
				}
			}
			// Slides the window one word along the tokens.
			token_1 = token_2;
			token_2 = token_3;
			token_3 = token_4;
		}
	}
	
	public void setup_recognizer() {
		// With no model, voice control stays off and the screen works by touch only.
		model = myasrlib.getModel();
		if ( model == null ) return;
		try {
			// Grammar is a JSON array holding one string of all allowed words plus "[unk]". The
			// recognizer and the service must use the same 16 kHz sample rate.
			String grammar = "[\"" + word_list + "\", \"[unk]\"]";
			Recognizer recognizer = new Recognizer( model, 16000.0f, grammar );
			speechService = new SpeechService( recognizer, 16000.0f );
			speechService.startListening( this );
			is_listening = true;
		} catch ( IOException e ) {
			is_listening = false;
			// A failure to start listening is shown as a toast and leaves the activity usable by
			// touch.
			setErrorState( e.getMessage() );
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Same cleanup as shutdown_recognizer, so the audio service is released when the activity
		// is destroyed.
		if ( speechService != null ) {
			speechService.cancel();
			speechService.shutdown();
			speechService = null;
			is_listening = false;
		}
	}
	
	@Override
	public void onPartialResult( String hypothesis ) {
	}
	
	@Override
	public void onFinalResult( String hypothesis ) {
	}
	
	@Override
	public void onResult( String hypothesis ) {
		// The hypothesis is a JSON object whose "text" field holds the recognized words; empty
		// text is dropped.
		JsonParser parser = new JsonParser();
		JsonElement element = parser.parse( hypothesis );
		if ( element == null ) return;
		JsonObject obj = element.getAsJsonObject();
		if ( obj == null ) return;
		if ( !obj.has( "text" ) ) return;
		final String text = obj.get( "text" ).getAsString();
		// process_speech touches views, so it is run on the UI thread.
		if ( text.length() > 0 ) runOnUiThread( new Runnable() {
			@Override
			public void run() {
				process_speech( text );
			}
		} );
	}
	
	@Override
	public void onError( Exception e ) {
		setErrorState( e.getMessage() );
	}
	
	@Override
	public void onTimeout() {
		// Stops listening after a timeout; nothing here restarts it, so voice control stays off
		// until setup_recognizer runs again, for example after a message screen returns.
		if ( speechService != null ) {
			speechService.cancel();
			speechService.shutdown();
		}
		speechService = null;
		is_listening = false;
	}
	
	private void setErrorState( String message ) {
		toast( message );
	}
	
	// Custom adapter for displaying the list with customized layout
	public class CustomAdapter extends ArrayAdapter {
		/**
		 * getView inflates its own row layout, so the resource id passed here is not used to build
		 * rows.
		 */
		public CustomAdapter( Context context, int resourceId ) {
			super( context, resourceId );
		}
		
		@Override
		public int getCount() {
			// Tracks ids, so the count follows the activity's lists without items being added to
			// the adapter.
			return ids.size();
		}
		
		@Override
		public long getItemId( int position ) {
			return position;
		}
		
		@Override
		public int getViewTypeCount() {
			return 1;
		}
		
		@Override
		public int getItemViewType( int position ) {
			return 0;
		}
		
		@Override
		public View getView( int position, View convertView, ViewGroup parent ) {
			ViewHolder holder = null;
			// A recycled row keeps its ViewHolder in the view tag, which avoids repeated
			// findViewById calls; every field is still reset below because the row may have shown
			// another tournament.
			if ( convertView == null ) {
				holder = new ViewHolder( position );
				convertView = LayoutInflater.from( getContext() ).inflate( R.layout.list_element_blind_game, null );
				holder.textview1 = convertView.findViewById( R.id.blind_game_text1 );
				holder.textview2 = convertView.findViewById( R.id.blind_game_text2 );
				holder.textview3 = convertView.findViewById( R.id.blind_game_text3 );
				convertView.setTag( holder );
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			holder.position = position;
			holder.textview1.setText( first_display_line_array.get( position ) );
			holder.textview2.setText( second_display_line_array.get( position ) );
			holder.textview3.setText( third_display_line_array.get( position ) );
			// Only the selected row is painted with the highlight colour. The other branch must
			// reset recycled rows, or a reused highlighted view would keep its colour.
			if ( position == clicked_on_tournament_index ) {
				holder.textview1.setBackgroundColor( is_dark_mode ? Color.BLUE  : Color.YELLOW );
				holder.textview2.setBackgroundColor( is_dark_mode ? Color.BLUE  : Color.YELLOW );
				holder.textview3.setBackgroundColor( is_dark_mode ? Color.BLUE  : Color.YELLOW );
			} else {
				holder.textview1.setBackgroundColor( is_dark_mode ? Color.BLACK  : Color.WHITE );
				holder.textview2.setBackgroundColor( is_dark_mode ? Color.BLACK  : Color.WHITE );
				holder.textview3.setBackgroundColor( is_dark_mode ? Color.BLACK  : Color.WHITE );
			}
			return convertView;
		}
	}
	
	// Used in the CustomAdapter code for displaying the list
	public class ViewHolder {
		/**
		 * The three text lines of one row, filled from the first, second and third display-line
		 * lists.
		 */
		TextView textview1;
		TextView textview2;
		TextView textview3;
		int position;
		
		public ViewHolder( int position ) {
			this.position = position;
		}
	}
}
