/*
 * Hosts the whole app in one WebView and decides at start whether to show the bundled consent page
 * or the remote site. The choice comes from the newest row of the version table: a fresh install
 * gets a seeded status 0 row with id 1 and sees the consent page, and only after JavaMethods.agree
 * appends another status 0 row does a later start open the site. The WebChromeClient and
 * WebViewClient handle page permissions, file choosing, JS dialogs, external URL schemes and TLS
 * errors, and the JavaScript bridge and a GPS listener are attached last. File choices go out
 * through startActivityForResult and come back to onActivityResult, which answers whichever stored
 * callback is waiting and then clears it. The back key walks the WebView history and, once that is
 * empty, needs a second press within exitMillis to end the process.
 */
package com.bralelin.qsrj;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieSyncManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.util.Date;

/**
 * Keeps the pending file-chooser callbacks and the back-press counters as fields, because one
 * callback fills them in and another consumes them.
 */
public class MainActivity extends Activity {
    /**
     * A second back press within 3000 ms of the first ends the process; otherwise the count resets
     * once that time has passed.
     */
    private final int exitMillis = 3000;//两次点击退出的时间间隔
    /**
     * Set on the first back press and read by the watcher threads from onKeyDown; volatile so
     * those threads see what the UI thread writes.
     */
    private volatile Date firstBackDate;
    /**
     * Counts back presses since the last reset; the UI thread increments it and a watcher thread
     * sets it back to 0.
     */
    private volatile int backCount = 0;
    /**
     * Callback from the openFileChooser overloads, which take a single Uri; onActivityResult
     * answers it once and then clears it.
     */
    private ValueCallback<Uri> uploadMessage;
    /**
     * Callback from onShowFileChooser, which takes an array of Uris; onActivityResult checks it
     * before uploadMessage.
     */
    private ValueCallback<Uri[]> uploadMessageAboveL;
    /**
     * Both chooser paths share this request code, so onActivityResult recognises either result.
     */
    private final static int FILE_CHOOSER_RESULT_CODE = 10000;

    /**
     * Reads the consent state before any UI is built, sets up the WebView, and loads either the
     * site or the consent page; the database helper is closed before super.onCreate runs.
     */
    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface", "AddJavascriptInterface", "SuspiciousIndentation"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        DBHelper dbHelper = new DBHelper(this);
        SQLiteDatabase sqLiteDatabase = dbHelper.getWritableDatabase();
        int num = 0;
        int status = 0;
        // ORDER BY id DESC LIMIT 1 returns at most the newest row, so moveToLast only positions
        // the cursor on it. With an empty table, both guards below leave num and status at 0.
        Cursor cursor = sqLiteDatabase.rawQuery("SELECT id,status FROM version order by id desc limit 1", null);
        cursor.moveToLast();
        if (cursor.getCount() > 0) {
            num = cursor.getInt(cursor.getColumnIndexOrThrow("id"));
        }
        if (cursor.getCount() > 0) {
            status = cursor.getInt(cursor.getColumnIndexOrThrow("status"));
        }
        cursor.close();
        // num stays 0 only when the table is empty, as on first launch or after onUpgrade drops
        // the table. The seeded status 0 row then gets id 1, which alone is not enough to open the
        // site.
        if (num == 0) {
            ContentValues contentValues = new ContentValues();
            contentValues.put("status", 0);
            sqLiteDatabase.insertOrThrow("version", null, contentValues);
        }
        dbHelper.close();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The colour is parsed from the color string resource; the light-status-bar flag makes the
        // status bar icons dark so they stay visible on a light colour.
        getWindow().setStatusBarColor(Color.parseColor(getString(R.string.color)));
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        setContentView(R.layout.activity_main);

        final WebView wv = findViewById(R.id.webView);
        WebSettings settings = wv.getSettings();
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        settings.setSupportZoom(true);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setDefaultTextEncodingName("utf-8");//设置文本编码
        settings.setBuiltInZoomControls(false);
        // DOM storage is required because checkAndRequestPermissions reports permission states to
        // the page through localStorage.
        settings.setDomStorageEnabled(true);
        settings.setGeolocationEnabled(true);
        // JavaScript must stay enabled for the java bridge and for the page's own logic.
        settings.setJavaScriptEnabled(true);
        settings.setLoadsImagesAutomatically(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        // Worked cases: on first launch num is 0 and the consent page shows, and a second launch
        // without agreeing gives num 1 and the consent page again. After agree, num 2 with status
        // 0 opens the site; after noAgree the newest status is 1 and the consent page returns.
        if (num > 1 && status == 0) {
            wv.loadUrl("https://app.example");
        } else {
            wv.loadUrl("file:///android_asset/private.html");
        }
        wv.requestFocus();
        wv.setWebChromeClient(new WebChromeClient() {
            // Handles in-page media requests such as getUserMedia; any origin whose host is not
            // the app's host is denied at once.
            @SuppressLint("ObsoleteSdkInt")
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public void onPermissionRequest(final PermissionRequest request) {
                Log.i("a", "进入onPermissionRequest");
                if (!"app.example".equals(request.getOrigin().getHost())) {
                    request.deny();
                } else {
                    String[] resources = request.getResources();
                    boolean granted = true;
                    for (String r : resources) {
                        Log.i("a", "resource ==> " + r);
                        // Only the video and audio capture resources affect granted, and both are
                        // tested against the CAMERA permission; other resource types are granted
                        // along with them. For example, [VIDEO_CAPTURE] with CAMERA held is
                        // granted immediately, while without it a dialog offers the system
                        // settings.
                        switch (r) {
                            case "android.webkit.resource.VIDEO_CAPTURE":
                            case "android.webkit.resource.AUDIO_CAPTURE":
                                int checkPermission = checkSelfPermission(Manifest.permission.CAMERA);
                                // The non-short-circuit & keeps granted false for the rest of the
                                // loop once any capture resource fails the check.
                                granted = granted & (checkPermission == PackageManager.PERMISSION_GRANTED);
                                break;
                        }
                    }

                    if (granted) {
                        //有权限，直接同意
                        request.grant(request.getResources());
                    } else {
                        // The settings button opens this app's details page in system settings;
                        // the request is denied only through the cancel button.
                        new AlertDialog.Builder(MainActivity.this).setMessage("需要授权权限才能使用该功能").setPositiveButton("去设置", (dialog, which) -> {
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.parse("package:" + getPackageName());
                            intent.setData(uri);
                            startActivity(intent);
                        }).setNegativeButton("取消", (dialog, which) -> request.deny()).show();
                    }
                }
            }

            @SuppressLint("JavascriptInterface")
            @Override
            public void onReceivedIcon(WebView view, Bitmap icon) {
                super.onReceivedIcon(view, icon);
            }

            // These openFileChooser overloads override nothing in WebChromeClient's public API.
            // Each one stores the single-Uri callback and opens the image-only chooser, whatever
            // acceptType or capture says.
            public void openFileChooser(ValueCallback<Uri> uploadMsg) {
                uploadMessage = uploadMsg;
                openImageChooserActivity();
            }

            public void openFileChooser(ValueCallback uploadMsg, String acceptType) {
                uploadMessage = uploadMsg;
                openImageChooserActivity();
            }

            public void openFileChooser(ValueCallback<Uri> uploadMsg, String AcceptType, String capture) {
                uploadMessage = uploadMsg;
                openImageChooserActivity();
            }

            // Returning true means this activity now owns filePathCallback and must answer it;
            // onActivityResultAboveL does that, passing null on cancel.
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                             FileChooserParams fileChooserParams) {
                uploadMessageAboveL = filePathCallback;
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                String acceptType = fileChooserParams.getAcceptTypes()[0];
                if (acceptType != null) {
                    if (acceptType.contains("image"))
                        intent.setType("image/*");
                    else if (acceptType.contains("video"))
                        intent.setType("video/*");
                    else
                        intent.setType("*/*");
                } else {
                    intent.setType("*/*");
                }
                startActivityForResult(Intent.createChooser(intent, "Select File"), FILE_CHOOSER_RESULT_CODE);
                return true;
            }

            // Replaces the default JS alert with a dialog that cannot be cancelled, so the result
            // is always resolved through OK or Cancel; returning true tells the WebView this code
            // handles the dialog.
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setTitle("弹出框");
                builder.setMessage(message);
                builder.setPositiveButton(android.R.string.ok, (dialog, which) -> result.confirm());
                builder.setNegativeButton(android.R.string.cancel, (dialog, which) -> result.cancel());
                builder.setCancelable(false);
                builder.create();
                builder.show();
                return true;
            }

            @TargetApi(Build.VERSION_CODES.M)
            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                // Grants geolocation to every origin. The false retain flag means the grant is not
                // remembered, so this runs again on the next request.
                callback.invoke(origin, true, false);
                super.onGeolocationPermissionsShowPrompt(origin, callback);
            }

            // confirm() reuses the alert dialog, so OK makes confirm return true and Cancel makes
            // it return false.
            public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
                return onJsAlert(view, url, message, result);
            }
        });
        wv.setWebViewClient(new WebViewClient() {
            // Every branch returns true, so the WebView never loads a URL by itself; ordinary
            // links are loaded into the same view explicitly in the else branch.
            public boolean shouldOverrideUrlLoading(WebView view, final String url) {
                Log.i("a", url);
                // The payment-app schemes go to whatever activity handles them; if starting it
                // throws, for example ActivityNotFoundException, a dialog offers to open the
                // install page in a browser.
                if (url.startsWith("alipays:") || url.startsWith("alipay")) {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (Exception e) {
                        new AlertDialog.Builder(MainActivity.this).setMessage("未检测到支付宝客户端，请安装后重试。").setPositiveButton("立即安装", (dialog, which) -> {
                            Uri alipayUrl = Uri.parse("https://d.alipay.com");
                            startActivity(new Intent(Intent.ACTION_VIEW, alipayUrl));
                        }).setNegativeButton("取消", null).show();
                    }
                    return true;
                } else if (url.startsWith("tel:") || url.startsWith("tel")) {
                    final Intent intent = new Intent(Intent.ACTION_DIAL);
                    final Uri data = Uri.parse(url);
                    intent.setData(data);
                    startActivity(intent);
                    return true;
                } else {
                    view.loadUrl(url);
                }
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Writes the cookie store to persistent storage after each page finishes loading.
                CookieSyncManager.getInstance().sync();
                super.onPageFinished(view, url);
            }

            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Any certificate error cancels the load, so a page with an invalid TLS
                // certificate is not displayed.
                handler.cancel();
            }
        });

        wv.setDownloadListener((url, userAgent, contentDisposition, mimetype, contentLength) -> {
            // Removes the blob: prefix so the rest of the URL can be opened outside the app; a
            // blob: URL wrapping an https address becomes that https address.
            url = url.replace("blob:", "");
            Toast.makeText(MainActivity.this, url, Toast.LENGTH_LONG).show();
            // The URL appears in a long toast and is then handed to WebviewUtil.openBrowser; the
            // WebView itself downloads nothing.
            WebviewUtil.openBrowser(MainActivity.this, url);
        });

        // Pages reach JavaMethods as window.java, for example java.agree(); JavaMethods.run still
        // checks each call against the current page URL.
        wv.addJavascriptInterface(new JavaMethods(wv, this), "java");

        LocationManager lmgr = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // The listener only writes each fix to the log; nothing in this activity reads the
        // location from it.
        LocationListener listener = new LocationListener() {
            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }

            @Override
            public void onLocationChanged(Location loc) {
                Log.i("a", "onLocationChanged. loc: " + loc);
                Log.i("a", "onLocationChanged. latitude: " + loc.getLatitude() + " , longtitude: " + loc.getLongitude());
            }
        };
        // requestLocationUpdates throws SecurityException without location permission, so it is
        // called only when fine location is granted; a minTime and minDistance of 0 ask for every
        // GPS update.
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            lmgr.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, listener);
        }
    }

    /**
     * Back first walks the WebView history. Both handled cases return without calling
     * super.onKeyDown, so the default back handling does not run.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            final WebView wv = findViewById(R.id.webView);
            if (wv.canGoBack()) {
                wv.goBack();
                return false;
            } else {
                // Each press with empty history increments backCount and starts its own watcher
                // thread; only the first press stamps firstBackDate.
                backCount++;
                if (backCount == 1)
                    firstBackDate = new Date();
                Toast.makeText(this, "再次返回将退出系统", Toast.LENGTH_SHORT).show();
                // The watcher loops without sleeping until a second press arrives or exitMillis
                // passes. For example, presses at 0 ms and 1200 ms give backCount 2 and
                // System.exit(0), while a press at 3500 ms comes after the reset at about 3000 ms
                // and counts as a new first press.
                new Thread(() -> {
                    while (true) {
                        if (backCount > 1) {
                            System.exit(0);
                            break;
                        }
                        if (new Date().getTime() - firstBackDate.getTime() > exitMillis) {
                            backCount = 0;
                            firstBackDate = null;
                            break;
                        }
                    }
                }).start();
                return false;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    // Method to open the native file chooser activity for image selection
    private void openImageChooserActivity() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        // Uses the same request code as onShowFileChooser, so onActivityResult picks the receiver
        // by which callback field is set.
        startActivityForResult(Intent.createChooser(intent, "Image Chooser"), FILE_CHOOSER_RESULT_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == FILE_CHOOSER_RESULT_CODE) {
            // When no callback is waiting there is nothing to answer, so the result is ignored.
            if (null == uploadMessage && null == uploadMessageAboveL) {
                return;
            }
            // A cancelled chooser or a missing intent gives null, which tells the single-Uri
            // callback that no file was chosen.
            Uri result = intent == null || resultCode != RESULT_OK ? null : intent.getData();
            if (uploadMessageAboveL != null) {
                onActivityResultAboveL(requestCode, resultCode, intent);
            } else if (uploadMessage != null) {
                uploadMessage.onReceiveValue(result);
                // Clearing the field means each callback is answered only once; a later result
                // with nothing pending then hits the early return.
                uploadMessage = null;
            }
        }
    }

    /**
     * Builds the Uri array for onShowFileChooser's callback, leaving it null when the chooser was
     * cancelled or returned no intent.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void onActivityResultAboveL(int requestCode, int resultCode, Intent intent) {
        if (requestCode != FILE_CHOOSER_RESULT_CODE || uploadMessageAboveL == null)
            return;
        Uri[] results = null;
        if (resultCode == Activity.RESULT_OK) {
            if (intent != null) {
                String dataString = intent.getDataString();
                ClipData clipData = intent.getClipData();
                // Multiple selections arrive as ClipData, one Uri per item.
                if (clipData != null) {
                    results = new Uri[clipData.getItemCount()];
                    for (int i = 0; i < clipData.getItemCount(); i++) {
                        results[i] = clipData.getItemAt(i).getUri();
                    }
                }
                // If the intent also carries a single data URI, it replaces the ClipData array.
                // For example, three clip items and no data give three Uris, while one picked file
                // with data gives a one-element array.
                if (dataString != null)
                    results = new Uri[]{Uri.parse(dataString)};
            }
        }
        // Passing null cancels the request on the page; clearing the field afterwards lets the
        // next onShowFileChooser store a fresh callback.
        uploadMessageAboveL.onReceiveValue(results);
        uploadMessageAboveL = null;
    }
}
