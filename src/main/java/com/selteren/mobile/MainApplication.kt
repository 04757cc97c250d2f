/*
 * Configures the application-wide React Native host and process start-up. The host combines
 * autolinked packages with manually added native modules and loads the JS entry "index" with
 * developer support off and the New Architecture and Hermes on; reactHost is built from it.
 * onCreate starts the Twilio voice proxy, loads native libraries and then the New Architecture
 * entry point. Finally it installs a handler that logs any uncaught exception and exits the
 * process.
 */
package com.selteren.mobile

import android.app.Application
import android.util.Log
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactHost
import com.facebook.react.defaults.DefaultReactNativeHost
import com.facebook.react.soloader.OpenSourceMergedSoMapping
import com.facebook.soloader.SoLoader
import com.selteren.mobile.applauncher.AppLauncherPackage
import com.selteren.mobile.cabxpermissions.CabxPermissionsPackage
import com.selteren.mobile.centrodyneapi600.GalsarenApiPackage600
import com.selteren.mobile.centrodyneapi700.GalsarenApiPackage700
import com.selteren.mobile.centrodynebluetooth.GalsarenBluetoothPackage
import com.selteren.mobile.fraxion.FraxionSevPackage
import com.selteren.mobile.squareapi.SquareApiPackage
import com.twiliovoicereactnative.VoiceApplicationProxy

class MainApplication : Application(), ReactApplication {

  /**
   * Receives the application's onCreate and onTerminate calls so the voice library can hook into
   * them.
   */
  private val voiceApplicationProxy = VoiceApplicationProxy(this)

  override val reactNativeHost: ReactNativeHost =
      object : DefaultReactNativeHost(this) {
        override fun getPackages(): List<ReactPackage> {
          // Copied to a mutable list because the autolinked list is extended below.
          val packages = PackageList(this).packages.toMutableList()
          // Packages that are not autolinked are added manually
          packages.add(GalsarenBluetoothPackage())
          packages.add(GalsarenApiPackage600())
          packages.add(GalsarenApiPackage700())
          packages.add(AppLauncherPackage())
          packages.add(FraxionSevPackage())
          packages.add(SquareApiPackage())
          packages.add(CabxPermissionsPackage())
          return packages
        }

        override fun getJSMainModuleName(): String = "index"

        override fun getUseDeveloperSupport(): Boolean = false

        override val isNewArchEnabled: Boolean = true
        override val isHermesEnabled: Boolean = true
      }

  override val reactHost: ReactHost
    get() = DefaultReactHost.getDefaultReactHost(applicationContext, reactNativeHost)


  override fun onCreate() {
    super.onCreate()
    voiceApplicationProxy.onCreate()
    // SoLoader must be initialised before load(), which loads native code.
    SoLoader.init(this, OpenSourceMergedSoMapping)
    DefaultNewArchitectureEntryPoint.load()

    // Install a global uncaught exception handler
    Thread.setDefaultUncaughtExceptionHandler { _, throwable ->
      Log.e("GlobalException", "Uncaught exception", throwable)
      // Short delay before exiting
      try {
        // The one-second pause gives the logged error time to be written before exit; an interrupt
        // only shortens the wait.
        Thread.sleep(1000)
      } catch (e: InterruptedException) {
        // ignore
      }
      // Kill the process after the exception
      System.exit(1)
    }
  }

  override fun onTerminate() {
    super.onTerminate()
    voiceApplicationProxy.onTerminate()
  }
}
