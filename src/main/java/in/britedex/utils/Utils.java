/*
 * Stateless helpers for files, links and screen units used across the app. The file helpers read
 * an extension, Base64-encode contents or resolve a media URI to a File. The link helpers choose
 * the Activity for a page URL, decode and host-check Base64 deep links, and decide which pages
 * turn off swipe refresh. Link routing and the page checks compare against string resources, so
 * their results depend on those resource values. The remaining helpers read the app icon id,
 * convert dp to pixels and test the API level. No method holds state, so they can be called in any
 * order.
 */
package in.britedex.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;

import in.britedex.sacapp.CheckoutActivity;
import in.britedex.sacapp.DeepLinkActivity;
import in.britedex.sacapp.MainActivity;
import in.britedex.sacapp.ProductInfoActivity;
import in.britedex.sacapp.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class Utils {

    public final static String LOGTAG = Utils.class.getSimpleName();

    // 根据路径获得文件后缀名
    public static String getFormatName(String path){
        // Only the last path segment is split on dots. "/a/b.tar.gz" gives "gz", and "/a/b" gives
        // "". ".bashrc" splits into "" and "bashrc", so it gives "bashrc".
        String[] fileInfo = new File(path.trim()).getName().split("\\.");
        return fileInfo.length >= 2 ? fileInfo[fileInfo.length - 1] : "";
    }

    /**
     * The method returns null if the file can't be opened or read.
     */
    public static String fileToBase64(File file) {
        String base64 = null;
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            // For a file stream, available() gives the remaining byte count, so one buffer is
            // sized to the whole file. Encoding uses the count read actually returned.
            byte[] bytes = new byte[in.available()];
            int length = in.read(bytes);
            // With DEFAULT flags, Android's Base64 inserts a line break every 76 output characters
            // and at the end.
            base64 = Base64.encodeToString(bytes, 0, length, Base64.DEFAULT);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return base64;
    }

    /**
     * context must be an Activity because of the cast. With no cursor, no row or no path in it, the
     * URI path itself is used as the file path.
     */
    public static File uri2File(Context context, Uri uri) {
        File file = null;
        String[] proj = {MediaStore.Images.Media.DATA};
        //好像是android多媒体数据库的封装接口，具体的看Android文档
        Cursor cursor = ((Activity)context).managedQuery(uri, proj, null, null, null);
        //按我个人理解 这个是获得用户选择的图片的索引值
        String img_path;
        if(cursor == null){
            img_path = uri.getPath();
            file = new File(img_path);
        }else {
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            //将光标移至开头 ，这个很重要，不小心很容易引起越界
            img_path = cursor.moveToFirst() ? cursor.getString(column_index) : null;
            file = new File(img_path != null ? img_path : uri.getPath());
        }
        return file;
    }

    // 根据链接Url进行对应的Activity跳转
    public static Intent linkUrlToIntent(Context context,String url){
        Intent intent = null;

        Log.i(LOGTAG, "Link Url : " + url);
        try {
            intent = new Intent(context, MainActivity.class);

            if (url.isEmpty()) {
                return intent;
            }

            if (url.indexOf("/index.php?route=product/share&product_id=") > 0) {
                intent = new Intent(context, DeepLinkActivity.class);
            } else if (url.indexOf(context.getResources().getString(R.string.checkout_checkout_url)) > 0) {
                intent = new Intent(context, CheckoutActivity.class);
            } else if (url.indexOf(context.getResources().getString(R.string.product_url)) > 0 || url.indexOf(context.getResources().getString(R.string.checkout_url)) > 0 || url.indexOf(context.getResources().getString(R.string.share_url)) > 0) {
                intent = new Intent(context, ProductInfoActivity.class);
            }

            // Empty urls have already returned above, so every intent that reaches this point
            // carries the bundle.
            if (!url.isEmpty()) {
                Bundle bundle = new Bundle();
                bundle.putString("url", url);
                intent.putExtra("bundle", bundle);
            }
        }catch(NullPointerException e){
            Log.e(LOGTAG, "NullPointerException : " + e.getMessage());
        }
        return intent;
    }

    /**
     * The method returns 0 when the package info can't be read, so callers must treat 0 as no
     * icon.
     */
    public static int getNotificationIconResourceId(Context context) {
        final PackageManager packageManager = context.getApplicationContext().getPackageManager();
        ApplicationInfo applicationInfo = null;
        try {
            applicationInfo = packageManager.getApplicationInfo(context.getApplicationContext().getPackageName(), PackageManager.GET_META_DATA);
        } catch (final PackageManager.NameNotFoundException e) {
            Log.i(LOGTAG, "Can't find icon for our application package.", e);
        }
        return (applicationInfo != null) ? applicationInfo.icon : 0;
    }

    // DeepLink解析方法
    public static String parseDeeplink(Context context, String DEEPLINK){
        String URL = null;
        if (DEEPLINK == null || DEEPLINK.isEmpty())
            return null;
        try {
            URL = new String(Base64Utils.decode(DEEPLINK.replace(" ", "+")), "UTF-8");
        } catch (Exception e) {
            Log.e(LOGTAG, e.getMessage());
            return null;
        }

        // Rewrites the mobile host to the app host and unescapes "&amp;" before validating.
        URL = URL.replace(context.getResources().getString(R.string.mobile_host_name), context.getResources().getString(R.string.app_host_name)).replace("&amp;", "&");
        String startUrl = context.getResources().getString(R.string.start_url);
        if (!URL.contains(startUrl) || !isSameHost(URL, startUrl))
            return null;
        return URL;
    }

    /**
     * If base has no host, a prefix check is used instead. Otherwise hosts are compared ignoring
     * case, and a url with no host gives false.
     */
    private static boolean isSameHost(String url, String base) {
        String baseHost = Uri.parse(base).getHost();
        if (baseHost == null)
            return url.startsWith(base);
        return baseHost.equalsIgnoreCase(Uri.parse(url).getHost());
    }

    /**
     * 根据手机的分辨率从 dp 的单位 转成为 px(像素)
     */
    public static int dp2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncation rounds to the nearest pixel: 3dp at density 1.5 gives 4.5 +
        // 0.5 = 5.
        return (int) (dpValue * scale + 0.5f);
    }

    // 判断当前设备是否为24及以上
    public static boolean checkSDKVersion(){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            return true;
        else
            return false;
    }

    // 判断是否出现在指定页面，取消该页面下滑刷新功能
    public static boolean isDisableSwipeLayout(Context ctx, String url){
        // Each page URL from resources may appear anywhere in url, and a match on any one of the
        // five disables swipe refresh.
        return url.contains(ctx.getResources().getString(R.string.category_url)) || url.contains(ctx.getResources().getString(R.string.add_address_url)) || url.contains(ctx.getResources().getString(R.string.edit_address_url)) || url.contains(ctx.getResources().getString(R.string.register_url)) || url.contains(ctx.getResources().getString(R.string.checkout_checkout_url));
    }
}
