/*
 * Runs the main web screen. onCreate wires the error view, starts AWS Pinpoint push registration,
 * sets up Facebook, the WebView and swipe refresh, and asks for storage permission one second
 * later. Link taps are routed in shouldOverrideUrlLoading: whatsapp and mailto go outside; share,
 * checkout, cart and product URLs open their own activities; everything else loads here with a
 * Referer header. The same swipe-layout rule is applied on link taps and on back navigation, so
 * pull-to-refresh matches the page about to show. Back walks WebView history, then returns to the
 * start URL, and asks before exiting only from a home page.
 */
package in.britedex.sacapp;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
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

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class MainActivity extends BaseActivity  {
    /**
     * Request code sent with the storage permission request.
     */
    private static final int PERMISSIONS_REQUEST = 1;
    /**
     * Static, so it outlives this activity instance; initAWSMessagePushService builds it only
     * while it is null, so registration runs once per process.
     */
    public static PinpointManager pinpointManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        networkErrorView = findViewById(R.id.network_error_view);
        networkErrorView.setVisibility(View.GONE);
        reloadBtn = findViewById(R.id.reload_btn);
        initAWSMessagePushService();
        webView = findViewById(R.id.webView1);
        webSettings = webView.getSettings();
        initFacebook();
        initWebView(true);
        initSwipeRefresh();
        // The permission request is posted with a one-second delay to this thread's handler rather
        // than made during onCreate.
        checkPermission();

        webView.setWebViewClient(new WebViewClient() {
            // Stays true from a load error until Reload is tapped, so the about:blank load keeps
            // the error view on screen.
            boolean isInErrorState = false;
            String currentUrl = webView.getUrl();

            public void onReceivedError(WebView view, int errorCode, String description,
                                         String failingUrl) {
                // about:blank replaces the WebView's error page. Its onPageStarted runs after the
                // flag below is set, so the error view stays visible.
                webView.loadUrl("about:blank");
                isInErrorState = true;
                currentUrl = failingUrl;
                networkErrorView.setVisibility(View.VISIBLE);
                webView.setVisibility(View.GONE);
                // Each error installs a fresh listener. Reload clears the flag first, so
                // onPageStarted for the retried URL shows the WebView again.
                reloadBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        isInErrorState = false;
                        webView.loadUrl(currentUrl);
                    }
                });

                Toast.makeText(getApplicationContext(),
                        getString(R.string.network_toast_error), Toast.LENGTH_LONG).show();
                webView.setOnClickListener(null);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {

                if(!isInErrorState) {
                    networkErrorView.setVisibility(View.GONE);
                    view.setVisibility(View.VISIBLE);
                } else {
                    networkErrorView.setVisibility(View.VISIBLE);
                    view.setVisibility(View.GONE);
                }
                super.onPageStarted(view, url, favicon);
            }

            @Override
        public void onPageFinished(WebView view, String url) {
            // Cookies are flushed to storage after each finished page.
            CookieSyncManager.getInstance().sync();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url.startsWith(getString(R.string.whatsapp))) {
                openUrlByDefaultBrower(url);
                return true;
            } else if(url.startsWith(getString(R.string.mailto))){
                Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
                startActivity(intent);
                overridePendingTransition(0, 0);
                return true;
            }
            else {

                // The Referer is the original URL of the current page, and it is sent only when
                // the link loads in this WebView.
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Referer", view.getOriginalUrl());

                // Check and disable swipelayout
                if(Utils.isDisableSwipeLayout(getApplicationContext(), url)){
                    swipeLayout.setEnabled(false);
                } else {
                    swipeLayout.setEnabled(true);
                }

                // Tests run in order and the first match wins: the literal product/share route,
                // then checkout_checkout_url, then checkout_url, then product_url or share_url.
                // indexOf > 0 requires the match to appear after the first character.
                if(url.indexOf("/index.php?route=product/share&product_id=") > 0) {
                    Intent intent = new Intent(MainActivity.this, DeepLinkActivity.class);
                    Bundle mBundle = new Bundle();
                    mBundle.putString("url", url);
                    intent.putExtra("bundle", mBundle);
                    startActivity(intent);
                    overridePendingTransition(0, 0);
                }
                else if(url.indexOf(getString(R.string.checkout_checkout_url)) > 0) {
                    Intent intent = new Intent(MainActivity.this, CheckoutActivity.class);
                    Bundle mBundle = new Bundle();
                    mBundle.putString("url", url);
                    intent.putExtra("bundle", mBundle);
                    startActivity(intent);
                    overridePendingTransition(0, 0);
                }
                else if(url.indexOf(getString(R.string.checkout_url)) > 0) {
                    Intent intent = new Intent(MainActivity.this, CartActivity.class);
                    Bundle mBundle = new Bundle();
                    mBundle.putString("url", url);
                    intent.putExtra("bundle", mBundle);
                    startActivity(intent);
                    overridePendingTransition(0, 0);
                }
                else if(url.indexOf(getString(R.string.product_url)) > 0
                        || url.indexOf(getString(R.string.share_url)) > 0) {
                    Intent intent = new Intent(MainActivity.this, ProductInfoActivity.class);
                    Bundle mBundle = new Bundle();
                    mBundle.putString("url", url);
                    intent.putExtra("bundle", mBundle);
                    startActivity(intent);
                    overridePendingTransition(0, 0);
                }
                else
                    view.loadUrl(url, headers);
            }
            // Always true, so the WebView moves only through the explicit loadUrl above.
            return true;
        }
        });
    }

    /**
     * After one second, the runtime request is made only on API 23 (M) or later, and only when
     * write storage is not yet granted; the response is reported with PERMISSIONS_REQUEST.
     */
    private void checkPermission() {
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (ContextCompat.checkSelfPermission(MainActivity.this,
                            android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(MainActivity.this,
                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                PERMISSIONS_REQUEST);
                    }
                }
            }
        }, 1000);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            // The entry one before the current index is where goBack lands, so the swipe rule is
            // applied to that URL first. canGoBack being true means the current index is at least
            // 1, so index - 1 is never negative.
            WebBackForwardList webBackForwardList = webView.copyBackForwardList();
            if(Utils.isDisableSwipeLayout(MainActivity.this,
                    webBackForwardList.getItemAtIndex((webBackForwardList.getCurrentIndex()-1)).getUrl())){
                swipeLayout.setEnabled(false);
            } else {
                swipeLayout.setEnabled(true);
            }
            webView.goBack();
            return true;
        }
        else if((isTaskRoot() && (keyCode == KeyEvent.KEYCODE_BACK)) ||
                ((keyCode == KeyEvent.KEYCODE_BACK))) {

            // Off the three home URLs, back opens a new MainActivity at start_url and finishes
            // this one. On a home URL, it asks before exiting.
            if (!webView.getUrl().equals(getString(R.string.start_url)) &&
                    !webView.getUrl().equals(getString(R.string.home_url1)) &&
                    !webView.getUrl().equals(getString(R.string.home_url2))) {
                Intent intent = new Intent(MainActivity.this, MainActivity.class);
                Bundle mBundle = new Bundle();
                mBundle.putString("url", getString(R.string.start_url));
                intent.putExtra("bundle", mBundle);
                startActivity(intent);
                finish();
                overridePendingTransition(0, 0);
            } else {
                // Any RuntimeException from building or showing the dialog is logged, and the key
                // press is still consumed.
                try{
                    AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this).
                            setMessage(getString(R.string.app_exit_message)).
                            setPositiveButton(getString(R.string.text_yes_button),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            // Yes finishes the activity; No only closes the
                                            // dialog.
                                            finish();
                                            dialogInterface.dismiss();
                                        }
                                    }
                            ).setNegativeButton(getString(R.string.text_no_button),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            dialogInterface.dismiss();
                                        }
                                    }
                            ).show();
                }catch (RuntimeException e){
                    Log.d(LOGTAG, e.getMessage());
                }
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * The client is initialized with a callback that only logs. The Pinpoint manager is built
     * right after from the client's credentials provider and configuration, without waiting for
     * that callback.
     */
    private void initAWSMessagePushService() {
        // Initialize the AWS Mobile Client
        AWSMobileClient.getInstance().initialize(this, new AWSStartupHandler() {
            @Override
            public void onComplete(AWSStartupResult awsStartupResult) {
                Log.i("AWS", "AWSMobileClient is instantiated and you are connected to AWS!");
            }
        }).execute();

        if (pinpointManager == null) {
            final PinpointConfiguration pinpointConfig = new PinpointConfiguration(
                    getApplicationContext(),
                    AWSMobileClient.getInstance().getCredentialsProvider(),
                    AWSMobileClient.getInstance().getConfiguration());

            pinpointManager = new PinpointManager(pinpointConfig);

            // Fetching the FCM token blocks, so it runs off the main thread.
            new Thread(new Runnable() {
                @Override
                public void run() {

                    // Retrieve and record the device token
                    String token = null;
                    try {
                        // If the fetch throws, token stays null and the registration, log and
                        // cookie below still run with null.
                        token = FirebaseInstanceId.getInstance().getToken(getString(R.string.fcm_sender_id), "FCM");
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    pinpointManager.getNotificationClient().registerDeviceToken(token);

                    Log.i("AWS", "PinpointManager register Device Token : " + token);

                    // Writes "name=token" for the start URL, with the name from
                    // aws_device_token_name; for example, name "t" and token "abc" give "t=abc".
                    Cookie.setCookie(getString(R.string.start_url),
                            getString(R.string.aws_device_token_name) + "=" + token,
                            getApplicationContext());
                }
            }).start();
        }

    }

}
