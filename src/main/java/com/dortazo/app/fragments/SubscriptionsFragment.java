/*
 * Lists the subscription products available through Google Play In-app Billing and takes a
 * purchase from the tap through to server verification. On view creation a LoadPurchasesTask
 * queries SKU details on a background thread and fills the list. A tap fetches a buy intent and
 * launches it; the result arrives in onActivityResult, and a parsed PurchaseRecord is sent to the
 * app server by verifyPurchase. When the server confirms, the stored user is marked pro and
 * SubscribeCompleteFragment replaces this screen.
 */
package com.dortazo.app.fragments;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.IntentSender;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.os.RemoteException;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;

import com.android.vending.billing.IInAppBillingService;
import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.dortazo.app.MainActivity;
import com.dortazo.app.R;
import com.dortazo.app.helpers.AppPreferences;
import com.dortazo.app.helpers.AuthHelper;
import com.dortazo.app.helpers.DialogUtils;
import com.dortazo.app.helpers.PausableHandler;
import com.dortazo.app.http.ApiResponse;
import com.dortazo.app.http.ApiService;
import com.dortazo.app.http.BaseResponse;
import com.dortazo.app.http.RetrofitClient;
import com.dortazo.app.models.ProductDetails;
import com.dortazo.app.models.PurchaseRecord;
import com.dortazo.app.models.UserProfile;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SubscriptionsFragment extends Fragment{

    private ListView subscriptionList;
    private IInAppBillingService billingService;
    /**
     * Set only when loading succeeds and shared with the list adapter, so a tapped position
     * indexes the same product shown in that row.
     */
    private List<ProductDetails> products;
    private com.dortazo.app.adapters.SubscriptionListAdapter listAdapter;
    /**
     * Tags the buy flow so onActivityResult can tell its result apart from other results delivered
     * to this fragment.
     */
    private final int buyRequestCode = 3053;
    /**
     * Paused in onPause and resumed in onResume, and passed to RetrofitClient when verifying a
     * purchase.
     */
    private PausableHandler handler;


    public static Fragment newInstance(){
        Fragment fragment = new SubscriptionsFragment();
        return fragment;
    }

    public SubscriptionsFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler = new PausableHandler(Looper.myLooper());
    }

    @Override
    public void onPause() {
        super.onPause();
        handler.pause();
    }

    @Override
    public void onResume(){
        super.onResume();
        handler.resume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.subscriptions_fagment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setHasOptionsMenu(true);
        bindList();
        // Taken after bindList but before the task starts, because doInBackground returns null
        // when billingService is null.
        billingService = MainActivity.instance.getBillingService();

        //Start async task to get the list of subscriptions available
        LoadPurchasesTask task = new LoadPurchasesTask();
        task.execute();
    }

    private void bindList(){
        subscriptionList = (ListView) getView().findViewById(R.id.lvSubscriptions);
        subscriptionList.setOnItemClickListener(itemClickListener);
    }

    OnItemClickListener itemClickListener = new OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The position comes from the adapter built over products, so this list is set
            // whenever there is a row to tap.
            ProductDetails product = products.get(position);

            if (!isAdded() || getActivity() == null){
                return;
            }

            try {
                // The first argument is the billing API version, 3, and the item type is subs; the
                // developer payload is passed as an empty string.
                Bundle buyIntentBundle = billingService.getBuyIntent(3, getActivity().getPackageName(),
                        product.SKU, "subs", "");

                PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");

                // Launched through the fragment rather than the activity, so the result comes back
                // to this fragment's onActivityResult with buyRequestCode.
                startIntentSenderForResult(
                        pendingIntent.getIntentSender(), buyRequestCode, new Intent(), 0, 0, 0, new Bundle());

            } catch (RemoteException | IntentSender.SendIntentException exception){
                // A failure here only prints the trace: the user sees no dialog and the list stays
                // as it was.
                exception.printStackTrace();
            }
        }
    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == buyRequestCode){ //if the request code was from show the buy dialog

            if (data == null) //if there is no data return
                return;

            int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

            // Results other than OK and CANCELED fall through without any message.
            if (resultCode == Activity.RESULT_OK) { //if the result was a success
                // A missing signature or malformed purchase JSON yields null and the error dialog
                // below, without contacting the server.
                PurchaseRecord purchase = parsePurchase(dataSignature, purchaseData);

                if (purchase == null){
                    DialogUtils.showMessage(getActivity(), getString(R.string.error), getString(R.string.errorPurchasing));
                    return;
                }

                verifyPurchase(purchase);
            }
            else if (resultCode == Activity.RESULT_CANCELED) { //if the result was cancelled
                //show error dialog
                DialogUtils.showMessage(getActivity(), getString(R.string.error), getString(R.string.errorPurchasing));
            }
        }
    }

    /**
     * Returns null when either string is null or empty, or when the JSON lacks a field. Each
     * getter throws on a missing key, so JSON without autoRenewing, for example, ends in the catch
     * and returns null. The developer payload is always stored as an empty string, the same value
     * sent with the buy intent.
     */
    private PurchaseRecord parsePurchase(String signature, String purchaseJson){
        if (signature == null || purchaseJson == null || signature.length() == 0 || purchaseJson.length() == 0){
            return null;
        }

        try {
            JSONObject jo = new JSONObject(purchaseJson);
            String sku = jo.getString("productId");
            String orderId = jo.getString("orderId");
            String packageName = jo.getString("packageName");
            long purchaseTime = jo.getLong("purchaseTime");
            int purchaseState = jo.getInt("purchaseState");
            String developerPayload = "";
            String purchaseToken = jo.getString("purchaseToken");
            boolean autoRenewing = jo.getBoolean("autoRenewing");

            PurchaseRecord record = new PurchaseRecord(sku, orderId, developerPayload,
                    purchaseToken, signature, purchaseState, purchaseTime, autoRenewing);
            return record;
        }
        catch (JSONException e){ //purchase data that could not be parsed is treated as invalid
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Shows a progress dialog, posts every purchase field to the server's subscription endpoint
     * with the user's auth token, and reacts in the callback.
     */
    private void verifyPurchase(PurchaseRecord purchase){
        final ProgressDialog progressDialog = ProgressDialog.show(getActivity(), getString(R.string.verifyingSubscription), getString(R.string.waitWhileWeCompleteSubscription));
        // Back cannot dismiss it; onResponse and onFailure each dismiss it as their first step.
        progressDialog.setCancelable(false);

        Log.d("BuyPRO", "Purchase successful.");

        Log.d("BuyPRO", "Purchase is subscription. verifying purchase by sending to server.");
        String authToken = AuthHelper.getAuthToken(getActivity());

        ApiService apiService = RetrofitClient.createService(getContext(), ApiService.class, authToken, handler);

        Call<ApiResponse<BaseResponse>> call = apiService.sendSubscription(purchase.SKU, purchase.orderId, purchase.payload, purchase.purchaseToken, purchase.signature, purchase.purchaseState, purchase.purchaseTime, purchase.autoRenewing);

        call.enqueue(new Callback<ApiResponse<BaseResponse>>() {
            @Override
            public void onResponse(Call<ApiResponse<BaseResponse>> call, Response<ApiResponse<BaseResponse>> response) {

                progressDialog.dismiss();

                // Only an HTTP success whose body carries STATUS_CODE_OK counts as verified; any
                // other response shows the problem dialog.
                if (response != null && response.isSuccessful()) {
                    ApiResponse<BaseResponse> responseWrapper = response.body();
                    if (responseWrapper != null && responseWrapper.Data.statusCode == BaseResponse.STATUS_CODE_OK) {
                        //Update the current user isPro variable
                        AppPreferences pref = new AppPreferences(getActivity());
                        Gson gson = new Gson();

                        //Save the updated user
                        UserProfile currentUser = AuthHelper.getCurrentUser(getActivity());
                        currentUser.isPro = true;
                        pref.setUserJson(gson.toJson(currentUser));

                        progressDialog.dismiss();
                        // Pops the top back stack entry before replacing the content, so the
                        // completion screen is pushed in its place under the name
                        // SubscribeComplete.
                        getFragmentManager().popBackStack();
                        Fragment fragment = SubscribeCompleteFragment.newInstance();
                        getFragmentManager().beginTransaction().replace(R.id.mainContent, fragment).addToBackStack("SubscribeComplete").commit();

                        return;
                    } else {
                        //Problems verifying subscription, show error dialog
                        DialogUtils.showMessage(getActivity(), getString(R.string.problem), getString(R.string.problemVerifyingSubscription));
                        return;
                    }
                } else {
                    DialogUtils.showMessage(getActivity(), getString(R.string.problem), getString(R.string.problemVerifyingSubscription));
                }
            }

            @Override
            public void onFailure(Call<ApiResponse<BaseResponse>> call, Throwable t) {
                progressDialog.dismiss();
                // Reached on a network or conversion failure; it shows a different message from
                // the verification problem shown when the server does answer.
                DialogUtils.showMessage(getActivity(), getString(R.string.error), getString(R.string.errorConnectingToVerifySubscription));
            }
        });

    }

    //The purpose of this asynctask is to get the available subscriptions and then show them to the user

    private class LoadPurchasesTask extends AsyncTask<Void, Object, ArrayList<ProductDetails>> {

        //First gets all the available subscriptions
        //Secondly parses them and convert the results into ProductDetail objects
        //Returns the list of products we have available
        private ProgressDialog progressDialog;

        /**
         * Runs on the UI thread before doInBackground, so the loading dialog stays up for the
         * whole query.
         */
        @Override
        protected void onPreExecute(){
            super.onPreExecute();
            progressDialog = new ProgressDialog(getContext());
            progressDialog.setTitle(getString(R.string.loading));
            progressDialog.show();
        }

        @Override
        protected ArrayList<ProductDetails> doInBackground(Void... voids) {

            try {

                // Checked on the background thread before any billing call; a detached fragment or
                // a missing service ends the task with null.
                if (getActivity() == null || !isAdded() || billingService == null)
                    return null;

                //Get available subscriptions
                Bundle available = MainActivity.instance.getBillingArgs();

                // getSkuDetails is a blocking remote call into the billing service, which is why
                // it stays in doInBackground.
                Bundle response1 = billingService.getSkuDetails(3, getActivity().getPackageName(),
                        "subs", available);

                //Parse them and turn them into models we can use

                int response = response1.getInt("RESPONSE_CODE");
                // A RESPONSE_CODE of 0 is the billing API's success value; any other code returns
                // null and leads to the error dialog.
                if (response == 0) {

                    ArrayList<String> ownedSkus = response1.getStringArrayList("DETAILS_LIST");

                    if (ownedSkus == null)
                        return null;

                    //Convert our subscriptions to product details so we can use them
                    ArrayList<ProductDetails> packages = new ArrayList<ProductDetails>();

                    // Each DETAILS_LIST entry is a JSON string for one SKU; a single bad entry
                    // throws JSONException and drops the whole list.
                    for (String sku : ownedSkus) {
                        JSONObject jo = new JSONObject(sku);
                        String title = jo.getString("title");
                        String desc = jo.getString("description");
                        String currency = jo.getString("price_currency_code");
                        String realTitle = jo.getString("productId");
                        String priceText = jo.getString("price");
                        // price_amount_micros is the price times one million, so a price of 1.99
                        // arrives as 1990000 and is stored as that double.
                        double value = jo.getDouble("price_amount_micros");

                        packages.add(new ProductDetails(title, desc, realTitle, priceText, value, currency));
                    }

                    return packages;
                }

                return null;
            } catch (RemoteException | JSONException exp){
                // Both kinds of failure are reported to Crashlytics and end as null, which
                // showProducts turns into the retrieval error dialog.
                Crashlytics.logException(exp);

                return null;
            }

        }

        /**
         * Runs on the UI thread through onPostExecute. If the fragment has detached, it returns
         * before touching the dialog or the views. Otherwise it dismisses the loading dialog, then
         * either shows the error for a null result or stores the list and binds a new adapter to
         * it.
         */
        protected void showProducts(ArrayList<ProductDetails> products){
            super.onPostExecute(products);

            if (getActivity() == null || !isAdded()) //make sure activity is still active
                return;

            progressDialog.dismiss();

            if (products == null) {

                DialogUtils.showMessage(getActivity(), getString(R.string.error), getString(R.string.errorRetrievingPurchases));

                return;
            }

            // Stored on the fragment before the adapter is set, so a row tap finds the product at
            // its position.
            SubscriptionsFragment.this.products = products;

            listAdapter = new com.dortazo.app.adapters.SubscriptionListAdapter(getContext(), products);

            subscriptionList.setAdapter(listAdapter);
        }

        @Override
        protected void onPostExecute(ArrayList<ProductDetails> packages) {
            showProducts(packages);
        }
    }

}
