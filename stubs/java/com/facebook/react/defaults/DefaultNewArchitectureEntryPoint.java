// Stand-in for React Native's DefaultNewArchitectureEntryPoint: load() switches the new
// architecture on; no native library is loaded on the JVM.
package com.facebook.react.defaults;

public final class DefaultNewArchitectureEntryPoint {
  public static boolean fabricEnabled = false;

  private DefaultNewArchitectureEntryPoint() {
  }

  public static void load() {
    fabricEnabled = true;
  }
}
