/*
 * Activity that loads the URL passed as EXTRA_URL into the web view of its layout. ConsentManager
 * starts it from the consent alert's link.
 */
package com.tormerio.app.framework;

import android.os.Bundle;
import android.webkit.WebView;

import com.tormerio.app.framework.activity.FrameworkActivity;
import com.tormerio.resources.AppResources;

/**
 * Shows the privacy policy page that the consent alert links to.
 */
public class GdprConsentReadActivity extends FrameworkActivity {
    /**
     * Package-private, so only classes in this package can name the extra.
     */
    static final String EXTRA_URL = "EXTRA_URL";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.GdprConsentIds.gdpr_consent_read_activity);
        WebView webView = findViewById(AppResources.ViewIds.webView);
        // Loaded with the WebView's default settings and the default navigation handling.
        webView.loadUrl(getIntent().getStringExtra(EXTRA_URL));
    }
}
