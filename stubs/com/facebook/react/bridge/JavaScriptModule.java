// Stand-in for React Native's com.facebook.react.bridge.JavaScriptModule: a JS-side module that native
// code calls through ReactContext.getJSModule.
package com.facebook.react.bridge;

public interface JavaScriptModule {
}
