/*
 * Checks the screen that opens links from outside under Robolectric. It covers push links carrying
 * a Base64 page address, share links whose code is answered with a new code holding the install
 * id, the back button on home and share pages, and where taps lead. serverCode encrypts with the
 * key in code1 and newCode decrypts with the one in code2, using the app's own Base64 and RSA
 * utilities.
 */
package in.britedex.sacapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;

import in.britedex.common.DeviceUuidFactory;
import in.britedex.utils.Base64Utils;
import in.britedex.utils.RSAUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URLEncoder;

@RunWith(RobolectricTestRunner.class)
public class DeepLinkActivityTest extends Screens {
    /**
     * SHARE has no code parameter; tests add one where they need it.
     */
    private static final String SHARE = PAGE + "product/share&product_id=42";

    /** Opens link as Android does: through the manifest's intent filters. */
    private static DeepLinkActivity open(String link) {
        // The BROWSABLE category matches what a browser sends, so the resolve check fails unless
        // the manifest routes the link here.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
        assertEquals(DeepLinkActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(intent, 0).activityInfo.name);
        return Robolectric.buildActivity(DeepLinkActivity.class, intent).setup().get();
    }

    private static String base64(String text) throws Exception {
        // Base64 output may hold '+', '/' and '=', which a query string would alter, so it is
        // URL-encoded.
        return URLEncoder.encode(Base64Utils.encode(text.getBytes("UTF-8")), "UTF-8");
    }

    /** A code as the shop's server makes it: encrypted with code1, Base64, URL-encoded. */
    private static String serverCode(String query) throws Exception {
        // The resource holds the key text in Base64, so it is decoded to a string here and
        // loadPublicKey decodes that string again to key bytes.
        String key = new String(Base64Utils.decode(string(R.string.code1)), "UTF-8");
        byte[] data = RSAUtils.encryptData(query.getBytes("UTF-8"), RSAUtils.loadPublicKey(key));
        return URLEncoder.encode(Base64Utils.encode(data), "UTF-8");
    }

    /** What the new &code= at the end of url decrypts to with code2. */
    private static String newCode(String url) throws Exception {
        String key = new String(Base64Utils.decode(string(R.string.code2)), "UTF-8");
        // Reading after the last "&code=" picks the appended code even when the address still
        // carries the old one.
        String code = url.substring(url.lastIndexOf("&code=") + "&code=".length());
        return new String(RSAUtils.decryptData(Base64Utils.decode(code), RSAUtils.loadPrivateKey(key)), "UTF-8");
    }

    @Test
    public void pushLinkOpensItsPageOnTheAppHostOnly() throws Exception {
        // The encoded address uses "&amp;" and another host, yet the page should load unescaped on
        // the app host.
        DeepLinkActivity push = open("sacapp://apppush?code="
                + base64("https://m.example.com/index.php?route=product/product&amp;product_id=42"));
        assertEquals("https://app.example.com/index.php?route=product/product&product_id=42", loaded(push));

        // An address that does not match falls back to start_url with the back button hidden.
        DeepLinkActivity foreign = open("sacapp://apppush?code=" + base64("https://shop.example.org/index.php"));
        assertEquals(string(R.string.start_url), loaded(foreign));
        assertEquals(View.GONE, foreign.findViewById(R.id.back_btn).getVisibility());
    }

    @Test
    public void shareLinkAndShareUrlGetANewCodeWithTheInstallId() throws Exception {
        String uuid = new DeviceUuidFactory(RuntimeEnvironment.getApplication()).getDeviceUuid().toString();
        // Route comes first, then the query decrypted from the old code, then this install's uuid.
        String expected = "route=product/share&product_id=42&from=mail&uuid=" + uuid;
        String code = serverCode("from=mail&product_id=42");

        DeepLinkActivity link = open("https://m.example.com/index.php?route=product/share&product_id=42&code=" + code);
        assertTrue(loaded(link).startsWith(SHARE + "&code="));
        assertEquals(expected, newCode(loaded(link)));

        // Started from inside the app, the old code stays in the address and the new code follows
        // it.
        DeepLinkActivity fromApp = start(DeepLinkActivity.class, SHARE + "&code=" + code);
        assertTrue(loaded(fromApp).startsWith(SHARE + "&code=" + code + "&code="));
        assertEquals(expected, newCode(loaded(fromApp)));
    }

    @Test
    public void backButtonHiddenOnHomeTitledOnShareAndOpensMain() {
        DeepLinkActivity home = start(DeepLinkActivity.class, string(R.string.home_url2));
        assertEquals(View.GONE, home.findViewById(R.id.back_btn).getVisibility());

        DeepLinkActivity share = start(DeepLinkActivity.class, SHARE);
        Button back = share.findViewById(R.id.back_btn);
        assertEquals(View.VISIBLE, back.getVisibility());
        assertEquals(string(R.string.share_page_title), back.getText().toString());
        back.performClick();
        assertEquals(MainActivity.class.getName(),
                shadowOf(share).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void linksLoadSharePagesInPlaceAndOpenOtherScreens() {
        DeepLinkActivity share = start(DeepLinkActivity.class, SHARE);

        tap(share, PAGE + "product/share&product_id=7");
        assertEquals(PAGE + "product/share&product_id=7", loaded(share));
        tap(share, PAGE + "checkout/checkout");
        assertStarted(share, CheckoutActivity.class, PAGE + "checkout/checkout");
        tap(share, PAGE + "checkout/cart");
        assertStarted(share, CartActivity.class, PAGE + "checkout/cart");
        tap(share, PAGE + "product/product&product_id=7");
        assertStarted(share, ProductInfoActivity.class, PAGE + "product/product&product_id=7");
        tap(share, PAGE + "information/about");
        assertStarted(share, MainActivity.class, PAGE + "information/about");
    }
}
