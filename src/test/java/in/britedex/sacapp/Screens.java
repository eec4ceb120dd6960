package in.britedex.sacapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Starts the screens as the app does and reads what they did. */
abstract class Screens {
    static final String PAGE = "https://app.example.com/index.php?route=";

    static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** The activity, started with url in its "bundle" extra (none when url is null). */
    static <T extends Activity> T start(Class<T> type, String url) {
        Intent intent = new Intent();
        if (url != null) {
            Bundle bundle = new Bundle();
            bundle.putString("url", url);
            intent.putExtra("bundle", bundle);
        }
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    static WebView webView(Activity activity) {
        WebView webView = activity.findViewById(R.id.webView1);
        return webView != null ? webView : (WebView) activity.findViewById(R.id.proView);
    }

    static boolean pressBack(Activity activity) {
        return activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    /** Taps a link in the page, as the WebView hands it to the screen's own client. */
    static boolean tap(Activity activity, String url) {
        WebView webView = webView(activity);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        return client.shouldOverrideUrlLoading(webView, url);
    }

    static String loaded(Activity activity) {
        return shadowOf(webView(activity)).getLastLoadedUrl();
    }

    /** The Referer header of the last page loaded in place. */
    static String referer(Activity activity) {
        return shadowOf(webView(activity)).getLastAdditionalHttpHeaders().get("Referer");
    }

    /** The push-token cookie on start_url, once the registering thread has set it (null if not in 5 s). */
    static String awaitTokenCookie() throws InterruptedException {
        String cookie = null;
        for (int i = 0; i < 100 && cookie == null; i++) {
            Thread.sleep(50);
            cookie = CookieManager.getInstance().getCookie(string(R.string.start_url));
        }
        return cookie;
    }

    /** Asserts that the next activity started is type, with url in its "bundle" extra. */
    static void assertStarted(Activity activity, Class<?> type, String url) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        assertEquals(url, intent.getBundleExtra("bundle").getString("url"));
    }
}
