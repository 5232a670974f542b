/*
 * Runs the app's main menu, which can be driven by touch or by a speech recognizer limited to a
 * fixed word list, and keeps subscription state in step with a server. On create it resets stored
 * login preferences when the server URL has changed, starts the recognizer, posts a startup
 * request whose JSON reply fills the subscriber, expiry and what's-new fields, and builds the menu
 * from those fields. Tapping a row, or saying "command" followed by a keyword, stops the
 * recognizer and opens a child activity. When that child returns, onActivityResult restarts
 * listening and either re-requests startup info or just rebuilds the list. Near a renewal,
 * billing-client purchases newer than the purchase time the server knows are reported to the
 * server, and its reply updates the same fields.
 */
package com.elrotia.verbalchess;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import org.vosk.Recognizer;

import stanford.androidlib.SimplePreferences;

public class MainActivity extends HenryActivity implements org.vosk.android.RecognitionListener, PurchasesUpdatedListener {

    private Application app;
    /**
     * Uses the built-in address unless the system property is set; setup_preferences compares the
     * stored "url" preference against this value on every create.
     */
    private String URL = System.getProperty("verbalchess.url", "https://www.server.example/");
    private String PREFERENCE_FILE = "verbalchesspref";
    /**
     * Request codes for startActivityForResult. onActivityResult uses ACCOUNT, SUBSCRIBE_BLURB and
     * DISPLAY_WHATSNEW to force a fresh startup request, and uses SPEECH_RECOGNIZER_ERROR to skip
     * restarting the recognizer.
     */
    private final int ACCOUNT_MENU_ACTIVITY_CODE = 100, LICHESS_MENU_ACTIVITY_CODE = 102, ENGINE_MENU_ACTIVITY_CODE = 101,
            SUBSCRIBE_BLURB_ACTIVITY_CODE = 109, SUPPORT_ACTIVITY_CODE = 108, DISPLAY_WHATSNEW_ACTIVITY_CODE = 103,
            SPEECH_RECOGNIZER_ERROR_ACTIVITY_CODE = 110, EXPLAIN_ACTIVITY_CODE = 120;
    /**
     * Menu positions, matching the order in which setup_list adds rows; start_next_activity
     * switches on them, so the row order and these values must change together.
     */
    private final int DO_ACCOUNT = 0, DO_LICHESS = 1, DO_ENGINES = 2, DO_SUBSCRIBE = 3, DO_SUPPORT = 4, DO_SHOW_NEW = 5;
    /**
     * Row count of the current menu, rewritten by each setup_list call and used by "scroll down"
     * to detect the last row.
     */
    int menu_item_count = 6;
    private String subscription_basekey;

    public org.vosk.Model model;
    public org.vosk.android.SpeechService  speechService = null;
    private boolean is_listening = false;
    /**
     * Recognizer vocabulary: the grammar only lets the recognizer emit these words or "[unk]", so
     * every keyword process_speech tests must appear here, including both halves of "log in" and
     * "lee chess".
     */
    private String word_list = "command show new scroll up down subscribe subscriber support explain play engine engines lee chess my account log in register ignore";
    private final int SUBSCRIBER_BLURB_INDEX = 4;
    private Boolean showing_no_internet_connection = false;
    /**
     * new_page holds the latest server what's-new text; saved_whatsnew_page keeps it until the
     * what's-new screen returns. While it is non-empty the menu gains a sixth row.
     */
    private String new_page = "", saved_whatsnew_page = "";
    private String expire_date_string = "";
    private boolean user_is_licensed_by_google_billclient = false;
    private int user_is_a_subscriber = 0;
    /**
     * Purchase time of the purchase the server last recorded, read from "g". Billing purchases are
     * reported only when their getPurchaseTime value is larger than this.
     */
    private long google_purchase_time = 0;
    private int last_whatsnew_date = 0;
    /**
     * Both values are in seconds. A last_startup_request_time of 0 forces the next
     * onActivityResult to re-request. subscription_expire_date starts at 0, so on first launch the
     * renewal-window test in request_startup_info passes.
     */
    private long last_startup_request_time = 0, subscription_expire_date = 0;
    private int is_in_beta = 0;
    private static final String BILLINGTAG = "Billing";
    private BillingClient billingClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Preferences must be set first because request_startup_info reads "url", "cookie" and
        // "dummy" from them.
        setup_preferences();
        setup_recognizer();
        request_startup_info();   // Note - might call is_user_subscriber_by_google_billclient()
        // Builds the menu right away from default field values; the startup reply rebuilds it
        // later.
        setup_list();
    }

    /**
     * Posts the stored cookie, the dummy flag and the last what's-new date to the startup endpoint
     * under the stored URL, and hands the reply to process_startup_info_callback.
     */
    private void request_startup_info() {
        String url_string = getSharedPreferenceString(PREFERENCE_FILE, "url");
        String cookie_string = getSharedPreferenceString(PREFERENCE_FILE, "cookie");
        int dummy = getSharedPreferenceInt(PREFERENCE_FILE, "dummy", 0);
        String dummy_string = String.valueOf(dummy);
        String last_date_string = String.valueOf(last_whatsnew_date);
        // Stamped before the request is sent, so onActivityResult's one-hour check counts from
        // here even when the request fails.
        last_startup_request_time = System.currentTimeMillis() / 1000;
        // Worked example in seconds: with expires = 1,000,000 the threshold is 1,000,000 - 604,800
        // = 395,200, so at now = 400,000 the billing query runs. It runs only when the dummy
        // preference is 0.
        if (dummy == 0 && last_startup_request_time > subscription_expire_date - 7*24*3600) {
            // Query Google for expiration time.  We are getting close to a renewal event
            is_user_subscriber_by_google_billclient(this);
        }
        Ion.with(this)
                .load(url_string+"get160_verbal_startup_info.php")
                .setHeader("Connection", "close")
                .setTimeout(mylib.ION_TIMEOUT)
                .setBodyParameter("cook", "3")
                .setBodyParameter("cookie", cookie_string)
                .setBodyParameter("dummy", dummy_string)   // this flag will be integer
                .setBodyParameter("lastnew", last_date_string)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        process_startup_info_callback(e, result);
                    }
                });
    }

    private void process_startup_info_callback(Exception e, JsonObject result) {
        // On a transport failure the menu is still rebuilt from the current fields. The message
        // screen uses IO_ERROR_ACTIVITY_CODE, so its return passes through onActivityResult.
        if (e != null) {
            setup_list();
            showing_no_internet_connection = true;
            display_message("IO Error", io_error_message(e, null, "startup info"), IO_ERROR_ACTIVITY_CODE);
            return;
        }
        // A server-side error leaves every field unchanged and does not rebuild the list.
        if (result.has("error")) {
            display_message("IO Error", io_error_message(null, result, "startup info"), IO_ERROR_ACTIVITY_CODE);
            return;
        }
        // Keys map to fields: "new" page text, "sp" subscriber flag, "expdate" display text,
        // "expires" expiry seconds, "g" last recorded purchase time, "b1" beta flag and "k" key
        // for the subscribe screen.
        new_page = result.get("new").getAsString();
        user_is_a_subscriber = result.get("sp").getAsInt();
        expire_date_string = result.get("expdate").getAsString();
        subscription_expire_date = result.get("expires").getAsLong();
        google_purchase_time =  result.get("g").getAsLong();

        is_in_beta =  result.get("b1").getAsInt();

        subscription_basekey = result.get("k").getAsString();
        String coordinate_code = result.get("coor").getAsString();
        // Stored in shared preferences rather than in a field, so it lasts across launches.
        SimplePreferences.with(this).setShared(PREFERENCE_FILE,"coor", coordinate_code);
        // update_cookie receives the whole reply object, so any cookie handling it does depends on
        // the same JSON.
        update_cookie(result);
        // The what's-new date is updated only for a non-empty page. An empty page leaves any saved
        // page in place until the what's-new screen returns. The date is sent back as "lastnew" on
        // the next request.
        if (new_page.length() > 0) {  // This is the state from server
            last_whatsnew_date = result.get("newdate").getAsInt();
            saved_whatsnew_page = new_page;
        }
        setup_list();
    }


    /**
     * Reports one purchase to the server. The SKU maps to a one-letter duration: verbal_perpetual
     * gives "p", verbal_monthly gives "m", verbal_annual gives "a" and any other SKU gives "u".
     */
    private void request_update_expire_time(long transaction_time, String order_id, String billcledient_sku, String purchase_token) {
        String url_string = getSharedPreferenceString(PREFERENCE_FILE, "url");
        String cookie_string = getSharedPreferenceString(PREFERENCE_FILE, "cookie");
        int dummy = getSharedPreferenceInt(PREFERENCE_FILE, "dummy", 0);
        String dummy_string = String.valueOf(dummy);
        // Sent as plain decimal digits; for example 1500000000000 becomes "1500000000000".
        String ot_string = BigInteger.valueOf(transaction_time).toString();
        String duration_string;
        if (billcledient_sku.equals("verbal_perpetual"))
            duration_string = "p";
        else if (billcledient_sku.equals("verbal_monthly"))
            duration_string = "m";
        else if (billcledient_sku.equals("verbal_annual"))
            duration_string = "a";
        else
            duration_string = "u";
        Ion.with(this)
                .load(url_string+"set12_verbal_subscriber.php")
                .setHeader("Connection", "close")
                .setTimeout(mylib.ION_TIMEOUT)
                .setBodyParameter("cook", "3")
                .setBodyParameter("cookie", cookie_string)
                .setBodyParameter("dummy", dummy_string)   // this flag will be integer
                .setBodyParameter("o", order_id)
                .setBodyParameter("dur", duration_string)
                .setBodyParameter("t", ot_string)
                .setBodyParameter("r", purchase_token)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        process_update_expire_time_callback(e, result);
                    }
                });
    }

    /**
     * Errors use request code 99, which matches no case in onActivityResult's switch, so returning
     * from the message only triggers the hour check.
     */
    private void process_update_expire_time_callback(Exception e, JsonObject result) {
        if (e != null) {
            display_message("IO Error", io_error_message(e, null, "update expire time"), 99);
            return;
        }
        if (result.has("error")) {
            display_message("IO Error", io_error_message(null, result, "update expire time"), 99);
            return;
        }
        // This reply does not set subscription_expire_date, so the renewal-window test keeps using
        // the old expiry until the next startup reply.
        user_is_a_subscriber = result.get("sp").getAsInt();
        expire_date_string = result.get("expdate").getAsString();
        google_purchase_time = result.get("g").getAsLong();
        update_cookie(result);
        setup_list();
    }

    /**
     * Returns a new array of length A.length + B.length, with A's elements first and then B's.
     */
    public String[] concat(String[] A, String[] B) {
        int aLen = A.length;
        int bLen = B.length;
        String[] C= new String[aLen+bLen];
        System.arraycopy(A, 0, C, 0, aLen);
        System.arraycopy(B, 0, C, aLen, bLen);
        return C;
    }

    /**
     * Rows are added in DO_ACCOUNT..DO_SHOW_NEW order, giving five rows, or six when a what's-new
     * page is saved.
     */
    private void setup_list() {

        List<String> list_string = new ArrayList<>();
        int dummy = SimplePreferences.with(this).getSharedInt(PREFERENCE_FILE,"dummy");
        // A dummy preference of 1 shows "Login / Register". setup_preferences sets it to 1
        // whenever the server URL changes.
        list_string.add(dummy == 1 ? "Login / Register" : "My Account");
        list_string.add("Play Lichess");
        list_string.add("Play Engines");

        if (user_is_a_subscriber == 1)
            list_string.add("Subscriber: "+expire_date_string);
        else
            list_string.add("Subscribe");
        list_string.add("Support (V1.10.0)");
        if (!saved_whatsnew_page.equals(""))
            list_string.add("Show New Information");

        String[] main_menu_array = list_string.toArray(new String[list_string.size()]);
        TextView text_view = findTextView(R.id.main_menu_title);
        text_view.setText("Verbal Chess");
        // Kept in step here so "scroll down" knows the real last index.
        menu_item_count = main_menu_array.length;
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.list_element_menu, main_menu_array);
        ListView listView = $(R.id.mainlistview);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
    }

    /**
     * The recognizer is shut down before any child opens; onActivityResult restarts it when the
     * child returns. An index outside 0–5 shuts the recognizer but opens nothing.
     */
    public void start_next_activity(int index) {

        shutdown_recognizer();
        switch (index) {
            case DO_ACCOUNT:  // 0
                Intent intent = new Intent(this, AccountActivity.class);
                intent.putExtra("is_subscriber", user_is_a_subscriber);
                startActivityForResult(intent, ACCOUNT_MENU_ACTIVITY_CODE);  // Sets last_startup_request_time=0
                break;
            case DO_LICHESS:  //1
                startActivityForResult(new Intent(this, LichessMenuActivity.class), LICHESS_MENU_ACTIVITY_CODE);
                break;
            case DO_ENGINES: //2
                startActivityForResult(new Intent(this, EngineActivity.class), ENGINE_MENU_ACTIVITY_CODE);
                break;
            case DO_SUBSCRIBE:  // 3
                intent = new Intent(this, SubscriberBlurbActivity.class);
                intent.putExtra("k", subscription_basekey);
                startActivityForResult(intent, SUBSCRIBE_BLURB_ACTIVITY_CODE);  // Sets last_startup_request_time=0
                break;
            case DO_SUPPORT:  // 4
                startActivityForResult(new Intent(this, SupportActivity.class), SUPPORT_ACTIVITY_CODE);
                break;
            case DO_SHOW_NEW: // 5
                intent = new Intent(this, HelpActivity.class);
                intent.putExtra("page", "verbal_whatsnew");
                startActivityForResult(intent, DISPLAY_WHATSNEW_ACTIVITY_CODE);  // Sets last_startup_request_time=0 and blanks saved_whatsnew_page
                break;
        }
    }

    /**
     * Row index equals the DO_ constant because setup_list adds rows in that order.
     */
    public void onItemClick(ListView listview, int index) {
        start_next_activity(index);
    }

    /**
     * Message screens also stop the recognizer, and the request code decides what onActivityResult
     * does on return.
     */
    public void display_message(String title, String message, int request_code) {
        shutdown_recognizer();
        Intent intent = new Intent(this, MessageActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("message", message);
        startActivityForResult(intent, request_code);
    }


    /**
     * Slides a two-word window (word1, word2) across the utterance. Until "command" appears, state
     * stays 0; after that, each later window is tested against the keywords, and "ignore" in word1
     * abandons the utterance. Example, "command play engines": at i=0 word1 is "command", so state
     * becomes 1. The window then shifts to play/engines, and at i=1 there is no match. It shifts
     * again to engines/"xyz", and at i=2 "engines" opens DO_ENGINES.
     */
    private void process_speech(String new_words) {
        String[] speech_array = new_words.split(" ");
        if (speech_array.length == 0)
            return;
        String word3;
        String word1 = speech_array[0];
        String word2;
        if (speech_array.length > 1)
            word2 = speech_array[1];
        else
            word2 = "xyz";
        int state = 0;
        for (int i = 0; i< speech_array.length; ++i) {
            if (word1.equals("ignore"))
                return;
            if (state == 0) {
                if (word1.equals("command"))
                    state = 1;
            } else if (state == 1){
                if (word1.equals("explain")) {
                    display_message("Main Menu Explanation",
                            "Say 'Command' and:\n\n"+
                                    "Any menu item or Button text\n\n"+
                                    "'Explain' to get screen specific help\n\n"+
                                    "'Done' to exit the screen (including this one)\n\n"+
                                    "'Explain' on the game play screen will describe how to make moves\n\n"+
                                    "If you have more menu items than can be displayed, say 'command scroll up' or 'command scroll down'",
                            EXPLAIN_ACTIVITY_CODE);
                    return;

                } else if (word1.equals("my") || word1.equals("account") || word1.equals("register") ||
                        (word1.equals("log") && word2.equals("in"))) {
                    start_next_activity(DO_ACCOUNT);
                    return;

                } else if (word1.equals("show") && word2.equals("new")) {
                    // "show new" with no saved page still returns without doing anything.
                    if (!saved_whatsnew_page.equals(""))
                        start_next_activity(DO_SHOW_NEW);
                    return;

                } else if ((word1.equals("lee") && word2.equals("chess"))) {
                    start_next_activity(DO_LICHESS);
                    return;

                } else if ((word1.equals("engine") || word1.equals("engines"))) {
                    start_next_activity(DO_ENGINES);
                    return;

                } else if (word1.equals("support")) {
                    start_next_activity(DO_SUPPORT);
                    return;

                } else if ((word1.equals("subscribe") || word1.equals("subscriber"))) {
                    start_next_activity(DO_SUBSCRIBE);
                    return;

                } else if (word1.equals("scroll")) {
                    // Moves the selection one row past the visible range. Example: with rows 0–3
                    // visible out of 6, "scroll down" selects row 4. At the top or bottom edge
                    // nothing changes, and any other word after "scroll" just returns.
                    ListView lv = findById(R.id.mainlistview);
                    int first_visible_index = lv.getFirstVisiblePosition();
                    int last_visible_index = lv.getLastVisiblePosition();
                    if (word2.equals("up")) {
                        if (first_visible_index == 0)
                            return;
                        else
                            lv.setSelection(first_visible_index-1);
                    } else if (word2.equals("down")) {
                        if (last_visible_index == menu_item_count-1)
                            return;
                        else
                            lv.setSelection(last_visible_index+1);
                    }
                    return;
                }
            }
            // word3 looks two ahead of i because word2 already holds the word after the current
            // one.
            if (i < speech_array.length-2)
                word3 = speech_array[i+2];
            else
                word3 = "xyz";
            word1 = word2;
            word2 = word3;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // After the recognizer error screen the model is still null, so restarting here would
        // reopen that same screen on every return.
        if (requestCode != SPEECH_RECOGNIZER_ERROR_ACTIVITY_CODE)
            setup_recognizer();
        switch (requestCode) {
            case ACCOUNT_MENU_ACTIVITY_CODE:
            case SUBSCRIBE_BLURB_ACTIVITY_CODE:
                last_startup_request_time = 0;
                break;
            case DISPLAY_WHATSNEW_ACTIVITY_CODE:
                saved_whatsnew_page = "";
                last_startup_request_time = 0;
                break;
        }
        // Example: last request at 10,000 s and a return at 13,000 s gives 13,000 > 13,600, which
        // is false, so only the list is rebuilt. A zeroed time always passes.
        if ((System.currentTimeMillis()/1000) > last_startup_request_time + 3600)  // 1 hour in seconds
            request_startup_info();
        else
            setup_list();
    }

    /**
     * Builds a new billing client each call, replacing the field, and connects. When setup
     * finishes it reads cached purchases, and inside each history callback, only if the response
     * is OK, reports the first purchased (state 1) entry newer than google_purchase_time.
     */
    private void is_user_subscriber_by_google_billclient(Context app_in) {
        billingClient = BillingClient.newBuilder(MainActivity.this).enablePendingPurchases().setListener(this).build();
        if (billingClient == null)
            return;
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // The loop walks the cached list pr, and the history call's response code decides
                // whether it runs.
                Purchase.PurchasesResult pr = billingClient.queryPurchases(BillingClient.SkuType.SUBS);
                billingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.SUBS, (billingResult1, list) -> {
                    if (billingResult1.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        if (pr.getPurchasesList() == null || pr.getPurchasesList().isEmpty())
                            return;
                        for (Purchase purchase : pr.getPurchasesList()) {
                            String order_id = purchase.getOrderId();
                            long transaction_time = purchase.getPurchaseTime();
                            int sig = purchase.getPurchaseState();   // getPurchaseState == 1 for success
                            // Only the first successful purchase newer than the one the server knows about is reported
                            if (sig == 1 && transaction_time > google_purchase_time) {
                                String billcledient_sku = purchase.getSku();
                                String purchase_token = purchase.getPurchaseToken();
                                request_update_expire_time(transaction_time, order_id, billcledient_sku, purchase_token);
                                user_is_licensed_by_google_billclient = true;
                                break;
                            }
                        }
                    }
                });
                // Same pass for one-time products such as the perpetual SKU. Both passes can
                // report, so one connection may send up to two server updates.
                Purchase.PurchasesResult inapp_pr = billingClient.queryPurchases(BillingClient.SkuType.INAPP);
                billingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.INAPP, (billingResult1, list) -> {
                    if (billingResult1.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        if (inapp_pr.getPurchasesList() == null || inapp_pr.getPurchasesList().isEmpty())
                            return;
                        for (Purchase purchase : inapp_pr.getPurchasesList()) {
                            String order_id = purchase.getOrderId();
                            long transaction_time = purchase.getPurchaseTime();
                            int sig = purchase.getPurchaseState();   // getPurchaseState == 1 for success
                            if (sig == 1 && transaction_time > google_purchase_time) {
                                String billcledient_sku = purchase.getSku();
                                String purchase_token = purchase.getPurchaseToken();
                                request_update_expire_time(transaction_time, order_id, billcledient_sku, purchase_token);
                                user_is_licensed_by_google_billclient = true;
                                break;
                            }
                        }
                    }
                });
            }

            @Override
            public void onBillingServiceDisconnected() {
                user_is_licensed_by_google_billclient = false;
            }
        });
    }

    /**
     * Gets the shared model, then builds a recognizer and speech service at 16000 Hz listening
     * into this activity. A null model opens the error screen instead, and speech input stays off.
     */
    public void setup_recognizer() {
        model = myasrlib.getModel();
        if (model == null) {
            display_message("Speech Recognizer Error", "Please email me at support@server.example that the model wasn't active on the Main Menu. \n" +
                    "\nYou should be able to restart the recognizer on the 'Support' menu.\n" +
                    "\nAlso, 'Verbal Chess' will continue to work but without speech recognition.\n"
                    + "\n I'm trying to isolate this problem. Thank you", SPEECH_RECOGNIZER_ERROR_ACTIVITY_CODE);
            return;
        }
        try {
            // Produces a JSON array of two strings: the whole word_list, then "[unk]", so speech
            // outside the vocabulary comes back as "[unk]".
            String grammar =            "[\"" + word_list + "\", \"[unk]\"]";
            Recognizer rec = new Recognizer(model, 16000.0f,grammar);
            speechService = new org.vosk.android.SpeechService (rec, 16000.0f);
            speechService.startListening(this);
            is_listening = true;
        } catch (java.io.IOException e) {
            is_listening = false;
            setErrorState(e.getMessage());
        }
    }

    /**
     * Does nothing when the service is already null, so onBackPressed followed by onDestroy has no
     * second effect.
     */
    public void shutdown_recognizer() {
        if (speechService != null) {
            speechService.cancel();
            speechService.shutdown();
            speechService = null;
            is_listening = false;
        }
    }

    public void onBackPressed () {
        shutdown_recognizer();
        finish();   // on the main, backpress should exit the program
    }

    public void onDestroy () {
        super.onDestroy();
        shutdown_recognizer();
    }

    @Override
    public void onPartialResult(String hypothesis) {

    }

    @Override
    public void onResult(String hypothesis) {
        // Result text is read from the "text" key of the recognizer's JSON; a missing key or empty
        // text is dropped.
        JsonElement element = new JsonParser().parse(hypothesis);
        if (element == null)
            return;
        JsonObject obj = element.getAsJsonObject();
        if (obj == null)
            return;
        if (!obj.has("text"))
            return;
        String text_string = obj.get("text").getAsString();
        if (text_string.equals(""))
            return;

        // Posted to the UI thread because process_speech touches views and starts activities.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                process_speech(text_string);
            }
        });
    }

    @Override
    public void onFinalResult(String hypothesis) {
    }

    @Override
    public void onError(Exception exception) {
        setErrorState(exception.getMessage());
    }

    /**
     * The service is torn down and not restarted here; listening resumes after the next
     * onActivityResult.
     */
    @Override
    public void onTimeout() {
        if (speechService != null) {
            speechService.cancel();
            speechService.shutdown();
        }
        speechService = null;
        is_listening = false;
    }


    /**
     * Errors are only shown as a toast; is_listening is left as the caller set it.
     */
    private void setErrorState(String message) {
        toast(message);
    }

    /**
     * A missing or different stored URL clears the cookie and sets dummy to 1, so the menu shows
     * "Login / Register" until the server state changes it.
     */
    private void setup_preferences() {
        boolean reset_values = !SimplePreferences.with(this).hasShared(PREFERENCE_FILE,"url") || !SimplePreferences.with(this).getSharedString(PREFERENCE_FILE,"url").equals(URL);
        if (reset_values) {  // A changed server URL resets the stored login state
            SimplePreferences.with(this).setShared(PREFERENCE_FILE,"url", URL);
            SimplePreferences.with(this).setShared(PREFERENCE_FILE,"cookie", "");
            SimplePreferences.with(this).setShared(PREFERENCE_FILE, "dummy", 1);
        }
        if (!SimplePreferences.with(this).hasShared(PREFERENCE_FILE,"uuid")) {
            // A random UUID with its dashes removed gives 32 hex characters, created once and kept
            // across launches.
            String uuid = java.util.UUID.randomUUID().toString().replace("-", "");
            SimplePreferences.with(this).setShared(PREFERENCE_FILE,"uuid", uuid);
        }
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {

    }
}
