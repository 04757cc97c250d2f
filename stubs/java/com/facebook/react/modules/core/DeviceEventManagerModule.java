// Stand-in for React Native's DeviceEventManagerModule: only the emitter through which native
// code sends events to JavaScript.
package com.facebook.react.modules.core;

import javax.annotation.Nullable;

public final class DeviceEventManagerModule {
  private DeviceEventManagerModule() {
  }

  public interface RCTDeviceEventEmitter {
    void emit(String eventName, @Nullable Object data);
  }
}
