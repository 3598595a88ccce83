/*
 * Behaves the same as the privacy page and reuses its activity_privacy_webview layout and view
 * IDs. It shows EXTRA_TITLE or a default heading, loads EXTRA_URL in a WebView, and releases that
 * WebView in onDestroy.
 */
package com.common.internal.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.tornetra.miaosao.R;

/**
 * 用户协议 WebView 页面
 */
public class UserAgreementWebViewActivity extends Activity {

    public static final String EXTRA_TITLE = "extra_title";
    public static final String EXTRA_URL = "extra_url";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_webview);

        TextView titleTv = findViewById(R.id.privacy_title);
        View back = findViewById(R.id.privacy_back);
        WebView webView = findViewById(R.id.privacy_web_view);

        String title = getIntent().getStringExtra(EXTRA_TITLE);
        String url = getIntent().getStringExtra(EXTRA_URL);
        // A null or empty title shows the default heading instead.
        titleTv.setText(TextUtils.isEmpty(title) ? "协议详情" : title);
        back.setOnClickListener(v -> finish());

        WebSettings settings = webView.getSettings();
        // JavaScript and DOM storage are enabled for script-driven pages, and zoom is disabled
        // entirely.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);
        // A plain WebViewClient makes links open inside this WebView rather than in another app.
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient());

        if (!TextUtils.isEmpty(url)) {
            webView.loadUrl(url);
        }
    }

    @Override
    protected void onDestroy() {
        // There is no field for the WebView, so it is found again by ID; it is stopped and
        // destroyed before the superclass teardown.
        WebView webView = findViewById(R.id.privacy_web_view);
        if (webView != null) {
            webView.stopLoading();
            webView.destroy();
        }
        super.onDestroy();
    }
}
