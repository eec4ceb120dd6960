/*
 * Checks the cart screen and its product subclass under Robolectric through the Screens helpers.
 * It covers the page each screen opens from its "bundle" extra, the back button's label, where the
 * product screen's tapped links lead, and how the back button walks history before finishing.
 */
package in.britedex.sacapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CartActivityTest extends Screens {

    @Test
    public void cartAndProductScreensOpenTheirPageAndTitleSharePages() {
        CartActivity cart = start(CartActivity.class, PAGE + "checkout/cart");
        assertEquals(PAGE + "checkout/cart", loaded(cart));
        assertEquals("Back", ((Button) cart.findViewById(R.id.back_btn)).getText().toString());

        ProductInfoActivity product = start(ProductInfoActivity.class, PAGE + "product/share&product_id=42");
        assertEquals(PAGE + "product/share&product_id=42", loaded(product));
        // A share page labels the back button with share_page_title, where the cart page shows
        // "Back".
        assertEquals(string(R.string.share_page_title),
                ((Button) product.findViewById(R.id.back_btn)).getText().toString());
    }

    @Test
    public void productScreenLinksGoToTheirScreensOrLoadInPlace() {
        ProductInfoActivity product = start(ProductInfoActivity.class, PAGE + "product/product&product_id=42");

        // Each tap below should start a new screen carrying the link in its bundle; assertStarted
        // reads started intents in order, so each check must follow its own tap.
        tap(product, PAGE + "checkout/checkout");
        assertStarted(product, CheckoutActivity.class, PAGE + "checkout/checkout");
        tap(product, PAGE + "account/account");
        assertStarted(product, MainActivity.class, PAGE + "account/account");
        tap(product, PAGE + "product/category&path=20");
        assertStarted(product, MainActivity.class, PAGE + "product/category&path=20");
        tap(product, string(R.string.home_url1));
        assertStarted(product, MainActivity.class, string(R.string.home_url1));
        tap(product, PAGE + "product/product&product_id=7");
        assertStarted(product, ProductInfoActivity.class, PAGE + "product/product&product_id=7");
        tap(product, PAGE + "product/share&product_id=7");
        assertStarted(product, ProductInfoActivity.class, PAGE + "product/share&product_id=7");

        // Only the cart link stays in this screen: the override returns true, the page loads in
        // place and the product page goes as its Referer header.
        assertTrue(tap(product, PAGE + "checkout/cart"));
        assertEquals(PAGE + "checkout/cart", loaded(product));
        assertEquals(PAGE + "product/product&product_id=42", referer(product));
    }

    @Test
    public void backButtonGoesBackThenFinishes() {
        CartActivity cart = start(CartActivity.class, PAGE + "checkout/cart");
        // Two history entries leave the WebView one step to go back; the first click goes back,
        // and the second, with nothing behind, finishes the screen.
        shadowOf(webView(cart)).pushEntryToHistory(PAGE + "product/product&product_id=42");
        shadowOf(webView(cart)).pushEntryToHistory(PAGE + "checkout/cart");

        cart.findViewById(R.id.back_btn).performClick();
        assertEquals(1, shadowOf(webView(cart)).getGoBackInvocations());
        assertFalse(cart.isFinishing());
        cart.findViewById(R.id.back_btn).performClick();
        assertTrue(cart.isFinishing());
    }
}
