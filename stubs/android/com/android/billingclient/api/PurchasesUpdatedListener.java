// Stand-in for Play Billing 3.x (PurchasesUpdatedListener), which needs the Play Store: told how a
// purchase flow ended.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
