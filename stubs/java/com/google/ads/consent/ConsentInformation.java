/*
 * Stand-in for the ad-consent SDK, which no registry serves (see README, "Stand-ins").
 * The status is kept in SharedPreferences; the user's location is never known, so consent is
 * always asked for as inside the EEA.
 */
package com.google.ads.consent;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

public class ConsentInformation {
    private static final String PREFERENCES = "consent_stand_in";
    private static final String KEY_STATUS = "status";

    private final SharedPreferences preferences;

    private ConsentInformation(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public static ConsentInformation getInstance(Context context) {
        return new ConsentInformation(context);
    }

    public boolean isRequestLocationInEeaOrUnknown() {
        return true;
    }

    /**
     * Answers on the main thread with the stored status, as the SDK answers after its request.
     */
    public void requestConsentInfoUpdate(String[] publisherIds, final ConsentInfoUpdateListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onConsentInfoUpdated(getConsentStatus());
            }
        });
    }

    public ConsentStatus getConsentStatus() {
        return ConsentStatus.valueOf(preferences.getString(KEY_STATUS, ConsentStatus.UNKNOWN.name()));
    }

    public void setConsentStatus(ConsentStatus consentStatus) {
        preferences.edit().putString(KEY_STATUS, consentStatus.name()).apply();
    }
}
