/*
 * Holds package-private type and data strings, printed together by toString.
 */
package com.dortazo.app.googleInAppBilling;

public class PurchaseInfo {

    String type;
    String data;

    @Override
    public String toString() {
        return "PurchaseInfo(type:" + this.type + "):" + this.data;
    }
}
