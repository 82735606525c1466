/*
 * A bare native module: the constructor hands the React context to the base class and getName
 * gives the lookup name, with no methods callable from JavaScript.
 */
package com.dorvitra;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

/**
 * React Native module exposed to JavaScript as "ToolboxDevice".
 */
public class ToolboxDeviceModule extends ReactContextBaseJavaModule {

    public ToolboxDeviceModule(ReactApplicationContext context) {
        super(context);
    }

    @Override
    public String getName() {
        return "ToolboxDevice";
    }
}
