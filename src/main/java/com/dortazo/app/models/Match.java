/*
 * Person found by search, passed between Android components as a Parcelable and shown through the
 * SearchItem contract. writeToParcel and the Parcel constructor handle the same fields in the same
 * order, so both must change together. contactNumber, type and facebookID are not written, so a
 * copy read back from a Parcel has them unset.
 */
package com.dortazo.app.models;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.dortazo.app.callbacks.SearchItem;
import com.dortazo.app.helpers.CountryResolver;

import java.util.Locale;

public class Match implements Parcelable, SearchItem {

    public long id;
    public String name;
    public String job;
    public String number;
    public PhoneNumber contactNumber;
    public String email;
    public String imageUrl;
    public long userId;
    public String link;
    public String status;
    public String source;
    public String birthdate;
    public int gender;
    public boolean searchNotification;
    public boolean isPro;
    public String secondaryName;
    public int dialCode;
    public long nationalNumber;

    public String error;

    public int type;
    public String facebookID;

    /**
     * Resolves the country from the raw number string, not from dialCode.
     */
    public CountryInfo getCountryInfo(Context context) {
        return CountryResolver.getCountryByNumber(number, context);
    }

    /**
     * Android uses this CREATOR to rebuild single matches and arrays from a Parcel.
     */
    public static final Creator CREATOR = new Creator() {
        public Match createFromParcel(Parcel source) {
            return new Match(source);
        }

        public Match[] newArray(int size) {
            return new Match[size];
        }
    };

    public Match() {
    }

    /**
     * Reads in exactly the order writeToParcel writes; any nonzero int reads back as true.
     */
    public Match(Parcel in) {
        this.id = in.readLong();
        this.name = in.readString();
        this.job = in.readString();
        this.number = in.readString();
        this.email = in.readString();
        this.imageUrl = in.readString();
        this.userId = in.readLong();
        this.link = in.readString();
        this.status = in.readString();
        this.source = in.readString();
        this.birthdate = in.readString();
        this.gender = in.readInt();
        this.searchNotification = in.readInt() != 0;
        this.isPro = in.readInt() != 0;
        this.secondaryName = in.readString();
        this.dialCode = in.readInt();
        this.nationalNumber = in.readLong();
        this.error = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(name);
        dest.writeString(job);
        dest.writeString(number);
        dest.writeString(email);
        dest.writeString(imageUrl);
        dest.writeLong(userId);
        dest.writeString(link);
        dest.writeString(status);
        dest.writeString(source);
        dest.writeString(birthdate);
        dest.writeInt(gender);
        // Booleans are written as 1 or 0 ints to match those reads.
        dest.writeInt(searchNotification ? 1 : 0);
        dest.writeInt(isPro ? 1 : 0);
        dest.writeString(secondaryName);
        dest.writeInt(dialCode);
        dest.writeLong(nationalNumber);
        dest.writeString(error);
    }

    /**
     * Returns 0 whatever id or userId hold.
     */
    public long getContactId() {
        return 0;
    }

    @Override
    public String getSearchName() {
        return name;
    }

    @Override
    public PhoneNumber getSearchNumber() {
        // Builds a number only when both parts are positive, e.g. dial code 44 and national number
        // 2071234567 give +442071234567; the first result is cached, so later edits to either
        // field are not reflected.
        if (dialCode > 0 && nationalNumber > 0) {
            // Locale.ENGLISH keeps the formatted digits ASCII whatever the device locale.
            if (contactNumber == null)
                contactNumber = new PhoneNumber(String.format(Locale.ENGLISH, "+%d%d", dialCode, nationalNumber), false);
            return contactNumber;
        } else
            return null;
    }

    @Override
    public String getSearchImage() {
        return imageUrl;
    }

    @Override
    public int getSearchType() {
        // Type 1 marks a match; phone contacts report 0 and SearchEntry reports 2.
        return 1;
    }

    public String getFacebookID() {
        return facebookID;
    }

    @Override
    public boolean getSearchIsPro() {
        return isPro;
    }
}
