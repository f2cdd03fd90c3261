// Stand-in for the Play Store's in-app billing service: answers unpaid; only a test's setPurchase makes a purchase.
package com.android.vending.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Base64;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class BillingServiceStandIn extends Service {

    private static final Map<String, Map<String, Object>> purchases = new LinkedHashMap<>();

    private final IInAppBillingService.Stub binder = new IInAppBillingService.Stub() {
        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
            Bundle result = new Bundle();
            ArrayList<String> skus = skusBundle == null ? null : skusBundle.getStringArrayList("ITEM_ID_LIST");
            if (skus == null) {
                result.putInt("RESPONSE_CODE", 5);
                return result;
            }
            ArrayList<String> details = new ArrayList<>();
            for (String sku : skus) {
                Map<String, Object> product = new HashMap<>();
                product.put("productId", sku);
                product.put("type", type);
                // Every sku gets the same 2.99 USD price and its own id as title and description.
                // The Play Store instead returns each product's own listing.
                product.put("price", "$2.99");
                product.put("price_amount_micros", 2990000L);
                product.put("price_currency_code", "USD");
                product.put("title", sku);
                product.put("description", sku);
                details.add(new JSONObject(product).toString());
            }
            result.putInt("RESPONSE_CODE", 0);
            result.putStringArrayList("DETAILS_LIST", details);
            return result;
        }

        // developerPayload is ignored and never appears in the purchase data. The Play Store
        // returns it inside INAPP_PURCHASE_DATA.
        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            Intent buy = new Intent(BillingServiceStandIn.this, BuyActivity.class).putExtra("sku", sku);
            Bundle result = new Bundle();
            result.putInt("RESPONSE_CODE", 0);
            result.putParcelable("BUY_INTENT", PendingIntent.getActivity(BillingServiceStandIn.this, 0, buy,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            return result;
        }

        // type and continuationToken are ignored, and every purchase a test has set comes back in
        // one answer. The Play Store returns only purchases of the asked type and pages them with
        // a continuation token.
        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            ArrayList<String> skus = new ArrayList<>();
            ArrayList<String> data = new ArrayList<>();
            ArrayList<String> signatures = new ArrayList<>();
            synchronized (purchases) {
                for (String sku : purchases.keySet()) {
                    String purchaseData = purchaseData(sku, packageName);
                    skus.add(sku);
                    data.add(purchaseData);
                    signatures.add(sign(purchaseData));
                }
            }
            Bundle result = new Bundle();
            result.putInt("RESPONSE_CODE", 0);
            result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
            result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
            result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
            return result;
        }
    };

    /**
     * For tests only: makes the store report an active subscription to sku; a null token removes it.
     */
    public static void setPurchase(String sku, String purchaseToken) {
        synchronized (purchases) {
            if (purchaseToken == null) {
                purchases.remove(sku);
                return;
            }
            Map<String, Object> purchase = new HashMap<>();
            purchase.put("productId", sku);
            purchase.put("orderId", "GPA." + UUID.randomUUID());
            purchase.put("purchaseTime", System.currentTimeMillis());
            purchase.put("purchaseState", 0);
            purchase.put("purchaseToken", purchaseToken);
            purchase.put("autoRenewing", true);
            purchases.put(sku, purchase);
        }
    }

    private static String purchaseData(String sku, String packageName) {
        synchronized (purchases) {
            Map<String, Object> purchase = purchases.get(sku);
            if (purchase == null) {
                return null;
            }
            Map<String, Object> data = new HashMap<>(purchase);
            data.put("packageName", packageName);
            return new JSONObject(data).toString();
        }
    }

    // The store's signature is an RSA signature; the stand-in has no key and gives a SHA-256 digest of the data.
    private static String sign(String purchaseData) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(purchaseData.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(digest, Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * The buy screen: it ends at once, with the purchase a test has set for the sku, else with none.
     */
    public static class BuyActivity extends Activity {

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            String purchaseData = purchaseData(getIntent().getStringExtra("sku"), getPackageName());
            if (purchaseData == null) {
                setResult(RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));
            } else {
                setResult(RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0)
                        .putExtra("INAPP_PURCHASE_DATA", purchaseData)
                        .putExtra("INAPP_DATA_SIGNATURE", sign(purchaseData)));
            }
            finish();
        }
    }
}
