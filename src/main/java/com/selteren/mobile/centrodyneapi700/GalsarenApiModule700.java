/*
 * Bridges a meter service to React Native by driving the static ApiService and starting or
 * stopping BtMeterService on the JS side's connect, disconnect and query calls. Results come back
 * as local broadcasts, which three receivers turn into device events. The receivers are registered
 * only by connectApiService and dropped before each disconnect or teardown. Any ApiService call
 * here is preceded by initApiService, so ApiService holds an application context first.
 * isConnectedToMeter, isReceiverRegistered and registeredReceivers are shared by the connect,
 * disconnect and lifecycle paths.
 */
package com.selteren.mobile.centrodyneapi700;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import galsaren.s700.api.entity.MeterBroadcast;
import galsaren.s700.api.entity.Statistics;
import galsaren.s700.api.entity.Trip;
import galsaren.s700.api.service.ApiService;
import galsaren.s700.api.service.BtMeterService;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.HashSet;
import java.util.Set;

import javax.annotation.Nullable;

public class GalsarenApiModule700 extends ReactContextBaseJavaModule implements LifecycleEventListener {

  public static final String LOG_TAG = "ReactNativeCentrodyne700";
  /**
   * Set true at the end of connectApiService and false by disconnectApiService; onHostResume reads
   * it to decide whether to restart the service, and onHostDestroy leaves it unchanged.
   */
  private boolean isConnectedToMeter = false;
  /**
   * Guards the three receivers as one group, while registeredReceivers tracks them one by one;
   * unregisterReceivers resets both together.
   */
  private boolean isReceiverRegistered = false;
  private final Set<BroadcastReceiver> registeredReceivers = new HashSet<>();

  public GalsarenApiModule700(ReactApplicationContext reactContext) {
    super(reactContext);
    Log.d(LOG_TAG, "GalsarenApiModule700 init");
    getReactApplicationContext().addLifecycleEventListener(this);
    // The service is started at construction, but no receivers exist yet, so no events reach JS
    // until connectApiService registers them.
    startMeterService700();
  }

  // Define BroadcastReceiver to receive broadcasts from Android controller service.
  private final BroadcastReceiver mMessageReceiverReportState = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      onBroadcastChanged(intent);
    }
  };

  private final BroadcastReceiver mMessageReceiverReportStatistics = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      onReportStatistics(intent);
    }
  };

  private final BroadcastReceiver mReceiverConnection700 = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      Log.d(LOG_TAG, "GalsarenApiModule 700 mReceiverConnection700");
      // A missing extra yields -1, which matches no case; only 0 (disconnected) and 2 (connected)
      // produce events, and any other state such as 1 is dropped.
      int connectionState = intent.getIntExtra("CONNECTION_STATE", -1);
      switch (connectionState) {
        case 0:
          Log.d(LOG_TAG, "GalsarenApiModule 700 mReceiverConnection700 deviceDisconnected");
          sendEvent(getReactApplicationContext(), "apiModule.galsaren.deviceDisconnected", null);
          break;
        case 2:
          Log.d(LOG_TAG, "GalsarenApiModule 700 mReceiverConnection700 deviceConnected");
          WritableMap map = Arguments.createMap();
          // Name and address are the values connectApiService stored just before connecting;
          // disconnectApi sets them back to null.
          map.putString("ADDRESS", ApiService.getMeterAddress());
          map.putString("NAME", ApiService.getMeterName());
          sendEvent(getReactApplicationContext(), "apiModule.galsaren.deviceConnected", map);
          break;
      }
    }
  };

  @Override
  public String getName() {
    // The name JS uses to look this module up.
    return "CentrodyneApi700";
  }

  @Override
  public void onHostResume() {
    Log.d(LOG_TAG, "GalsarenApiModule 700 onHostResume");
    // Restarts only after a connect that was not followed by disconnectApiService;
    // startMeterService700 checks whether the service already runs, so repeated resumes start it
    // at most once.
    if (isConnectedToMeter) {
      Log.d(LOG_TAG, "GalsarenApiModule 700 onHostResume isConnectedToMeter");
      startMeterService700();
    }
  }

  @Override
  public void onHostPause() {
    Log.d(LOG_TAG, "GalsarenApiModule 700 onHostPause");
  }

  @Override
  public void onHostDestroy() {
    Log.d(LOG_TAG, "GalsarenApiModule 700 onHostDestroy");
    getReactApplicationContext().removeLifecycleEventListener(this);
    // Receivers go first, so nothing from the teardown below is relayed to JS.
    unregisterReceivers();
    // stopMeterService700 also runs initApiService and disconnectApi before stopping the service.
    stopMeterService700();
  }

  /**
   * Left empty; emitted events go out through sendEvent whether or not JS has called these.
   */
  @ReactMethod
  public void addListener(String eventName) {
    // Required for RN built in Event Emitter Calls.
  }

  @ReactMethod
  public void removeListeners(Integer count) {
    // Required for RN built in Event Emitter Calls.
  }

  @ReactMethod
  public void connectApiService(
      String meterAddress, 
      String meterName, 
      Promise promise
    ) {
    Log.d(LOG_TAG, "GalsarenApiModule 700 connectApiService start");
    // Dropping the receivers first keeps broadcasts from the previous session, including its
    // disconnect notice, away from JS while the link is reset.
    unregisterReceivers();
    // ApiService needs its context before disconnect is called on it.
    initApiService();
    disconnectApi();
    // Blocks the calling thread for one second between the disconnect and the restart; if
    // interrupted, it goes on straight away.
    try {
      Thread.sleep(1000); // A short delay
    } catch (InterruptedException e) {
      // Ignored
    }
    startMeterService700();
    // Registered before connect, so the connection broadcast that follows is caught.
    registerReceivers();
    // Stored before connect so the deviceConnected branch of mReceiverConnection700 can report
    // them.
    ApiService.setMeterName(meterName);
    ApiService.setMeterAddress(meterAddress);
    ApiService.connect(meterAddress);
    // The promise resolves as soon as connect is called; whether the meter actually connected is
    // reported later by the deviceConnected or deviceDisconnected event.
    isConnectedToMeter = true;
    promise.resolve(true);
  }

  @ReactMethod
  public void disconnectApiService(Promise promise) {
    Log.d(LOG_TAG, "GalsarenApiModule 700 disconnectToApiService start");
    unregisterReceivers();
    initApiService();
    disconnectApi();
    // stopMeterService700 repeats initApiService and disconnectApi before stopping the service.
    stopMeterService700();
    isConnectedToMeter = false;
    Log.d(LOG_TAG, "GalsarenApiModule 700 disconnectToApiService end");
    promise.resolve(true);
  }

  @ReactMethod
  public void isMeterConnected(Promise promise) {
    Log.d(LOG_TAG, "GalsarenApiModule 700 isMeterConnected start");
    initApiService();
    // Reads ApiService's own flag, which disconnectApi sets to false.
    boolean isConnected = ApiService.isMeterConnected();
    Log.d(LOG_TAG, "GalsarenApiModule 700 isMeterConnected = " + isConnected);
    promise.resolve(isConnected);
  }

  @ReactMethod
  public void getTripData() {
    Log.d(LOG_TAG, "GalsarenApiModule 700 getTripData");
    initApiService();
    // Nothing is returned to JS here; trip figures reach JS only through the reportTripData event
    // sent by onBroadcastChanged.
    ApiService.getTripInfo();    
    Log.d(LOG_TAG, "GalsarenApiModule 700 getTripData end");
  }

  @ReactMethod
  public void getStatistics() {
    Log.d(LOG_TAG, "GalsarenApiModule 700 getStatistics");
    initApiService();
    // As with getTripData, the totals reach JS only through the reportStatistics event built in
    // onReportStatistics.
    ApiService.getTotalStats();    
    Log.d(LOG_TAG, "GalsarenApiModule 700 getStatistics end");
  }

  /**
   * Gives ApiService the application context only when it has none, so repeated calls do nothing;
   * if the React context is null, ApiService is left as it is.
   */
  private void initApiService() {
    Log.d(LOG_TAG, "GalsarenApiModule 700 initApiService getContext " + ApiService.getContext());
    ReactApplicationContext context = getReactApplicationContext();
    if (context != null) {
        Log.d(LOG_TAG, "GalsarenApiModule 700 initApiService context.getApplicationContext() " + context.getApplicationContext());
        // Checks whether ApiService still needs its context
        if (ApiService.getContext() == null) {
            Log.d(LOG_TAG, "GalsarenApiModule 700 initApiService call ApiService.init");
            ApiService.init(context.getApplicationContext());
        }
    }
  }

  // Helper functions

  private void registerReceivers() {
    Log.d(LOG_TAG, "GalsarenApiModule 700 registerReceivers");
    // A second connect while already registered skips all three registrations.
    if (!isReceiverRegistered) {
      Log.d(LOG_TAG, "GalsarenApiModule 700 isReceiverRegistered false");
      registerLocalReceiver(
                mMessageReceiverReportState,
                new IntentFilter("galsaren.MeterBroadcast.s700")
            );
      registerLocalReceiver(
            mMessageReceiverReportStatistics,
            new IntentFilter("galsaren.ReportStatistics.s700")
        );
      registerLocalReceiver(
          mReceiverConnection700,
          new IntentFilter("galsaren.connectionChanged.s700")
      );
      isReceiverRegistered = true;
    }
  }

  /**
   * The set stops one receiver from being registered twice; if registration throws
   * IllegalArgumentException, the error is logged and the receiver is not added to the set.
   */
  private void registerLocalReceiver(BroadcastReceiver receiver, IntentFilter filter) {
    try {
      if (registeredReceivers.contains(receiver)) {
            Log.d(LOG_TAG, "GalsarenApiModule 700 Receiver already registered, skipping: " + 
                             receiver.getClass().getSimpleName());
            return;
        }
      LocalBroadcastManager.getInstance(getReactApplicationContext())
                      .registerReceiver(receiver, filter);
      registeredReceivers.add(receiver);
    } catch (IllegalArgumentException e) {
      Log.e(LOG_TAG, "GalsarenApiModule 700 Failed to register receiver: " + e.getMessage(), e);
      e.printStackTrace();
    }
  }

  private void unregisterReceivers() {
    Log.d(LOG_TAG, "GalsarenApiModule 700 unregisterReceivers");
    // Does nothing unless registerReceivers ran since the last unregister; the set is cleared
    // afterwards so the next registerReceivers can add each receiver again.
    if (isReceiverRegistered) {
      Log.d(LOG_TAG, "GalsarenApiModule 700 isReceiverRegistered true");
      unregisterLocalReceiver(mMessageReceiverReportState);
      unregisterLocalReceiver(mMessageReceiverReportStatistics);
      unregisterLocalReceiver(mReceiverConnection700);
      isReceiverRegistered = false;
      registeredReceivers.clear();
    }
  }
  
  private void unregisterLocalReceiver(BroadcastReceiver receiver) {
    try {
      // An IllegalArgumentException here is logged and the other receivers are still unregistered.
      LocalBroadcastManager.getInstance(getReactApplicationContext())
                          .unregisterReceiver(receiver);
    } catch (IllegalArgumentException e) {
      Log.e(LOG_TAG, "GalsarenApiModule 700 Failed to unregister receiver: " + e.getMessage(), e);
      e.printStackTrace();
    }
  }

  /**
   * Get data from BLE Meter.
   * If STATE is 1 and FARE is 4.55, 5.15 or 5.75, send reportState Callback.
   * If STATE is 0 and FARE is more than 4.55, send reportState and reportTripData Callbacks.
   *
   * @param intent Data from BLE Meter
   */
    //CALLBACK for trip changes
  protected void onBroadcastChanged(Intent intent) {
    // The broadcast is expected to carry a MeterBroadcast parcelable under the key DATA.
    final MeterBroadcast meterBroadcast = intent.getExtras().getParcelable("DATA");
    Log.d(LOG_TAG, "GalsarenApiModule 700 broadcastReceiver toString = " + meterBroadcast.toString());
    Trip meterTrip = meterBroadcast.getTrip();
    // The fare is an int, with 455 matching the 4.55 named in the Javadoc.
    int tripCharge = meterTrip.getFare();
    int currentState = meterBroadcast.getState();
    // States other than 0 and 1 send nothing. For example, state 1 with fare 515 sends reportState
    // with STATE_CHANGE 1, while state 1 with fare 600 sends nothing.
    if (currentState == 1) {
      if (tripCharge == 455 || tripCharge == 515 || tripCharge == 575 ) {
        WritableMap stateMap = Arguments.createMap();
        stateMap.putInt("STATE_CHANGE", currentState);
        sendEvent(getReactApplicationContext(), "apiModule.galsaren.reportState", stateMap);
      }
    } 
    else if (currentState == 0) {
      // The comparison is strict, so state 0 with fare 455 sends nothing. For example, fare 1200
      // with extras 300 sends reportState with STATE_CHANGE 0, then reportTripData with NET_TOTAL
      // "1500", EXTRAS "300" and TOTAL_FARE "1200".
      if (tripCharge > 455) {
        WritableMap stateMap = Arguments.createMap();
        stateMap.putInt("STATE_CHANGE", currentState);
        sendEvent(getReactApplicationContext(), "apiModule.galsaren.reportState", stateMap);
        int tripExtras = meterTrip.getExtras();
        WritableMap tripMap = Arguments.createMap();
        // The sum is taken in int before it becomes a string, so JS gets whole-unit figures as
        // text.
        tripMap.putString("NET_TOTAL", String.valueOf(tripCharge + tripExtras));
        tripMap.putString("EXTRAS", String.valueOf(tripExtras));
        tripMap.putString("TOTAL_FARE", String.valueOf(tripCharge));
        sendEvent(getReactApplicationContext(), "apiModule.galsaren.reportTripData", tripMap);
      }
    }
  }

//CALLBACK for Statistics
  protected void onReportStatistics(Intent intent) {
    // Expects a Statistics parcelable under DATA; every total except TOTAL_TRIPS is sent to JS as
    // a string.
    final Statistics statistics = intent.getExtras().getParcelable("DATA");
    Log.d(LOG_TAG, "GalsarenApiModule 700 Statistics toString = " + statistics.toString());
    WritableMap map = Arguments.createMap();
    map.putString("DISTANCE_UNIT", String.valueOf(statistics.getDistanceUnit()));
    map.putString("TOTAL_TAX", String.valueOf(statistics.getTotalTax()));
    map.putString("TOTAL_FARE", String.valueOf(statistics.getTotalFare()));
    map.putString("TOTAL_EXTRAS", String.valueOf(statistics.getTotalExtras()));
    map.putString("TOTAL_DISTANCE", String.valueOf(statistics.getTotalDistance()));
    map.putString("TOTAL_PAID_DISTANCE", String.valueOf(statistics.getTotalPaidDistance()));
    map.putInt("TOTAL_TRIPS", statistics.getTotalTrips());
    sendEvent(getReactApplicationContext(), "apiModule.galsaren.reportStatistics", map);
  }

  /**
   * Besides calling disconnect, it clears the stored name and address and sets the connection
   * state to 0 and the connected flag to false.
   */
  private void disconnectApi() {
    Log.d(LOG_TAG, "GalsarenApiModule 700 disconnectApi ApiService.getConnectionState() = " + ApiService.getConnectionState());
    ApiService.disconnect();
    ApiService.setMeterName(null);
    ApiService.setMeterAddress(null);
    ApiService.setConnectionState(0);
    ApiService.setMeterConnected(false);
  }

  private void startMeterService700() {
    Log.d(LOG_TAG, "startMeterService700");
    // Uses the application context, so the service is not tied to the current activity.
    Context context = getReactApplicationContext().getApplicationContext();
    if (!isServiceRunning(context, BtMeterService.class)) {
      Log.d(LOG_TAG, "700 startService");
      context.startService(new Intent(context, BtMeterService.class));
    }
  }

  private void stopMeterService700() {
    Log.d(LOG_TAG, "stopMeterService700");
    initApiService();
    // Disconnects before stopping the service; disconnectApiService therefore runs disconnectApi
    // twice.
    disconnectApi();
    Context context = getReactApplicationContext().getApplicationContext();
    if (isServiceRunning(context, BtMeterService.class)) {
      Log.d(LOG_TAG, "700 stopService");
      // The stopService result is only logged.
      boolean result = context.stopService(new Intent(context, BtMeterService.class));
      Log.d(LOG_TAG, "stopMeterService700 result " + result);
    }
  }

  private void sendEvent(ReactContext reactContext, String eventName, @Nullable WritableMap params) {
    Log.d(LOG_TAG, "GalsarenApiModule 700 sendEvent");
    // params may be null, as with deviceDisconnected; emit passes it through as the event payload.
    reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, params);
  }

  /**
   * Helper function to check if service still running.
   *
   * @param context Application context.
   * @param serviceClass Controller Service Class.
   *
   * @return Boolean
   */
  private boolean isServiceRunning(Context context, Class<?> serviceClass) {
    ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
      if (serviceClass.getName().equals(service.service.getClassName())) {
        return true;
      }
    }
    return false;
  }

}
