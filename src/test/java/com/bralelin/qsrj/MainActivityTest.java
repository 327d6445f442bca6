/*
 * Robolectric tests that drive MainActivity through its WebView, using the JavaScript bridge
 * registered as "java", the WebViewClient, the WebChromeClient, the download listener and key
 * events, and reading the results from Robolectric shadows. Each test builds an activity with
 * start(); stored state survives further start() calls within a test, which lets tests check that
 * agreeing on the consent page is remembered by a later launch while refusing is not. Dialog
 * buttons are pressed through click(), which also drains the main looper so that posted work has
 * run before the assertions.
 */
package com.bralelin.qsrj;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity activity;
    private WebView wv;
    /**
     * Bridge object the activity registered under the JavaScript name "java"; calling its methods
     * stands in for calls made by the page.
     */
    private JavaMethods java;

    /**
     * setup() creates, starts and resumes a new MainActivity; calling this again within a test
     * acts as a relaunch, and all three fields then point at the new instance.
     */
    private void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        wv = activity.findViewById(R.id.webView);
        java = (JavaMethods) shadowOf(wv).getJavascriptInterface("java");
    }

    /**
     * The shadow records the last URL passed to the WebView's load calls, including javascript:
     * URLs.
     */
    private String url() {
        return shadowOf(wv).getLastLoadedUrl();
    }

    /**
     * Presses a button on the most recently shown AlertDialog, then idles the main looper so work
     * posted by the click has run before the caller asserts.
     */
    private void click(int button) {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reads the latest permission request made on the current activity; after a restart, requests
     * made on the earlier instance are no longer seen.
     */
    private String[] requested() {
        return shadowOf(activity).getLastRequestedPermission().requestedPermissions;
    }

    /**
     * A fresh launch must show the bundled consent page, expose the bridge, set a white status bar
     * and leave exactly one row in DBHelper's version table.
     */
    @Test
    public void startShowsConsentPageAndRegistersBridge() {
        start();
        assertEquals("file:///android_asset/private.html", url());
        assertTrue(java != null);
        assertEquals(Color.WHITE, activity.getWindow().getStatusBarColor());
        assertEquals(1, new DBHelper(activity).getReadableDatabase()
                .rawQuery("SELECT id FROM version", null).getCount());
    }

    /**
     * Agreeing opens a dialog whose positive button requests the whole Strings.permissions set and
     * loads the app URL; the relaunch at the end shows that the agreement was stored.
     */
    @Test
    public void agreeRequestsPermissionsAndOpensAppFromNowOn() {
        start();
        java.agree();
        click(AlertDialog.BUTTON_POSITIVE);
        assertArrayEquals(Strings.permissions, requested());
        assertEquals("https://app.example", url());
        start();
        assertEquals("https://app.example", url());
    }

    /**
     * Refusing shows a toast and finishes the activity but stores nothing, so the next launch
     * shows the consent page again.
     */
    @Test
    public void noAgreeFinishesAndShowsConsentAgainNextTime() {
        start();
        java.noAgree();
        assertEquals("不同意您将无法使用APP", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
        start();
        assertEquals("file:///android_asset/private.html", url());
    }

    @Test
    public void dialogRequestsPermissions() {
        start();
        java.dialog();
        click(AlertDialog.BUTTON_POSITIVE);
        assertArrayEquals(Strings.permissions, requested());
    }

    /**
     * A granted permission is reported to the page as true in localStorage with no request; a
     * missing one is reported as false and is also requested on its own.
     */
    @Test
    public void checkAndRequestPermissionsReportsToLocalStorage() {
        start();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        java.checkAndRequestPermissions(new String[]{Manifest.permission.CAMERA});
        assertEquals("javascript:localStorage.setItem('android.permission.CAMERA',true)", url());
        start(); // Robolectric, unlike a WebView, takes a javascript: URL as the page's URL
        java.checkAndRequestPermissions(new String[]{Manifest.permission.RECORD_AUDIO});
        assertEquals("javascript:localStorage.setItem('android.permission.RECORD_AUDIO',false)", url());
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO}, requested());
    }

    @Test
    public void downloadOpensBrowser() {
        start();
        java.download("https://app.example/a.apk");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://app.example/a.apk", intent.getDataString());
    }

    /**
     * The \A delimiter matches only at the start of input, so next() returns the whole asset in
     * one piece before both bridge calls are looked for.
     */
    @Test
    public void consentPageCallsBridge() throws Exception {
        start();
        try (InputStream in = activity.getAssets().open("private.html")) {
            String page = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
            assertTrue(page.contains("java.agree()") && page.contains("java.noAgree()"));
        }
    }

    /**
     * The location grant comes before start(), so it is in effect when the activity launches; the
     * simulated fix is delivered once the looper is idled, and the log line under tag "a" must
     * match character for character.
     */
    @Test
    public void locationUpdatesAreLogged() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        start();
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(30.5);
        location.setLongitude(114.25);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowLog.getLogsForTag("a").stream()
                .anyMatch(log -> log.msg.equals("onLocationChanged. latitude: 30.5 , longtitude: 114.25")));
    }

    @Test
    public void refreshClearsCacheAndReloads() {
        start();
        java.refresh();
        assertTrue(shadowOf(wv).wasClearCacheCalled());
        assertEquals(1, shadowOf(wv).getReloadInvocations());
    }

    /**
     * Seeds a cache file and a webview.db database, then expects update() to delete both and
     * relaunch MainActivity; the bitwise test accepts FLAG_ACTIVITY_CLEAR_TOP alongside any other
     * flags.
     */
    @Test
    public void updateClearsCacheAndRelaunches() throws Exception {
        start();
        File cached = new File(activity.getCacheDir(), "page.tmp");
        assertTrue(cached.createNewFile());
        activity.openOrCreateDatabase("webview.db", Context.MODE_PRIVATE, null).close();
        java.update();
        assertFalse(cached.exists());
        assertFalse(Arrays.asList(activity.databaseList()).contains("webview.db"));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    /**
     * The looper is idled so that any posted cookie removal and reload have run before the checks.
     */
    @Test
    public void logoutRemovesCookiesAndReloads() {
        start();
        CookieManager.getInstance().setCookie("https://app.example", "token=1");
        java.logout();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(CookieManager.getInstance().hasCookies());
        assertEquals(1, shadowOf(wv).getReloadInvocations());
    }

    /**
     * "#FF0000" must end up as Color.RED, which is opaque red 0xFFFF0000.
     */
    @Test
    public void reloadAndStatusBarColor() {
        start();
        java.reload();
        assertEquals(1, shadowOf(wv).getReloadInvocations());
        java.setStatusBarColor("#FF0000");
        assertEquals(Color.RED, activity.getWindow().getStatusBarColor());
    }

    /**
     * tel: links must open the dialer and alipays: links an ACTION_VIEW intent, while a URL on the
     * app's host loads inside the WebView.
     */
    @Test
    public void linksOpenOutsideOrInWebView() {
        start();
        WebViewClient client = shadowOf(wv).getWebViewClient();
        client.shouldOverrideUrlLoading(wv, "tel:10086");
        assertEquals(Intent.ACTION_DIAL, shadowOf(activity).getNextStartedActivity().getAction());
        client.shouldOverrideUrlLoading(wv, "alipays://platformapi/startapp");
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
        // With checkActivities(true) Robolectric starts only intents that resolve, so the same
        // alipays: link now finds no handler and must produce the install-prompt dialog.
        shadowOf(activity.getApplication()).checkActivities(true);
        client.shouldOverrideUrlLoading(wv, "alipays://platformapi/startapp");
        assertEquals("未检测到支付宝客户端，请安装后重试。", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        client.shouldOverrideUrlLoading(wv, "https://app.example/next");
        assertEquals("https://app.example/next", url());
        java.reload();
        client.shouldOverrideUrlLoading(wv, "https://other.example/");
        java.reload();
        // Across both reload() calls, around the navigation to another host, the count must stay
        // at one.
        assertEquals(1, shadowOf(wv).getReloadInvocations());
        boolean[] cancelled = {false};
        // This handler only records cancel(), so the assertion shows that the client cancelled the
        // load on an SSL error.
        client.onReceivedSslError(wv, new SslErrorHandler() {
            @Override
            public void cancel() {
                cancelled[0] = true;
            }
        }, null);
        assertTrue(cancelled[0]);
        // CookieSyncManager.getInstance() throws unless createInstance has run, so the instance is
        // created here before onPageFinished; that call only has to return without throwing.
        CookieSyncManager.createInstance(activity);
        client.onPageFinished(wv, "https://app.example");
    }

    /**
     * Minimal PermissionRequest that always asks for video capture and records whether the client
     * called grant or deny; origin can be changed to stand for another page.
     */
    static class Request extends PermissionRequest {
        String answer;
        String origin = "https://app.example";

        public Uri getOrigin() {
            return Uri.parse(origin);
        }

        public String[] getResources() {
            return new String[]{RESOURCE_VIDEO_CAPTURE};
        }

        public void grant(String[] resources) {
            answer = "grant";
        }

        public void deny() {
            answer = "deny";
        }
    }

    /**
     * Passes a new Request to the WebChromeClient and returns it so its answer can be read.
     */
    private Request ask() {
        Request request = new Request();
        shadowOf(wv).getWebChromeClient().onPermissionRequest(request);
        return request;
    }

    /**
     * Without camera permission the client waits on a dialog and denies on the negative button.
     * Once camera is granted it grants at once, and it still does after agreeing and relaunching.
     * A request from another origin is denied even though camera is granted.
     */
    @Test
    public void pagePermissionRequests() {
        start();
        Request request = ask();
        assertEquals(null, request.answer);
        click(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("deny", request.answer);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        assertEquals("grant", ask().answer);
        java.agree();
        click(AlertDialog.BUTTON_POSITIVE);
        start();
        assertEquals("grant", ask().answer);
        Request other = new Request();
        other.origin = "https://other.example";
        shadowOf(wv).getWebChromeClient().onPermissionRequest(other);
        assertEquals("deny", other.answer);
    }

    /**
     * FileChooserParams in open mode with a single accept type; the remaining getters return fixed
     * false or null values.
     */
    static class Params extends WebChromeClient.FileChooserParams {
        final String accept;

        Params(String accept) {
            this.accept = accept;
        }

        public int getMode() {
            return MODE_OPEN;
        }

        public String[] getAcceptTypes() {
            return new String[]{accept};
        }

        public boolean isCaptureEnabled() {
            return false;
        }

        public CharSequence getTitle() {
            return null;
        }

        public String getFilenameHint() {
            return null;
        }

        public Intent createIntent() {
            return null;
        }
    }

    /**
     * Each offered accept type must map to the MIME type of the intent wrapped in the chooser's
     * EXTRA_INTENT. A RESULT_OK result passes its data URI to the callback as a one-element array,
     * and a cancel passes null, so the callback receives exactly two values.
     */
    @Test
    public void fileChooserHandsPickBackToPage() {
        start();
        WebChromeClient chrome = shadowOf(wv).getWebChromeClient();
        List<Uri[]> picked = new ArrayList<>();
        ValueCallback<Uri[]> callback = picked::add;
        ShadowActivity.IntentForResult chooser = null;
        for (String[] types : new String[][]{{"image/png", "image/*"}, {"video/mp4", "video/*"}, {".pdf", "*/*"}}) {
            chrome.onShowFileChooser(wv, callback, new Params(types[0]));
            chooser = shadowOf(activity).getNextStartedActivityForResult();
            assertEquals(types[1], ((Intent) chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        }
        // Only the last chooser started, the .pdf one, is answered here.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://f/1")));
        chrome.onShowFileChooser(wv, callback, new Params("image/*"));
        chooser = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null);
        assertEquals(2, picked.size());
        assertArrayEquals(new Uri[]{Uri.parse("content://f/1")}, picked.get(0));
        assertEquals(null, picked.get(1));
    }

    /**
     * Opens a JS alert with a no-op result listener, presses the given button and returns the
     * result for inspection.
     */
    private JsResult alert(int button) {
        JsResult result = new JsResult(r -> { });
        shadowOf(wv).getWebChromeClient().onJsAlert(wv, "https://app.example", "hi", result);
        click(button);
        return result;
    }

    @Test
    public void jsAlertConfirmsOrCancels() {
        start();
        assertTrue(alert(AlertDialog.BUTTON_POSITIVE).getResult());
        // The negative button must cancel the alert rather than confirm it.
        assertTrue(shadowOf(alert(AlertDialog.BUTTON_NEGATIVE)).wasCancelled());
        JsResult confirmed = new JsResult(r -> { });
        shadowOf(wv).getWebChromeClient().onJsConfirm(wv, "https://app.example", "ok?", confirmed);
        click(AlertDialog.BUTTON_POSITIVE);
        assertTrue(confirmed.getResult());
    }

    /**
     * The callback must be called with allow set to true for the requesting origin; the retain
     * flag is not checked.
     */
    @Test
    public void geolocationPromptIsAllowed() {
        start();
        List<String> allowed = new ArrayList<>();
        shadowOf(wv).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://app.example",
                (origin, allow, retain) -> allowed.add(origin + " " + allow));
        assertEquals(Arrays.asList("https://app.example true"), allowed);
    }

    @Test
    public void downloadListenerStripsBlobAndOpensBrowser() {
        start();
        shadowOf(wv).getDownloadListener().onDownloadStart("blob:https://app.example/f", "", "", "", 0);
        assertEquals("https://app.example/f", ShadowToast.getTextOfLatestToast());
        assertEquals("https://app.example/f", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    /**
     * With history, the back key goes back one page; without history, the press shows a toast
     * warning that the next back press will exit.
     */
    @Test
    public void backKeyGoesBackOrWarns() {
        start();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        shadowOf(wv).setCanGoBack(true);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(1, shadowOf(wv).getGoBackInvocations());
        shadowOf(wv).setCanGoBack(false);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals("再次返回将退出系统", ShadowToast.getTextOfLatestToast());
    }
}
