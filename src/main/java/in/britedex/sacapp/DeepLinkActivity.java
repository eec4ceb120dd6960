/*
 * Builds the address for an embedded web page from how the screen was opened, then shows it with
 * error, back and link handling. A push deep link carries a Base64 target URL, which replaces
 * startUrl only if its host is one of the app's own hosts. Other deep links append their path and
 * query, and an RSA-encrypted code parameter is decrypted, merged with the device UUID, cleared of
 * pairs already in the query and re-encrypted. With no link data, a "&code=" already inside
 * startUrl is treated the same way. The new code is appended to startUrl before initWebView(true)
 * runs, and taps on links are routed to other screens by the WebView client.
 */
package in.britedex.sacapp;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.Toast;

import in.britedex.common.DeviceUuidFactory;
import in.britedex.utils.Base64Utils;
import in.britedex.utils.RSAUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.security.PrivateKey;
import java.security.PublicKey;

public class DeepLinkActivity extends BaseActivity {
    public static final String LOGTAG = DeepLinkActivity.class.getSimpleName();
    Button backBtn;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.deeplink_layout);
        webView = findViewById(R.id.proView);
        webSettings = webView.getSettings();
        backBtn = findViewById(R.id.back_btn);
        backBtn.setVisibility(View.VISIBLE);
        swipeLayout = findViewById(R.id.swipe_container);
        networkErrorView = findViewById(R.id.network_error_view);
        networkErrorView.setVisibility(View.GONE);
        reloadBtn = findViewById(R.id.reload_btn);

        // The split is taken before startUrl changes, so it holds the code already in the incoming
        // startUrl; only the branch with no intent data uses it.
        String[] sepUrl = startUrl.split("&code=");
        String  code = "";
        Uri data = getIntent().getData();
        if(null != data) {
            // A push link is recognised when the scheme and push host appear anywhere in the data
            // URI's text, not by comparing parsed parts.
            if (data.toString().contains(getString(R.string.app_scheme) + "://" + getString(R.string.apppush_host)))
            {
                // The code parameter holds the whole target URL in Base64; "&amp;" entities become
                // ampersands, and every "m." substring becomes "app.", before the host check.
                String pushUrl = new String(Base64Utils.decode(data.getQueryParameter("code")));
                pushUrl = pushUrl.replace("&amp;", "&");
                pushUrl = pushUrl.replace("m.", "app.");
                // Only an http or https URL on one of the three configured hosts replaces
                // startUrl; otherwise startUrl is left as it was.
                if (isAppHost(pushUrl)) {
                    startUrl = pushUrl;
                }
                Log.i(LOGTAG, "deeplink url ==> " + startUrl);
            }
            else {
                String query = data.getQuery();
                // Every slash in the path is removed before appending, so a path "/a/b" adds "ab"
                // directly after startUrl.
                startUrl += data.getPath().replace("/", "");
                startUrl += TextUtils.isEmpty(query) ? "" : "?" + query;
                String oldCode = data.getQueryParameter("code");

                if (oldCode != null) {
                    DeviceUuidFactory uuidFactory = new DeviceUuidFactory(getApplicationContext());
                    // Spaces are turned back into '+' before Base64 decoding. A non-empty code
                    // decrypts to query pairs followed by '&', and the uuid pair is then added.
                    String queryTemp = TextUtils.isEmpty(oldCode) ? "" : decrypt(oldCode.replace(" ", "+")) + "&";
                    queryTemp += "uuid=" + uuidFactory.getDeviceUuid();
                    // Only a code pair preceded by '&' is cut out of the query; the rest is split
                    // into pairs for the duplicate check.
                    query = TextUtils.isEmpty(oldCode) ? query : query.replace("&code=" + oldCode, "");
                    String[] arr = query.split("&");
                    // A pair already in the query is deleted from the merged text wherever it
                    // follows an '&', so it is not encrypted twice. For example, query "a=1&b=2"
                    // turns "x=9&b=2&uuid=U" into "x=9&uuid=U". A single-pair query removes
                    // nothing.
                    if (arr.length > 1) {
                        for (int i = 0; i < arr.length; i++) {
                            queryTemp = queryTemp.replace("&" + arr[i], "");
                        }
                    }

                    // With no query left, the code starts a new query with '?'. Otherwise the
                    // remaining pairs are encrypted together with the merged pairs and appended
                    // after '&'.
                    if (TextUtils.isEmpty(query)) {
                        code = "?code=" + encrypt(queryTemp);
                    } else {
                        code = "&code=" + encrypt(query + "&" + queryTemp);
                    }
                }
                Log.i(LOGTAG, "share link url ==> " + startUrl + code);
            }
        }
        else {
            if(sepUrl.length > 1) {
                DeviceUuidFactory uuidFactory = new DeviceUuidFactory(getApplicationContext());
                String oldCode = "";
                try {
                    // The value after "&code=" is URL-decoded as UTF-8. If decoding throws,
                    // oldCode stays empty and only the uuid pair is encrypted.
                    oldCode = URLDecoder.decode(sepUrl[1].replace(" ", "+"), "utf-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                String queryTemp = TextUtils.isEmpty(oldCode) ? "" : decrypt(oldCode) + "&";
                queryTemp += "uuid=" + uuidFactory.getDeviceUuid();
                // Only the home_url1 base plus '?' is stripped from the part before "&code=";
                // whatever remains counts as the query.
                String leftQuery = sepUrl[0].replace(getString(R.string.home_url1) + "?", "");
                String[] arr = leftQuery.split("&");
                if (arr.length > 1) {
                    for (int i = 0; i < arr.length; i++) {
                        queryTemp = queryTemp.replace("&" + arr[i], "");
                    }
                }

                if (TextUtils.isEmpty(leftQuery)) {
                    code = "?code=" + encrypt(queryTemp);
                } else {
                    code = "&code=" + encrypt(leftQuery + "&" + queryTemp);
                }
                Log.i(LOGTAG, "link url ==> " + code);
            }
        }

        // The home check compares startUrl before the code is appended, so an exact match on any
        // of the three home addresses hides the back button.
        if(getString(R.string.start_url).equals(startUrl) || getString(R.string.home_url1).equals(startUrl) ||
                getString(R.string.home_url2).equals(startUrl))
            backBtn.setVisibility(View.GONE);

        if (startUrl.indexOf(getString(R.string.share_url)) > 0)
            backBtn.setText(getString(R.string.share_page_title));

        // The code is appended only after the comparisons above, since they need the bare address.
        startUrl += code;
        initFacebook();
        initSwipeRefresh();
        initWebView(true);

        // Opens MainActivity at start_url, passed under "url" inside a "bundle" extra, without
        // finishing this screen.
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(DeepLinkActivity.this, MainActivity.class);
                Bundle mBundle = new Bundle();
                mBundle.putString("url", getString(R.string.start_url));
                intent.putExtra("bundle", mBundle);
                startActivity(intent);
                overridePendingTransition(0, 0);
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            // Stays true from a load error until Reload is tapped, so onPageStarted for the
            // about:blank load keeps the error view shown.
            boolean isInErrorState = false;
            // The page Reload returns to: set to failingUrl on each error.
            String currentUrl = webView.getUrl();

            public void onReceivedError(WebView view, int errorCode, String description,
                                         String failingUrl) {
                // Loading about:blank replaces the WebView's own error page while the error view
                // is up.
                webView.loadUrl("about:blank");
                isInErrorState = true;
                currentUrl = failingUrl;
                networkErrorView.setVisibility(View.VISIBLE);
                webView.setVisibility(View.GONE);
                // A new listener replaces the old one on each error, so Reload retries the latest
                // failing URL.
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
                    webView.setVisibility(View.VISIBLE);
                } else {
                    networkErrorView.setVisibility(View.VISIBLE);
                    webView.setVisibility(View.GONE);
                }
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Cookies are flushed to storage after every finished page.
                CookieSyncManager.getInstance().sync();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The whatsapp and mailto prefixes are handed to outside apps, and both return
                // true so the WebView never loads them.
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
                    // Share URLs stay in this WebView. Any other link opens a native screen,
                    // tested in this order: checkout_checkout_url, then checkout_url, then
                    // product_url, with MainActivity when none match. The first match wins.
                    if (url.indexOf(getString(R.string.share_url))>1) {
                        view.loadUrl(url);
                    } else {
                        Intent intent = new Intent(DeepLinkActivity.this, MainActivity.class);
                        if (url.indexOf(getString(R.string.checkout_checkout_url)) > 0) {
                            intent = new Intent(DeepLinkActivity.this, CheckoutActivity.class);
                            overridePendingTransition(0, 0);
                        } else if (url.indexOf(getString(R.string.checkout_url)) > 0)
                            intent = new Intent(DeepLinkActivity.this, CartActivity.class);
                        else if (url.indexOf(getString(R.string.product_url)) > 0)
                            intent = new Intent(DeepLinkActivity.this, ProductInfoActivity.class);

                        Bundle mBundle = new Bundle();
                        mBundle.putString("url", url);
                        intent.putExtra("bundle", mBundle);
                        startActivity(intent);
                        overridePendingTransition(0, 0);
                    }
                }
                // Every branch returns true, so the WebView follows a link only through the
                // explicit view.loadUrl above.
                return true;
            }

        });

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first steps through WebView history. With no history left, any back key finishes
        // the screen, because the second test alone matches whatever isTaskRoot returns.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        else if((isTaskRoot() && (keyCode == KeyEvent.KEYCODE_BACK)) ||
                ((keyCode == KeyEvent.KEYCODE_BACK))) {

            finish();
            overridePendingTransition(0, 0);
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Accepts only an http or https URL whose host equals, ignoring case, the host of start_url,
     * home_url1 or home_url2; a URL with no host is rejected.
     */
    private boolean isAppHost(String url) {
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        String host = uri.getHost();
        if (host == null || !("https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme)))
            return false;
        return host.equalsIgnoreCase(Uri.parse(getString(R.string.start_url)).getHost())
                || host.equalsIgnoreCase(Uri.parse(getString(R.string.home_url1)).getHost())
                || host.equalsIgnoreCase(Uri.parse(getString(R.string.home_url2)).getHost());
    }

    /**
     * Trims the input, RSA-encrypts its bytes with the public key whose text is Base64 in code1,
     * and returns the cipher as Base64. On any exception it returns an empty string.
     */
    private String encrypt(String input) {
        input = input.trim();
        String base64EncryptedData = "";
        try {
            final String code1 = getString(R.string.code1);
            PublicKey publicKey = RSAUtils.loadPublicKey(new String(Base64Utils.decode(code1), "UTF-8"));
            byte[] rsaEncryptedData = RSAUtils.encryptData(input.getBytes(), publicKey);
            base64EncryptedData = Base64Utils.encode(rsaEncryptedData);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return base64EncryptedData;
    }

    /**
     * Base64-decodes the input, RSA-decrypts it with the private key from code2, and returns the
     * trimmed text. Any failure yields an empty string, so callers then build a merged query that
     * starts with "&uuid=".
     */
    private String decrypt(String input) {
        String trimmedInput = input.trim();
        String decryptedData = "";
        try {
            final String code2 = getString(R.string.code2);
            PrivateKey privateKey = RSAUtils.loadPrivateKey(new String(Base64Utils.decode(code2), "UTF-8"));
            byte[] rsaDecryptedData = RSAUtils.decryptData(Base64Utils.decode(trimmedInput), privateKey);
            decryptedData = new String(rsaDecryptedData);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return decryptedData.trim();
    }

}
