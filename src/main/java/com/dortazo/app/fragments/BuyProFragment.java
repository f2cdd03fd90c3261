/*
 * Shows the Pro purchase screen. The buy button opens the subscriptions screen, and the
 * already-Pro button restores an existing subscription. Restoring asks the billing service, taken
 * from MainActivity, for the owned "subs" purchases. It turns each purchase's JSON and signature
 * into a PurchaseRecord, keeps the one with the largest purchaseTime, and sends it to the server
 * for verification. After a confirmed verification, the cached user profile is rewritten with
 * isPro set and the subscribe-complete screen replaces this one. sessionTimer is created in
 * onCreate, pauses and resumes with the fragment, and is handed to the Retrofit client for the
 * request.
 */
package com.dortazo.app.fragments;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Looper;
import android.os.RemoteException;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.google.gson.Gson;
import com.dortazo.app.MainActivity;
import com.dortazo.app.R;
import com.dortazo.app.helpers.AppPreferences;
import com.dortazo.app.helpers.AuthHelper;
import com.dortazo.app.helpers.DialogUtils;
import com.dortazo.app.helpers.ImageLoader;
import com.dortazo.app.helpers.PausableHandler;
import com.dortazo.app.http.ApiResponse;
import com.dortazo.app.http.ApiService;
import com.dortazo.app.http.BaseResponse;
import com.dortazo.app.http.RetrofitClient;
import com.dortazo.app.models.PurchaseRecord;
import com.dortazo.app.models.UserProfile;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class BuyProFragment extends BaseFragment
{
    private Button alreadyProButton;
    /**
     * Created on the current looper in onCreate, paused in onPause and resumed in onResume, and
     * passed to RetrofitClient.createService for each verification call.
     */
    private PausableHandler sessionTimer;
    /**
     * Assigned in onViewCreated from MainActivity; the restore listener returns at once while it
     * is still null.
     */
    private IInAppBillingService billing;

    /**
     * Uses add rather than replace, so SubscriptionsFragment sits on top of this screen; the
     * "Subscriptions" back stack entry lets Back return here.
     */
    View.OnClickListener subscriptionsClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            Fragment fragment = SubscriptionsFragment.newInstance();
            FragmentManager fragmentManager = getFragmentManager();
            fragmentManager.beginTransaction().add(R.id.mainContent, fragment).addToBackStack("Subscriptions").commit();
        }
    };

    public BuyProFragment()
    {
    }

    public static Fragment newInstance()
    {
        Fragment fragment = new BuyProFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        sessionTimer = new PausableHandler(Looper.myLooper());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_buy_pro, container, false);

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        bindViews();
        // bindViews must run first because updateBuyButton writes to buyButton.
        updateBuyButton();

        // get billing service
        billing = MainActivity.instance.getBillingService();
    }

    private TextView priceView;
    private Button buyButton;

    @Override
    public void onPause()
    {
        super.onPause();
        sessionTimer.pause();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        sessionTimer.resume();
    }

    private void updateBuyButton()
    {
        // The label is "renew" only when the stored profile says Pro and MainActivity reports
        // isEnabled false; for example isPro true and enabled false gives renewSubscription, while
        // isPro true and enabled true gives buyNow. With no current user the method returns and
        // the layout's own label stays.
        boolean isEnabled = MainActivity.instance.isEnabled();
        UserProfile profile = AuthHelper.getCurrentUser(getActivity());
        if (profile == null)
        {
            return;
        }

        if (profile.isPro && !isEnabled)
        {
            buyButton.setText(R.string.renewSubscription);
        }
        else
        {
            buyButton.setText(getString(R.string.buyNow));
        }
    }

    private ImageView userImageView;

    /**
     * Every lookup goes through getView(), so this only works after onCreateView has returned the
     * inflated layout.
     */
    private void bindViews()
    {
        priceView = (TextView) getView().findViewById(R.id.txtPrice);
        buyButton = (Button) getView().findViewById(R.id.btnBuy);
        alreadyProButton = (Button) getView().findViewById(R.id.btnAlreadyPro);
        userImageView = (ImageView) getView().findViewById(R.id.imgUser);

        UserProfile profile = AuthHelper.getCurrentUser(getActivity());
        // Only a non-empty image URL is loaded, and nothing with no current user. The anonymous
        // picture serves as both placeholder and error image.
        if(profile != null && profile.image != null && !profile.image.equals("")){
            ImageLoader.with(this).load(profile.image).placeholder(R.drawable.anonymous_profile_pic).error(R.drawable.anonymous_profile_pic).into(userImageView);
        }

        buyButton.setOnClickListener(subscriptionsClickListener);
        // restorePurchaseClickListener is declared further down, but field initializers run during
        // construction, so it is already set when the view is bound.
        alreadyProButton.setOnClickListener(restorePurchaseClickListener);
    }

    // builds a purchase record from the billing purchase data and its signature
    private PurchaseRecord parsePurchaseJson(String signature, String purchaseData){
        if (signature == null || purchaseData == null){
            // failed, just return
            return null;
        }
        
        if (signature.length() == 0 || purchaseData.length() == 0){
            return null;
        }

        PurchaseRecord result = null;
        
        try{
            // Each JSONObject getter throws JSONException when its key is absent or cannot be
            // converted, which skips the constructor below.
            JSONObject object = new JSONObject(purchaseData);
            String productId = object.getString("productId");
            String orderId = object.getString("orderId");
            String packageName = object.getString("packageName");
            long purchaseTime = object.getLong("purchaseTime");
            int purchaseState = object.getInt("purchaseState");
            String purchaseToken = object.getString("purchaseToken");
            boolean autoRenewing = object.getBoolean("autoRenewing");

            result = new PurchaseRecord(
                    productId,
                    orderId,
                    "",
                    purchaseToken,
                    signature,
                    purchaseState,
                    purchaseTime,
                    autoRenewing
            );
        }catch (JSONException ex){
            ex.printStackTrace();
        }
        return result;
    }

    /**
     * Asks billing API version 3 for this package's owned subscriptions with a null continuation
     * token. Returns the parsed record with the latest purchaseTime, or null when the response
     * code is not 0, the list is empty, or the remote call throws.
     */
    private PurchaseRecord findLatestPurchase(){
        PurchaseRecord result = null;

        try {
            // restore purchases, first check if the item has been bought
            // inquire owned items
            Bundle ownedItems = billing.getPurchases(3, getContext().getPackageName(), "subs", null);
            // 0 is the billing API's OK code; any other code skips the loop and leaves result
            // null.
            int response = ownedItems.getInt("RESPONSE_CODE");

            if (response == 0){
                ArrayList<String> ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                String continuationToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");

                // The data, signature and SKU lists are read with the same index, so they must be
                // parallel and at least as long as purchaseDataList.
                for (int i = 0; i < purchaseDataList.size(); ++i) {
                    String purchaseData = purchaseDataList.get(i);
                    String signature = signatureList.get(i);
                    String sku = ownedSkus.get(i);

                    PurchaseRecord newRecord = parsePurchaseJson(signature, purchaseData);

                    // Example trace with purchase times 100, 300, 200: the first record is taken,
                    // 300 replaces it, and 200 is not newer, so 300 is returned. If the first
                    // record fails to parse, result stays null and the next record is taken as if
                    // it were first. Once result is set, records that fail to parse are skipped.
                    if (result == null){
                        // just pick the new one
                        result = newRecord;
                    } else {
                        if (newRecord != null){
                            // if the time is newer, record it
                            if (newRecord.purchaseTime > result.purchaseTime){
                                result = newRecord;
                            }
                        }
                    }


                }

            }

        }catch (RemoteException ex){
            ex.printStackTrace();
        }
        return result;
    }

    /**
     * Shows a progress dialog that the user cannot dismiss, then sends every field of the record
     * to verifySubscription with the user's auth token. Both callbacks dismiss the dialog before
     * showing any result.
     */
    private void verifyPurchase(PurchaseRecord purchase){
        final ProgressDialog progressDialog = ProgressDialog.show(getActivity(), getString(R.string.verifyingSubscription), getString(R.string.waitWhileWeCompleteSubscription));
        progressDialog.setCancelable(false);
        Log.d("BuyPRO", "Purchase successful.");
        Log.d("BuyPRO", "Purchase is subscription. verifying purchase by sending to server.");
        String authToken = AuthHelper.getAuthToken(getActivity());

        ApiService client = RetrofitClient.createService(getContext(), ApiService.class, authToken, sessionTimer);
        Call<ApiResponse<BaseResponse>> call = client.verifySubscription(purchase.SKU, purchase.orderId, purchase.payload, purchase.purchaseToken, purchase.signature, purchase.purchaseState, purchase.purchaseTime, purchase.autoRenewing);
        call.enqueue(new Callback<ApiResponse<BaseResponse>>()
        {
            @Override
            public void onResponse(Call<ApiResponse<BaseResponse>> call, Response<ApiResponse<BaseResponse>> response)
            {
                progressDialog.dismiss();
                // Verification counts only with an HTTP success and a body whose Data.statusCode
                // equals STATUS_CODE_OK. Any other reply shows the "problem" dialog, and a
                // transport failure in onFailure shows the connection error instead.
                if (response != null && response.isSuccessful())
                {
                    ApiResponse<BaseResponse> apiResponse = response.body();
                    if (apiResponse != null && apiResponse.Data.statusCode == BaseResponse.STATUS_CODE_OK)
                    {
                        // update shared preferences
                        AppPreferences prefs = new AppPreferences(getActivity());
                        Gson gson = new Gson();
                        UserProfile user = AuthHelper.getCurrentUser(getActivity());
                        user.isPro = true;
                        prefs.setUserJson(gson.toJson(user));

                        progressDialog.dismiss();
                        // Pops the top back stack entry, then replaces the content area with
                        // SubscribeCompleteFragment under the "SubscribeComplete" entry.
                        getFragmentManager().popBackStack();
                        Fragment fragment = SubscribeCompleteFragment.newInstance();
                        getFragmentManager().beginTransaction().replace(R.id.mainContent, fragment).addToBackStack("SubscribeComplete").commit();

                    }
                    else
                    {
                        DialogUtils.showMessage(getActivity(), getString(R.string.problem), getString(R.string.problemVerifyingSubscription));
                    }
                }
                else
                {
                    DialogUtils.showMessage(getActivity(), getString(R.string.problem), getString(R.string.problemVerifyingSubscription));
                }
            }

            @Override
            public void onFailure(Call<ApiResponse<BaseResponse>> call, Throwable t)
            {
                progressDialog.dismiss();
                DialogUtils.showMessage(getActivity(), getString(R.string.error), getString(R.string.errorConnectingToVerifySubscription));
            }
        });
    }

    View.OnClickListener restorePurchaseClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            if (billing == null){
                return;
            }

            // restore purchases, first check if the item has been bought
            // inquire owned items
            PurchaseRecord record = findLatestPurchase();

            if (record == null){
                // cannot find any previous purchase, just show error
                DialogUtils.showMessage(getActivity(), getString(R.string.errorPurchasing), getString(R.string.noPreviousPurchases));
            } else {
                // let's verify the sub
                verifyPurchase(record);
            }

        }
    };
}
