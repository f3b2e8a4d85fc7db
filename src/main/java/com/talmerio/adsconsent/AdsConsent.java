/*
 * Decides, through the Google consent SDK, whether ads may be personalized and hands a matching
 * AdRequest to the caller. The caller constructs it, chains the with... options and
 * setAdRequestListener, then calls start. start looks up the stored consent status for users in
 * the EEA or of unknown location and otherwise goes straight to personalized ads; an unknown
 * status loads and shows the consent form, whose closing status is routed the same way. Results
 * reach the caller only through the two nested interfaces.
 */
package com.talmerio.adsconsent;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;

import java.net.MalformedURLException;
import java.net.URL;

public class AdsConsent {

    private AdRequestListener adRequestListener;
    private Activity activity;
    private String[] publisherId;
    /**
     * Read only when showConsentForm builds the form, so they must be set before start reaches
     * that point; each starts false.
     */
    private boolean withPersonalizedAdsOption, withNonPersonalizedAdsOption, withAdFreeOption;
    private String policyUrl;
    /**
     * Assigned just before load, so the loaded callback shows this same form.
     */
    private ConsentForm consentForm;
    private ConsentInformation consentInformation;
    private WithAdFreeOptionInterface withAdFreeOptionInterface;

    /**
     * Fetches the SDK's consent information for the activity; publisherId is passed unchanged to
     * the update request in start.
     */
    public AdsConsent(Activity activity, String[] publisherId, String policyUrl) {
        this.activity = activity;
        this.publisherId = publisherId;
        this.policyUrl = policyUrl;
        consentInformation = ConsentInformation.getInstance(activity);
        withPersonalizedAdsOption = false;
        withNonPersonalizedAdsOption = false;
        withAdFreeOption = false;
    }

    public void start() {
        // When the location is known to be outside the EEA, the consent lookup is skipped and a
        // personalized request is built at once.
        if (consentInformation.isRequestLocationInEeaOrUnknown()) {
            consentInformation.requestConsentInfoUpdate(publisherId, new ConsentInfoUpdateListener() {
                @Override
                public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                    if (consentStatus == ConsentStatus.PERSONALIZED) {
                        loadAdsPersonalized();
                    } else if (consentStatus == ConsentStatus.NON_PERSONALIZED) {
                        loadAdsNonPersonalized();
                    } else if (consentStatus == ConsentStatus.UNKNOWN) {
                        showConsentForm();
                    }
                }

                @Override
                public void onFailedToUpdateConsentInfo(String errorDescription) {
                    Log.e("ConsentInformation", errorDescription);
                }
            });
        } else {
            loadAdsPersonalized();
        }

    }


    public AdsConsent setAdRequestListener(AdRequestListener adRequestListener) {
        this.adRequestListener = adRequestListener;
        return this;
    }

    /**
     * Builds a default request; with no listener set the request is dropped, and anything the
     * listener throws is logged instead of reaching the SDK callback.
     */
    private void loadAdsPersonalized() {
        AdRequest adRequest = new AdRequest.Builder().build();
        if (adRequestListener != null) {
            try {
                adRequestListener.onGetAdRequest(adRequest);
            } catch (Exception e) {
                Log.e(getClass().getName(), Log.getStackTraceString(e));
            }
        }
    }

    private void loadAdsNonPersonalized() {

        Bundle extras = new Bundle();
        // Setting npa to 1 in the AdMob adapter bundle marks the request as non-personalized;
        // listener handling matches loadAdsPersonalized.
        extras.putString("npa", "1");

        AdRequest adRequest = new AdRequest.Builder()
                .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                .build();

        if (adRequestListener != null) {
            try {
                adRequestListener.onGetAdRequest(adRequest);
            } catch (Exception e) {
                Log.e(getClass().getName(), Log.getStackTraceString(e));
            }
        }
    }

    /**
     * Loads the form asynchronously and shows it only from onConsentFormLoaded. A malformed
     * policyUrl is logged, no form appears and no request follows.
     */
    private void showConsentForm() {
        try {
            ConsentForm.Builder consentFormBuilder = new ConsentForm.Builder(activity, new URL(policyUrl))
                    .withListener(new ConsentFormListener() {
                        @Override
                        public void onConsentFormLoaded() {

                            // The activity may be finishing or destroyed by the time loading ends;
                            // showing the form then can throw the window errors caught below,
                            // which are only logged.
                            if (checkActivity(activity)) {

                                try {
                                    consentForm.show();
                                } catch (IllegalStateException
                                        | IllegalArgumentException
                                        | WindowManager.BadTokenException e) {

                                    Log.e(getClass().getName(), Log.getStackTraceString(e));

                                }
                            }
                        }

                        @Override
                        public void onConsentFormOpened() {
                        }

                        @Override
                        public void onConsentFormClosed(ConsentStatus consentStatus, Boolean userPrefersAdFree) {
                            if (consentStatus == ConsentStatus.PERSONALIZED) {
                                loadAdsPersonalized();
                            } else if (consentStatus == ConsentStatus.NON_PERSONALIZED) {
                                loadAdsNonPersonalized();
                            } else if (consentStatus == ConsentStatus.UNKNOWN) {
                                // The ad-free choice arrives with an UNKNOWN status; the caller
                                // hears of it only if withAdFreeOption supplied an interface.
                                if (userPrefersAdFree && withAdFreeOptionInterface != null) {
                                    withAdFreeOptionInterface.AdFreeOption();
                                }
                            }
                        }

                        @Override
                        public void onConsentFormError(String errorDescription) {
                            Log.e("ConsentForm", errorDescription);
                        }
                    });

            if (withPersonalizedAdsOption) {
                consentFormBuilder.withPersonalizedAdsOption();
            }

            if (withNonPersonalizedAdsOption) {
                consentFormBuilder.withNonPersonalizedAdsOption();
            }

            if (withAdFreeOption) {
                consentFormBuilder.withAdFreeOption();
            }

            consentForm = consentFormBuilder.build();
            consentForm.load();

        } catch (MalformedURLException e) {
            Log.e(AdsConsent.class.getName(), Log.getStackTraceString(e));
        }
    }

    public AdsConsent withPersonalizedAdsOption() {
        withPersonalizedAdsOption = true;
        return this;
    }

    public AdsConsent withNonPersonalizedAdsOption() {
        withNonPersonalizedAdsOption = true;
        return this;
    }

    /**
     * Adds the ad-free button to the form and stores the interface called when the user picks it.
     */
    public AdsConsent withAdFreeOption(WithAdFreeOptionInterface withAdFreeOptionInterface) {
        withAdFreeOption = true;
        this.withAdFreeOptionInterface = withAdFreeOptionInterface;
        return this;
    }

    /**
     * True while the activity is not finishing and, on API 17 and later where isDestroyed exists,
     * not destroyed.
     */
    private static boolean checkActivity(Activity activity) {
        boolean ok = !activity.isFinishing();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            ok &= !activity.isDestroyed();
        }
        return ok;
    }


    public interface WithAdFreeOptionInterface {
        void AdFreeOption();
    }

    /**
     * Receives the request built for the consent outcome.
     */
    public interface AdRequestListener {
        void onGetAdRequest(AdRequest adRequest);
    }
}
