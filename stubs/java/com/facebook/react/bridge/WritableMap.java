// Stand-in for React Native's WritableMap: an object that native code sends to JavaScript.
package com.facebook.react.bridge;

public interface WritableMap {
  void putString(String key, String value);

  void putInt(String key, int value);
}
