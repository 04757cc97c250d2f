package com.selteren.mobile.cabxpermissions;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.util.Log;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

/**
 * Asks for the app's permissions one request at a time: JS starts the chain with location (123),
 * and MainActivity moves it on from each result to background location (101), Bluetooth (102) and
 * the battery optimisation request.
 */
public class CabxPermissionsModule extends ReactContextBaseJavaModule {
  public static final String LOG_TAG = "CabxPermissionsModule";

  private static CabxPermissionsModule instance;

  public CabxPermissionsModule(ReactApplicationContext reactContext) {
    super(reactContext);
    instance = this;
  }

  /**
   * Null until the module has been created.
   */
  public static CabxPermissionsModule getInstance() {
    return instance;
  }

  @Override
  public String getName() {
    return "CabxPermissions";
  }

  @ReactMethod
  public void requestPermissions() {
    Activity activity = getCurrentActivity();
    if (activity == null) {
      Log.d(LOG_TAG, "requestPermissions without an activity");
      return;
    }
    activity.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION}, 123);
  }

  public void requestBackgroundLocation(Activity activity) {
    activity.requestPermissions(new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION}, 101);
  }

  public void requestBluetoothPermissions(Activity activity) {
    activity.requestPermissions(new String[]{Manifest.permission.BLUETOOTH_SCAN,
        Manifest.permission.BLUETOOTH_CONNECT}, 102);
  }

  public void requestBatteryOptimizationIgnore(Activity activity) {
    Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
        Uri.parse("package:" + activity.getPackageName()));
    activity.startActivity(intent);
  }
}
