// Stand-in for React Native's Promise: the answer a @ReactMethod gives back to JavaScript.
package com.facebook.react.bridge;

public interface Promise {
  void resolve(Object value);

  void reject(Throwable throwable);
}
