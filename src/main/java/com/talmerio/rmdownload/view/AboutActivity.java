/*
 * Shows the app's about screen: the version label, a logo and a set of tappable rows that each
 * hand off to another app through IntentUtil. Everything is wired once in onCreate, after the
 * layout is inflated. The rows share, open the terms, privacy and Facebook pages in a browser,
 * compose an email or open the rating flow. When dark mode is on, the logo is drawn in grey
 * instead of color.
 */
package com.talmerio.rmdownload.view;

import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talmerio.android_util.IntentUtil;
import com.talmerio.darkmode.DarkMode;
import com.talmerio.darkmode.DarkModeActivity;
import com.talmerio.rmdownload.BuildConfig;
import com.talmerio.rmdownload.R;

public class AboutActivity extends DarkModeActivity {
    /**
     * Each layout acts as a clickable row; a click listener is the only thing onCreate attaches to
     * it.
     */
    private LinearLayout layTerms, layPrivacy, layRateUs, layContactUs, layShareApp, layFacebook;
    private ImageView imgAppLogo;
    private TextView txtVersion;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_activity_layout);

        // These lookups must come after setContentView, because findViewById searches the inflated
        // layout and finds nothing before it exists.
        layTerms = findViewById(R.id.layTerms);
        layPrivacy = findViewById(R.id.layPrivacy);
        layRateUs = findViewById(R.id.layRateUs);
        layContactUs = findViewById(R.id.layContactUs);
        layShareApp = findViewById(R.id.layShareApp);
        txtVersion = findViewById(R.id.txtVersion);
        imgAppLogo = findViewById(R.id.imgAppLogo);
        layFacebook = findViewById(R.id.layFacebook);

        // The version label comes from BuildConfig rather than from the installed package.
        txtVersion.setText( BuildConfig.VERSION_NAME );

        // Saturation 0 makes the matrix map every color to its grey level, so the dark-mode logo
        // loses its color but keeps its shape and brightness.
        if(DarkMode.isEnabled(this)){
            ColorMatrix matrix = new ColorMatrix();
            matrix.setSaturation(0);
            ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
            imgAppLogo.setColorFilter(filter);;
        }

        layShareApp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The store URL is the shared text, and the subject is the share label with the
                // app name in brackets, e.g. "<share label> [<app name>]". The share label is
                // passed again as the last argument.
                IntentUtil.intentShare(AboutActivity.this,
                        getString(R.string.google_play_url),
                        getString(R.string.share_app) + " [" + getString(R.string.app_name) + "]",
                        getString(R.string.share_app));
            }
        });

        layTerms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Terms, privacy and Facebook all use the same browser call; only the URL resource
                // differs, and they share the same prompt string.
                IntentUtil.intentShowOnBrowser(AboutActivity.this, getString(R.string.terms_conditions_url),
                        getString(R.string.show_in_browser));
            }
        });

        layPrivacy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IntentUtil.intentShowOnBrowser(AboutActivity.this, getString(R.string.privacy_policy_url),
                        getString(R.string.show_in_browser));
            }
        });

        layContactUs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The email goes to the developer address, with the app name as subject and an
                // empty body.
                IntentUtil.intentMailTo(AboutActivity.this, getString(R.string.developer_email), getString(R.string.app_name),
                        "", getString(R.string.send_email));
            }
        });

        layRateUs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                IntentUtil.intentRateApp(AboutActivity.this);
            }
        });

        layFacebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                IntentUtil.intentShowOnBrowser(AboutActivity.this, getString(R.string.facebook_url),
                        getString(R.string.show_in_browser));
            }
        });
    }
}
