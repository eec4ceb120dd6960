/*
 * Shared setup for the app's screens: onCreate picks the page to open, and subclasses call the
 * init methods once their views exist. initWebView reads the webSettings and webView fields, so a
 * subclass must assign both before calling it. initSwipeRefresh ties pull-to-refresh to a reload
 * of that WebView. Links can be handed to another app, and the Facebook SDK can be started for app
 * events.
 */
package in.britedex.sacapp;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;

/**
 * The base of the shop's screens: each shows one WebView on the page given as "url" in the
 * intent's "bundle" extra, or on start_url.
 */
public class BaseActivity extends Activity {
    public static final String LOGTAG = BaseActivity.class.getSimpleName();

    protected WebView webView;
    protected WebSettings webSettings;
    protected SwipeRefreshLayout swipeLayout;
    protected LinearLayout networkErrorView;
    protected Button reloadBtn;
    protected String startUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every WebViewClient syncs cookies through CookieSyncManager, which needs this first.
        CookieSyncManager.createInstance(getApplicationContext());
        Bundle bundle = getIntent().getBundleExtra("bundle");
        // A bundle without a "url" string counts as no bundle, so the screen falls back to
        // start_url instead of loading null.
        startUrl = bundle != null && bundle.getString("url") != null
                ? bundle.getString("url") : getString(R.string.start_url);
    }

    protected void initWebView(boolean loadStartUrl) {
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        if (loadStartUrl) {
            webView.loadUrl(startUrl);
        }
    }

    protected void initSwipeRefresh() {
        swipeLayout = findViewById(R.id.swipe_container);
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                webView.reload();
                // The spinner is cleared right after the reload is requested, not when the page
                // finishes loading.
                swipeLayout.setRefreshing(false);
            }
        });
    }

    protected void openUrlByDefaultBrower(String url) {
        // ACTION_VIEW lets the system choose which app handles url.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    protected void initFacebook() {
        FacebookSdk.sdkInitialize(getApplicationContext());
        AppEventsLogger.activateApp(getApplication());
    }
}
