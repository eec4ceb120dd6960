/*
 * Runs checkout in a WebView, registers the device for push messages, and routes link taps to the
 * app's other activities. onCreate sets up the error view, the push service, the WebView and
 * pull-to-refresh, then installs a client. That client shows the error view on load failures and
 * decides for each URL whether to load it in place, open another activity or close.
 * Utils.isDisableSwipeLayout turns pull-to-refresh on or off for the start URL, for each
 * intercepted URL and for the history entry a back press returns to. Back presses step through
 * WebView history and skip an extra entry when leaving two payment pages.
 */
package in.britedex.sacapp;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieSyncManager;
import android.webkit.WebBackForwardList;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.amazonaws.mobile.client.AWSMobileClient;
import com.amazonaws.mobile.client.AWSStartupHandler;
import com.amazonaws.mobile.client.AWSStartupResult;
import com.amazonaws.mobileconnectors.pinpoint.PinpointConfiguration;
import com.amazonaws.mobileconnectors.pinpoint.PinpointManager;
import com.google.firebase.iid.FirebaseInstanceId;

import in.britedex.common.Cookie;
import in.britedex.utils.Utils;

import java.util.HashMap;
import java.util.Map;

public class CheckoutActivity extends BaseActivity {
    /**
     * Static, so it is built once per process; later CheckoutActivity instances find it non-null
     * and skip the token registration.
     */
    public static PinpointManager pinpointManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        networkErrorView = findViewById(R.id.network_error_view);
        networkErrorView.setVisibility(View.GONE);
        reloadBtn = findViewById(R.id.reload_btn);

        // Registration is started before the WebView is set up; the token work continues on its
        // own thread.
        initAWSMessagePushService();

        webView = findViewById(R.id.webView1);
        webSettings = webView.getSettings();

        initFacebook();
        initWebView(true);
        initSwipeRefresh();

        // Sets pull-to-refresh for the first page; the same test runs again for each intercepted
        // URL and on back.
        if (Utils.isDisableSwipeLayout(getApplicationContext(), startUrl)) {
            swipeLayout.setEnabled(false);
        } else {
            swipeLayout.setEnabled(true);
        }
        webView.setWebViewClient(new WebViewClient() {


            boolean isInErrorState = false;
            // The URL that Reload retries, replaced with the failing URL on each error.
            String currentUrl = webView.getUrl();

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Putting about:blank behind the error view replaces the failed page while the
                // error view is up.
                webView.loadUrl("about:blank");
                isInErrorState = true;
                currentUrl = failingUrl;
                networkErrorView.setVisibility(View.VISIBLE);
                webView.setVisibility(View.GONE);
                reloadBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Cleared before reloading so the retried page shows the WebView again.
                        isInErrorState = false;
                        webView.loadUrl(currentUrl);
                    }
                });
                Toast.makeText(getApplicationContext(), getString(R.string.network_toast_error), Toast.LENGTH_LONG).show();
                webView.setOnClickListener(null);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // After an error, every page that starts loading, about:blank included, keeps the
                // error view on screen; only Reload clears the flag.
                if (!isInErrorState) {
                    networkErrorView.setVisibility(View.GONE);
                    view.setVisibility(View.VISIBLE);
                } else {
                    networkErrorView.setVisibility(View.VISIBLE);
                    view.setVisibility(View.GONE);
                }
                super.onPageStarted(view, url, favicon);
            }

            public void onPageFinished(WebView view, String url) {
                // Flushes cookies after every finished page.
                CookieSyncManager.getInstance().sync();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.startsWith(getString(R.string.whatsapp))) {
                    openUrlByDefaultBrower(url);
                    return true;
                }
                // force email links to go directly into actual email clients
                else if (url.startsWith(getString(R.string.mailto))) {
                    startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse(url)));
                    overridePendingTransition(0, 0);
                    return true;
                }

                Map<String, String> extraHeaders = new HashMap<>();
                extraHeaders.put("Referer", view.getOriginalUrl());
                // Swipe state is updated before routing, so it follows the tapped URL even when
                // that URL opens another activity.
                if (Utils.isDisableSwipeLayout(getApplicationContext(), url)) {
                    swipeLayout.setEnabled(false);
                } else {
                    swipeLayout.setEnabled(true);
                }
                // The cart fragment finishes this activity instead of opening a new one, so the
                // previous activity in the task comes back.
                if (url.indexOf(getString(R.string.checkout_cart_url)) > 0) {
                    finish();
                    overridePendingTransition(0, 0);
                } else if (url.indexOf("/index.php?route=product/share&product_id=") > 0) {
                    Intent intent = new Intent(CheckoutActivity.this, DeepLinkActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("url", url);
                    intent.putExtra("bundle", bundle);
                    startActivity(intent);
                    overridePendingTransition(0, 0);
                } else if (url.indexOf(getString(R.string.checkout_url)) > 0 && url.indexOf(getString(R.string.checkout_checkout_url)) <= 0) {
                    Intent intent = new Intent(CheckoutActivity.this, CartActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("url", url);
                    intent.putExtra("bundle", bundle);
                    startActivity(intent);
                    overridePendingTransition(0, 0);

                } else if (url.indexOf(getString(R.string.account_url)) > 0 || url.indexOf(getString(R.string.category_url)) > 0 || url.equals(getString(R.string.home_url1)) || url.equals(getString(R.string.home_url2))) {
                    Intent intent = new Intent(CheckoutActivity.this, MainActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("url", url);
                    intent.putExtra("bundle", bundle);
                    startActivity(intent);
                    overridePendingTransition(0, 0);
                } else if (url.indexOf(getString(R.string.product_url)) > 0 || url.indexOf(getString(R.string.share_url)) > 0) {
                    Intent intent = new Intent(CheckoutActivity.this, ProductInfoActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("url", url);
                    intent.putExtra("bundle", bundle);
                    startActivity(intent);
                    overridePendingTransition(0, 0);
                } else {
                    // Everything unmatched loads here, carrying the current page as Referer.
                    view.loadUrl(url, extraHeaders);
                }
                // True for every URL, so the WebView never loads a tapped link by itself.
                return true;
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            String currentUrl = webView.getUrl();
            WebBackForwardList mWebBackForwardList = webView.copyBackForwardList();
            // getCurrentIndex() - 1 is the entry that back will land on, and the canGoBack check
            // above keeps it at 0 or more.
            String historyUrl = mWebBackForwardList.getItemAtIndex(mWebBackForwardList.getCurrentIndex() - 1).getUrl();
            if (Utils.isDisableSwipeLayout(this, historyUrl)) {
                swipeLayout.setEnabled(false);
            } else {
                swipeLayout.setEnabled(true);
            }
            // When the current page is one of the two payment pages and the previous entry is its
            // form page, an extra goBack runs. A single press then lands two entries back,
            // skipping the form.
            if ((currentUrl.indexOf(getString(R.string.qianhai_url)) > 0 && historyUrl.indexOf(getString(R.string.op_creditcard_form_url)) > 0) || (currentUrl.indexOf(getString(R.string.pingpong_pay_url)) > 0 && historyUrl.indexOf(getString(R.string.pingpong_pay_form_url)) > 0)) {
                webView.goBack();
            }

            webView.goBack();
            return true;
        }
        // Any back key with no history left finishes the activity; other keys go to the
        // superclass.
        if ((isTaskRoot() && keyCode == KeyEvent.KEYCODE_BACK) || keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            overridePendingTransition(0, 0);
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void initAWSMessagePushService() {
        // initialize runs asynchronously, and its completion handler only logs.
        AWSMobileClient.getInstance().initialize(this, new AWSStartupHandler() {
            @Override
            public void onComplete(AWSStartupResult awsStartupResult) {
                Log.i("AWS", "AWSMobileClient is instantiated and you are connected to AWS!");
            }
        }).execute();
        // Only the first call in a process builds the manager and starts token registration.
        if (pinpointManager == null) {
            final PinpointConfiguration pinpointConfig = new PinpointConfiguration(
                    getApplicationContext(),
                    AWSMobileClient.getInstance().getCredentialsProvider(),
                    AWSMobileClient.getInstance().getConfiguration());
            pinpointManager = new PinpointManager(pinpointConfig);
            // The token fetch blocks, so it runs off the main thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        String deviceToken = FirebaseInstanceId.getInstance().getToken(getString(R.string.fcm_sender_id), "FCM");
                        CheckoutActivity.pinpointManager.getNotificationClient()
                                .registerDeviceToken(deviceToken);
                        Log.i("AWS", "PinpointManager register Device Token : " + deviceToken);
                        // Writes the token as a name=value cookie string for the start URL through
                        // Cookie.setCookie.
                        Cookie.setCookie(getString(R.string.start_url), getString(R.string.aws_device_token_name) + "=" + deviceToken, getApplicationContext());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    }
}
