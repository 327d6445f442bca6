package com.bralelin.qsrj;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.Context;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity activity;
    private WebView wv;
    private JavaMethods java;

    private void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        wv = activity.findViewById(R.id.webView);
        java = (JavaMethods) shadowOf(wv).getJavascriptInterface("java");
    }

    private String url() {
        return shadowOf(wv).getLastLoadedUrl();
    }

    private void click(int button) {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String[] requested() {
        return shadowOf(activity).getLastRequestedPermission().requestedPermissions;
    }

    @Test
    public void startShowsConsentPageAndRegistersBridge() {
        start();
        assertEquals("file:///android_asset/private.html", url());
        assertTrue(java != null);
        assertEquals(Color.WHITE, activity.getWindow().getStatusBarColor());
        assertEquals(1, new DBHelper(activity).getReadableDatabase()
                .rawQuery("SELECT id FROM version", null).getCount());
    }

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

    @Test
    public void checkAndRequestPermissionsReportsToLocalStorage() {
        start();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        java.checkAndRequestPermissions(new String[]{Manifest.permission.CAMERA});
        assertEquals("javascript:localStorage.setItem('android.permission.CAMERA',true)", url());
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

    @Test
    public void consentPageCallsBridge() throws Exception {
        start();
        try (InputStream in = activity.getAssets().open("private.html")) {
            String page = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
            assertTrue(page.contains("java.agree()") && page.contains("java.noAgree()"));
        }
    }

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
}
