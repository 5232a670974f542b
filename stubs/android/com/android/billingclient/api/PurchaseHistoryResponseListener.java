// Stand-in for Play Billing 3.x (PurchaseHistoryResponseListener), which needs the Play Store:
// receives the purchase history of one sku type.
package com.android.billingclient.api;

import java.util.List;

public interface PurchaseHistoryResponseListener {
    void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> purchaseHistoryRecordList);
}
