/*
 * Checks static helpers of Utils and GPSUtils under Robolectric. These map a shop URL to the
 * screen that opens it, and turn a Base64 deep-link code into a URL under the app's page address.
 * They also cover file naming, Base64 and URI helpers, density conversion, and picking a location
 * from GPS before the network provider. Robolectric shadows supply the content resolver, location
 * manager and permission grants, so each case is set up inside the test itself.
 */
package in.britedex.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;

import in.britedex.sacapp.CheckoutActivity;
import in.britedex.sacapp.DeepLinkActivity;
import in.britedex.sacapp.MainActivity;
import in.britedex.sacapp.ProductInfoActivity;
import in.britedex.sacapp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    /**
     * Every routed URL below starts here, and parseDeeplink's accepted result is expected under
     * the same host and path.
     */
    private static final String PAGE = "https://app.example.com/index.php?route=";
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The chosen activity is read from the intent's component, and the URL from the string "url"
     * in its "bundle" extra.
     */
    private void assertScreen(Class<?> screen, String url) {
        Intent intent = Utils.linkUrlToIntent(app, url);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        assertEquals(url, intent.getBundleExtra("bundle").getString("url"));
    }

    @Test
    public void linkUrlToIntentPicksTheScreenForTheUrl() {
        // An empty URL opens MainActivity without any bundle.
        Intent home = Utils.linkUrlToIntent(app, "");
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        assertNull(home.getBundleExtra("bundle"));

        assertScreen(DeepLinkActivity.class, PAGE + "product/share&product_id=42");
        assertScreen(CheckoutActivity.class, PAGE + "checkout/checkout");
        assertScreen(ProductInfoActivity.class, PAGE + "product/product&product_id=42");
        // The cart route also opens the product screen. A route with no match, such as
        // account/login, falls back to MainActivity.
        assertScreen(ProductInfoActivity.class, PAGE + "checkout/cart");
        assertScreen(MainActivity.class, PAGE + "account/login");
    }

    @Test
    public void parseDeeplinkAcceptsOnlyPagesUnderStartUrl() throws Exception {
        String code = Base64Utils.encode(
                "https://m.example.com/index.php?route=product/product&amp;product_id=42".getBytes("UTF-8"));
        assertEquals("https://app.example.com/index.php?route=product/product&product_id=42",
                Utils.parseDeeplink(app, code.replace("+", " ")));

        assertNull(Utils.parseDeeplink(app, ""));
        // Empty input and input that is not Base64 both give null rather than throwing.
        assertNull(Utils.parseDeeplink(app, "%%%"));
        // Here the start URL appears only in the link's query, after another host, and that link
        // is rejected.
        assertNull(Utils.parseDeeplink(app, Base64Utils.encode(
                "https://shop.example.org/?next=https://app.example.com/".getBytes("UTF-8"))));
    }

    @Test
    public void fileHelpers() throws Exception {
        // Surrounding spaces are ignored and only the text after the last dot counts, so .tar.gz
        // gives gz. A name with no dot gives an empty string.
        assertEquals("gz", Utils.getFormatName(" photo.tar.gz "));
        assertEquals("", Utils.getFormatName("README"));

        File file = new File(app.getCacheDir(), "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("hello".getBytes("UTF-8"));
        }
        // The five bytes encode to padded Base64 followed by a newline. A file that cannot be read
        // gives null.
        assertEquals("aGVsbG8=\n", Utils.fileToBase64(file));
        assertNull(Utils.fileToBase64(new File(app.getCacheDir(), "missing.jpg")));

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertEquals(file, Utils.uri2File(activity, Uri.fromFile(file)));

        // The gallery has no row for image 1 and no path for image 2.
        ShadowContentResolver.registerProviderInternal("gallery", new ContentProvider() {
            @Override public boolean onCreate() { return true; }
            @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
                MatrixCursor cursor = new MatrixCursor(projection);
                if (uri.getLastPathSegment().equals("2")) {
                    cursor.addRow(new Object[] {null});
                }
                return cursor;
            }
            @Override public String getType(Uri uri) { return null; }
            @Override public Uri insert(Uri uri, ContentValues values) { return null; }
            @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
            @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
        });
        // With no usable path column, both content URIs fall back to a file named by the URI's own
        // path.
        assertEquals(new File("/images/1"), Utils.uri2File(activity, Uri.parse("content://gallery/images/1")));
        assertEquals(new File("/images/2"), Utils.uri2File(activity, Uri.parse("content://gallery/images/2")));
    }

    @Test
    @Config(qualifiers = "hdpi")
    public void iconDensityAndSdkHelpers() {
        assertEquals(R.mipmap.ic_launcher, Utils.getNotificationIconResourceId(app));
        // At hdpi the scale is 1.5, so 3 dp is 4.5 px. It comes back as 5, rounded up rather than
        // truncated.
        assertEquals(5, Utils.dp2px(app, 3));
        assertTrue(Utils.checkSDKVersion());
    }

    private static Location fix(String provider, double longitude, double latitude) {
        Location location = new Location(provider);
        location.setLongitude(longitude);
        location.setLatitude(latitude);
        return location;
    }

    @Test
    public void locationComesFromGpsThenNetwork() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        // With no permission granted, the call returns null and requests fine location as the
        // first permission.
        assertNull(GPSUtils.getLngAndLat(app, activity));
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(manager).removeProvider(LocationManager.NETWORK_PROVIDER);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // With GPS on but no fix yet, the result is still null.
        assertNull(GPSUtils.getLngAndLat(app, activity));
        shadowOf(manager).simulateLocation(fix(LocationManager.GPS_PROVIDER, 12.5, 45.25));
        shadowOf(Looper.getMainLooper()).idle();
        // Once the simulated fix is delivered on the main looper, no update listener remains
        // registered.
        assertTrue(shadowOf(manager).getLocationUpdateListeners().isEmpty());

        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(manager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(LocationManager.NETWORK_PROVIDER, 1.5, 2.5));
        // The GPS fix wins over the network's last known one. The result is longitude, then
        // latitude, joined by a comma.
        assertEquals("12.5,45.25", GPSUtils.getLngAndLat(app, activity));

        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // With GPS off, the network provider's last known fix is returned.
        assertEquals("1.5,2.5", GPSUtils.getLngAndLat(app, activity));
    }
}
