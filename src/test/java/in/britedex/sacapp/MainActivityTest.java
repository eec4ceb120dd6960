/*
 * Checks the launcher screen under Robolectric through the Screens helpers. It covers the first
 * page and error view, routing of links to other apps and screens, the back key with its exit
 * dialog, and the delayed storage permission request. It also covers network-error recovery,
 * pull-to-refresh and the push-token cookie. Tests share the main looper and static state, so some
 * reset that state or drain the looper before asserting.
 */
package in.britedex.sacapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends Screens {

    @Test
    public void launcherLoadsStartUrlWithErrorViewHidden() {
        MainActivity activity = start(MainActivity.class, null);

        assertEquals(string(R.string.start_url), loaded(activity));
        assertEquals(View.GONE, activity.findViewById(R.id.network_error_view).getVisibility());
        assertEquals(View.VISIBLE, webView(activity).getVisibility());
    }

    @Test
    public void linksGoToTheirScreensOrLoadInPlace() {
        MainActivity activity = start(MainActivity.class, null);
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipe_container);

        // A whatsapp link goes to another app as a VIEW intent and a mailto link as SENDTO; both
        // return true, so the WebView loads nothing.
        assertTrue(tap(activity, "whatsapp://send?text=hi"));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("whatsapp://send?text=hi", intent.getDataString());
        assertTrue(tap(activity, "mailto:shop@example.com"));
        assertEquals(Intent.ACTION_SENDTO, shadowOf(activity).getNextStartedActivity().getAction());

        String share = PAGE + "product/share&product_id=42";
        tap(activity, share);
        assertStarted(activity, DeepLinkActivity.class, share);
        tap(activity, PAGE + "checkout/checkout");
        assertStarted(activity, CheckoutActivity.class, PAGE + "checkout/checkout");
        // Refresh is off right after the checkout link and on again after the cart link.
        assertFalse(swipe.isEnabled());
        tap(activity, PAGE + "checkout/cart");
        assertStarted(activity, CartActivity.class, PAGE + "checkout/cart");
        assertTrue(swipe.isEnabled());
        tap(activity, PAGE + "product/product&product_id=42");
        assertStarted(activity, ProductInfoActivity.class, PAGE + "product/product&product_id=42");
        // Without index.php in the path, a share route opens the product screen, not the share
        // screen.
        tap(activity, "https://app.example.com/?route=product/share");
        assertStarted(activity, ProductInfoActivity.class, "https://app.example.com/?route=product/share");

        // An address page stays in place with start_url as Referer, turns refresh off and starts
        // nothing.
        assertTrue(tap(activity, PAGE + "account/address/add"));
        assertEquals(PAGE + "account/address/add", loaded(activity));
        assertEquals(string(R.string.start_url), referer(activity));
        assertFalse(swipe.isEnabled());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void backKeyGoesBackRestartsOnStartUrlOrAsksBeforeExit() {
        MainActivity activity = start(MainActivity.class, null);
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipe_container);
        // The tapped category link turns refresh off; the two pushed entries leave one page to go
        // back to.
        tap(activity, PAGE + "product/category&path=20");
        shadowOf(webView(activity)).pushEntryToHistory(string(R.string.start_url));
        shadowOf(webView(activity)).pushEntryToHistory(PAGE + "product/category&path=20");
        assertFalse(swipe.isEnabled());

        assertTrue(pressBack(activity));
        assertEquals(1, shadowOf(webView(activity)).getGoBackInvocations());
        assertTrue(swipe.isEnabled());

        // With no page behind, back opens an exit dialog: the negative button keeps the screen and
        // the positive one finishes it.
        pressBack(activity);
        clickExitDialog(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(activity.isFinishing());
        pressBack(activity);
        clickExitDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());

        // Started on a page other than start_url, back restarts the launcher on start_url and
        // finishes this instance.
        MainActivity away = start(MainActivity.class, PAGE + "account/login");
        assertTrue(pressBack(away));
        assertStarted(away, MainActivity.class, string(R.string.start_url));
        assertTrue(away.isFinishing());
    }

    @Test
    public void asksForStoragePermissionOneSecondAfterStartUnlessGranted() {
        MainActivity activity = start(MainActivity.class, null);
        assertNull(shadowOf(activity).getLastRequestedPermission());
        // The request waits one second after start, so it is absent until the looper is advanced.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // Once the permission is granted, a new start asks for nothing.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity granted = start(MainActivity.class, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(shadowOf(granted).getLastRequestedPermission());
    }

    @Test
    public void networkErrorShowsErrorViewAndReloadReturnsToTheFailedPage() {
        MainActivity activity = start(MainActivity.class, null);
        WebView webView = webView(activity);
        View errorView = activity.findViewById(R.id.network_error_view);

        // The error hides the WebView and shows the error view and a toast; a later about:blank
        // start leaves the error view showing.
        shadowOf(webView).getWebViewClient().onReceivedError(webView, -2, "offline", PAGE + "product/category");
        assertEquals(View.GONE, webView.getVisibility());
        assertEquals(View.VISIBLE, errorView.getVisibility());
        assertEquals(string(R.string.network_toast_error), ShadowToast.getTextOfLatestToast());
        shadowOf(webView).getWebViewClient().onPageStarted(webView, "about:blank", null);
        assertEquals(View.VISIBLE, errorView.getVisibility());

        // Reload loads the failed address, and only a real page start shows the WebView again.
        activity.findViewById(R.id.reload_btn).performClick();
        assertEquals(PAGE + "product/category", loaded(activity));
        shadowOf(webView).getWebViewClient().onPageStarted(webView, loaded(activity), null);
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertEquals(View.GONE, errorView.getVisibility());
    }

    @Test
    public void pullToRefreshReloadsThePage() throws Exception {
        MainActivity activity = start(MainActivity.class, null);
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipe_container);
        // The refresh listener is read by reflection from the layout's mListener field, so
        // onRefresh can be called without a swipe gesture.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);

        // Refreshing is set first so the isRefreshing check shows that the listener cleared it.
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();

        assertEquals(1, shadowOf(webView(activity)).getReloadInvocations());
        assertFalse(swipe.isRefreshing());
    }

    @Test
    public void startRegistersThePushTokenAndStoresItAsCookie() throws Exception {
        // Clearing the static manager and the cookies makes the token and cookie checked below
        // come from this start.
        MainActivity.pinpointManager = null;
        CookieManager.getInstance().removeAllCookies(null);
        start(MainActivity.class, null);

        String cookie = awaitTokenCookie();
        String token = MainActivity.pinpointManager.getNotificationClient().getDeviceToken();
        assertNotNull(token);
        assertEquals("aws_device_token=" + token, cookie);
    }

    private static void clickExitDialog(int button) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(button).performClick();
        // idle runs what the click posted, so the dialog has closed before it is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }
}
