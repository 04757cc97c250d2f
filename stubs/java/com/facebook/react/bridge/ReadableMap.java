// Stand-in for React Native's ReadableMap: a JavaScript object handed to a @ReactMethod.
package com.facebook.react.bridge;

public interface ReadableMap {
  boolean hasKey(String name);

  String getString(String name);

  int getInt(String name);

  double getDouble(String name);

  ReadableArray getArray(String name);
}
