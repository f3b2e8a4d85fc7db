/*
 * Stand-in for the ad-consent SDK, which no registry serves (see README, "Stand-ins").
 */
package com.google.ads.consent;

public interface ConsentInfoUpdateListener {
    void onConsentInfoUpdated(ConsentStatus consentStatus);

    void onFailedToUpdateConsentInfo(String reason);
}
