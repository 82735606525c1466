/*
 * A bare native module: the constructor hands the React context to the base class and getName
 * gives the lookup name, with no methods callable from JavaScript.
 */
package com.dorvitra.modules.webview;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

/**
 * React Native module exposed to JavaScript as "WebView".
 */
public class WebViewModule extends ReactContextBaseJavaModule {

    public WebViewModule(ReactApplicationContext context) {
        super(context);
    }

    @Override
    public String getName() {
        return "WebView";
    }
}
