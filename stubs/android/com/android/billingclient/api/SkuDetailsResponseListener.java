// Stand-in for Play Billing 3.x (SkuDetailsResponseListener), which needs the Play Store: receives
// the details of the requested skus.
package com.android.billingclient.api;

import java.util.List;

public interface SkuDetailsResponseListener {
    void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList);
}
