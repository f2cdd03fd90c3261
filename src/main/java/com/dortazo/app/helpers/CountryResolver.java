/*
 * Finds a country by phone number: it parses the number, using the SIM's country code as the
 * default region, reads its calling code and returns the first entry in countries with that dial
 * code. Any exception is printed and null returned, as is a code with no entry.
 */
package com.dortazo.app.helpers;

import android.content.Context;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.dortazo.app.models.CountryInfo;

import java.util.List;

public class CountryResolver {
	
	static PhoneNumberUtil phoneUtil = ContactUtils.getPhoneNumberUtil();
    static List<CountryInfo> countries;
    
    public static CountryInfo getCountryByNumber(String number, Context context) {
    	try {
			
			DeviceInfo info = new DeviceInfo(context);
			
			int dialCode = phoneUtil.parse(number, info.simCountryIso.toUpperCase()).getCountryCode();
			for (CountryInfo cont : countries) {
				if (cont.dialCode == dialCode)
					return cont;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
    	
    	return null;
     }
}
