/*
 * Robolectric tests of the subscription screen, run against the billing stub and Phone's server.
 * They cover button labels and prices before and after log-in, a purchase flow that ends
 * cancelled, a purchase whose signature fails, and a purchase found at log-in that the set12
 * script refuses. setUp seeds the account through AccountTest.seedAnn before launching, so tests
 * can call AccountTest.logIn. tearDown clears purchases placed in BillingClient; that list is
 * static and would otherwise carry over into later tests.
 */
package com.elrotia.verbalchess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.Button;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class SubscribeTest {
    /**
     * Purchase JSON as Play writes it. The stub Purchase reads purchaseState 0 as purchased, and
     * productId names the perpetual sku.
     */
    private static final String PERPETUAL = "{\"orderId\":\"GPA.1\",\"productId\":\"verbal_perpetual\","
            + "\"purchaseTime\":1700000000000,\"purchaseState\":0,\"purchaseToken\":\"tok1\"}";
    /**
     * Indexed by button(i): 0 perpetual, 1 annual, 2 monthly, the order the price assertions use.
     */
    private static final int[] BUTTONS = {R.id.perpetual_subscriber, R.id.annual_subscriber, R.id.monthly_subscriber};
    private Phone phone;

    @Before
    public void setUp() throws Exception {
        phone = new Phone();
        AccountTest.seedAnn(phone);
        phone.launch();
    }

    @After
    public void tearDown() {
        BillingClient.clearTestPurchases();
        phone.stop();
    }

    /**
     * Opens the screen by voice. settle comes before any button is read, because the stub answers
     * sku queries through callbacks posted to the main looper.
     */
    private SubscriberBlurbActivity openSubscribe() {
        phone.waitForScreen(MainActivity.class);
        phone.say("command subscribe");
        SubscriberBlurbActivity sub = phone.waitForScreen(SubscriberBlurbActivity.class);
        phone.settle();
        return sub;
    }

    private String button(int i) {
        return ((Button) phone.top().findViewById(BUTTONS[i])).getText().toString();
    }

    /**
     * Everything the server received is searched as one text, so the script name appearing
     * anywhere means a request to it was made.
     */
    private boolean set12Received() {
        return phone.server.received.toString().contains("set12_verbal_subscriber.php");
    }

    @Test
    public void blurbAndPricesAndUnpaidPurchase() {
        phone.tapRow(R.id.mainlistview, 3);
        phone.waitForScreen(SubscriberBlurbActivity.class);
        phone.settle();
        // The page is the HTML the blurb WebView last got through loadDataWithBaseURL. Logged out,
        // it must be the English page with the log-in prompt.
        String page = shadowOf((WebView) phone.top().findViewById(R.id.subscriber_blurb_web)).getLastLoadDataWithBaseURL().data;
        assertTrue(page.contains("verbal_subscriber_15") && page.contains("lang=\"en\"") && page.contains("background:white")
                && page.contains("Log in or register"));
        for (int i = 0; i < 3; i++) {
            assertEquals("Log in to subscribe", button(i));
            assertFalse(phone.top().findViewById(BUTTONS[i]).isEnabled());
        }
        phone.say("command done");
        phone.waitForScreen(MainActivity.class);
        AccountTest.logIn(phone);
        openSubscribe();
        // These prices do not come from SkuDetails: the stub gives $1.99 for every sku.
        assertEquals("Join at\n$14.99 one-time", button(0));
        assertEquals("Join at\n$4.99/year", button(1));
        assertEquals("Join at\n$0.99/month", button(2));
        assertTrue(phone.top().findViewById(BUTTONS[1]).isEnabled());
        // The stub's launchBillingFlow returns OK at once and later posts USER_CANCELED with no
        // purchases. So the toast shows rc=0, the screen and label stay as they were, and nothing
        // reaches set12.
        phone.click(R.id.perpetual_subscriber);
        phone.pass(200);
        assertEquals("BillingFlow rc=0", ShadowToast.getTextOfLatestToast());
        assertTrue(phone.top() instanceof SubscriberBlurbActivity);
        assertEquals("Join at\n$14.99 one-time", button(0));
        assertFalse(set12Received());
    }

    @Test
    public void purchaseWithBadSignatureIsRefused() throws Exception {
        AccountTest.logIn(phone);
        SubscriberBlurbActivity sub = openSubscribe();
        // Signed, but by a key other than the one whose public half the server sent.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        // SHA1withRSA over the JSON's bytes is the scheme Play uses for purchase signatures, so
        // the signature is well formed and fails only on the key.
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(generator.generateKeyPair().getPrivate());
        signer.update(PERPETUAL.getBytes());
        Purchase purchase = new Purchase(PERPETUAL, Base64.getEncoder().encodeToString(signer.sign()));
        // Handed straight to the screen's listener, because the stub's purchase flow only ever
        // ends USER_CANCELED.
        sub.onPurchasesUpdated(new BillingResult(BillingClient.BillingResponseCode.OK, ""), Collections.singletonList(purchase));
        phone.idle();
        assertEquals("Purchase Signature is bad", AccountTest.message(phone, "Subscription Error"));
        phone.settle();
        assertFalse(set12Received());
    }

    @Test
    public void startupBillingCheckIsRefusedBySet12() throws Exception {
        // Placed before log-in, so the billing check that runs on log-in finds it through
        // queryPurchases or the history query, which both return placed purchases.
        BillingClient.placeTestPurchase(BillingClient.SkuType.INAPP, new Purchase(PERPETUAL, "c2ln"));
        AccountTest.logIn(phone);
        assertTrue(AccountTest.message(phone, "IO Error").contains("Purchase GPA.1 can't be verified here"));
        // (?s) lets .* cross line breaks, and [^}]* keeps the dur=p match inside the braces that
        // follow the script's name.
        assertTrue(phone.server.received.toString().matches("(?s).*set12_verbal_subscriber.php \\{[^}]*dur=p.*"));
        phone.waitForScreen(MainActivity.class);
        phone.settle();
        // The refused purchase leaves the fourth menu row reading Subscribe.
        assertEquals("Subscribe", phone.rows(R.id.mainlistview).get(3));
    }
}
