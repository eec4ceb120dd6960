/*
 * Checks the checkout screen under Robolectric. Pull-to-refresh starts disabled, some links open
 * other screens while others load in place, and the cart link closes the screen. The back key
 * skips payment pages in history, and starting the screen stores the push token as a cookie.
 */
package in.britedex.sacapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.widget.SwipeRefreshLayout;
import android.webkit.CookieManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CheckoutActivityTest extends Screens {

    @Test
    public void checkoutLinksGoToTheirScreensAndCartLinkCloses() {
        CheckoutActivity checkout = start(CheckoutActivity.class, PAGE + "checkout/checkout");
        SwipeRefreshLayout swipe = checkout.findViewById(R.id.swipe_container);
        // Refresh is off while checkout shows and is on again once a link leaves for another
        // screen.
        assertFalse(swipe.isEnabled());

        String share = PAGE + "product/share&product_id=42";
        tap(checkout, share);
        assertStarted(checkout, DeepLinkActivity.class, share);
        assertTrue(swipe.isEnabled());
        tap(checkout, PAGE + "checkout/success");
        assertStarted(checkout, CartActivity.class, PAGE + "checkout/success");
        tap(checkout, PAGE + "account/order");
        assertStarted(checkout, MainActivity.class, PAGE + "account/order");
        tap(checkout, PAGE + "product/product&product_id=42");
        assertStarted(checkout, ProductInfoActivity.class, PAGE + "product/product&product_id=42");
        // A payment extension page stays in this screen, sent with the checkout page as Referer,
        // and the screen keeps running.
        tap(checkout, PAGE + "extension/payment/qianhai");
        assertEquals(PAGE + "extension/payment/qianhai", loaded(checkout));
        assertEquals(PAGE + "checkout/checkout", referer(checkout));
        assertFalse(checkout.isFinishing());

        // The cart link opens no cart screen; it finishes checkout.
        tap(checkout, PAGE + "checkout/cart");
        assertTrue(checkout.isFinishing());
    }

    @Test
    public void backKeyStepsOverThePaymentFormThenFinishes() {
        CheckoutActivity checkout = start(CheckoutActivity.class, PAGE + "checkout/checkout");
        // History is checkout and then two payment pages, so one back press should call goBack
        // twice to land on checkout. The next press, with no page behind, returns false and
        // finishes.
        shadowOf(webView(checkout)).pushEntryToHistory(PAGE + "checkout/checkout");
        shadowOf(webView(checkout)).pushEntryToHistory(PAGE + "extension/payment/op_creditcard");
        shadowOf(webView(checkout)).pushEntryToHistory(PAGE + "extension/payment/qianhai");

        assertTrue(pressBack(checkout));
        assertEquals(2, shadowOf(webView(checkout)).getGoBackInvocations());
        assertEquals(PAGE + "checkout/checkout", webView(checkout).getOriginalUrl());
        assertFalse(pressBack(checkout));
        assertTrue(checkout.isFinishing());
    }

    @Test
    public void startRegistersThePushTokenOnItsOwnThread() throws Exception {
        // Clearing the static manager and every cookie makes the token and cookie checked below
        // come from this start alone.
        CheckoutActivity.pinpointManager = null;
        CookieManager.getInstance().removeAllCookies(null);
        start(CheckoutActivity.class, PAGE + "checkout/checkout");

        String cookie = awaitTokenCookie();
        String token = CheckoutActivity.pinpointManager.getNotificationClient().getDeviceToken();
        assertNotNull(token);
        assertEquals("aws_device_token=" + token, cookie);
    }
}
