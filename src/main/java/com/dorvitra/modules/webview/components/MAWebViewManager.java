/*
 * Creates each MAWebView with JavaScript and geolocation turned on. Its chrome client turns page
 * requests into Android requests: a file chooser started for a result, and a runtime request for
 * fine location when the app lacks that permission. The page's callbacks wait in static fields
 * until onActivityResult or onRequestPermissionsResult matches its own request code, answers the
 * callback and clears it. The url prop loads a page into the view.
 */
package com.dorvitra.modules.webview.components;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;

/**
 * The "MAWebView" component: a web view whose pages may pick files and ask for the location. The
 * host activity forwards the chooser's result and the permission answer through ToolboxPackage,
 * which hands every result to both this manager and LocationTrackerModule (code 1009), so these
 * codes must differ from that one.
 */
public class MAWebViewManager extends SimpleViewManager<WebView> {

    private static final String TAG = MAWebViewManager.class.getSimpleName();

    public static final int FILE_CHOOSER_REQUEST_CODE = 1010;
    public static final int GEOLOCATION_REQUEST_CODE = 1011;

    /**
     * Static because the results arrive through static methods. A newer request replaces the
     * pending one.
     */
    private static ValueCallback<Uri[]> filePathCallback;
    private static GeolocationPermissions.Callback geolocationCallback;
    /**
     * The origin is kept with the callback because invoke needs the origin that asked.
     */
    private static String geolocationOrigin;

    @Override
    public String getName() {
        return "MAWebView";
    }

    @Override
    protected WebView createViewInstance(final ThemedReactContext reactContext) {
        WebView webView = new WebView(reactContext);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setGeolocationEnabled(true);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback,
                                             FileChooserParams params) {
                Activity activity = reactContext.getCurrentActivity();
                if (activity == null) {
                    // Returning false tells the web view that no chooser is shown, and the
                    // callback is not kept.
                    return false;
                }
                filePathCallback = callback;
                // createIntent builds the picker from the page's file input, such as its accepted
                // types.
                activity.startActivityForResult(params.createIntent(), FILE_CHOOSER_REQUEST_CODE);
                return true;
            }

            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                Activity activity = reactContext.getCurrentActivity();
                if (ContextCompat.checkSelfPermission(reactContext,
                        Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    // When the permission is already granted, the page is allowed at once; retain
                    // false means the answer is not remembered, so the page's next request asks
                    // again.
                    callback.invoke(origin, true, false);
                } else if (activity != null) {
                    geolocationOrigin = origin;
                    geolocationCallback = callback;
                    ActivityCompat.requestPermissions(activity,
                            new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, GEOLOCATION_REQUEST_CODE);
                } else {
                    // With no activity to ask from, the page is refused for now, again without the
                    // answer being remembered.
                    callback.invoke(origin, false, false);
                }
            }
        });
        return webView;
    }

    @ReactProp(name = "url")
    public void setUrl(WebView view, String url) {
        Log.d(TAG, "Loading " + url);
        // Each call starts a new page load in the view.
        view.loadUrl(url);
    }

    /**
     * Hands the chosen files to the page that asked for them; a cancel gives it none.
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results with other codes, such as the tracker's 1009, are ignored, as is any result with
        // no pending callback.
        if (requestCode != FILE_CHOOSER_REQUEST_CODE || filePathCallback == null) {
            return;
        }
        // A null result, from a cancel or from empty data, reaches the page as no files.
        Uri[] result = null;
        if (resultCode == Activity.RESULT_OK && data != null) {
            // A multiple selection comes as ClipData, so picking two files gives a two-item array,
            // while a single file comes through getData.
            ClipData clipData = data.getClipData();
            if (clipData != null) {
                result = new Uri[clipData.getItemCount()];
                for (int i = 0; i < result.length; i++) {
                    result[i] = clipData.getItemAt(i).getUri();
                }
            } else if (data.getData() != null) {
                result = new Uri[]{data.getData()};
            }
        }
        filePathCallback.onReceiveValue(result);
        // The callback is cleared after its one answer, so a stray later result is ignored.
        filePathCallback = null;
    }

    /**
     * Answers the page's pending geolocation prompt with the user's choice.
     */
    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != GEOLOCATION_REQUEST_CODE || geolocationCallback == null) {
            return;
        }
        // An empty grantResults, as when the request is interrupted, counts as denied.
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        geolocationCallback.invoke(geolocationOrigin, granted, false);
        geolocationCallback = null;
        // Both fields are cleared, so a second result with the same code is ignored.
        geolocationOrigin = null;
    }
}
