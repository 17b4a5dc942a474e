/*
 * Supplies React Native with the app's native modules, here a single BirdgeModule.
 */
package com.brararen.zaincash;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's React package: hands BirdgeModule to the bridge.
 */
public class BirdgePackage implements ReactPackage {
  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
    List<NativeModule> modules = new ArrayList<>();
    // Each call builds a new module bound to the context the bridge passes in; nothing is cached
    // between calls.
    modules.add(new BirdgeModule(reactContext));
    return modules;
  }
}
