// Stand-in for React Native's com.facebook.react.bridge.NativeModule: a module the bridge exposes to JS.
package com.facebook.react.bridge;

public interface NativeModule {
  String getName();
}
