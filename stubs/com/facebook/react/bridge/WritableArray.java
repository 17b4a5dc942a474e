// Stand-in for React Native's com.facebook.react.bridge.WritableArray: an array handed to JS.
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.List;

public class WritableArray {
  private final List<Object> values = new ArrayList<>();

  public void pushString(String value) {
    values.add(value);
  }

  public List<Object> toArrayList() {
    return values;
  }

  @Override
  public String toString() {
    return values.toString();
  }
}
