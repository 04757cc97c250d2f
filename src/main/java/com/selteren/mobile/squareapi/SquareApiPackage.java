/*
 * Gives React Native a list holding just one new SquareApiModule, created with the passed
 * application context on each createNativeModules call.
 */
package com.selteren.mobile.squareapi;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.Collections;
import java.util.List;

public class SquareApiPackage implements ReactPackage {
  @Override
  public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
    return Collections.singletonList(new SquareApiModule(reactContext));
  }
}
