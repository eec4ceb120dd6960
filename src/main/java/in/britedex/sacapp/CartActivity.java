/*
 * Hosts a cart page in a WebView and routes link taps by URL. WhatsApp and mailto links leave the
 * app, while checkout, account/category/home and product/share links each open their own activity
 * with the URL in a "bundle" extra. Any other link loads in place with a Referer header. A load
 * error swaps the WebView for an error view: onReceivedError sets a flag that onPageStarted reads
 * until Reload is tapped. The on-screen back button and the hardware back key both go through
 * onKeyDown.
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
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

public class CartActivity extends BaseActivity {
	
	Button backBtn;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.product_layout);

		
		webView = findViewById(R.id.proView);
        webSettings = webView.getSettings(); 
		
		backBtn = findViewById(R.id.back_btn);

        networkErrorView = findViewById(R.id.network_error_view);
        networkErrorView.setVisibility(View.GONE);
        reloadBtn = findViewById(R.id.reload_btn);

        initFacebook();
        initWebView(true);
        initSwipeRefresh();
		// startUrl is read only after initWebView has run. When it contains the share fragment
		// after its first character, the back button is relabelled with the share page title.
		if (startUrl.indexOf(getString(R.string.share_url)) > 0){
			backBtn.setText(getString(R.string.share_page_title));
		}
		
		backBtn.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// Passes KEYCODE_BACK as the key code so that onKeyDown takes its back path; the
				// event's own key code is never read there.
				CartActivity.this.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_UNKNOWN));
			}		
		});

		webView.setWebViewClient(new WebViewClient() {
			// Stays true from a load error until Reload is tapped, so pages started in between,
			// including the about:blank load below, keep the error view on screen.
			boolean isInErrorState = false;
			// The page Reload returns to: set to failingUrl on each error.
			String currentUrl = webView.getUrl();

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				// Loading about:blank puts a blank page behind the error view in place of the
				// failed page.
				webView.loadUrl("about:blank");
				isInErrorState = true;
				currentUrl = failingUrl;
				networkErrorView.setVisibility(View.VISIBLE);
				webView.setVisibility(View.GONE);
				// Replaced on every error, so Reload always retries this client's most recent
				// failing URL.
				reloadBtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						isInErrorState = false;
						webView.loadUrl(currentUrl);
					}
				});
				Toast.makeText(getApplicationContext(), getString(R.string.network_toast_error), Toast.LENGTH_LONG).show();
				webView.setOnClickListener(null);
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
                try {
                    if (!isInErrorState){
                        networkErrorView.setVisibility(View.GONE);
                        view.setVisibility(View.VISIBLE);
                    }
                    else {
                        networkErrorView.setVisibility(View.VISIBLE);
                        view.setVisibility(View.GONE);
                    }
                } catch (NullPointerException e)
                {
                    // A missing view here is logged instead of ending the page load.
                    Log.i(CartActivity.class.getName(), e.getMessage());
                }
				super.onPageStarted(view, url, favicon);
			}

			public void onPageFinished(WebView view, String url) {
				// Flushes cookies at the end of every page load.
				CookieSyncManager.getInstance().sync();
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (url.startsWith(getString(R.string.whatsapp))) {
					System.out.println(url);
	                openUrlByDefaultBrower(url); return true;
	            }
	            
	            // force email links to go directly into actual email clients
	            else if (url.startsWith(getString(R.string.mailto))) {
	        	    startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse(url)));
	        	    overridePendingTransition(0, 0);
	        	    return true;
	            }
				
				// The Referer is the page the link was tapped on, and it is sent only with the
				// in-place load at the end.
				Map<String, String> extraHeaders = new HashMap<>();
				extraHeaders.put("Referer", view.getOriginalUrl());
				
				// Rules are checked in order and the first match wins: a URL holding both the
				// checkout and product fragments opens CheckoutActivity. indexOf > 0 requires the
				// fragment to appear after the first character.
				if (url.indexOf(getString(R.string.checkout_checkout_url)) > 0) {
					Intent intent = new Intent(CartActivity.this, CheckoutActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("url", url);
					intent.putExtra("bundle", bundle);
					
					startActivity(intent);   
					overridePendingTransition(0, 0);
				}

				else if (url.indexOf(getString(R.string.account_url)) > 0 || url.indexOf(getString(R.string.category_url)) > 0 || url.equals(getString(R.string.home_url1)) || url.equals(getString(R.string.home_url2))) {
					// Account and category fragments may appear anywhere after the first
					// character, while the two home URLs must match exactly.
					Intent intent = new Intent(CartActivity.this, MainActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("url", url);
					intent.putExtra("bundle", bundle);
					
					startActivity(intent);   
					overridePendingTransition(0, 0);
				}
				else if (url.indexOf(getString(R.string.product_url)) > 0 || url.indexOf(getString(R.string.share_url)) > 0) {
					Intent intent = new Intent(CartActivity.this, ProductInfoActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("url", url);
					intent.putExtra("bundle", bundle);
					
					startActivity(intent);   
					overridePendingTransition(0, 0);
				}
				else
                {
                    // Only URLs that no rule above claims load in this WebView.
                    view.loadUrl(url, extraHeaders);
                }
				// Returning true for every URL stops the WebView from loading it by itself, since
				// the branches above already decided what happens.
				return true;
			}
		});
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A back press first steps back through WebView history, so the activity closes only when
		// there is no history left.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()){
			webView.goBack();
			return true;
		}
		// Any back key that reaches here finishes the activity with no transition animation; other
		// keys go to the superclass.
		if ((isTaskRoot() && keyCode == KeyEvent.KEYCODE_BACK) || keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(0, 0);
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}  
}
