// Stand-in for React Native's com.facebook.react.bridge.ReactApplicationContext: the application
// context the bridge hands to modules. JS modules come from a JS runtime in React Native; here
// getJSModule gives the device event emitter, whose events go to the listener the host sets.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.function.BiConsumer;

public class ReactApplicationContext extends ContextWrapper {
  private Activity currentActivity;
  private BiConsumer<String, Object> eventListener = (name, data) -> { };

  public ReactApplicationContext(Context base) {
    super(base.getApplicationContext());
  }

  public Activity getCurrentActivity() {
    return currentActivity;
  }

  public void setCurrentActivity(Activity activity) {
    currentActivity = activity;
  }

  public void setEventListener(BiConsumer<String, Object> listener) {
    eventListener = listener;
  }

  @SuppressWarnings("unchecked")
  public <T extends JavaScriptModule> T getJSModule(Class<T> moduleInterface) {
    if (moduleInterface != DeviceEventManagerModule.RCTDeviceEventEmitter.class) {
      throw new IllegalArgumentException("no JS module " + moduleInterface.getName());
    }
    DeviceEventManagerModule.RCTDeviceEventEmitter emitter = (name, data) -> eventListener.accept(name, data);
    return (T) emitter;
  }
}
