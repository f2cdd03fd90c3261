/*
 * User profile fields, plus a static check of whether the signed-in user is pro.
 */
package com.dortazo.app.models;

import android.content.Context;

import com.dortazo.app.helpers.AuthHelper;

public class UserProfile {

    public long id;
    public String email;
    public long number;
    public int age;
    public int dialCode;
    public String image;
    public String name;
    public String job;
    public int type;
    public int gender = -1;
    public String birthdate;
    public boolean isPro;

    /**
     * Reads the current user via AuthHelper; a null user or isPro false both give false.
     */
    public static boolean isPro(Context context) {
        UserProfile user = AuthHelper.getCurrentUser(context);

        return !(user == null || !user.isPro);
    }
}
