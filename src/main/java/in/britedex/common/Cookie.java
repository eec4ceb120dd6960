package in.britedex.common;

import android.content.Context;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

/**
 * Cookies shared with the pages that the app's WebViews load.
 */
public class Cookie {

    /**
     * Sets value ("name=value") as a cookie for url and writes it to storage at once.
     */
    public static void setCookie(String url, String value, Context context) {
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setCookie(url, value);
        CookieSyncManager.createInstance(context).sync();
    }
}
