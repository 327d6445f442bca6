/*
 * Hands a URL to any app that resolves an ACTION_VIEW intent for it, such as a browser.
 */
package com.bralelin.qsrj;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class WebviewUtil {

    public static void openBrowser(Activity activity, String url) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
