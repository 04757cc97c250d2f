// Stand-in for React Native's Arguments: creates the maps that native code sends to JavaScript.
package com.facebook.react.bridge;

public final class Arguments {
  private Arguments() {
  }

  public static WritableMap createMap() {
    return new JsonMap();
  }
}
