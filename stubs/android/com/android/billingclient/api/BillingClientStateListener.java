// Stand-in for Play Billing 3.x (BillingClientStateListener), which needs the Play Store: told when
// the connection is ready or lost.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
