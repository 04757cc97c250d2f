// Stand-in for React Native's ReactNativeHost (the host's runtime does not load on the JVM): it
// starts the app's one React instance, a ReactApplicationContext with the native modules of every
// package that the app lists, in place of the JavaScript bundle named by getJSMainModuleName.
package com.facebook.react;

import android.app.Application;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.List;

public abstract class ReactNativeHost {
  private final Application application;
  private ReactApplicationContext reactContext;

  protected ReactNativeHost(Application application) {
    this.application = application;
  }

  protected abstract List<ReactPackage> getPackages();

  protected abstract String getJSMainModuleName();

  public abstract boolean getUseDeveloperSupport();

  public ReactApplicationContext getReactApplicationContext() {
    if (reactContext == null) {
      reactContext = new ReactApplicationContext(application);
      for (ReactPackage reactPackage : getPackages()) {
        for (NativeModule module : reactPackage.createNativeModules(reactContext)) {
          reactContext.getJavaScript().registerModule(module);
        }
      }
    }
    return reactContext;
  }
}
