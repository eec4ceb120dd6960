/*
 * Runs one screen under Robolectric from system properties and prints what it shows. The intent
 * carries a "url" bundle, or is replaced by a VIEW intent when "data" is set. After start and one
 * second of main-looper time, an optional tapped link and back key are applied and the looper is
 * drained. It then prints the WebView page, error view, back button, next started screen, open
 * dialog, permission request, token cookie and finish state.
 */
package in.britedex.sacapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/**
 * Starts the app under Robolectric as a device would and prints what the screen shows; run on
 * demand: mvn -q test -Dtest=Launch [-Dactivity=CartActivity] [-Durl=...] [-Ddata=sacapp://...]
 * [-Dlink=... (a link the user taps)] [-Dback=true (the back key)]
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void launch() throws Exception {
        String name = System.getProperty("activity", "MainActivity");
        Class<? extends Activity> type =
                Class.forName("in.britedex.sacapp." + name).asSubclass(Activity.class);
        Intent intent = new Intent(Intent.ACTION_MAIN);
        if (System.getProperty("url") != null) {
            Bundle bundle = new Bundle();
            bundle.putString("url", System.getProperty("url"));
            intent.putExtra("bundle", bundle);
        }
        // data wins over url: the new intent drops the bundle built above.
        if (System.getProperty("data") != null) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(System.getProperty("data")));
        }
        ActivityController<? extends Activity> controller =
                Robolectric.buildActivity(type, intent).setup();
        // One second of simulated time lets work delayed at start run, such as the launcher's
        // storage permission request.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Activity activity = controller.get();
        WebView webView = Screens.webView(activity);

        if (System.getProperty("link") != null) {
            // The link goes straight to the screen's WebViewClient, as a tap in the page would.
            shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, System.getProperty("link"));
        }
        if (Boolean.getBoolean("back")) {
            Screens.pressBack(activity);
        }
        // Drains what the link or back key posted, so the output shows their effect.
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("screen: " + name);
        System.out.println("page: " + shadowOf(webView).getLastLoadedUrl()
                + (webView.getVisibility() == View.VISIBLE ? "" : " (hidden)"));
        System.out.println("error view: " + shown(activity.findViewById(R.id.network_error_view)));
        TextView backBtn = activity.findViewById(R.id.back_btn);
        if (backBtn != null) {
            System.out.println("back button: " + shown(backBtn) + " \"" + backBtn.getText() + "\"");
        }
        Intent started = shadowOf(activity).getNextStartedActivity();
        // A permission request is itself a started intent; one is skipped so the screen started by
        // the link is printed.
        if (started != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(started.getAction())) {
            started = shadowOf(activity).getNextStartedActivity();
        }
        if (started != null) {
            Bundle bundle = started.getBundleExtra("bundle");
            System.out.println("started: " + (started.getComponent() != null
                    ? started.getComponent().getShortClassName() : started.getAction() + " " + started.getData())
                    + (bundle != null ? " url=" + bundle.getString("url") : ""));
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only a dialog still showing is printed, such as the exit prompt.
        if (dialog != null && dialog.isShowing()) {
            TextView message = dialog.findViewById(android.R.id.message);
            System.out.println("dialog: " + message.getText());
        }
        if (shadowOf(activity).getLastRequestedPermission() != null) {
            System.out.println("asks for: " + String.join(", ",
                    shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        }
        // Waits up to 5 seconds for the cookie set on another thread; when none arrives, nothing
        // is printed.
        String cookie = Screens.awaitTokenCookie();
        if (cookie != null) {
            System.out.println("cookie: " + cookie);
        }
        if (activity.isFinishing()) {
            System.out.println("finished");
        }
    }

    private static String shown(View view) {
        return view.getVisibility() == View.VISIBLE ? "shown" : "hidden";
    }
}
