// Stand-in for Play Billing 3.x (AcknowledgePurchaseResponseListener), which needs the Play Store:
// told when a purchase has been acknowledged.
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
