/*
 * Handles a refreshed Firebase instance ID token. It stores the new token and marks it unsent.
 * When the phone-state permission is granted and an auth token exists, it checks the token through
 * ContactUtils.isNumberVerified and records it as the sent token only on a true result.
 */
package com.dortazo.app.gcm;

import android.Manifest;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.dortazo.app.helpers.AppPreferences;
import com.dortazo.app.helpers.AuthHelper;
import com.dortazo.app.helpers.ContactUtils;

public class GsmInstanceIDListenerService extends FirebaseInstanceIdService {
    
    private AppPreferences store;
    
    @Override
    public void onTokenRefresh() {   
        
        store = new AppPreferences(this);
                
        String currentToken = FirebaseInstanceId.getInstance().getToken();
        String authToken = AuthHelper.getAuthToken(this);
        
        store.setGcmCurrentToken(currentToken);
        // The flag is reset before any check, so a refresh that returns early leaves the new token
        // marked as unsent.
        store.setGcmTokenSent(false);
        
        // The token is only sent to the server once the phone state permission is granted
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED)
            return;
        
        if(authToken != null && authToken.length() > 0)
        {
            try {
                        
                // An exception here is handled like a false result: the stored sent token is
                // cleared and the flag stays false.
                if(ContactUtils.isNumberVerified(this, store, currentToken)) {
                    store.setGcmTokenSent(true);
                    store.setGcmToken(currentToken);
                }
                else {
                    store.setGcmTokenSent(false);
                    store.setGcmToken(null);
                }
            }
            catch (Exception e)
            {
                store.setGcmTokenSent(false);
                store.setGcmToken(null);
            }
        }
    }
}
