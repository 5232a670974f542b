package com.elrotia.verbalchess;

import android.content.res.Resources;

import com.google.gson.JsonObject;

import stanford.androidlib.SimpleActivity;
import stanford.androidlib.SimplePreferences;

public class HenryActivity extends SimpleActivity {
	public final int IO_ERROR_ACTIVITY_CODE			=  99;
	
    private String PREFERENCE_FILE 				= "verbalchesspref";
    public static String[] english_piece_mappings	= {"R",  "N",		"B",	 "Q",			"K"};
    public static String[] english_file_mappings	= {"a",  "b",		"c",	 "d",			"e",	"f",	"g",	"h"};
    String[] piece_character_mappings;
    String[] file_character_mappings;
    String   capture_character_mapping;
	String   last_server_key			= "";
	String   last_server_value			= "";
	boolean  loaded_move_text_translations	= false;
	
	public boolean set_layout_direction() {
		return false;
	}
	/**		Convert a sequence of integer words into a number
	 *
	 * @param word_0 the first word in the command
	 * @param word_1 the second word in the command
	 * @return the integer number that the words represent, or -1 if word_0 is not a number word
	 */
	public int parse_number_words( String word_0, String word_1 ) {
		// Word_0 must not be null. Word_1 is compared only after word_0 matches a tens word, and
		// "xyz" stands for "no second word", as padded by process_speech.
		String[] number_words = { "one", "two", "three", "four", "five", "six", "seven", "eight", "nine",
								  "ten", "eleven", "twelve", "thirteen", "fourteen", "fifteen", "sixteen", "seventeen", "eighteen", "nineteen" };
		int i;
		// One to nineteen
		for ( i = 0; i < 19; i++ ) {
			if ( word_0.equals( number_words[ i ] ) ) return ( i + 1 );
		}
		// Tens
		int tens_number = -1;
		if ( word_0.equals( "twenty" ) ) {
			tens_number = 20;
		} else if ( word_0.equals( "thirty" ) ) {
			tens_number = 30;
		} else if ( word_0.equals( "forty" ) ) {
			tens_number = 40;
		} else if ( word_0.equals( "fifty" ) ) {
			tens_number = 50;
		} else if ( word_0.equals( "sixty" ) ) {
			tens_number = 60;
		} else if ( word_0.equals( "seventy" ) ) {
			tens_number = 70;
		} else if ( word_0.equals( "eighty" ) ) {
			tens_number = 80;
		} else if ( word_0.equals( "ninety" ) ) {
			tens_number = 90;
		}
		if ( tens_number == -1 ) return( -1 );
		// Units follow only a tens word: "twenty three" gives 23, "twenty xyz" gives 20, and
		// "thirty eleven" falls through to 30.
		if ( word_1.equals( "xyz" ) ) return ( tens_number );
		for ( i = 0; i < 9; i++ ) {
			if ( word_1.equals( number_words[ i ] ) ) return( tens_number + i + 1 );
		}
		// First part of number is valid
		return tens_number;
	}

	/**		Convert a string name into a string resource
	 *
	 * @param  name of the string resource
	 * @return contents of the string resource
	 */
	public String get_string_by_name( String name ) {
		String package_name = getPackageName();
		Resources resources = getResources();
		int resource_id = resources.getIdentifier( name, "string", package_name );
		// A missing resource yields the name unchanged rather than failing, and callers rely on
		// that fallback.
		if ( resource_id == 0 ) return( name );
		return getString( resource_id );
	}

	/**	Convert English descriptions of chess moves in string into another language, using translation
     *
     * Translation is done by translating piece characters, board file characters and the capture character
     *
     * @param original_text is the string in English
     * @return a string with the move text converted to local definitions
     */
	String localize_move_text( String original_text ) {
		// Translations are read once per instance and reused for every later call.
		if ( !loaded_move_text_translations ) {
			String local_piece_chars = get_string_by_name( "piece_chars" );
			String local_file_chars = get_string_by_name( "file_chars" );
			String local_capture_char = get_string_by_name( "capture_char" );
			piece_character_mappings = local_piece_chars.split( "," );
			file_character_mappings = local_file_chars.split( "," );
			capture_character_mapping = local_capture_char;
			// Sanity checks, use English if resource not found
			if ( piece_character_mappings.length < 5 ) piece_character_mappings = english_piece_mappings;
			if ( file_character_mappings.length < 8 ) file_character_mappings = english_file_mappings;
			loaded_move_text_translations = true;
		}
		// Each character becomes its own element, so the switch sees one character at a time.
		// Digits and any unlisted character pass through unchanged.
		String[] text_element = original_text.split( "" );
		for ( int i = 0; i < text_element.length; i++ ) {
			switch ( text_element[ i ] ) {
				// The case order ties English letters to resource positions: pieces R,N,B,Q,K map
				// to indexes 0-4 and files a-h to 0-7. For example, "Nxe5" becomes piece[1] +
				// capture + file[4] + "5".
				case "R":
					text_element[ i ] = piece_character_mappings[ 0 ];
					break;
				case "N":
					text_element[ i ] = piece_character_mappings[ 1 ];
					break;
				case "B":
					text_element[ i ] = piece_character_mappings[ 2 ];
					break;
				case "Q":
					text_element[ i ] = piece_character_mappings[ 3 ];
					break;
				case "K":
					text_element[ i ] = piece_character_mappings[ 4 ];
					break;
				case "a":
					text_element[ i ] = file_character_mappings[ 0 ];
					break;
				case "b":
					text_element[ i ] = file_character_mappings[ 1 ];
					break;
				case "c":
					text_element[ i ] = file_character_mappings[ 2 ];
					break;
				case "d":
					text_element[ i ] = file_character_mappings[ 3 ];
					break;
				case "e":
					text_element[ i ] = file_character_mappings[ 4 ];
					break;
				case "f":
					text_element[ i ] = file_character_mappings[ 5 ];
					break;
				case "g":
					text_element[ i ] = file_character_mappings[ 6 ];
					break;
				case "h":
					text_element[ i ] = file_character_mappings[ 7 ];
					break;
				case "x":
					text_element[ i ] = capture_character_mapping;
					break;
			}
		}
		return mylib.implode_string_array_with_count( "", text_element.length, text_element );
	}

	String expand_server_string( String single_entity ) {
		if ( single_entity == null ) return "";
		// Text between "~" pairs is a resource name, so odd-index chunks are names. For example,
		// "A ~win~ B" splits into ["A ","win"," B"], and only "win" is looked up.
		String[] chunk = single_entity.split( "~" );
		if ( chunk.length <= 1 ) return single_entity;
		for ( int i = 1; i < chunk.length; i += 2 ) {
			// A name equal to last_server_key takes last_server_value instead of a resource
			// lookup.
			if ( chunk[ i ].equals( last_server_key ) ) {
				chunk[ i ] = last_server_value;
			} else {
				chunk[ i ] = get_string_by_name( chunk[ i ] );
			}
		}
		return mylib.implode_string_array_with_count( "", chunk.length, chunk );
	}

	/**		Generic IO error message
	 *
	 * @param e exception that occurred
	 * @return error string to display
	 */
	public String io_error_message( Exception e, JsonObject result, String context_string ) {
		String top_string = get_string_by_name( "ion_error_top" );
		String bottom_string_1 = get_string_by_name( "ion_error_bottom" );
		String bottom_string_2 = get_string_by_name( "ion_error_bottom_reference" );
		String display_error = "";
		if ( e != null ) {
			display_error = e.toString();
		} else {
			display_error = result.get( "error" ).getAsString();
		}
		return
			top_string + "\n-----------------------------------\n" +
			display_error +
			"\n-----------------------------------\n" +
			bottom_string_1 + "\n\n" +
			bottom_string_2 + " : " + context_string;
	}

	/**		Save the server cookie and dummy value, if no cookie has been saved yet
	 */
	void update_cookie( JsonObject result ) {
		// The cookie and dummy are stored only while no cookie is saved, and only when the result
		// carries both. A later response never overwrites them.
		if ( getSharedPreferenceString( PREFERENCE_FILE, "cookie" ).equals( "" ) ) {
			if ( result.has( "cookie" ) ) {
				if ( result.has( "dummy" ) ) {
					String new_cookie = result.get( "cookie" ).getAsString();
					int new_dummy = result.get( "dummy" ).getAsInt();
					SimplePreferences.with( this ).setShared( PREFERENCE_FILE, "cookie", new_cookie );
					SimplePreferences.with( this ).setShared( PREFERENCE_FILE, "dummy", new_dummy );
				}
			}
		}
	}
	
	/**		Get the height of the status bar at the top of the screen
	 *
	 * @return height of the status bar
	 */
	public int getStatusBarHeight() {
		int result = 0;
		int resource_id = getResources().getIdentifier( "status_bar_height", "dimen", "android" );
		// Returns 0 when the platform has no status_bar_height dimension.
		if ( resource_id > 0 ) {
			result = getResources().getDimensionPixelSize( resource_id );
		}
		return result;
	}
	
	/**
	 * The first matching key wins, and values must be at least as long as keys. An unmatched key
	 * gives "".
	 */
	public String match_value( String key, String[] keys, String[] values ) {
		for ( int i = 0; i < keys.length; i++ ) {
			if ( keys[ i ].equals( key ) ) {
				return values[ i ];
			}
		}
		return "";
	}
	
	public int match_value_index( String key, String[] keys ) {
		for ( int i = 0; i < keys.length; i++ ) {
			if ( keys[ i ].equals( key ) ) {
				return i;
			}
		}
		// An unmatched key gives 0, which cannot be told apart from a match at index 0.
		return 0;
	}
}
