/*
 * Gives React Native a list holding just one new FraxionSevModule, created with the passed
 * application context on each createNativeModules call.
 */
package com.selteren.mobile.fraxion;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.Collections;
import java.util.List;

public class FraxionSevPackage implements ReactPackage {
  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
    return Collections.singletonList(new FraxionSevModule(reactContext));
  }
}
