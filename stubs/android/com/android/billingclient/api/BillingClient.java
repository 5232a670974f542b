// Stand-in for Play Billing 3.x (BillingClient), which needs the Play Store: it connects at once,
// holds no purchase (unpaid), answers sku queries, and every purchase flow ends USER_CANCELED.
// TEST-ONLY: placeTestPurchase(skuType, purchase) / clearTestPurchases() let a test's own call put
// a purchase in it, which queryPurchases and queryPurchaseHistoryAsync then return.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;

        private BillingResponseCode() {
        }
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";

        private SkuType() {
        }
    }

    public static final class FeatureType {
        public static final String SUBSCRIPTIONS = "subscriptions";
        public static final String IN_APP_ITEMS_ON_VR = "inAppItemsOnVr";

        private FeatureType() {
        }
    }

    /**
     * Every sku gets this one price in this stub, unlike Play, which returns the price set for
     * each product.
     */
    private static final String PRICE = "$1.99";

    /** Purchases placed by tests, each with its sku type. */
    private static final List<String> placedTypes = new ArrayList<>();
    private static final List<Purchase> placedPurchases = new ArrayList<>();

    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /** TEST-ONLY: from now on queryPurchases(skuType) and the history of skuType include purchase. */
    public static synchronized void placeTestPurchase(String skuType, Purchase purchase) {
        placedTypes.add(skuType);
        placedPurchases.add(purchase);
    }

    /** TEST-ONLY: drops every purchase placed with placeTestPurchase. */
    public static synchronized void clearTestPurchases() {
        placedTypes.clear();
        placedPurchases.clear();
    }

    private static synchronized List<Purchase> placedPurchasesOf(String skuType) {
        List<Purchase> list = new ArrayList<>();
        for (int i = 0; i < placedPurchases.size(); i++) {
            if (placedTypes.get(i).equals(skuType)) {
                list.add(placedPurchases.get(i));
            }
        }
        return list;
    }

    private static BillingResult result(int responseCode) {
        return new BillingResult(responseCode, "");
    }

    public void startConnection(final BillingClientStateListener listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Setup always finishes OK in this stub, posted to the main looper. Play can fail
                // or disconnect, but onBillingServiceDisconnected is never called here.
                listener.onBillingSetupFinished(result(BillingResponseCode.OK));
            }
        });
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        return new Purchase.PurchasesResult(result(BillingResponseCode.OK), placedPurchasesOf(skuType));
    }

    public void queryPurchaseHistoryAsync(String skuType, final PurchaseHistoryResponseListener listener) {
        final List<PurchaseHistoryRecord> records = new ArrayList<>();
        for (Purchase purchase : placedPurchasesOf(skuType)) {
            records.add(new PurchaseHistoryRecord(purchase.getOriginalJson(), purchase.getSignature()));
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onPurchaseHistoryResponse(result(BillingResponseCode.OK), records);
            }
        });
    }

    public BillingResult isFeatureSupported(String feature) {
        // Every feature is reported supported in this stub, whereas Play answers per device and
        // store.
        return result(BillingResponseCode.OK);
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        final List<SkuDetails> details = new ArrayList<>();
        for (String sku : params.getSkusList()) {
            details.add(new SkuDetails(sku, params.getSkuType(), PRICE));
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onSkuDetailsResponse(result(BillingResponseCode.OK), details);
            }
        });
    }

    /** Returns OK; the flow then ends as if the user backed out (USER_CANCELED, no purchases). */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (purchasesUpdatedListener != null) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    purchasesUpdatedListener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null);
                }
            });
        }
        return result(BillingResponseCode.OK);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener listener) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onAcknowledgePurchaseResponse(result(BillingResponseCode.OK));
            }
        });
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * This stub makes no checks. Play Billing 3.x throws IllegalArgumentException from build()
         * when no listener is set or enablePendingPurchases was not called. Here a null listener
         * is accepted, and enablePendingPurchases does nothing.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
