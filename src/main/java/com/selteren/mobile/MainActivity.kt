/*
 * Hosts the React Native component "CabX" in an Android activity, logs its lifecycle and swallows
 * exceptions thrown by the superclass. onCreate initialises time-zone data first. exitApp finishes
 * the activity and ends the process. Permission results are routed by request code to the shared
 * CabxPermissionsModule, which requests the next permission.
 */
package com.selteren.mobile

import android.os.Bundle
import android.os.Process
import android.util.Log
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate
import com.jakewharton.threetenabp.AndroidThreeTen
import com.selteren.mobile.cabxpermissions.CabxPermissionsModule

class MainActivity : ReactActivity() {

  private val LOG_TAG = "Selteren MAIN_ACTIVITY"
  /**
   * These are the request codes compared in onRequestPermissionsResult; a result carrying any
   * other code ends the chain.
   */
  private val PERMISSION_REQ_CODE = 123
  private val PERMISSION_BACKGROUND_LOCATION_CODE = 101
  private val PERMISSION_BLUETOOTH_CODE = 102


  override fun onCreate(savedInstanceState: Bundle?) {
    // Passes null instead of savedInstanceState, so the superclass starts fresh and restores no
    // state from an earlier instance.
    super.onCreate(null)
    AndroidThreeTen.init(this)
    Log.d(LOG_TAG, "onCreate")
  }

  override fun onPause() {
    // Exceptions from super.onPause are printed and logged, not rethrown; the other lifecycle
    // overrides do the same.
    try {
      Log.d(LOG_TAG, "onPause")
      super.onPause()
    } catch (e: Exception) {
      e.printStackTrace()
      Log.d(LOG_TAG, "onPause exception: $e")
    }
  }

  override fun onResume() {
    try {
      Log.d(LOG_TAG, "onResume")
      super.onResume()
    } catch (e: Exception) {
      e.printStackTrace()
      Log.d(LOG_TAG, "onResume exception: $e")
    }
  }

  override fun onStop() {
    try {
      Log.d(LOG_TAG, "onStop")
      super.onStop()
    } catch (e: Exception) {
      e.printStackTrace()
      Log.d(LOG_TAG, "onStop exception: $e")
    }
  }

  override fun onDestroy() {
    try {
      Log.d(LOG_TAG, "onDestroy")
      super.onDestroy()
    } catch (e: Exception) {
      e.printStackTrace()
      Log.d(LOG_TAG, "onDestroy exception: $e")
    }
  }

  fun exitApp() {
    Log.d(LOG_TAG, "exitApp")
    // finish() only schedules the activity to close; killProcess then ends the whole process at
    // once.
    finish()
    Process.killProcess(Process.myPid())
  }

  // Chains the permission requests: background location, then bluetooth, then battery optimization
  override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    // If the module has no instance yet, the result is dropped and no further permission is
    // requested.
    val permissionsModule = CabxPermissionsModule.getInstance() ?: return
    // grantResults are not read, so for example a result for code 101 moves on to bluetooth
    // whether or not background location was granted.
    if (requestCode == PERMISSION_REQ_CODE) {
      permissionsModule.requestBackgroundLocation(this)
    } else if (requestCode == PERMISSION_BACKGROUND_LOCATION_CODE) {
      permissionsModule.requestBluetoothPermissions(this)
    } else if (requestCode == PERMISSION_BLUETOOTH_CODE) {
      permissionsModule.requestBatteryOptimizationIgnore(this)
    }
  }

  @ReactMethod
  fun addListener(eventName: String) {}

  @ReactMethod
  fun removeListeners(count: Int) {}


  /**
   * Returns the name of the main component registered from JavaScript. This is used to schedule
   * rendering of the component.
   */
  override fun getMainComponentName(): String = "CabX"

  /**
   * Returns the instance of the [ReactActivityDelegate]. We use [DefaultReactActivityDelegate]
   * which allows you to enable New Architecture with a single boolean flag fabricEnabled
   */
  override fun createReactActivityDelegate(): ReactActivityDelegate =
      DefaultReactActivityDelegate(this, mainComponentName, DefaultNewArchitectureEntryPoint.fabricEnabled)
}
