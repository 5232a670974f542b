/*
 * Account screen that shows a tappable menu and accepts a small set of spoken commands, and from
 * either one opens login, register, logoff or a board-coordinate picker. The menu's first rows
 * depend on the shared "dummy" preference: nonzero gives Login and Register, zero gives Logoff. A
 * subscriber-only Board Coordinates row follows a separator heading. A Vosk SpeechService, limited
 * to a fixed word grammar, feeds final results into process_speech. The recognizer is shut down
 * before each child activity starts, and onActivityResult starts it again. Board coordinates take
 * two steps: a POST fetches the options, GenericListActivity shows them, and the chosen value is
 * POSTed back.
 */
package com.elrotia.verbalchess;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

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

import stanford.androidlib.SimplePreferences;

public class AccountActivity extends HenryActivity implements RecognitionListener {
	
	/**
	 * Title and text that the spoken "explain" command shows through display_message.
	 */
	String explain_text;
	String explain_title;
	String selected_menu_item_index;
	int item_count;
	/**
	 * Read from the "is_subscriber" intent extra, so it is 0 when the caller omits it; 0 blocks
	 * the Board Coordinates action.
	 */
	int user_is_a_subscriber;

	private String PREFERENCE_FILE = "verbalchesspref";

	/**
	 * Operation codes accepted by start_next_activity, from both taps and voice.
	 */
	private final int DO_LOGIN      = 0;
	private final int DO_REGISTER   = 1;
	private final int DO_LOGOFF     = 2;
	private final int DO_COORDINATES= 3;

	/**
	 * Request codes for startActivityForResult; they must stay distinct because onActivityResult
	 * routes on them.
	 */
	private final int LOGOFF_ACTIVITY_CODE   = 105;
	private final int REGISTER_ACTIVITY_CODE = 106;
	private final int LOGIN_ACTIVITY_CODE    = 107;
	private final int EXPLAIN_ACTIVITY_CODE  = 108;
	private final int BOARD_COORDINATE_ACTIVITY_CODE = 109;

	/**
	 * Also returned as adapter view types, so they must stay within 0 to getViewTypeCount()-1.
	 */
	public static final int MENU_SEPARATOR = 0;
	public static final int MENU_TEXT_ONLY = 1;

	menu_entry [] items;
	menu_entry selected_menu_item;
	public Model model;
	public SpeechService speechService = null;
	private boolean is_listening = false;
	/**
	 * Vosk grammar vocabulary: every word that process_speech compares against appears here, and
	 * other speech is reduced to "[unk]".
	 */
	private String word_list="command scroll up down register log in off explain ignore done board coordinate coordinates";
	/**
	 * Copy of the "dummy" shared preference, refreshed by setup_list; it decides both the menu
	 * rows and which voice and tap actions apply.
	 */
	int dummy;
	
	/**
	 * Parallel arrays split from the server reply; the index chosen in the list picker is used to
	 * read coordinate_value_array.
	 */
	String [] coordinate_string_array;
	String [] coordinate_value_array;
	String [] coordinate_word_array;
	String current_coordinate;
	String original_coordinate;
	int coordinate_index;
	

	@Override 
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_account);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
	    explain_text = "These are account maintenance screens for Verbal Chess\n\n" +
	                   "You can login with the same email/password as used in the Chessvis app.\n\n" +
	    		       "Subscribers can set the board coordinates to outside the board or remove them.";
	    explain_title = "Account";
	    
		item_count = 0;
		
		user_is_a_subscriber = getIntent().getIntExtra("is_subscriber", 0);
		setup_recognizer();
		setup_list();
	}
	
	/**
	 * The array holds a single heading, and setup_list reads only element 0 as the separator row.
	 */
	public String [] build_menu_headings() {
		List<String> list = new ArrayList<String>();
		list.add("*** Subscribers ***");
		return  list.toArray(new String[list.size()]);
	}
	
	public String [] build_menu_free() {
		List<String> list = new ArrayList<String>();
		if (dummy != 0) {
			list.add("Login (shared with Chessvis)");
			list.add("Register");
		}
		else {
			list.add("Logoff");
		}
		return  list.toArray(new String[list.size()]);
	}

	public String [] build_menu_subscriber() {
		List<String> list = new ArrayList<String>();
		list.add("Board Coordinates");
		return  list.toArray(new String[list.size()]);
	}

	/**
	 * Rebuilds the menu from scratch, so it can run again after logoff. With dummy 0 the rows are
	 * Logoff(1), heading(2), Board Coordinates(3). With dummy nonzero they are Login(1),
	 * Register(2), heading(3), Board Coordinates(4).
	 */
	private void setup_list() {
		// get list
		
		dummy = getSharedPreferenceInt(PREFERENCE_FILE, "dummy", 0);
		
		
		String[] values = build_menu_headings();
		String[] values_free = build_menu_free();
		String[] values_subscriber = build_menu_subscriber();
		TextView title = $(R.id.account_title);
		title.setText("My Account");
		// The 1 reserves the slot for the single separator heading.
		items = new menu_entry[values_free.length + 1 + values_subscriber.length];
		item_count = 0;
        for (int i = 0; i < values_free.length; i++) {
            // The array index is evaluated before ++item_count, so items[0] gets index 1; each
            // entry's index is its position plus one, and item_count ends equal to the row count.
            items[item_count] = new menu_entry(MENU_TEXT_ONLY, values_free[i], ++item_count);
        }
        items[item_count] = new menu_entry(MENU_SEPARATOR, values[0], ++item_count);
        for (int i = 0; i < values_subscriber.length; i++) {
            items[item_count] = new menu_entry(MENU_TEXT_ONLY, values_subscriber[i], ++item_count);
        }
       
		final ListView list = $(R.id.account_menu);
		list.setAdapter(new CustomAdapter(this, R.id.list_element_text, items));
		return;		
	}	
	/**
	 * Adapter that inflates one of two row layouts according to each entry's type and keeps a
	 * ViewHolder in the row's tag.
	 */
	public class CustomAdapter extends ArrayAdapter {
	   menu_entry[] menu_entries;
	   @Override
	   public int getCount() {
	      // Uses the outer item_count, which equals the number of filled entries once setup_list
	      // has run.
	      return item_count;
	   }

	   @Override
	   public int getItemViewType(int position) {
	      return menu_entries[position].entry_type;
	   }

	   public CustomAdapter(Context context, int textViewResourceId, menu_entry [] objects) {
	      super(context, textViewResourceId, objects);
	      menu_entries = objects;
	   }

	   @Override
	   public View getView(int position, View convertView, ViewGroup parent) {
		  ViewHolder view_holder;
	      menu_entry entry = (menu_entry) getItem(position);

	      // A recycled row comes only from the same view type, so a separator layout is never
	      // reused for a text row.
	      if (convertView == null) {
	    	  view_holder = new ViewHolder(entry);
	    	  switch(entry.entry_type) {
	    	  case MENU_SEPARATOR:
	    		  convertView =  LayoutInflater.from(getContext()).inflate(R.layout.list_element_separator_red, null);
	    		  break;
	    	  case MENU_TEXT_ONLY:
		    	  convertView =  LayoutInflater.from(getContext()).inflate(R.layout.list_element_text_only, null);
		    	  break;
	    	  }
     	      // Both row layouts must contain list_element_text, or text_view is null and setText
     	      // fails below.
     	      view_holder.text_view = convertView.findViewById(R.id.list_element_text);
	    	  convertView.setTag(view_holder);
	      } else {
	    	 view_holder = (ViewHolder)convertView.getTag();
	      }
	   
	      // A recycled holder may still point at another entry, so it is rebound on every call.
	      view_holder.entry = entry;
	      view_holder.text_view.setText(entry.name);
	      // A recycled text row may carry the selected colour, so unselected text rows are reset
	      // to the normal background; separators keep their layout's own colour.
	      if (entry.menu_select) view_holder.text_view.setBackgroundResource(R.color.list_element_text_only_selected_background);
	      else {
	    	  if (entry.entry_type != MENU_SEPARATOR) {
	    		  view_holder.text_view.setBackgroundResource(R.color.list_element_text_only_background);
	    	  }
	      }
	      // Lets list_element_text_click clear this entry's highlight later through its current
	      // row.
	      entry.view_holder = view_holder;
	      return convertView;
	   }	 
	   @Override
	   public int getViewTypeCount() {
		      return 2;
		   }
	}
	
	public class ViewHolder {
		menu_entry entry;
		TextView text_view;
		public ViewHolder(menu_entry ent) {
			entry = ent;
		}
	}
	
	/**
	 * Menu row model; index is the 1-based position that the click handler tests, and menu_select
	 * records the highlight that getView draws.
	 */
	public class menu_entry {
		int index;
		String name;
		boolean selected;
		ViewHolder view_holder;
		int entry_type;
		boolean menu_select;
		public menu_entry(int type, String item_name, int item_index) {
			name  = item_name;
            entry_type = type;
            index = item_index;
            selected = false;
            view_holder = null;
		}
	}

	/**
	 * Row tap handler: it moves the highlight to the tapped entry and maps the entry's index to an
	 * operation according to dummy.
	 */
	public void list_element_text_click(View v)  {
        // The tapped view's parent is the row that getView tagged with its ViewHolder.
        ViewHolder view_holder = (ViewHolder)((LinearLayout)v.getParent()).getTag();
        
		// remove the highlight of the selected menu item if there is one
		if (selected_menu_item != null) {
			if (selected_menu_item.view_holder != null) {
        	    selected_menu_item.view_holder.text_view.setBackgroundResource(R.color.list_element_text_only_background);
        	    selected_menu_item.menu_select = false;
			}
        }
		// The new highlight appears when getView next draws this row, because only the old row's
		// background is changed here.
		selected_menu_item = view_holder.entry;
        view_holder.entry.menu_select = true;

        // With dummy 0 the Logoff row is index 1 and Board Coordinates is 3; otherwise Login is 1,
        // Register is 2 and Board Coordinates is 4, while the heading's index starts nothing.
        if (dummy == 0) {
		   // do the non-dummy menu click here
    	   if (view_holder.entry.index == 1) start_next_activity(DO_LOGOFF);
           else 
           if (view_holder.entry.index == 3) start_next_activity(DO_COORDINATES);
  		   return;
        }
		  
        // do the dummy menu click here
		if (view_holder.entry.index == 1) start_next_activity(DO_LOGIN);
		else if (view_holder.entry.index == 2) start_next_activity(DO_REGISTER);
		     else if (view_holder.entry.index == 4) start_next_activity(DO_COORDINATES);
	}

	/**
	 * Launches the activity or request for an operation; each child result returns through
	 * onActivityResult.
	 */
	private void start_next_activity(int operation) {
		// Non-subscribers get an explanation message instead; display_message shuts the recognizer
		// down itself.
		if (operation == DO_COORDINATES && user_is_a_subscriber == 0) {
			display_message("Subscriber Options", "Subscribers can set the board coordinates to outside the board or remove them.", EXPLAIN_ACTIVITY_CODE);
			return;
		}
		// The microphone is released before a child screen opens; onActivityResult starts it
		// again.
		shutdown_recognizer();
		
		switch(operation) {
		  case DO_LOGIN:
			 Intent intent = new Intent(this, LoginActivity.class);
			 startActivityForResult(intent, LOGIN_ACTIVITY_CODE);
			 break;
		   case DO_REGISTER:
			 Intent intent2 = new Intent(this, RegisterActivity.class);
			 startActivityForResult(intent2, REGISTER_ACTIVITY_CODE);
			 break;
			case DO_LOGOFF:
			    // The cookie is cleared and dummy is set to 1 before LogoffActivity opens, so the
			    // setup_list call on return shows Login and Register.
			    SimplePreferences.with(this).setShared(PREFERENCE_FILE, "cookie", "");
			    SimplePreferences.with(this).setShared(PREFERENCE_FILE, "dummy", 1);
				Intent intent3 = new Intent(this, LogoffActivity.class);
				startActivityForResult(intent3, LOGOFF_ACTIVITY_CODE);
				break;
			case DO_COORDINATES:
				// No activity starts yet; the coordinate list opens from the response callback.
				request_account_preferences();
				break;
				
      }
	}

	/**
	 * Safe to call repeatedly, because after the first call speechService is null and nothing more
	 * is done.
	 */
	public void shutdown_recognizer() {
		if (speechService != null) {
            speechService.cancel();
            speechService.shutdown();
            speechService = null;
            is_listening = false;
        }
	}
	
	@Override
	public void onBackPressed()  {
		shutdown_recognizer();
		finish();
		return;
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		setup_recognizer();
		switch(requestCode) {
		
		case LOGOFF_ACTIVITY_CODE:
			// Rereads dummy, so the menu switches to the Login and Register rows.
			setup_list();
			break;
		
		case REGISTER_ACTIVITY_CODE:
		case LOGIN_ACTIVITY_CODE:
			// A child that reports login 1 closes this screen as well.
			if (data.getIntExtra("login", 0) == 1) {
				onBackPressed();
				return;
			}
			break;
		case BOARD_COORDINATE_ACTIVITY_CODE:
			Boolean didchange = data.getBooleanExtra("didchange", false);
			// An unchanged choice sends no update request.
			if (didchange == false) return;
			int selected = data.getIntExtra("selected", 0);
			// selected defaults to 0, which picks the first value when the extra is missing.
			request_update_account_preference("coordinate", coordinate_value_array[selected]);
			break;
			
		}
	}
	
	/**
	 * POSTs the stored cookie and dummy flag to the account-preferences endpoint under the stored
	 * base url; the reply goes to process_account_preferences_callback.
	 */
	private void request_account_preferences() {
		String url = getSharedPreferenceString(PREFERENCE_FILE, "url");
		String cookie = getSharedPreferenceString(PREFERENCE_FILE, "cookie");
		String dummy_val = String.valueOf(getSharedPreferenceInt(PREFERENCE_FILE, "dummy", 0));
		
		Ion.with(this)
           .load(url+"get_verbal_account_preferences.php")
           .setHeader("Connection", "close")
           .setTimeout(mylib.ION_TIMEOUT)
           .setBodyParameter("cook", "3")
           .setBodyParameter("cookie", cookie)
           .setBodyParameter("dummy", dummy_val)
           .asJsonObject()
           .setCallback(new FutureCallback<JsonObject>() {
            @Override
            public void onCompleted(Exception e, JsonObject jsonObject) {
              		process_account_preferences_callback(e, jsonObject);
            }
        });
	}
	
	/**
	 * A transport error or a reply with an "error" key shows a message and stops; otherwise the
	 * cookie is updated and the coordinate picker opens.
	 */
	private void process_account_preferences_callback(Exception e, JsonObject jsonObject) {
        if (e != null) {
        	display_message("IO Error", io_error_message(e, null, "get account preferences"), IO_ERROR_ACTIVITY_CODE);
    		return;
		}
        
        if (jsonObject.has("error")) {
        	display_message("IO Error", io_error_message(null, jsonObject, "get account preferences"), IO_ERROR_ACTIVITY_CODE);
    		return;
        }
        update_cookie(jsonObject);
       
        // Each field is one tab-separated string, for example "a\tb" becomes ["a","b"]; the three
        // lists are assumed to line up entry by entry.
        coordinate_string_array = jsonObject.get("coordinate_strings").getAsString().split("\t");
        coordinate_value_array = jsonObject.get("coordinate_values").getAsString().split("\t");
        coordinate_word_array = jsonObject.get("coordinate_words").getAsString().split("\t");
        current_coordinate = jsonObject.get("coordinate_initial").getAsString();
        // Finds the row of the current setting so that the picker can mark it.
        coordinate_index = match_value_index(current_coordinate, coordinate_value_array);
        coordinate_list();
	}
	
	/**
	 * POSTs one name/value preference change with the session cookie; the reply only updates the
	 * cookie or reports an error.
	 */
	private void request_update_account_preference(String name, String value) {
		String url = getSharedPreferenceString(PREFERENCE_FILE, "url");
		String cookie = getSharedPreferenceString(PREFERENCE_FILE, "cookie");
		String dummy_val = String.valueOf(getSharedPreferenceInt(PREFERENCE_FILE, "dummy", 0));
		
		Ion.with(this)
           .load(url+"set16_verbal_lichess_options_ios.php")
           .setHeader("Connection", "close")
           .setTimeout(mylib.ION_TIMEOUT)
           .setBodyParameter("name", name)
           .setBodyParameter("value", value)
           .setBodyParameter("cook", "3")
           .setBodyParameter("cookie", cookie)
           .setBodyParameter("dummy", dummy_val)
           .asJsonObject()
           .setCallback(new FutureCallback<JsonObject>() {
            @Override
            public void onCompleted(Exception e, JsonObject jsonObject) {
              		process_update_account_preference_callback(e, jsonObject);
            }
        });
	}
	private void process_update_account_preference_callback(Exception e, JsonObject jsonObject) {
        if (e != null) {
        	display_message("IO Error", io_error_message(e, null, "update account preferences"), IO_ERROR_ACTIVITY_CODE);
    		return;
		}
        if (jsonObject.has("error")) {
        	display_message("IO Error", io_error_message(null, jsonObject, "update account preferences"), IO_ERROR_ACTIVITY_CODE);
    		return;
        }
        update_cookie(jsonObject);
	}

	/**
	 * Passes the three parallel arrays and the current index to the generic list screen; its
	 * result arrives as BOARD_COORDINATE_ACTIVITY_CODE.
	 */
	public void coordinate_list() {
		 shutdown_recognizer();
		 Intent intent = new Intent(AccountActivity.this, GenericListActivity.class);
		 intent.putExtra("title", "Board Coordinates");
		 intent.putExtra("display", coordinate_string_array);
		 intent.putExtra("value", coordinate_value_array);
		 intent.putExtra("display_words", coordinate_word_array);
		 intent.putExtra("current_index", coordinate_index);
		 startActivityForResult(intent, BOARD_COORDINATE_ACTIVITY_CODE);
	}
	
	 /**
	  * Shows a titled message in MessageActivity; its return also passes through onActivityResult,
	  * which restarts the recognizer.
	  */
	 public void display_message(String title, String message, int request_code) {
		 shutdown_recognizer();
	     Intent intent = new Intent(AccountActivity.this, MessageActivity.class);
		 intent.putExtra("title", title);
		 intent.putExtra("message", message);
		 startActivityForResult(intent, request_code);
		 return;
	 }
	 
	 /**
	  * Scans the words with a two-word window (str0, str1) that moves right one word per pass.
	  * Commands act only after "command" has been heard, and "ignore" cancels the rest of the
	  * utterance. Example "command log in" with dummy 1: pass 0 sees command and turns command
	  * mode on, and pass 1 sees str0 "log" and str1 "in" and starts DO_LOGIN.
	  */
	 private void process_speech(String result_string) {
		    String[] parts = result_string.split(" ");
		    // A string made only of spaces splits into an empty array.
		    if (parts.length == 0) return;
		    String str0 = parts[0];
		    String str1;
		    if (parts.length > 1) str1 = parts[1];
		    else str1 = "xyz";
		    String str2;
		    
		    boolean command_mode = false;

		    for (int i=0; i< parts.length; i++) {

		 	   // An "ignore" anywhere, before or after "command", drops the whole utterance.
		 	   if (str0.equals("ignore")) {
				  return;
			   }
		 	   
		 	   if (!command_mode) {
		 		  if (str0.equals("command")) command_mode = true;  
		 		}
		 	   else {
				  if (str0.equals("done")) {
					  onBackPressed();
					  return;
				  }
				  if (str0.equals("explain")) {
					  display_message(explain_title, explain_text, EXPLAIN_ACTIVITY_CODE);
					  return;
				  }
				  if (dummy == 1 && str0.equals("register")) {
					  start_next_activity(DO_REGISTER);
					  return;
				  }
		 		  if (dummy == 1 && str0.equals("log") && str1.equals("in")) {
					  start_next_activity(DO_LOGIN);
					  return;
				  }
				  if (dummy == 0 && str0.equals("log") && str1.equals("off")) {
					  start_next_activity(DO_LOGOFF);
					  return;
				  }
				  // Any of the three words opens the coordinates option, still subject to the
				  // subscriber check.
				  if (str0.equals("board") || str0.equals("coordinate") || str0.equals("coordinates") ) {
					  start_next_activity(DO_COORDINATES);
					  return;
				  }
				  
				  // handle the scroll commands
				  if (str0.equals("scroll")) {
					  // Moves by one row past the visible edge, and does nothing at the top or
					  // when the last row is already visible; "scroll" followed by any other word
					  // also does nothing.
					  ListView mainlist = findById(R.id.account_menu);
					  int first = mainlist.getFirstVisiblePosition();
					  int last = mainlist.getLastVisiblePosition();
					  if (str1.equals("up")) {
						  if (first == 0) return;
						  mainlist.setSelection(first-1);
						  return;
					  }
					  else if (str1.equals("down")) {
						   if (last == item_count -1) return;
						   mainlist.setSelection(last+1);
						   return;
					  }
					  return;
				  }
		 	   }

			 // str2 is the word two ahead of position i, which becomes str1 after the shift.
			 if (i < parts.length-2) str2 = parts[i+2];
			 else str2 = "xyz";
			 str0 = str1;
			 str1 = str2;
		    }
	 }

	 /**
	  * Builds a grammar-limited recognizer at 16000 Hz and starts listening with this activity as
	  * the listener; it returns quietly when no model is loaded.
	  */
	 public void setup_recognizer() {
		 model = myasrlib.getModel();
		 if (model == null) return;
		 try {
			 // The grammar is a JSON array holding the whole vocabulary as one string plus
			 // "[unk]".
			 Recognizer rec = new Recognizer(model, 16000.0f, "[\"" + word_list + "\", \"[unk]\"]");
	
			 speechService = new SpeechService(rec, 16000.0f);
			 speechService.startListening(this);
			 is_listening = true;
		 }
		 catch (IOException e) {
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
	 
	/**
	 *  Recognition Failure
	 */
	@Override
	public void onError(Exception e) {
	   setErrorState(e.getMessage());
	}

	/**
	* Cancel recognition on timeout
	*/
    @Override
    public void onTimeout() {
      // The service is shut down and dropped on timeout. Listening resumes only when
      // setup_recognizer runs again.
      if (speechService != null) {
          speechService.cancel();
          speechService.shutdown();
      }
      speechService = null;
      is_listening = false;
    }
	 
    @Override
    public void onPartialResult(String result_str) {
       return;
    }
   
    @Override
    public void onFinalResult(String result_str) {
 	   
    }    
 
    @Override
    public void onResult(String result_str) {
        // Vosk results are JSON; only a non-empty "text" field is acted on, and process_speech
        // runs on the UI thread because it touches views.
        JsonElement jelement = new JsonParser().parse(result_str);
 	    if (jelement == null) return;
 	    JsonObject jobject = jelement.getAsJsonObject();
 	    if (jobject == null) return;
 	    if (!jobject.has("text")) return;
 	    final String text_string = jobject.get("text").getAsString();
 	    if (text_string.length() > 0) {
 	       runOnUiThread(new Runnable() { 
			  @Override
			  public void run() {
				  process_speech(text_string);
			  } 
		   });
 	    }
      }
           
       /**
       * Show a recognition error as a toast
       */
	   private void setErrorState(String message) {
		  // Errors only produce a toast; listening state is left unchanged here.
		  toast(message);
	   }   
	        
}
