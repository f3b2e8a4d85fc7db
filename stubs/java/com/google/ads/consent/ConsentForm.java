/*
 * Stand-in for the ad-consent SDK, which no registry serves (see README, "Stand-ins").
 * The form is a plain dialog with one button for each option that the builder enabled; the
 * choice is stored as the consent status.
 */
package com.google.ads.consent;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import java.net.URL;

public class ConsentForm {
    private final Builder builder;

    private ConsentForm(Builder builder) {
        this.builder = builder;
    }

    public void load() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (builder.listener != null) {
                    builder.listener.onConsentFormLoaded();
                }
            }
        });
    }

    public void show() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(builder.context)
                .setTitle("Ads")
                .setMessage("Can your data be used to show you ads that fit your interests? Privacy policy: "
                        + builder.privacyPolicy)
                .setCancelable(false);
        if (builder.personalized) {
            dialogBuilder.setPositiveButton("Yes, personalized ads", choice(ConsentStatus.PERSONALIZED, false));
        }
        if (builder.nonPersonalized) {
            dialogBuilder.setNegativeButton("No, ads that are less relevant", choice(ConsentStatus.NON_PERSONALIZED, false));
        }
        if (builder.adFree) {
            dialogBuilder.setNeutralButton("Pay for the ad-free version", choice(ConsentStatus.UNKNOWN, true));
        }
        dialogBuilder.show();
        if (builder.listener != null) {
            builder.listener.onConsentFormOpened();
        }
    }

    private DialogInterface.OnClickListener choice(final ConsentStatus status, final boolean adFree) {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                ConsentInformation.getInstance(builder.context).setConsentStatus(status);
                if (builder.listener != null) {
                    builder.listener.onConsentFormClosed(status, adFree);
                }
            }
        };
    }

    public static class Builder {
        private final Context context;
        private final URL privacyPolicy;
        private ConsentFormListener listener;
        private boolean personalized, nonPersonalized, adFree;

        public Builder(Context context, URL privacyPolicy) {
            this.context = context;
            this.privacyPolicy = privacyPolicy;
        }

        public Builder withListener(ConsentFormListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder withPersonalizedAdsOption() {
            personalized = true;
            return this;
        }

        public Builder withNonPersonalizedAdsOption() {
            nonPersonalized = true;
            return this;
        }

        public Builder withAdFreeOption() {
            adFree = true;
            return this;
        }

        public ConsentForm build() {
            return new ConsentForm(this);
        }
    }
}
