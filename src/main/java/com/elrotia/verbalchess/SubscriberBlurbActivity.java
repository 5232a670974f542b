/*
 * Shows a purchase screen whose text comes from a server, lets the user buy a one-time or
 * recurring license through the Play Billing library, and reports each purchase back to the
 * server. onCreate works out dark mode, starts a Vosk speech recognizer, loads the blurb with Ion
 * and, when the stored dummy preference is 0, checks for earlier purchases. A button click or a
 * spoken command builds a BillingClient, looks up the SKU and launches the billing flow.
 * onPurchasesUpdated checks each signature against the RSA key passed in the intent, acknowledges
 * the purchase and posts it to the server, and the server's reply brings up the thank-you message.
 * Each message screen stops the recognizer and onActivityResult restarts it, while thank_you_shown
 * decides the result returned on Back.
 */
package com.elrotia.verbalchess;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.Toast;

import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewFeature;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import org.vosk.Model;
import org.vosk.Recognizer;
import org.vosk.android.RecognitionListener;
import org.vosk.android.SpeechService;

import stanford.androidlib.SimplePreferences;

/**
 * Receives billing updates through onPurchasesUpdated and speech results through onResult, so one
 * instance is the listener for both the BillingClient and the SpeechService.
 */
public class SubscriberBlurbActivity extends HenryActivity
        implements PurchasesUpdatedListener,
        RecognitionListener {

    /**
     * Shared-preferences file that holds the server base "url", the session "cookie" and the
     * "dummy" flag read throughout this class.
     */
    private final String PREFERENCE_FILE = "verbalchesspref";
    /**
     * Request codes passed to startActivityForResult for the message screens; onActivityResult
     * does not look at them and restarts the recognizer for every code.
     */
    private final int SUBCRIPTION_ERROR_ACTIVITY_CODE = 101;
    private final int SUBCRIPTION_SUCCESS_ACTIVITY_CODE = 102;
    private final int EXPLAIN_ACTIVITY_CODE = 120;
    private static final String BILLINGTAG = "Billing";
    /**
     * Read once in onCreate from preferences (default 0); update_cookie later writes the
     * preference but does not change this field.
     */
    boolean dummy_warning_shown = false;
    String email;
    String display_text;
    boolean thank_you_shown = false;
    /**
     * Product ids sent to the billing library; onPurchasesUpdated maps these same literal strings
     * to the one-letter duration codes sent to the server.
     */
    String ITEM_SKU_SUBSCRIBE_PERPETUAL = "verbal_perpetual";
    String ITEM_SKU_SUBSCRIBE_ANNUAL = "verbal_annual";
    String ITEM_SKU_SUBSCRIBE_MONTH = "verbal_monthly";
    /**
     * Replaced with a new client each time a purchase check or purchase starts, so
     * acknowledge_purchase uses whichever client was built most recently.
     */
    private BillingClient billingClient = null;
    /**
     * Last order reported to the server. set_subscriber_purchase uses it with first_order_time to
     * drop an immediate repeat of the same order and time.
     */
    String first_order_id = "";
    long first_order_time = 0;
    String dark_mode_string;
    Boolean is_dark_mode;
    /**
     * Acknowledgement results are ignored, so a failed acknowledge produces no message and no
     * retry.
     */
    AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener
            = new AcknowledgePurchaseResponseListener() {
        @Override
        public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
        }
    };
    private Application app;

    private static final String KEY_FACTORY_ALGORITHM = "RSA";
    private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";
    private static final String TAG = "IABUtil/Security";
    /**
     * Base64 X.509 public key taken from the launching intent's "k" extra and used for every
     * purchase signature check.
     */
    String base64Key;
    int dummy;
    WebView wv;
    public Model model;
    public SpeechService speechService = null;
    private boolean is_listening = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subscriber_blurb);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // If the extra is absent this stays null, and verifyPurchase then rejects every purchase
        // because the key is empty.
        base64Key = getIntent().getStringExtra("k");
        // Masks uiMode down to the night bits, so only UI_MODE_NIGHT_YES counts as dark; "not set"
        // and "no" both give the light "0" string sent to the server.
        int nightModeFlags =
                getResources().getConfiguration().uiMode &
                        Configuration.UI_MODE_NIGHT_MASK;
        if (nightModeFlags != Configuration.UI_MODE_NIGHT_YES) {
            dark_mode_string = "0";
            is_dark_mode = false;
        } else {
            dark_mode_string = "1";
            is_dark_mode = true;
        }
        dummy = getSharedPreferenceInt(PREFERENCE_FILE, "dummy", 0);
        // The recognizer starts before the blurb request, so voice commands are live while the
        // buttons are still waiting for the server reply.
        setup_recognizer();
        setup_text();
        request_subscriber_blurb("verbal_subscriber_15");
        // With dummy set to 1 no earlier purchases are looked up; the blurb callback relabels the
        // buttons for that case instead.
        if (dummy == 0)
            is_user_already_licensed(this);

    }

    /**
     * Fills the WebView with a placeholder title until the server HTML arrives, and writes fixed
     * price labels onto the three buttons.
     */
    private void setup_text() {
        wv = findById(R.id.subscriber_blurb_web);
        wv.getSettings().setBuiltInZoomControls(true);
        wv.getSettings().setDisplayZoomControls(false);
        // Forced dark rendering is applied only when the system is in night mode and the installed
        // WebView reports support for the feature, so older WebViews simply render light.
        if (is_dark_mode) {
            if (WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK)) {
                WebSettingsCompat.setForceDark(wv.getSettings(), WebSettingsCompat.FORCE_DARK_ON);
            }
        }
        String title_string = get_string_by_name("subscribe_title");
        String str = "<html><body><h1><b>" + title_string + "</b></body></hmtl>";
        wv.loadData(str, "text/html; charset=UTF-8", null);
        findButton(R.id.perpetual_subscriber).setText(
                get_string_by_name("subscribe_button_join_at")
                        + "\n$14.99 one-time");
        findButton(R.id.annual_subscriber).setText(
                get_string_by_name("subscribe_button_join_at")
                        + "\n$4.99/" + get_string_by_name(
                        "subscribe_button_year"));
        findButton(R.id.monthly_subscriber).setText(
                get_string_by_name("subscribe_button_join_at")
                        + "\n$0.99/" + get_string_by_name(
                                "subscribe_button_month"));
    }

    /**
     * Posts the topic, language, dark flag and stored cookie to the server's blurb script; the
     * JSON reply is handled on Ion's callback by process_subscriber_blurb_callback.
     */
    private void request_subscriber_blurb(String topic) {
        String home = getSharedPreferenceString(PREFERENCE_FILE, "url");
        String cookie = getSharedPreferenceString(PREFERENCE_FILE, "cookie");
        String dummy_string = String.valueOf(getSharedPreferenceInt(
                PREFERENCE_FILE, "dummy", 0));
        Ion.with(this)
                .load(home + "get15_verbal_subscriber_blurb.php")
                .setHeader("Connection", "close")
                .setTimeout(mylib.ION_TIMEOUT)
                .setBodyParameter("p", topic)
                .setBodyParameter("lang", "en")
                .setBodyParameter("dark", dark_mode_string)
                .setBodyParameter("cook", "3")
                .setBodyParameter("cookie", cookie)
                .setBodyParameter("dummy", dummy_string)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        process_subscriber_blurb_callback(e, result);
                    }
                });
    }

    /**
     * On a transport failure or an "error" field, all three buttons are disabled so no purchase
     * can start, and a message screen explains the problem.
     */
    private void process_subscriber_blurb_callback(Exception e, JsonObject result) {
        if (e != null) {
            findById(R.id.perpetual_subscriber).setEnabled(false);
            findById(R.id.annual_subscriber).setEnabled(false);
            findById(R.id.monthly_subscriber).setEnabled(false);
            String display_error = io_error_message(e, null, "help");
            display_message("IO Error", display_error, IO_ERROR_ACTIVITY_CODE);
            return;
        }
        if (result.has("error")) {
            findById(R.id.perpetual_subscriber).setEnabled(false);
            findById(R.id.annual_subscriber).setEnabled(false);
            findById(R.id.monthly_subscriber).setEnabled(false);
            String display_error = io_error_message(null, result, "help");
            display_message("IO Error", display_error, IO_ERROR_ACTIVITY_CODE);
            return;
        }
        // The cookie is stored before the HTML is read, so a first reply that carries "cookie" and
        // "dummy" saves them even if reading "html" fails.
        update_cookie(result);
        display_text = result.get("html").getAsString();
        wv.loadDataWithBaseURL(null, display_text, "text/html", "UTF-8", null);
        // For a dummy user the buttons get the "not dummy user" text but are not enabled here, so
        // they keep whatever enabled state the layout gave them.
        if (dummy == 1) {
            ((Button) findById(R.id.perpetual_subscriber)).setText(
                    get_string_by_name("subscribers_not_dummy_user"));
            ((Button) findById(R.id.annual_subscriber)).setText(
                    get_string_by_name("subscribers_not_dummy_user"));
            ((Button) findById(R.id.monthly_subscriber)).setText(
                    get_string_by_name("subscribers_not_dummy_user"));
        } else {
            findById(R.id.perpetual_subscriber).setEnabled(true);
            findById(R.id.annual_subscriber).setEnabled(true);
            findById(R.id.monthly_subscriber).setEnabled(true);
        }
    }


    /**
     * The three button handlers differ only in product id and type. Perpetual is a one-time in-app
     * product, while annual and monthly are subscriptions, which picks the SKU type and feature
     * check in initiatePurchase.
     */
    public void perpetual_subscriber_click(View view) {
        setup_billing_connection(ITEM_SKU_SUBSCRIBE_PERPETUAL, false);
    }

    public void annual_subscriber_click(View view) {
        setup_billing_connection(ITEM_SKU_SUBSCRIBE_ANNUAL, true);
    }

    public void monthly_subscriber_click(View view) {
        setup_billing_connection(ITEM_SKU_SUBSCRIBE_MONTH, true);
    }

    /**
     * Looks for existing purchases of either type. queryPurchases reads the cached purchases at
     * once, and the async history query only supplies the OK response code that gates the report.
     */
    private void is_user_already_licensed (final Context context) {
        billingClient = BillingClient.newBuilder(context)
                .enablePendingPurchases()
                .setListener(this)
                .build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // The setup result is not checked before querying, so the history callback's
                // response code is the only gate on the report.
                final Purchase.PurchasesResult subscription_purchases =
                        billingClient.queryPurchases(BillingClient.SkuType.SUBS);
                billingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.SUBS,
                        (billingResult1, purchaseHistoryRecordList) -> {
                            if (billingResult1.getResponseCode() == BillingClient.BillingResponseCode.OK
                                    && !subscription_purchases.getPurchasesList().isEmpty()
                            ) {
                                // Reports a fixed pseudo-order ("already licensed", time 1,
                                // duration "l", empty token). When both the subscription and the
                                // in-app branches fire, the second call matches first_order_time 1
                                // and the same id, and set_subscriber_purchase drops it.
                                set_subscriber_purchase(
                                        "already licensed", 1,
                                        0, "l", "");
                            }
                        });

                final Purchase.PurchasesResult inapp_purchases =
                        billingClient.queryPurchases(BillingClient.SkuType.INAPP);
                billingClient.queryPurchaseHistoryAsync(BillingClient.SkuType.INAPP,
                        (billingResult1, purchaseHistoryRecordList) -> {
                            if (billingResult1.getResponseCode() == BillingClient.BillingResponseCode.OK
                                    && !inapp_purchases.getPurchasesList().isEmpty()
                            ) {
                                set_subscriber_purchase(
                                        "already licensed", 1,
                                        0, "l", "");
                            }
                        });
            }

            @Override
            public void onBillingServiceDisconnected() {

            }
        });

    }


    /**
     * Builds a fresh client per click and, once setup returns OK, hands off to initiatePurchase;
     * if setup fails or disconnects nothing is shown to the user.
     */
    private void setup_billing_connection(final String sku_id, final boolean is_subscription) {
        billingClient = BillingClient.newBuilder(this)
                .enablePendingPurchases()
                .setListener(this)
                .build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    List<String> skuList = new ArrayList<> ();
                    SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                    if (is_subscription) {
                        skuList.add(ITEM_SKU_SUBSCRIBE_ANNUAL);
                        skuList.add(ITEM_SKU_SUBSCRIBE_MONTH);
                        params.setSkusList(skuList).setType(BillingClient.SkuType.SUBS);
                    } else {
                        skuList.add(ITEM_SKU_SUBSCRIBE_PERPETUAL);
                        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
                    }
                    // The details returned by this first query are discarded; initiatePurchase
                    // runs its own query for the single chosen SKU and uses that result.
                    billingClient.querySkuDetailsAsync(params.build(),
                            new SkuDetailsResponseListener() {
                                @Override
                                public void onSkuDetailsResponse(BillingResult billingResult,
                                                                 List<SkuDetails> skuDetailsList) {

                                }
                            });
                    initiatePurchase(sku_id, is_subscription);
                }
            }

            @Override
            public void onBillingServiceDisconnected() {

            }
        });

    }

    /**
     * Saves the server-issued cookie and dummy flag only when no cookie is stored yet and the
     * reply carries both keys, so the first successful reply sets them and later replies never
     * replace them.
     */
    @Override
    void update_cookie(JsonObject jsonObj) {
        String old_cookie = getSharedPreferenceString(PREFERENCE_FILE, "cookie");
        if (old_cookie.equals("") && jsonObj.has("cookie") && jsonObj.has("dummy")) {
            String new_cookie = jsonObj.get("cookie").getAsString();
            // This local shadows the dummy field, so the running screen keeps the value read in
            // onCreate until it is created again.
            int dummy = jsonObj.get("dummy").getAsInt();
            SimplePreferences.with(this).setShared(PREFERENCE_FILE, "cookie", new_cookie);
            SimplePreferences.with(this).setShared(PREFERENCE_FILE, "dummy", dummy);
        }
    }

    /**
     * Always finishes with RESULT_OK; the "subscriber" extra is 1 only after the server confirmed
     * a purchase in this session and no later error message cleared the flag.
     */
    @Override
    public void onBackPressed() {
        shutdown_recognizer();
        if (thank_you_shown) {
            Intent intent = new Intent();
            intent.putExtra("subscriber", 1);
            setResult(RESULT_OK, intent);
            finish();
            return;
        }
        Intent intent = new Intent();
        intent.putExtra("subscriber", 0);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Uses the billingClient field, so it acknowledges through the client built by the most recent
     * purchase or license check.
     */
    public void acknowledge_purchase(Purchase p) {
        AcknowledgePurchaseParams ack_purchase_params =
                AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(p.getPurchaseToken())
                        .build();
        billingClient.acknowledgePurchase(ack_purchase_params, acknowledgePurchaseResponseListener);
    }


    /**
     * Only an OK response is handled; cancellations and other codes fall through the switch with
     * no message. A null purchase list with OK would fail in the loop.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        int bill_response_val = billingResult.getResponseCode();
        switch (bill_response_val) {
            case BillingClient.BillingResponseCode.OK:
                for (Purchase purchase : purchases) {
                    // A bad signature stops processing the rest of the list, so purchases after it
                    // in the same update are neither acknowledged nor reported.
                    if (!verifyValidSignature(
                            purchase.getOriginalJson(),
                            purchase.getSignature())) {
                        show_error_message("Purchase Signature is bad");
                        return;
                    }
                    // Acknowledges before the server report, so the acknowledgement goes out even
                    // when the later upload fails.
                    acknowledge_purchase(purchase);
                    String order_id = purchase.getOrderId();
                    long purchase_time = purchase.getPurchaseTime();
                    int purchase_state = purchase.getPurchaseState();
                    String package_name = purchase.getPackageName();
                    String sku = purchase.getSku();
                    String purchase_json = purchase.getOriginalJson();
                    String purchase_token = purchase.getPurchaseToken();
                    boolean is_subscription = purchase.isAutoRenewing();
                    boolean order_acknowledged = purchase.isAcknowledged();
                    // Maps the product id to the server's duration code: "verbal_monthly" gives
                    // "m", and any id not listed keeps "u".
                    String dur = "u";
                    if (sku.equals("verbal_perpetual"))
                        dur = "p";
                    if (sku.equals("verbal_monthly"))
                        dur = "m";
                    if (sku.equals("verbal_annual"))
                        dur = "a";
                    set_subscriber_purchase(order_id, purchase_time, purchase_state,
                            dur, purchase_token);
                }
                break;
        }
    }

    /**
     * Checks that the billing service supports the product kind, queries details for the one SKU
     * and launches the billing flow with the first match; the outcome later arrives in
     * onPurchasesUpdated.
     */
    private void initiatePurchase(final String sku_id, final boolean is_subscription) {
        List<String> skuList = new ArrayList<> ();
        skuList.add(sku_id);
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        BillingResult billingResult;
        if (is_subscription) {
            params.setSkusList(skuList).setType(BillingClient.SkuType.SUBS);
            billingResult = billingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS);
        } else {
            params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
            billingResult = billingClient.isFeatureSupported(BillingClient.FeatureType.IN_APP_ITEMS_ON_VR);
        }
        int responseCode = billingResult.getResponseCode();
        // Any non-OK feature response stops here with an error screen, before any details query is
        // sent.
        if (responseCode != BillingClient.BillingResponseCode.OK) {
            show_error_message("Problem Contacting Google Billing - unknown problem");
            return;
        }
        // QuerySkuDetailsAsync -> LaunchBillingFlow
        billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(final BillingResult billingResult, final List<SkuDetails> skuDetailsList) {
                final int response = billingResult.getResponseCode();

                if (response == BillingClient.BillingResponseCode.OK) {

                    // An OK response with an empty or null list means the product id is unknown to
                    // the store, which is reported as "Item Not Found".
                    if (skuDetailsList != null && skuDetailsList.size() > 0) {
                        final SkuDetails skuDetails = skuDetailsList.get(0);
                        final BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                                .setSkuDetails(skuDetails)
                                .build();
                        // The response code only reports whether the flow started; it is shown
                        // briefly in a toast, and the purchase outcome comes through
                        // onPurchasesUpdated.
                        final int responseCode = billingClient.launchBillingFlow(SubscriberBlurbActivity.this, flowParams).getResponseCode();
                        Toast.makeText(getApplicationContext(), "BillingFlow rc=" + Integer.toString(responseCode), Toast.LENGTH_SHORT).show();
                    } else {
                        show_error_message("Problem Contacting Google Billing - Item Not Found");
                        Toast.makeText(getApplicationContext(), "Item not Found", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    show_error_message(" Error " + billingResult.getDebugMessage());
                    Toast.makeText(getApplicationContext(), " Error " + billingResult.getDebugMessage(),
                            Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * An invalid key specification surfaces as IOException from generatePublicKey and is turned
     * into a rejected signature.
     */
    private boolean verifyValidSignature(String signedData, String signature) {
        try {
            return verifyPurchase(base64Key, signedData, signature);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Posts one order to the server's subscriber script with id "o", duration "dur", decimal time
     * "t" and token "r". A call that repeats the previous order id and nonzero time returns early,
     * while a time of 0 is never treated as a repeat.
     */
    private void set_subscriber_purchase(String order_id, long purchase_time, int purchase_state,
                                         String dur, String result_code) {
        String home = getSharedPreferenceString(PREFERENCE_FILE, "url");
        String cookie = getSharedPreferenceString(PREFERENCE_FILE, "cookie");
        String dummy_string = String.valueOf(getSharedPreferenceInt(
                PREFERENCE_FILE, "dummy", 0));
        if ((first_order_time != 0) && (first_order_time == purchase_time)
                && (order_id.equals(first_order_id)))
        {
            return;
        }
        // The order is recorded before the request is sent, so a repeat is skipped even when the
        // first upload fails.
        first_order_time = purchase_time;
        first_order_id = order_id;
        String time_str = BigInteger.valueOf(purchase_time).toString();
        Ion.with(this)
                .load(home + "set12_verbal_subscriber.php")
                .setHeader("Connection", "close")
                .setTimeout(30 * 1000)
                .setBodyParameter("o", order_id)
                .setBodyParameter("dur", dur)
                .setBodyParameter("t", time_str)
                .setBodyParameter("r", result_code)
                .setBodyParameter("cook", "3")
                .setBodyParameter("cookie", cookie)
                .setBodyParameter("dummy", dummy_string)
                .asJsonObject()
                .setCallback(new FutureCallback<JsonObject>() {
                    @Override
                    public void onCompleted(Exception e, JsonObject result) {
                        process_set_subscriber_callback(e, result);
                    }
                });

    }

    /**
     * An error uses request code 99 and leaves thank_you_shown as it was; only a clean reply marks
     * the user as a subscriber.
     */
    private void process_set_subscriber_callback(Exception e, JsonObject result) {
        if (e != null) {
            String display_error = io_error_message(e, null, "subscriber");
            display_message("IO Error", display_error, 99);
            return;
        }
        if (result.has("error")) {
            String display_error = io_error_message(null, result, "subscriber");
            display_message("IO Error", display_error, 99);
            return;
        }
        show_thank_you();
    }

    private void show_thank_you() {
        thank_you_shown = true;
        String thank_you_text = get_string_by_name("thank_you_subscriber");
        display_message("Thank You", thank_you_text, SUBCRIPTION_SUCCESS_ACTIVITY_CODE);
    }

    /**
     * Clears the subscriber flag, so an error shown after a thank-you makes Back return subscriber
     * 0.
     */
    private void show_error_message(final String text) {
        thank_you_shown = false;
        display_message("Subscription Error", text, SUBCRIPTION_ERROR_ACTIVITY_CODE);
    }

    /**
     * Stops speech recognition before opening the message screen; onActivityResult starts it again
     * when that screen returns.
     */
    public void display_message(String title, String message, int request_code) {
        shutdown_recognizer();
        Intent intent = new Intent(this, MessageActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("message", message);
        startActivityForResult(intent, request_code);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        setup_recognizer();
    }



    /**
     * Vocabulary passed to the recognizer grammar; a word that process_speech compares against but
     * that is missing here can never be heard.
     */
    private String word_list =  "command month monthly subscribe annual perpetual explain done scroll up down ignore";
    /**
     * Slides a two-word window (w1, w2) along the words, with "xyz" filling slots past the end.
     * State 0 waits for "command", and state 1 treats w1 as a verb and w2 as its argument. For
     * "command subscribe annual", step 0 sets state 1 and shifts to w1 "subscribe", w2 "annual",
     * and step 1 calls annual_subscriber_click.
     */
    private void process_speech(String text) {
        int state = 0;
        String [] words = text.split(" ");
        if (words.length == 0) return;
        String w1 = words[0];
        String w2 = "xyz";
        if (words.length > 1)
            w2 = words[1];
        for (int n = 0; n < words.length; n++) {
            // "ignore" anywhere in the window position cancels the whole phrase, even after
            // "command".
            if (w1.equals("ignore")) {
                return;
            }
            if (state == 0) {
                if (w1.equals("command")) {
                    state = 1;
                }
            } else if (state == 1) {
                if (w1.equals("explain")) {
                    String explain_message = "To subscribe say 'command' and either\n" +
                            "'subscribe perpetual'\n'subscribe monthly'\n'subscribe annual'\n" +
                            "\nSay 'command scroll up' or 'command scroll down' to page through.\n\n" +
                            "Right now, the speech recognizer can not help with Google billing details" ;
                    display_message("Subscriber Explanation", explain_message, EXPLAIN_ACTIVITY_CODE);
                    return;
                }
                // Any subscribe form ends the phrase, including one with an unknown argument such
                // as "subscribe scroll", which starts nothing.
                if (w1.equals("subscribe")) {
                    if (w2.equals("perpetual")) {
                        perpetual_subscriber_click(null);
                        return;
                    }
                    else if (w2.equals("annual")) {
                        annual_subscriber_click(null);
                        return;
                    }
                    else if (w2.equals("month") || w2.equals("monthly")) {
                        monthly_subscriber_click(null);
                        return;
                    }
                    return;
                } else if (w1.equals("done")) {
                    onBackPressed();
                    return;
                } else if (w1.equals("scroll")) {
                    if (w1.equals("scroll")) {
                        if (w2.equals("up")) {
                            wv.pageUp(false);
                        } else if (w2.equals("down")) {
                            wv.pageDown(false);
                        }
                    }
                    return;
                }
            }
            // Loads the word two places ahead of the current index, so after the shift w1 and w2
            // stay consecutive. With three words, n=0 loads index 2 and n=1 onward loads "xyz".
            String w3 = "xyz";
            if (n < (words.length -2))
                w3 = words[n + 2];
            w1 = w2;
            w2 = w3;

        }
    }


    /**
     * Does nothing when no model is available, so voice control stays off without any message.
     * Each call creates a new SpeechService without stopping any existing one.
     */
    public void setup_recognizer() {
        model = myasrlib.getModel();
        if (model == null) {
            return;
        }

        try {
            // Grammar in the recognizer's JSON array form: the word list as one phrase plus
            // "[unk]", so other speech is mapped to the unknown token rather than to similar
            // words. Audio is sampled at 16000 Hz.
            Recognizer rec = new Recognizer(model, 16000.f, "[\"" + word_list + "\", \"[unk]\"]");
            speechService = new SpeechService(rec, 16000.f);
            speechService.startListening(this);
            is_listening = true;
        } catch (IOException e) {
            is_listening = false;
            setErrorState(e.getMessage());
        }
    }

    /**
     * Cancels pending recognition and releases the service. The null check makes repeated calls
     * harmless, as display_message and onBackPressed may both call it.
     */
    public void shutdown_recognizer() {
        if (speechService != null) {
            speechService.cancel();
            speechService.shutdown();
            speechService = null;
            is_listening = false;
        }
    }

    /**
     * Same teardown as shutdown_recognizer, so a service still listening when the screen is
     * destroyed is released.
     */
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
     * Extracts the "text" field from the recognizer's JSON hypothesis and, if it is non-empty,
     * runs the command parser through runOnUiThread because it clicks buttons and scrolls the
     * WebView.
     */
    @Override
    public void onResult(String hypothesis) {
        JsonParser parser = new JsonParser();
        JsonElement json = parser.parse(hypothesis);
        if (json == null) return;
        JsonObject obj = json.getAsJsonObject();
        if (obj == null) return;
        if (! obj.has("text")) return;
        final String text_string = obj.get("text").getAsString();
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
     * Only onResult drives commands; final and partial hypotheses are ignored.
     */
    @Override
    public void onFinalResult(String hypothesis) {

    }

    @Override
    public void onPartialResult(String hypothesis) {

    }

    @Override
    public void onError(Exception e) {
        setErrorState(e.getMessage());
    }

    /**
     * After a timeout the service is released and stays off until the next setup_recognizer call,
     * which happens when a message screen returns.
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


    private void setErrorState(String message) {
        toast(message);
    }


    /**
     * Returns false straight away if the data, key or signature is empty; otherwise builds the RSA
     * key and checks the signature.
     */
    public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) throws IOException {
        if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signature)) {
            return false;
        }
        PublicKey key = generatePublicKey(base64PublicKey);
        return verify(key, signedData, signature);
    }

    /**
     * Generates a PublicKey instance from a string containing the Base64-encoded public key.
     *
     * @param encodedPublicKey Base64-encoded public key
     * @throws IOException
     */
    public static PublicKey generatePublicKey(String encodedPublicKey) throws IOException {
        try {
            byte[] decodedKey = Base64.decode(encodedPublicKey, Base64.DEFAULT);
            KeyFactory keyFactory = KeyFactory.getInstance(KEY_FACTORY_ALGORITHM);
            return keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
        } catch (NoSuchAlgorithmException decodedKey) {
            // "RSA" is guaranteed to be available.
            throw new RuntimeException(decodedKey);
        } catch (InvalidKeySpecException e) {
            // Wraps the bad-spec failure as IOException, which verifyValidSignature catches and
            // treats as a failed check.
            String msg = "Invalid key specification: " + e;
            throw new IOException(msg);
        }
    }

    /**
     * Verifies that the signature from the server matches the computed signature on the data. Returns true if the data is correctly signed.
     *
     * @param publicKey  public key associated with the developer account
     * @param signedData signed data from server
     * @param signature  server signature
     * @return true if the data and signature match
     */
    public static boolean verify(PublicKey publicKey, String signedData, String signature) {
        byte[] signatureBytes;
        try {
            // A signature that is not valid Base64 fails the check instead of throwing.
            signatureBytes = Base64.decode(signature, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            return false;
        }
        try {
            java.security.Signature signatureAlgorithm = java.security.Signature.getInstance(SIGNATURE_ALGORITHM);
            signatureAlgorithm.initVerify(publicKey);
            // getBytes uses the platform default charset, so the bytes signed must match the
            // purchase JSON encoded that way.
            signatureAlgorithm.update(signedData.getBytes());
            if (!signatureAlgorithm.verify(signatureBytes)) {
                return false;
            }
            return true;
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (InvalidKeyException | SignatureException e) {
            return false;
        }
    }
}
