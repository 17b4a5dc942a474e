// Stand-in for React Native's com.facebook.react.modules.core.DeviceEventManagerModule: its
// RCTDeviceEventEmitter sends named events to JS's DeviceEventEmitter.
package com.facebook.react.modules.core;

import com.facebook.react.bridge.JavaScriptModule;

public final class DeviceEventManagerModule {
  private DeviceEventManagerModule() {
  }

  public interface RCTDeviceEventEmitter extends JavaScriptModule {
    void emit(String eventName, Object data);
  }
}
