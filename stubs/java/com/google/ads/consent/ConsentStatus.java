/*
 * Stand-in for the ad-consent SDK, which no registry serves (see README, "Stand-ins").
 */
package com.google.ads.consent;

public enum ConsentStatus {
    UNKNOWN,
    NON_PERSONALIZED,
    PERSONALIZED
}
