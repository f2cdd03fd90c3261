/*
 * Captures telephony identifiers once, at construction, from TelephonyManager: device id, SIM
 * serial, line number, SIM country ISO code and operator name. When telephony gives no device id,
 * the secure Android ID setting is used instead; the other fields keep whatever TelephonyManager
 * returns, null included.
 */
package com.dortazo.app.helpers;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

public class DeviceInfo {
	public String deviceId;
	public String simSerial;
    public String line1Number;
    public String simCountryIso;
    public String simOperator;

	public DeviceInfo(Context context) {
		TelephonyManager manager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		
		this.deviceId = manager.getDeviceId();
		
		if (this.deviceId == null)
			this.deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		
    	this.simSerial = manager.getSimSerialNumber();
    	this.line1Number = manager.getLine1Number();
    	this.simCountryIso = manager.getSimCountryIso();
    	this.simOperator = manager.getSimOperatorName();
	}
}
