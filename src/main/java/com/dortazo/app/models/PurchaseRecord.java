/*
 * Record of one purchase: SKU, order id, payload, purchase token, signature, state, time and
 * auto-renew flag, all set by the constructor.
 */
package com.dortazo.app.models;

public class PurchaseRecord {

    public String SKU;
    public String orderId;
    public String payload;
    public String purchaseToken;
    public String signature;
    public int purchaseState;
    public long purchaseTime;
    public boolean autoRenewing;

    /**
     * Each argument is stored in the field of the same name, in declaration order.
     */
    public PurchaseRecord(String SKU, String orderId, String payload, String purchaseToken, String signature, int purchaseState, long purchaseTime, boolean autoRenewing) {
        this.SKU = SKU;
        this.orderId = orderId;
        this.payload = payload;
        this.purchaseToken = purchaseToken;
        this.signature = signature;
        this.purchaseState = purchaseState;
        this.purchaseTime = purchaseTime;
        this.autoRenewing = autoRenewing;
    }
}
