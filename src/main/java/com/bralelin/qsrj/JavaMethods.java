/*
 * Exposes commands that pages in the WebView call from JavaScript; MainActivity registers them
 * under the name java. Every command goes through run, which moves onto the UI thread and then
 * runs it only if the WebView currently shows the bundled consent page or an https page on the
 * app's host. The consent commands append a status row to the version table, which MainActivity
 * reads on its next start: agree stores 0 and opens the site, and noAgree stores 1 and closes the
 * activity. The other commands request permissions, clear cache, cookies and storage, reload, hand
 * downloads to a browser or recolour the status bar.
 */
package com.bralelin.qsrj;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.Uri;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.widget.Toast;

import java.io.File;
import java.util.Arrays;
import java.util.Objects;

/**
 * Holds the WebView and the activity that every command acts on; both are fixed when the object is
 * built.
 */
@SuppressLint("JavascriptInterface")
public class JavaMethods {

    private final WebView wv;
    private final Activity activity;

    public JavaMethods(WebView webView, Activity activity) {
        this.wv = webView;
        this.activity = activity;
    }

    /**
     * Shows the permission explanation dialog. Only the positive button goes further, so
     * dismissing the dialog writes no row and leaves the page where it is.
     */
    @JavascriptInterface
    public void agree() {
        run(() ->{
            {
                Log.i("PERMISSION", "需要授权权限");
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle("为保障您完整使用以下功能");
                builder.setMessage(
                        "本应用需要以下系统权限：\n" +
                                "        1.存储权限(照片/文件):\n" +
                                "        用于上传照片、更换头像、保存内容到相册\n" +
                                "        读取和写入相册及文件(图片/视频)\n" +
                                "        2.相机权限:\n" +
                                "        拍摄照片(上传头像、发布动态、聊天消息等)\n" +
                                "        扫描二维码(如涉及相关功能)\n" +
                                "        3.录音权限:\n" +
                                "        用于语音功能\n" +
                                "        4.定位权限:\n" +
                                "        用于获取附近人、定位距离计算"
                );
                builder.setPositiveButton("继续", (dialog, which) -> {
                    // Permission requests start first, and then a status 0 row is appended.
                    // Together with the row MainActivity seeds, the newest id becomes at least 2,
                    // which MainActivity needs (num > 1 and status 0) to open the site directly
                    // next time; insertOrThrow throws if the insert fails.
                    PermissionUtils.checkAndRequestMorePermissions(
                            activity,
                            Strings.permissions,
                            0);
                    DBHelper dbHelper = new DBHelper(activity);
                    SQLiteDatabase sqLiteDatabase = dbHelper.getWritableDatabase();
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("status", 0);
                    sqLiteDatabase.insertOrThrow("version", null, contentValues);
                    dbHelper.close();
                    // Leaves the consent page right away, without waiting for the permission
                    // results.
                    wv.loadUrl("https://app.example");
                });
                builder.show();
            }
        });
    }

    /**
     * Reports each permission's state to the page through localStorage, using the permission
     * string as the key and true or false as the value.
     */
    @JavascriptInterface
    public void checkAndRequestPermissions(String[] permissions) {
        run(() ->{
            Log.i("a", Arrays.toString(permissions));
            for (String permission : permissions) {
                // A missing permission is set to false at once, and the callback handed to
                // PermissionUtils writes true when it is invoked; a permission already held is set
                // to true directly.
                if (!PermissionUtils.checkPermission(activity, permission)) {
                    PermissionUtils.checkAndRequestPermission(activity, permission,
                            0, () -> wv.loadUrl("javascript:localStorage.setItem('" + permission + "',true)"));
                    wv.loadUrl("javascript:localStorage.setItem('" + permission + "',false)");
                } else {
                    wv.loadUrl("javascript:localStorage.setItem('" + permission + "',true)");
                }
            }
        });
    }

    /**
     * Records a refusal as status 1. MainActivity opens the site only when the newest row has
     * status 0, so the next start shows the consent page again.
     */
    @JavascriptInterface
    public void noAgree() {
        run(() ->{
            DBHelper dbHelper = new DBHelper(activity);
            SQLiteDatabase sqLiteDatabase = dbHelper.getWritableDatabase();
            ContentValues contentValues = new ContentValues();
            contentValues.put("status", 1);
            sqLiteDatabase.insertOrThrow("version", null, contentValues);
            dbHelper.close();
            Toast.makeText(activity, "不同意您将无法使用APP", Toast.LENGTH_SHORT).show();
            activity.finish();
        });
    }

    /**
     * Shows the same kind of explanation and permission request as agree, with a shorter list, but
     * writes nothing to the database and does not navigate.
     */
    @JavascriptInterface
    public void dialog() {
        run(() -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle("为保障您完整使用以下功能");
            builder.setMessage(
                    "1.存储权限(照片/文件):\n" +
                            "用于上传照片、更换头像、保存内容到相册\n" +
                            "读取和写入相册及文件(图片/视频)\n" +
                            "2.相机权限:\n" +
                            "拍摄照片(意见反馈、在线咨询)\n" +
                            "扫描二维码(如涉及相关功能)\n" +
                            "3.录音权限:\n" +
                            "录制语音反馈或咨询内容"
            );
            builder.setPositiveButton("继续", (dialog, which) -> {
                PermissionUtils.checkAndRequestMorePermissions(
                        activity,
                        Strings.permissions,
                        0);
            });
            builder.show();
        });
    }

    /**
     * The true argument also clears disk-cached files, so the reload fetches resources again.
     */
    @JavascriptInterface
    public void refresh() {
        run(() -> {
            wv.clearCache(true);
            wv.reload();
        });
    }

    /**
     * Empties the private cache directory, deletes two WebView database files, and then starts the
     * launch intent looked up by the app_name string with FLAG_ACTIVITY_CLEAR_TOP.
     */
    @JavascriptInterface
    public void update() {
        run(() -> {
            File cacheDir = activity.getCacheDir(); // 获取应用程序的私有缓存目录
            if (cacheDir != null && cacheDir.exists() && cacheDir.isDirectory()) {
                // Only direct children are deleted, and each boolean result is ignored; the
                // directory itself goes last because File.delete removes a directory only when it
                // is empty.
                for (File file : Objects.requireNonNull(cacheDir.listFiles())) {
                    file.delete();
                }
                cacheDir.delete();
            }
            activity.deleteDatabase("webview.db");
            activity.deleteDatabase("webviewCache.db");
            Intent intent = activity.getPackageManager().getLaunchIntentForPackage(activity.getString(R.string.app_name));
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            activity.startActivity(intent);
        });
    }

    /**
     * Passes the URL to WebviewUtil.openBrowser on the UI thread.
     */
    @JavascriptInterface
    public void download(String url) {
        run(() -> WebviewUtil.openBrowser(activity, url));
    }

    @JavascriptInterface
    public void logout() {
        run(() -> {
            // removeAllCookies works asynchronously, so the reload sits in its completion callback
            // and the page loads only after the cookies are gone; flush then writes the cookie
            // store to disk.
            CookieManager.getInstance().removeAllCookies(value -> wv.reload());
            CookieManager.getInstance().flush();
            @SuppressLint({"NewApi", "LocalSuppress"})
            WebStorage webStorage = WebStorage.getInstance();
            // deleteAllData clears the JavaScript storage APIs such as localStorage, so the
            // permission flags written by checkAndRequestPermissions are removed as well.
            webStorage.deleteAllData();
        });
    }

    @JavascriptInterface
    public void reload() {
        run(wv::reload);
    }

    @JavascriptInterface
    public void setStatusBarColor(String str) {
        // Color.parseColor accepts #RRGGBB, #AARRGGBB and some colour names, and throws
        // IllegalArgumentException for anything else; here that happens on the UI thread.
        run(() -> activity.getWindow().setStatusBarColor(Color.parseColor(str)));
    }

    /**
     * JavascriptInterface methods are called on a WebView background thread, and WebView and
     * window calls belong on the UI thread, so each command is posted there. The URL check also
     * runs there, against whatever page is showing when the task runs. For example, a call from an
     * https page on the app host runs, while the same call from an http page or another host is
     * dropped without any message.
     */
    private void run(Runnable runnable) {
        activity.runOnUiThread(() -> {
            // only the consent page and the app's own site may call the bridge
            Uri page = Uri.parse(wv.getUrl());
            // The consent page must match exactly, path included. The site is matched only by
            // scheme and host, so any path on it passes.
            if (page.toString().equals("file:///android_asset/private.html")
                    || "https".equals(page.getScheme()) && "app.example".equals(page.getHost()))
                runnable.run();
        });
    }
}
