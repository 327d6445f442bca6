package com.bralelin.qsrj;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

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

    @Test
    public void startShowsConsentPageAndRegistersBridge() {
        start();
        assertEquals("file:///android_asset/private.html", url());
        assertTrue(java != null);
        assertEquals(Color.WHITE, activity.getWindow().getStatusBarColor());
        assertEquals(1, new DBHelper(activity).getReadableDatabase()
                .rawQuery("SELECT id FROM version", null).getCount());
    }
}
