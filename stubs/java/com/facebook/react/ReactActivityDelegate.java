// Stand-in for React Native's ReactActivityDelegate: on create it takes the React instance from the
// application's host and runs the main component in the JavaScript stand-in; it passes the
// activity's lifecycle and results to the React context.
package com.facebook.react;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.react.bridge.ReactContext;

public class ReactActivityDelegate {
  private final Activity activity;
  private final String mainComponentName;
  private ReactContext reactContext;

  public ReactActivityDelegate(Activity activity, String mainComponentName) {
    this.activity = activity;
    this.mainComponentName = mainComponentName;
  }

  protected void onCreate(Bundle savedInstanceState) {
    ReactNativeHost host = ((ReactApplication) activity.getApplication()).getReactNativeHost();
    reactContext = host.getReactApplicationContext();
    reactContext.getJavaScript().runApplication(mainComponentName);
  }

  protected void onResume() {
    reactContext.onHostResume(activity);
  }

  protected void onPause() {
    reactContext.onHostPause();
  }

  protected void onDestroy() {
    reactContext.onHostDestroy();
  }

  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    reactContext.onActivityResult(activity, requestCode, resultCode, data);
  }
}
