/*
 * Gives React Native a list holding just one new GalsarenApiModule700, created with the passed
 * application context each time createNativeModules runs.
 */
package com.selteren.mobile.centrodyneapi700;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.Collections;
import java.util.List;

public class GalsarenApiPackage700 implements ReactPackage {
  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
    return Collections.singletonList(new GalsarenApiModule700(reactContext));
  }
}
