/*
 * Static helpers over the app's stored session: they read the auth token, user code and serialized
 * user profile from AppPreferences, and decrypt RSA-encrypted payloads with a key built from two
 * embedded Base64 strings. Each call creates a new AppPreferences, so values are read fresh every
 * time and nothing is cached in this class.
 */
package com.dortazo.app.helpers;

import android.content.Context;
import android.util.Base64;

import com.google.gson.Gson;
import com.dortazo.app.models.UserProfile;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.spec.RSAPrivateKeySpec;

import javax.crypto.Cipher;

public class AuthHelper {

    public static boolean loggedIn;

    /**
     * Returns the UTF-8 text of a Base64 payload decrypted with RSA and PKCS#1 v1.5 padding, or
     * null if any step fails, including bad Base64, a key the factory rejects or a padding
     * mismatch.
     */
    public static String decryptPayload(String payload) {
        String dec = null;
        try
        {
            String mod =
                    "RSA_MODULUS_BASE64_PLACEHOLDER";
            String exp =
                    "RSA_PRIVATE_EXPONENT_BASE64_PLACEHOLDER";
            String data = payload;

            byte[] modb = Base64.decode(mod, 0);
            byte[] expb = Base64.decode(exp, 0);
            byte[] payloadb = Base64.decode(data, 0);
            // Signum 1 reads the decoded bytes as an unsigned magnitude; without it, a first byte
            // with its top bit set would give a negative number.
            BigInteger modulus = new BigInteger(1, modb);
            BigInteger exponent = new BigInteger(1, expb);
            RSAPrivateKeySpec rsaPrivateKeySpec = new RSAPrivateKeySpec(modulus, exponent);
            KeyFactory factory = KeyFactory.getInstance("RSA");
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, factory.generatePrivate(rsaPrivateKeySpec));
            byte[] decrypted = cipher.doFinal(payloadb);
            dec = new String(decrypted, "UTF-8");
            return dec;
        }
        catch(Exception ex)
        {
            return null;
        }
    }

    public static String getAuthToken(Context context)
    {
        return new AppPreferences(context).getToken();
    }

    public static UserProfile getCurrentUser(Context context)
    {
        AppPreferences preferences = new AppPreferences(context);
        String userJSON = preferences.getUserJson();
        // Null and empty both mean no stored user; anything else goes to Gson, and malformed JSON
        // is not caught here.
        if(userJSON == null || userJSON.equals(""))
            return null;

        return new Gson().fromJson(userJSON, UserProfile.class);
    }

    public static String getSessionKey(Context context)
    {
        return new AppPreferences(context).getUserCode();
    }

    public static boolean isUserStored(Context context)
    {
        getSessionKey(context);
        return getCurrentUser(context) != null;
    }

    public static boolean hasAuthToken(Context context) {
        boolean hasToken = false;
        String token = getAuthToken(context);
        if(token != null && token.length() > 0) {
            hasToken = true;
        }

        return hasToken;
    }
}
