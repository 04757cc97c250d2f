// Stand-in for React Native's NativeModule (the host's runtime does not load on the JVM): a module
// that JavaScript reaches by its name, told by invalidate when its React instance is torn down (the
// stand-in host keeps its one instance, so it never calls it).
package com.facebook.react.bridge;

public interface NativeModule {
  String getName();

  default void invalidate() {
  }
}
