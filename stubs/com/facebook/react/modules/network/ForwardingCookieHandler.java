/*
 * Stand-in for React Native, which this plug-in is loaded by: the served react-android needs its
 * native libraries, which a JVM cannot load, so only the members that this project calls are here.
 */
package com.facebook.react.modules.network;

import android.webkit.CookieManager;
import android.webkit.ValueCallback;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactContext;

import java.net.CookieHandler;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** A CookieHandler that keeps its cookies in the web view's CookieManager. */
public class ForwardingCookieHandler extends CookieHandler {

    public ForwardingCookieHandler(ReactContext context) {
    }

    /** Stores each Set-cookie header value for the uri. */
    @Override
    public void put(URI uri, Map<String, List<String>> headers) {
        String url = uri.toString();
        for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
            String key = entry.getKey();
            if ("Set-cookie".equalsIgnoreCase(key)) {
                for (String cookie : entry.getValue()) {
                    CookieManager.getInstance().setCookie(url, cookie);
                }
            }
        }
    }

    /** Returns the "Cookie" request header for the uri, or no header when nothing matches. */
    @Override
    public Map<String, List<String>> get(URI uri, Map<String, List<String>> headers) {
        String cookies = CookieManager.getInstance().getCookie(uri.toString());
        if (cookies == null || cookies.isEmpty()) {
            return Collections.emptyMap();
        }
        return Collections.singletonMap("Cookie", Collections.singletonList(cookies));
    }

    /** Removes every cookie and calls back with whether any was removed. */
    public void clearCookies(final Callback callback) {
        CookieManager.getInstance().removeAllCookies(new ValueCallback<Boolean>() {
            @Override
            public void onReceiveValue(Boolean removed) {
                callback.invoke(removed);
            }
        });
    }
}
