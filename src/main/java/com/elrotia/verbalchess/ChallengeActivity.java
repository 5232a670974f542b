/*
 * Runs the screen that issues a chess challenge of one of four kinds (bot, rapid, correspondence
 * or friend), driven either by touch or by a small spoken vocabulary. On start it fetches option
 * lists from the app's own server, shows the current choices and starts a speech recognizer. The
 * challenge button or a spoken command then sends either a Lichess API request (bot,
 * correspondence) or an app-server request (rapid, friend), and a created game opens the play
 * screen. The options button fetches the lists again and opens a generic options screen; on return
 * the choices are saved and the parameters are reloaded. The recognizer is shut down before each
 * child screen is started and set up again in onActivityResult.
 */
package com.elrotia.verbalchess;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.concurrent.TimeoutException;

import org.vosk.Model;
import org.vosk.Recognizer;
import org.vosk.android.RecognitionListener;
import org.vosk.android.SpeechService;

/**
 * Implements RecognitionListener so the speech service calls back into this activity; onResult
 * passes recognized text to process_speech on the UI thread.
 */
public class ChallengeActivity extends HenryActivity  implements RecognitionListener
{

    /**
     * Name of the shared-preference file from which every app-server call reads the base url, the
     * cookie and the dummy counter.
     */
    private String PREFERENCE_FILE="verbalchesspref";

    /**
     * Request codes let onActivityResult tell a finished play screen, which returns a game id,
     * from a finished options screen, which returns the chosen values.
     */
    private final int VERBAL_PLAY_ACTIVITY_CODE=101;
    private final int CHALLENGE_OPTIONS_ACTIVITY_CODE=102;

    /**
     * Challenge kinds, chosen once in onCreate from the gametype extra. They select the title, the
     * request challenge_click sends, the options offered and how option results are read back.
     */
    private final int BOT_CHALLENGE=0;
    private final int RAPID_CHALLENGE=1;
    private final int CORRESPONDENCE_CHALLENGE=2;
    private final int FRIEND_CHALLENGE=3;
    int challenge_type;
    /**
     * friend_id is posted to the server in a friend challenge; friend_name only labels the title.
     */
    String friend_id;
    String friend_name;

    String gametype_string;

    /**
     * Lichess token from the launching intent, sent as a Bearer header on direct Lichess calls and
     * passed on to the play screen.
     */
    String lichess_access_token;

    /**
     * Each option group keeps three tab-split lists from the server (display text, values and
     * spoken words), which are passed together to match_value and to the options screen.
     */
    String[] bot_string_array;
    String[] bot_value_array;
    String[] bot_word_array;
    /**
     * original_ holds the value loaded by the options fetch; the options screen starts from it and
     * saving falls back on it. current_ is what a challenge request sends.
     */
    String original_bot;
    String current_bot;

    String[] color_string_array;
    String[] color_value_array;
    String[] color_word_array;
    String original_color;
    String current_color;

    String[] rated_string_array;
    String[] rated_value_array;
    String[] rated_word_array;
    String original_rated;
    String current_rated;

    String[] time_control_string_array;
    String[] time_control_value_array;
    String[] time_control_word_array;
    String original_time_control;
    String current_time_control;

    String[] correspondence_string_array;
    String[] correspondence_value_array;
    String[] correspondence_word_array;
    String original_correspondence;
    String current_correspondence;

    String[] takeback_string_array;
    String[] takeback_value_array;
    String[] takeback_word_array;
    String original_takeback;
    String current_takeback;

    /**
     * When myasrlib has no model, setup_recognizer leaves speechService null and the screen works
     * by touch only.
     */
    public Model model;
    public SpeechService speechService = null;
    private boolean is_listening = false;
    /**
     * Request code for the spoken explanation message. onActivityResult has no case for it, so
     * returning from that message only restarts the recognizer.
     */
    private static final int EXPLAIN_ACTIVITY_CODE=120;


    /**
     * Vocabulary for the recognizer grammar; process_speech acts on command, challenge, option(s),
     * explain, done and ignore.
     */
    private String word_list="command challenge option options explain done ignore";
    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle b)
    {
        super.onCreate(b);
        setContentView(R.layout.activity_challenge);

        // Keeps the display on while this activity is visible, so the device does not sleep during
        // a long wait for a challenge to be accepted.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        Intent intent=getIntent();
        lichess_access_token=intent.getStringExtra("token");
        gametype_string=intent.getStringExtra("gametype");
        // The gametype extra must be present, because equals on a missing extra throws. Any value
        // other than friend, rapid or correspondence gives a bot challenge, and only the friend
        // case reads the id and name extras.
        if (gametype_string.equals("friend"))
        {
            friend_id = intent.getStringExtra("id");
            friend_name = intent.getStringExtra("name");
            challenge_type=FRIEND_CHALLENGE;
        }
        else if (gametype_string.equals("rapid"))
            challenge_type=RAPID_CHALLENGE;
        else if (gametype_string.equals("correspondence"))
            challenge_type=CORRESPONDENCE_CHALLENGE;
        else
            challenge_type=BOT_CHALLENGE;

        TextView header=findById(R.id.challenge_title);
        switch(challenge_type)
        {
            case BOT_CHALLENGE:
                header.setText("BOT Challenge");
                break;
            case RAPID_CHALLENGE:
                header.setText("Rapid Challenge");
                break;
            case CORRESPONDENCE_CHALLENGE:
                header.setText("Correspondence Challenge");
                break;
            case FRIEND_CHALLENGE:
                header.setText("Challenge : "+friend_name);
                break;
        }

        // Listening starts at once. The parameter fetch is asynchronous and fills the parameter
        // and status text only when its callback runs.
        setup_recognizer();

        request_create_game_parameters();
    }

    /**
     * Sizes views as fractions of the display: the title and button row take 10% of the height,
     * the parameters and status 40% each, and each button half the width. For example, a 1080x1920
     * display gives a 192-pixel title and two 540-pixel buttons.
     */
    private void setup_screen_elements()
    {
        Display display=getWindowManager().getDefaultDisplay();
        Point size=new Point();
        display.getSize(size);
        int width=size.x;
        int height=size.y;

        Resources resources=getResources();
        // The dimension is read as a pixel size, so the font already reflects screen density.
        float font_size=resources.getDimensionPixelSize(R.dimen.opening_board_font_size);

        TextView title=findById(R.id.challenge_title);
        switch(challenge_type)
        {
            case BOT_CHALLENGE:
                title.setText("BOT Challenge");
                break;
            case RAPID_CHALLENGE:
                title.setText("Rapid Challenge");
                break;
            case CORRESPONDENCE_CHALLENGE:
                title.setText("Correspondence Challenge");
                break;
            case FRIEND_CHALLENGE:
                title.setText("Challenge : "+friend_name);
                break;
        }
        int title_height=(int)(height*0.1f);
        mylib.set_textview_width_height_textsize(title,width,title_height,font_size);
        TextView parameters=findById(R.id.challenge_parameters);
        int parameters_height=(int)(height*0.4f);
        mylib.set_textview_width_height_textsize(parameters,width,parameters_height,font_size);
        parameters.setText("Parameters");
        TextView status=findById(R.id.challenge_status);
        mylib.set_textview_width_height_textsize(status,width,parameters_height,font_size);
        status.setText("Status");

        Button challenge=findById(R.id.challenge_button);
        Button options=findById(R.id.challenge_options_button);
        int button_width=width/2;
        mylib.set_button_width_height(challenge,button_width,title_height);
        mylib.set_button_width_height(options,button_width,title_height);
        LinearLayout buttons=findById(R.id.challenge_button_layout);
        mylib.set_linear_layout_width_height(buttons,width,title_height);
    }

    /**
     * Cancels, frees and nulls the speech service. The null check lets it run more than once, and
     * setup_recognizer later builds a fresh service.
     */
    public void shutdown_recognizer()
    {
        if(speechService != null)
        {
            speechService.cancel();
            speechService.shutdown();
            speechService=null;
            is_listening=false;
        }
    }

    /**
     * Stops listening before finishing, so the microphone is released before the activity goes
     * away.
     */
    public void onBackPressed()
    {
        shutdown_recognizer();
        finish();
        return;
    }

    /**
     * Options button handler. It re-fetches the lists rather than reusing the loaded ones, because
     * only that fetch fills the word arrays and original_ values the options screen needs.
     */
    public void challenge_options_click(View v)
    {
        request_create_game_options();
    }

    /**
     * Posts the stored cookie to the app server and shows the current choices from the reply.
     * request_create_game_options sends the same request, but its reply is handled differently.
     */
    private void request_create_game_parameters()
    {
        String url=getSharedPreferenceString(PREFERENCE_FILE,"url");
        String cook_string=getSharedPreferenceString(PREFERENCE_FILE,"cookie");
        String dummy=String.valueOf(getSharedPreferenceInt(PREFERENCE_FILE,"dummy",0));

        Ion.with(this)
                .load(url+"get_verbal_lichess_options.php")
                .setHeader("Connection", "close")
                .setTimeout(mylib.ION_TIMEOUT)
                .setBodyParameter("cook","3")
                .setBodyParameter("cookie", cook_string)
                .setBodyParameter("dummy",dummy)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>()
                {
                    public void onCompleted(Exception e, JsonObject json_response)
                    {
                        process_game_parameters_callback(e,json_response);
                    }
                });
    }

    /**
     * On a transport error or an error field it shows a message screen and leaves every current_
     * value as it was. If nothing was loaded before, current_color stays null and challenge_click
     * keeps bot and correspondence sends blocked.
     */
    private void process_game_parameters_callback(Exception e, JsonObject json_response)
    {
        String error_string;

        if (e != null)
        {
            error_string=io_error_message(e,null,"lichess challenge");
            display_message("IO Error",error_string,IO_ERROR_ACTIVITY_CODE);
            return;
        }
        if (json_response.has("error"))
        {
            error_string=io_error_message(null,json_response,"lichess challenge");
            display_message("IO Error",error_string,IO_ERROR_ACTIVITY_CODE);
            return;
        }
        update_cookie(json_response);

        // Each group arrives as tab-separated strings. A missing key makes get return null and
        // getAsString throw, so the reply must carry every group even when this challenge type
        // does not show it.
        String bot_strings=json_response.get("bot_strings").getAsString();
        bot_string_array=bot_strings.split("\t");
        String bot_values=json_response.get("bot_values").getAsString();
        bot_value_array=bot_values.split("\t");
        String bot_initial=json_response.get("bot_initial").getAsString();
        // Only current_ is set here; original_ and the word arrays are filled only by the options
        // fetch.
        current_bot=bot_initial;
        // The result of match_value is used as this group's display line.
        String bot_string_initial=match_value(bot_initial,bot_value_array,bot_string_array);


        String color_strings=json_response.get("color_strings").getAsString();
        color_string_array=color_strings.split("\t");
        String color_values=json_response.get("color_values").getAsString();
        color_value_array=color_values.split("\t");
        String color_initial=json_response.get("color_initial").getAsString();
        current_color=color_initial;
        String color_string_initial=match_value(color_initial,color_value_array,color_string_array);


            String rated_strings=json_response.get("rated_strings").getAsString();
            rated_string_array=rated_strings.split("\t");
            String rated_values=json_response.get("rated_values").getAsString();
            rated_value_array=rated_values.split("\t");
            String rated_initial=json_response.get("rated_initial").getAsString();
            current_rated=rated_initial;
            String rated_string_initial=match_value(rated_initial,rated_value_array,rated_string_array);


            String time_control_strings=json_response.get("time_control_strings").getAsString();
            time_control_string_array=time_control_strings.split("\t");
            String time_control_values=json_response.get("time_control_values").getAsString();
            time_control_value_array=time_control_values.split("\t");
            String time_control_initial=json_response.get("time_control_initial").getAsString();
            current_time_control=time_control_initial;
            String time_control_string_initial=match_value(time_control_initial,time_control_value_array,time_control_string_array);


            String correspondence_strings=json_response.get("correspondence_strings").getAsString();
            correspondence_string_array=correspondence_strings.split("\t");
            String correspondence_values=json_response.get("correspondence_values").getAsString();
            correspondence_value_array=correspondence_values.split("\t");
            String correspondence_initial=json_response.get("correspondence_initial").getAsString();
            current_correspondence=correspondence_initial;
            String correspondence_string_initial=match_value(correspondence_initial,correspondence_value_array,correspondence_string_array);


            String takeback_strings=json_response.get("takeback_strings").getAsString();
            takeback_string_array=takeback_strings.split("\t");
            String takeback_values=json_response.get("takeback_values").getAsString();
            takeback_value_array=takeback_values.split("\t");
            String takeback_initial=json_response.get("takeback_initial").getAsString();
            current_takeback=takeback_initial;
            String takeback_string_initial=match_value(takeback_initial,takeback_value_array,takeback_string_array);

        // Which groups are listed depends on the type: bots show bot, color, rated and time
        // control; rapid and friend drop the bot line; correspondence shows days in place of time
        // control. Takeback is loaded but never listed.
        String parameters="";

        switch(challenge_type)
        {
            case BOT_CHALLENGE:
                parameters=bot_string_initial+"\n"+
                        color_string_initial+"\n"+
                        "Rated: "+rated_string_initial+"\n"+
                        time_control_string_initial;
                break;
            case RAPID_CHALLENGE:
            case FRIEND_CHALLENGE:
                parameters=color_string_initial+"\n"+
                        "Rated: "+rated_string_initial+"\n"+
                        time_control_string_initial;
                break;
            case CORRESPONDENCE_CHALLENGE:
                parameters=color_string_initial+"\n"+
                        "Rated: "+rated_string_initial+"\n"+
                        correspondence_string_initial;
                break;
        }
        TextView challenge_parameters=findById(R.id.challenge_parameters);
        challenge_parameters.setText(parameters);

        TextView status=findById(R.id.challenge_status);
        status.setText("Issue Challenge?");
    }

    /**
     * Disables the button while a request is pending, so a second tap or voice command cannot send
     * a duplicate challenge. The button is re-enabled on a no-accept, decline or failed result, or
     * when play returns. The view argument is not read, so speech calls this with null.
     */
    public void challenge_click(View v)
    {
        // Bot and correspondence challenges send the loaded options, so they wait until those are in.
        if (current_color == null && (challenge_type == BOT_CHALLENGE || challenge_type == CORRESPONDENCE_CHALLENGE))
            return;
        // The button is disabled before the request goes out, and each callback decides when it is
        // enabled again.
        Button challenge=findById(R.id.challenge_button);
        challenge.setEnabled(false);

        TextView status=findById(R.id.challenge_status);
        status.setText("Challenge Sent...");

        // Each branch ends in its own callback. Every callback path that does not open the play
        // screen re-enables the button, except a successful correspondence seek, which leaves it
        // disabled.
        switch(challenge_type)
        {
            case BOT_CHALLENGE:
                request_bot_challenge();
                break;
            case RAPID_CHALLENGE:
                request_create_rapid_game();
                break;
            case CORRESPONDENCE_CHALLENGE:
                request_correspondence_challenge();
                break;
            case FRIEND_CHALLENGE:
                request_friend_challenge();
                break;
        }
    }

    private void request_bot_challenge()
    {
        // Server values map to Lichess form fields: rated 1 becomes true and anything else false;
        // color w and b become white and black, and any other value becomes random.
        String rated;
        if (current_rated.equals("1"))
            rated="true";
        else
            rated="false";
        String challenger_color;
        if (current_color.equals("w"))
            challenger_color="white";
        else if (current_color.equals("b"))
            challenger_color="black";
        else
            challenger_color="random";
        String level;
        String urlstring;

        // A bot value starting with ai selects the Lichess AI, with the level in the third
        // character; for example, ai5 posts to /api/challenge/ai with level 5. Any other value is
        // placed in the path as a user name, with level 0.
        if (current_bot.substring(0,2).equals("ai"))
        {
            // The Lichess base address can be replaced through the verbalchess.lichess system
            // property; otherwise lichess.org is used.
            urlstring=System.getProperty("verbalchess.lichess", "https://lichess.org") + "/api/challenge/" + "ai";
            level=current_bot.substring(2,3);
        }
        else
        {
            urlstring=System.getProperty("verbalchess.lichess", "https://lichess.org") + "/api/challenge/" + current_bot;
            level="0";
        }
        // Time-control values are read as two digits of minutes per side followed by two digits of
        // increment seconds; for example, 1005 gives clock.limit 600 and clock.increment 05.
        int minutes_per_side=Integer.valueOf(current_time_control.substring(0,2));
        int clock_limit=minutes_per_side*60;
        String clock_increment=current_time_control.substring(2,4);
        String clock_string_limit=String.valueOf(clock_limit);

        Ion.with(this)
                .load(urlstring)
                .setHeader("Connection", "close")
                .setHeader("Accept", "application/json")
                .setHeader("Authorization", "Bearer " + lichess_access_token)
                .setTimeout(mylib.ION_TIMEOUT)
                .setBodyParameter("level",level)
                .setBodyParameter("color", challenger_color)
                .setBodyParameter("rated", rated)
                .setBodyParameter("clock.limit",clock_string_limit)
                .setBodyParameter("clock.increment",clock_increment)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>()
                    {
                        public void onCompleted(Exception ion_error, JsonObject json_response)
                        {
                            process_named_challenge_callback(ion_error,json_response);
                        }
                    }
                );
    }

    /**
     * Handles only the bot request. The game id comes from a top-level id or from challenge.id;
     * when neither exists, the game counts as not created and the button is re-enabled.
     */
    private void process_named_challenge_callback(Exception ion_error, JsonObject json_response)
    {
        TextView status=findById(R.id.challenge_status);
        Button challenge_button=findById(R.id.challenge_button);
        String gameid;
        if (ion_error != null)
        {
            challenge_button.setEnabled(true);
            String error_string=io_error_message(ion_error,null,"named challenge");
            display_message("IO Error",error_string,IO_ERROR_ACTIVITY_CODE);
            return;
        }
        if (json_response.has("id"))
            gameid=json_response.get("id").getAsString();
        else if (json_response.has("challenge"))
        {
            JsonObject challenge_object=json_response.getAsJsonObject("challenge");
            if (challenge_object.has("id"))
                gameid=challenge_object.get("id").getAsString();
            else
                gameid="";
        }
        else
            gameid="";

        if (gameid.isEmpty())
        {
            status.setText("Game Not Created");
            challenge_button.setEnabled(true);
            return;
        }
        status.setText("Game Created");
        // Listening stops before the play screen opens, and onActivityResult restarts it when play
        // returns. The game id and token go to the play screen, whose result later carries the
        // game id back.
        shutdown_recognizer();
        Intent intent = new Intent(ChallengeActivity.this, VerbalPlayActivity.class);
        intent.putExtra("gametype","lichess");
        intent.putExtra("gameid",gameid);
        intent.putExtra("token",lichess_access_token);
        startActivityForResult(intent,VERBAL_PLAY_ACTIVITY_CODE);
    }

    /**
     * Posts a seek to the Lichess board seek endpoint, with days taken from
     * current_correspondence. Color and rated are mapped as in the bot request.
     */
    private void request_correspondence_challenge()
    {
        String days=current_correspondence;
        String rated;
        if (current_rated.equals("1"))
            rated="true";
        else
            rated="false";
        String challenger_color;
        if (current_color.equals("w"))
            challenger_color="white";
        else if (current_color.equals("b"))
            challenger_color="black";
        else
            challenger_color="random";

        Ion.with(this)
                .load(System.getProperty("verbalchess.lichess", "https://lichess.org") + "/api/board/seek")
                .setHeader("Connection", "close")
                .setHeader("Accept", "application/json")
                .setHeader("Authorization", "Bearer " + lichess_access_token)
                .setTimeout(mylib.ION_TIMEOUT)
                .setBodyParameter("color", challenger_color)
                .setBodyParameter("rated", rated)
                .setBodyParameter("days",days)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>()
                {
                    public void onCompleted(Exception ion_error, JsonObject json_response)
                    {
                        process_correspondence_challenge_callback(ion_error,json_response);
                    }
                }
                );
    }

    /**
     * A successful seek gives no game to open here, so the status only tells the user where an
     * accepted game will appear. The button is re-enabled only on error.
     */
    private void process_correspondence_challenge_callback(Exception ion_error, JsonObject json_response)
    {
        TextView status=findById(R.id.challenge_status);
        if (ion_error != null)
        {
            findById(R.id.challenge_button).setEnabled(true);
            String error_string=io_error_message(ion_error,null,"correspondence challenge");
            display_message("IO Error",error_string,IO_ERROR_ACTIVITY_CODE);
            return;
        }
        status.setText("When Challenge Accepted, it will be in your 'Open Games' list");
    }

    /**
     * Rapid games are requested from the app server rather than Lichess, using the same cookie
     * body as the other server calls. Passing false to the shared callback selects the rapid
     * wording.
     */
    private void request_create_rapid_game()
    {
        String url=getSharedPreferenceString(PREFERENCE_FILE,"url");
        String cook_string=getSharedPreferenceString(PREFERENCE_FILE,"cookie");
        String dummy=String.valueOf(getSharedPreferenceInt(PREFERENCE_FILE,"dummy",0));

        Ion.with(this)
                .load(url+"get_verbal_rapid_game.php")
                .setHeader("Connection", "close")
                .setTimeout(mylib.ION_TIMEOUT)
                .setBodyParameter("cook","3")
                .setBodyParameter("cookie", cook_string)
                .setBodyParameter("dummy",dummy)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>()
                {
                    public void onCompleted(Exception e, JsonObject json_response)
                    {
                        process_rapid_game_callback(e,json_response,false);
                    }
                });
    }

    /**
     * Same request as rapid plus the friend id. The shared callback is given true, so empty and
     * DECLINE replies get friend wording.
     */
    private void request_friend_challenge()
    {
        String url=getSharedPreferenceString(PREFERENCE_FILE,"url");
        String cook_string=getSharedPreferenceString(PREFERENCE_FILE,"cookie");
        String dummy=String.valueOf(getSharedPreferenceInt(PREFERENCE_FILE,"dummy",0));

        Ion.with(this)
                .load(url+"get_verbal_friend_game.php")
                .setHeader("Connection", "close")
                .setTimeout(mylib.ION_TIMEOUT)
                .setBodyParameter("friend",friend_id)
                .setBodyParameter("cook","3")
                .setBodyParameter("cookie", cook_string)
                .setBodyParameter("dummy",dummy)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>()
                {
                    public void onCompleted(Exception e, JsonObject json_response)
                    {
                        process_rapid_game_callback(e,json_response,true);
                    }
                });
    }

    /**
     * Result handling shared by rapid and friend challenges. Timeouts and IO failures are shown as
     * nobody accepting and re-enable the button rather than opening an error screen; other
     * exceptions and error replies show a message. Otherwise the gameid decides the outcome: empty
     * means no game, DECLINE from a friend means declined, and anything else opens the play
     * screen.
     */
    private void process_rapid_game_callback(Exception e, JsonObject json_response, boolean is_friend)
    {
        TextView challenge_status=findById(R.id.challenge_status);
        String error_context="friend challenge";
        if (!is_friend)
            error_context="rapid game";

        if (e != null)
        {
            if ((e instanceof TimeoutException) || (e instanceof SocketTimeoutException) ||
                    (e instanceof IOException))
            {
                challenge_status.setText("No one Accepted Challenge\nTry Again?\nOr Change Options");
                Button challenge_button=findById(R.id.challenge_button);
                challenge_button.setEnabled(true);
            }
            else
            {
                findById(R.id.challenge_button).setEnabled(true);
                String error_string = io_error_message(e, null, error_context);
                display_message("IO Error", error_string, IO_ERROR_ACTIVITY_CODE);
            }
            return;
        }

        if (json_response.has("error"))
        {
            findById(R.id.challenge_button).setEnabled(true);
            String error_string=io_error_message(null,json_response,error_context);
            display_message("IO Error",error_string,IO_ERROR_ACTIVITY_CODE);
            return;
        }
        update_cookie(json_response);

        // gameid must be present in a non-error reply; get returns null for a missing key and
        // getAsString would then throw.
        String gameid=json_response.get("gameid").getAsString();
        if (gameid.isEmpty())
        {
            if (!is_friend)
                challenge_status.setText("Game Not Created");
            else
                challenge_status.setText("No Response");
            Button challenge_button=findById(R.id.challenge_button);
            challenge_button.setEnabled(true);
            return;
        }
        // DECLINE is special only for friends; for a rapid game the same text would be taken as a
        // game id.
        if (is_friend && (gameid.equals("DECLINE")))
        {
            challenge_status.setText("Challenge Declined");
            findById(R.id.challenge_button).setEnabled(true);
            return;
        }
        challenge_status.setText("Game Created");
        shutdown_recognizer();
        Intent intent = new Intent(ChallengeActivity.this, VerbalPlayActivity.class);
        intent.putExtra("gametype","lichess");
        intent.putExtra("gameid",gameid);
        intent.putExtra("token",lichess_access_token);
        startActivityForResult(intent,VERBAL_PLAY_ACTIVITY_CODE);
    }

    /**
     * Same server call as request_create_game_parameters, but its reply goes to
     * process_game_options_callback, which also reads the word lists and ends by opening the
     * options screen.
     */
    private void request_create_game_options()
    {
        String url=getSharedPreferenceString(PREFERENCE_FILE,"url");
        String cook_string=getSharedPreferenceString(PREFERENCE_FILE,"cookie");
        String dummy=String.valueOf(getSharedPreferenceInt(PREFERENCE_FILE,"dummy",0));

        Ion.with(this)
                .load(url+"get_verbal_lichess_options.php")
                .setHeader("Connection", "close")
                .setTimeout(mylib.ION_TIMEOUT)
                .setBodyParameter("cook","3")
                .setBodyParameter("cookie", cook_string)
                .setBodyParameter("dummy",dummy)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>()
                {
                    public void onCompleted(Exception e, JsonObject json_response)
                    {
                        process_game_options_callback(e,json_response);
                    }
                });
    }

    /**
     * Fills all six groups, including the word arrays, and sets both original_ and current_ to the
     * server's initial values. The options screen therefore always starts from the server's stored
     * choices.
     */
    private void process_game_options_callback(Exception e, JsonObject json_response)
    {
        String error_string;

        if (e != null)
        {
            error_string=io_error_message(e,null,"challenge game options");
            display_message("IO Error",error_string,IO_ERROR_ACTIVITY_CODE);
            return;
        }
        if (json_response.has("error"))
        {
            error_string=io_error_message(null,json_response,"challenge game options");
            display_message("IO Error",error_string,IO_ERROR_ACTIVITY_CODE);
            return;
        }
        update_cookie(json_response);

        String bot_strings=json_response.get("bot_strings").getAsString();
        bot_string_array=bot_strings.split("\t");
        String bot_values=json_response.get("bot_values").getAsString();
        bot_value_array=bot_values.split("\t");
        String bot_words=json_response.get("bot_words").getAsString();
        bot_word_array=bot_words.split("\t");
        String bot_initial=json_response.get("bot_initial").getAsString();
        original_bot=bot_initial;
        current_bot=bot_initial;


        String color_strings=json_response.get("color_strings").getAsString();
        color_string_array=color_strings.split("\t");
        String color_values=json_response.get("color_values").getAsString();
        color_value_array=color_values.split("\t");
        String color_words=json_response.get("color_words").getAsString();
        color_word_array=color_words.split("\t");
        String color_initial=json_response.get("color_initial").getAsString();
        original_color=color_initial;
        current_color=color_initial;

        String rated_strings=json_response.get("rated_strings").getAsString();
        rated_string_array=rated_strings.split("\t");
        String rated_values=json_response.get("rated_values").getAsString();
        rated_value_array=rated_values.split("\t");
        String rated_words=json_response.get("rated_words").getAsString();
        rated_word_array=rated_words.split("\t");
        String rated_initial=json_response.get("rated_initial").getAsString();
        original_rated=rated_initial;
        current_rated=rated_initial;

        String time_control_strings=json_response.get("time_control_strings").getAsString();
        time_control_string_array=time_control_strings.split("\t");
        String time_control_values=json_response.get("time_control_values").getAsString();
        time_control_value_array=time_control_values.split("\t");
        String time_control_words=json_response.get("time_control_words").getAsString();
        time_control_word_array=time_control_words.split("\t");
        String time_control_initial=json_response.get("time_control_initial").getAsString();
        original_time_control=time_control_initial;
        current_time_control=time_control_initial;

        String correspondence_strings=json_response.get("correspondence_strings").getAsString();
        correspondence_string_array=correspondence_strings.split("\t");
        String correspondence_values=json_response.get("correspondence_values").getAsString();
        correspondence_value_array=correspondence_values.split("\t");
        String correspondence_words=json_response.get("correspondence_words").getAsString();
        correspondence_word_array=correspondence_words.split("\t");
        String correspondence_initial=json_response.get("correspondence_initial").getAsString();
        original_correspondence=correspondence_initial;
        current_correspondence=correspondence_initial;

        String takeback_strings=json_response.get("takeback_strings").getAsString();
        takeback_string_array=takeback_strings.split("\t");
        String takeback_values=json_response.get("takeback_values").getAsString();
        takeback_value_array=takeback_values.split("\t");
        String takeback_words=json_response.get("takeback_words").getAsString();
        takeback_word_array=takeback_words.split("\t");
        String takeback_initial=json_response.get("takeback_initial").getAsString();
        original_takeback=takeback_initial;
        current_takeback=takeback_initial;

        setup_call_to_generic_options();
    }

    /**
     * Options are passed as numbered extras: heading, headword, display, value, word and current,
     * each followed by a position starting at 1, plus count, lines and title for the whole screen.
     * Bots use four positions (bot, color, time control, rated); the other types use three (color,
     * time control or days, rated). onActivityResult reads current1 to current4 in this same
     * order, so the two must change together.
     */
    private void setup_call_to_generic_options()
    {
        shutdown_recognizer();
        Intent intent = new Intent(ChallengeActivity.this, GenericOptionsActivity.class);
        int option_position=1;
        int option_count;
        int lines;
        String title;

        switch(challenge_type)
        {
            case BOT_CHALLENGE:
                option_count=4;
                // lines is twice the option count in every case: 8 for four options, 6 for three.
                lines=8;
                title="BOT Game Options";
                intent.putExtra("count",option_count);
                intent.putExtra("lines",lines);
                intent.putExtra("title",title);

                intent.putExtra("heading"+option_position,"BOT of Choice");
                intent.putExtra("headword"+option_position,"bot of choice");
                intent.putExtra("display"+option_position,bot_string_array);
                intent.putExtra("value"+option_position,bot_value_array);
                intent.putExtra("word"+option_position,bot_word_array);
                intent.putExtra("current"+option_position,original_bot);
                // Advancing here puts color at position 2 for bots and at 1 for the other types.
                option_position++;
                break;
            case RAPID_CHALLENGE:
                option_count=3;
                lines=6;
                title="Rapid Game Options";
                intent.putExtra("count",option_count);
                intent.putExtra("lines",lines);
                intent.putExtra("title",title);
                break;
            case CORRESPONDENCE_CHALLENGE:
                option_count=3;
                lines=6;
                title="Correspondence Options";
                intent.putExtra("count",option_count);
                intent.putExtra("lines",lines);
                intent.putExtra("title",title);
                break;
            case FRIEND_CHALLENGE:
                option_count=3;
                lines=6;
                title="Friend Challenge Options";
                intent.putExtra("count",option_count);
                intent.putExtra("lines",lines);
                intent.putExtra("title",title);
                break;
        }

        intent.putExtra("heading"+option_position,"Color to Play");
        intent.putExtra("headword"+option_position,"color to play");
        intent.putExtra("display"+option_position,color_string_array);
        intent.putExtra("value"+option_position,color_value_array);
        intent.putExtra("word"+option_position,color_word_array);
        intent.putExtra("current"+option_position,original_color);
        option_position++;

        // Correspondence puts days where the others put time control, at the same position, so the
        // result is read back from current2 in both cases.
        if (challenge_type==CORRESPONDENCE_CHALLENGE)
        {
            intent.putExtra("heading"+option_position,"Days");
            intent.putExtra("headword"+option_position,"days");
            intent.putExtra("display"+option_position,correspondence_string_array);
            intent.putExtra("value"+option_position,correspondence_value_array);
            intent.putExtra("word"+option_position,correspondence_word_array);
            intent.putExtra("current"+option_position,original_correspondence);
        }
        else
        {
            intent.putExtra("heading"+option_position,"Time Control");
            intent.putExtra("headword"+option_position,"time control");
            intent.putExtra("display"+option_position,time_control_string_array);
            intent.putExtra("value"+option_position,time_control_value_array);
            intent.putExtra("word"+option_position,time_control_word_array);
            intent.putExtra("current"+option_position,original_time_control);
        }
        option_position++;

        intent.putExtra("heading"+option_position,"Rated Game?");
        intent.putExtra("headword"+option_position,"rated game");
        intent.putExtra("display"+option_position,rated_string_array);
        intent.putExtra("value"+option_position,rated_value_array);
        intent.putExtra("word"+option_position,rated_word_array);
        // Rated is always the last position, so no increment follows.
        intent.putExtra("current"+option_position,original_rated);

        startActivityForResult(intent,CHALLENGE_OPTIONS_ACTIVITY_CODE);
    }

    /**
     * Called when play returns, with the game id from the play screen's result, asking the app
     * server to end that game's stream.
     */
    private void request_kill_game_stream(String game_id)
    {
        String url=getSharedPreferenceString(PREFERENCE_FILE,"url");
        String cook_string=getSharedPreferenceString(PREFERENCE_FILE,"cookie");
        String dummy=String.valueOf(getSharedPreferenceInt(PREFERENCE_FILE,"dummy",0));

        Ion.with(this)
                .load(url+"kill_one_lichess_game_stream.php")
                .setHeader("Connection", "close")
                .setTimeout(mylib.ION_TIMEOUT)
                .setBodyParameter("gameid",game_id)
                .setBodyParameter("cook","3")
                .setBodyParameter("cookie", cook_string)
                .setBodyParameter("dummy",dummy)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>()
                {
                    public void onCompleted(Exception e, JsonObject json_response)
                    {
                        process_kill_one_game_stream_callback(e,json_response);
                    }
                });
    }

    /**
     * A successful reply needs no action; only failures show a message screen.
     */
    private void process_kill_one_game_stream_callback(Exception e, JsonObject json_response)
    {
        String error_string;
        if (e != null)
        {
            error_string = io_error_message(e, null, "end game stream");
            display_message("IO Error", error_string, IO_ERROR_ACTIVITY_CODE);
            return;
        }
        if (json_response.has("error"))
        {
            error_string=io_error_message(null,json_response,"end game stream");
            display_message("IO Error",error_string,IO_ERROR_ACTIVITY_CODE);
        }
    }

    /**
     * Runs for every child screen, including message screens, and first restarts the recognizer,
     * because each child was started after listening was shut down.
     */
    protected void onActivityResult(int request_code, int result_code, Intent intent)
    {
        super.onActivityResult(request_code, result_code, intent);

        setup_recognizer();

        String bot;
        String color;
        String time_control;
        String rated;

        switch(request_code)
        {
            case VERBAL_PLAY_ACTIVITY_CODE:
                // The play screen must return an intent with gameid; a null intent would throw
                // here.
                String game_id=intent.getStringExtra("gameid");
                request_kill_game_stream(game_id);

                TextView challenge_status=findById(R.id.challenge_status);
                challenge_status.setText("Issue Challenge?");
                Button challenge_button=findById(R.id.challenge_button);
                challenge_button.setEnabled(true);
                break;
            case CHALLENGE_OPTIONS_ACTIVITY_CODE:
                // If nothing changed, nothing is saved or reloaded; otherwise the chosen values
                // are read back by position.
                Boolean options_changed=intent.getBooleanExtra("didchange",false);
                if (!options_changed)
                    return;

                // Starting from the loaded originals means groups this type does not show are
                // saved unchanged; for example, a rapid challenge saves the original bot.
                bot=original_bot;
                color=original_color;
                time_control=original_time_control;
                rated=original_rated;
                String correspondence=original_correspondence;

                switch(challenge_type)
                {
                    case RAPID_CHALLENGE:
                    case FRIEND_CHALLENGE:
                        color=intent.getStringExtra("current1");
                        time_control=intent.getStringExtra("current2");
                        rated=intent.getStringExtra("current3");
                        break;
                    case CORRESPONDENCE_CHALLENGE:
                        color=intent.getStringExtra("current1");
                        correspondence=intent.getStringExtra("current2");
                        rated=intent.getStringExtra("current3");
                        break;
                    case BOT_CHALLENGE:
                    default:
                        bot=intent.getStringExtra("current1");
                        color=intent.getStringExtra("current2");
                        time_control=intent.getStringExtra("current3");
                        rated=intent.getStringExtra("current4");
                        break;
                }
                // Takeback never appears on the options screen, so its original value is sent back
                // unchanged.
                request_save_verbal_lichess_options(bot,color,time_control,rated,original_takeback,correspondence);
                break;
        }
    }

    /**
     * Every message screen is opened for a result, so onActivityResult restarts listening when it
     * closes. The request code matters only for codes that onActivityResult handles.
     */
    public void display_message(String title, String message, int request_code)
    {
        shutdown_recognizer();
        Intent intent=new Intent(this, MessageActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("message",message);
        startActivityForResult(intent, request_code);
        return;
    }

    /**
     * Saves all six choices to the app server. On success the parameter fetch runs again, so the
     * displayed choices and current_ values come from the saved state rather than from the options
     * screen's reply.
     */
    private void request_save_verbal_lichess_options(String bot, String color, String time_control,
                                                     String rated, String takeback, String correspondence)
    {
        String url=getSharedPreferenceString(PREFERENCE_FILE,"url");
        String cook_string=getSharedPreferenceString(PREFERENCE_FILE,"cookie");
        String dummy=String.valueOf(getSharedPreferenceInt(PREFERENCE_FILE,"dummy",0));

        Ion.with(this)
                .load(url+"set_verbal_lichess_options.php")
                .setHeader("Connection", "close")
                .setTimeout(mylib.ION_TIMEOUT)
                .setBodyParameter("bot",bot)
                .setBodyParameter("color",color)
                .setBodyParameter("time_control",time_control)
                .setBodyParameter("rated",rated)
                .setBodyParameter("takeback",takeback)
                .setBodyParameter("correspondence",correspondence)
                .setBodyParameter("cook","3")
                .setBodyParameter("cookie", cook_string)
                .setBodyParameter("dummy",dummy)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>()
                {
                    public void onCompleted(Exception e, JsonObject json_response)
                    {
                        process_set_verbal_lichess_options_callback(e,json_response);
                    }
                });
    }

    /**
     * Any failure shows a message and skips the reload, so the parameter text keeps showing the
     * choices from before the edit.
     */
    private void process_set_verbal_lichess_options_callback(Exception e, JsonObject json_response)
    {
        String error_string;

        if (e != null)
        {
            error_string=io_error_message(e,null,"save blindfold options");
            display_message("IO Error",error_string,IO_ERROR_ACTIVITY_CODE);
            return;
        }
        if (json_response.has("error"))
        {
            error_string=io_error_message(null,json_response,"save blindfold options");
            display_message("IO Error",error_string,IO_ERROR_ACTIVITY_CODE);
            return;
        }

        request_create_game_parameters();
    }

    // Words following "command" are acted on; "ignore" drops the rest of the phrase
    private void process_speech(String text_string)
    {
        // Words are split on single spaces, so each word of the recognized text is examined
        // separately.
        String words[] = text_string.split(" ");
        if (words.length==0)
            return;
        int startpos=0;

        // word_state 0 waits for command, and once command is heard it stays at 1 for the rest of
        // the phrase. Every later word is then checked, so "command options done" would both open
        // options and go back.
        int word_state=0;
        // word1 to word3 form a window that shifts by one word each pass, with xyz filling slots
        // past the end; only word1 is ever tested.
        String word1=words[0];
        String word2="xyz";
        if (words.length > 1)
            word2=words[1];
        String word3="xyz";

        for (int i = startpos; i < words.length; i++)
        {
            if (i < words.length - 2)
                word3 = words[i + 2];

            // ignore ends processing of the phrase wherever it appears, even before command.
            if (word1.equals("ignore"))
                break;

            switch (word_state) {
                case 0:
                    if (word1.equals("command"))
                    {
                        word_state = 1;
                        break;
                    }
                    break;
                case 1:
                    if (word1.equals("explain"))
                    {
                        String explanation="Say 'Options' to change any of the challenge options\n\n'Challenge' will issue " +
                                "the challenge and wait for up to 30 seconds for it to be accepted.\n\n" +
                                "If you find your challenge is not being accepted, try changing some of the options or just resubmit";
                        // Returning right after opening the explanation means no later word in the
                        // phrase acts once that screen is up.
                        display_message("Challenge Explanation",explanation,EXPLAIN_ACTIVITY_CODE);
                        return;
                    }
                    if (word1.equals("challenge"))
                    {
                        challenge_click(null);
                        break;
                    }
                    if (word1.equals("option") || word1.equals("options")) {
                        request_create_game_options();
                        break;
                    }
                    if (word1.equals("done")) {
                        // done behaves exactly like the back button: it shuts down listening and
                        // finishes.
                        onBackPressed();
                        break;
                    }
                    break;
            }

            word1 = word2;
            word2 = word3;
        }
    }

    /**
     * Builds a recognizer limited to word_list plus [unk] at 16 kHz and starts listening with this
     * activity as listener. Without a model it returns and no service exists. An IOException
     * leaves listening off and shows the message as a toast.
     */
    public void setup_recognizer()
    {
        model=myasrlib.getModel();
        if (model == null)
            return;
        try
        {
            // The grammar is a JSON array text holding word_list as one entry and [unk] as
            // another.
            Recognizer recognizer=new Recognizer(model,16000.0f,"[\""+word_list+"\", \"[unk]\"]");
            speechService=new SpeechService(recognizer,16000.0f);
            speechService.startListening(this);
            is_listening=true;
        }
        catch(IOException e)
        {
            is_listening=false;
            setErrorState(e.getMessage());
        }
    }

    /**
     * Repeats shutdown_recognizer's steps, so the service is released if the activity is destroyed
     * while listening.
     */
    public void onDestroy()
    {
        super.onDestroy();

        if (speechService != null)
        {
            speechService.cancel();
            speechService.shutdown();
            speechService=null;
            is_listening=false;
        }
    }

    /**
     * The hypothesis is JSON from the recognizer, and only a non-empty text field is acted on.
     * Handling is posted with runOnUiThread, so process_speech always runs on the UI thread, where
     * it changes views and starts activities.
     */
    @Override
    public void onResult(String hypothesis)
    {
        final String text_string;

        JsonElement json_element=new JsonParser().parse(hypothesis);
        if (json_element == null)
            return;
        JsonObject json_object=json_element.getAsJsonObject();
        if (json_object == null)
            return;
        if (!json_object.has("text"))
            return;
        text_string=json_object.get("text").getAsString();
        if (text_string.equals(""))
            return;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                process_speech(text_string);
            }
        });
    }

    /**
     * Final and partial results are ignored; commands are taken only from onResult.
     */
    @Override
    public void onFinalResult(String hypothesis)
    {
    }

    @Override
    public void onPartialResult(String hypothesis)
    {
    }

    @Override
    public void onError(Exception e)
    {
        setErrorState(e.getMessage());
    }

    /**
     * After a timeout, listening stays off until setup_recognizer runs again, which happens when a
     * child screen returns.
     */
    @Override
    public void onTimeout()
    {
        if (speechService != null)
        {
            speechService.cancel();
            speechService.shutdown();
        }
        speechService=null;
        is_listening=false;
    }

    /**
     * Recognizer errors are only shown as a toast; the screen stays usable by touch.
     */
    private void setErrorState(String message)
    {
        toast(message);
    }
}
