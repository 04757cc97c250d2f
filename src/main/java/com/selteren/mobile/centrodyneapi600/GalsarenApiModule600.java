/*
 * Bridges a Bluetooth taxi-meter API to React Native JavaScript. JS calls connect, disconnect and
 * query methods, which drive the static ApiService and start or stop BtMeterService. The meter's
 * answers come back as local broadcasts. Four receivers turn them into WritableMaps and emit them
 * as device events, so query methods return nothing themselves. The flags isConnectedToMeter and
 * isReceiverRegistered and the registeredReceivers set are shared across lifecycle callbacks and
 * JS calls. The order of receiver removal, ApiService init, disconnect, service start and
 * re-registration matters.
 */
package com.selteren.mobile.centrodyneapi600;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import galsaren.s600.api.consts.ConnectionState;
import galsaren.s600.api.entity.MeterState;
import galsaren.s600.api.entity.Statistics;
import galsaren.s600.api.entity.TripData;
import galsaren.s600.api.service.ApiService;
import galsaren.s600.api.service.BtMeterService;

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

/**
 * The module is its own lifecycle listener, so the host's resume and destroy events can restart or
 * tear down the meter service without JS involvement.
 */
public class GalsarenApiModule600 extends ReactContextBaseJavaModule implements LifecycleEventListener {

  /**
   * Becomes true only after connectApiService has asked ApiService to connect, and false after any
   * disconnect or service stop; onHostResume reads it to decide whether to restart the service.
   */
  private boolean isConnectedToMeter = false;
  /**
   * Guards register and unregister as a pair, so receivers are added once per connect and removed
   * once per disconnect.
   */
  private boolean isReceiverRegistered = false;

  public static final String LOG_TAG = "ReactNativeCentrodyne600";

  /**
   * Holds the receivers actually handed to LocalBroadcastManager, letting registerReceiver skip a
   * receiver it already added; it is emptied together with the flag above.
   */
  private final Set<BroadcastReceiver> registeredReceivers = new HashSet<>();
    
  public GalsarenApiModule600(ReactApplicationContext reactContext) {
    super(reactContext);
    Log.d(LOG_TAG,"GalsarenApiModule600 init");
    reactContext.addLifecycleEventListener(this);
    // The service is started as soon as the module is created, before JS has asked for any
    // connection.
    startMeterService600();
  }

  @Override
  public String getName() {
    // JS reaches this module under this name, not the class name.
    return "CentrodyneApi600";
  }

  @Override
  public void onHostResume () {
    Log.d(LOG_TAG,"GalsarenApiModule 600 onHostResume");
    // Without a requested connection a resume does nothing; startMeterService600 itself skips
    // starting when the service is already running.
    if(isConnectedToMeter){
      Log.d(LOG_TAG,"GalsarenApiModule 600 onHostResume isConnectedToMeter");
      startMeterService600();
    }
  }

  @Override
  public void onHostPause () {
    Log.d(LOG_TAG,"GalsarenApiModule 600 onHostPause");
  }

  @Override
  public void onHostDestroy() {
    Log.d(LOG_TAG,"GalsarenApiModule 600 onHostDestroy");
    // After this the module gets no more lifecycle callbacks, so the teardown below runs once per
    // destroy.
    getReactApplicationContext().removeLifecycleEventListener(this);
    // Receivers go first, so nothing from the teardown below is relayed to JS.
    unregisterReceivers();
    stopMeterService600();
  }

  /**
   * React Native's NativeEventEmitter calls addListener and removeListeners on the native module;
   * events are emitted through sendEvent whether or not JS has listeners.
   */
  @ReactMethod
  public void addListener(String eventName) {
    // Intentionally empty.
  }

  @ReactMethod
  public void removeListeners(Integer count) {
    // Intentionally empty.
  }

  /**
   * The promise resolves true as soon as the connect request is issued, not when the link is up;
   * success arrives later as a deviceConnected event. The one-second sleep blocks the calling
   * thread, and an interrupt only cuts it short.
   */
  @ReactMethod
  public void connectApiService(String address, String name, Promise promise){
    Log.d(LOG_TAG,"GalsarenApiModule 600 connectApiService start");
    Log.d(LOG_TAG,"GalsarenApiModule 600 ApiService.getConnectionState() = " + ApiService.getConnectionState());
    // Dropping receivers first keeps the old connection's teardown from reaching JS as a
    // deviceDisconnected event.
    unregisterReceivers();
    // ApiService needs its context before disconnect is called on it.
    initApiService();
    disconnectApi();
    try { Thread.sleep(1000); }catch (InterruptedException ignore) {}
    startMeterService600();
    // Receivers are registered before connect so the CONNECTED broadcast that follows is not
    // missed.
    registerReceivers();
    // Name and address are stored before connecting because the CONNECTED handler reads them back
    // from ApiService to fill the deviceConnected event.
    ApiService.setMeterName(name);
    ApiService.setMeterAddress(address);
    ApiService.connect(address);
    isConnectedToMeter = true;
    promise.resolve(true);
  }

  @ReactMethod
  public void disconnectApiService(Promise promise){
    Log.d(LOG_TAG,"GalsarenApiModule 600 disconnectToApiService start");
    unregisterReceivers();
    initApiService();
    disconnectApi();
    // stopMeterService600 also resets ApiService and clears isConnectedToMeter before stopping the
    // service.
    stopMeterService600();
    isConnectedToMeter = false;
    Log.d(LOG_TAG,"GalsarenApiModule 600 disconnectToApiService end");
    promise.resolve(true);
  }

  @ReactMethod
  public void isMeterConnected(Promise promise){
    Log.d(LOG_TAG,"GalsarenApiModule 600 isMeterConnected start");
    initApiService();
    // This asks ApiService for the link state rather than reading isConnectedToMeter, so it can be
    // false just after connectApiService resolved, while the link is still being set up.
    boolean isConnected = ApiService.isMeterConnected();
    Log.d(LOG_TAG,"GalsarenApiModule 600 isMeterConnected = " + isConnected);
    promise.resolve(isConnected);
  }

  @ReactMethod
  public void getTripData(){
    // There is no return value. The data arrives in JS as an apiModule.galsaren.reportTripData
    // event.
    Log.d(LOG_TAG,"GalsarenApiModule 600 getTripData");
    initApiService();
    ApiService.getTripData();
    Log.d(LOG_TAG,"GalsarenApiModule 600 getTripData end");
  }

  @ReactMethod
  public void getStatistics(){
    Log.d(LOG_TAG,"GalsarenApiModule 600 getStatistics 600");
    initApiService();
    ApiService.getStatistics();
    Log.d(LOG_TAG,"GalsarenApiModule 600 getStatistics end");
  }

  @ReactMethod
  public void enableMeter(){
    Log.d(LOG_TAG,"GalsarenApiModule 600 enableMeter");
    initApiService();
    ApiService.enableMeter();
    Log.d(LOG_TAG,"GalsarenApiModule 600 enableMeter end");
  }

  @ReactMethod
  public void disableMeter(){
    Log.d(LOG_TAG,"GalsarenApiModule 600 disableMeter");
    initApiService();
    ApiService.disableMeter();
    Log.d(LOG_TAG,"GalsarenApiModule 600 disableMeter end");
  }

  /**
   * params may be null, as for deviceDisconnected, which carries no payload.
   */
  private void sendEvent(ReactContext reactContext, String eventName, @Nullable WritableMap params) {
    reactContext
      .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
      .emit(eventName, params);
  }

  /**
   * ApiService is initialised once only, while it has no context, and always with the application
   * context so it does not hold an activity; a null React context leaves it untouched.
   */
  private void initApiService() {
    Log.d(LOG_TAG,"GalsarenApiModule 600 initApiService getContext " + ApiService.getContext());
    ReactApplicationContext context = getReactApplicationContext();
    if(null!=context){
      Log.d(LOG_TAG,"GalsarenApiModule 600 initApiService context.getApplicationContext() " + context.getApplicationContext());
      if(null==ApiService.getContext()){
        Log.d(LOG_TAG,"GalsarenApiModule 600 initApiService call ApiService.init");
        ApiService.init(context.getApplicationContext());
      }
    }
  }

  /**
   * The flag is set even if a registration threw, so a later call does nothing until
   * unregisterReceivers resets it.
   */
  private void registerReceivers(){
    Log.d(LOG_TAG,"GalsarenApiModule 600 registerReceivers");
    if (!isReceiverRegistered){
      Log.d(LOG_TAG,"GalsarenApiModule 600 isReceiverRegistered false");
      try {
        registerReceiver(mMessageReceiverReportState, new IntentFilter("galsaren.ReportState"));
        registerReceiver(mMessageReceiverReportStatistics, new IntentFilter("galsaren.ReportStatistics"));
        registerReceiver(mMessageReceiverReportTripData, new IntentFilter("galsaren.ReportTripData"));
        registerReceiver(mReceiverConnection600, new IntentFilter("galsaren.connectionChanged"));
      } catch (IllegalArgumentException e) {
        e.printStackTrace();
      }
      isReceiverRegistered = true;
    }
  }

  /**
   * LocalBroadcastManager only delivers broadcasts sent within this process, and the set check
   * stops one receiver being registered twice for the same filter.
   */
  private void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
    try {
      if (registeredReceivers.contains(receiver)) {
        Log.d(LOG_TAG, "GalsarenApiModule 600 Receiver already registered, skipping: " + receiver.getClass().getSimpleName());
        return;
      }
      LocalBroadcastManager.getInstance(getReactApplicationContext()).registerReceiver(receiver, filter);
      registeredReceivers.add(receiver);
    } catch (IllegalArgumentException e) {
      Log.e(LOG_TAG, "GalsarenApiModule 600 Failed to register receiver: " + e.getMessage(), e);
      e.printStackTrace();
    }
  }

  /**
   * Nothing is unregistered unless the flag is set; clearing the set lets the next
   * registerReceivers add all four receivers again.
   */
  private void unregisterReceivers(){
    Log.d(LOG_TAG,"GalsarenApiModule 600 unregisterReceivers");
    if(isReceiverRegistered) {
      Log.d(LOG_TAG,"GalsarenApiModule 600 isReceiverRegistered true");
      unregisterReceiver(mMessageReceiverReportState);
      unregisterReceiver(mMessageReceiverReportStatistics);
      unregisterReceiver(mMessageReceiverReportTripData);
      unregisterReceiver(mReceiverConnection600);
      isReceiverRegistered = false;
      registeredReceivers.clear();
    }
  }

  private void unregisterReceiver(BroadcastReceiver receiver) {
    try {
      LocalBroadcastManager.getInstance(getReactApplicationContext()).unregisterReceiver(receiver);
    } catch (IllegalArgumentException e) {
      Log.e(LOG_TAG, "GalsarenApiModule 600 Failed to unregister receiver: " + e.getMessage(), e);
      e.printStackTrace();
    }
  }

  /**
   * Turns a meter state report into a reportState event; number fields are sent as text via
   * String.valueOf, while STATE_CHANGE stays an int.
   */
  private final BroadcastReceiver mMessageReceiverReportState = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      Log.d(LOG_TAG,"GalsarenApiModule 600 mMessageReceiverReportState");
      // The intent must carry extras with a Parcelable under "DATA"; the code reads it without a
      // null check.
      MeterState meterState = intent.getExtras().getParcelable("DATA");
      Log.d(LOG_TAG,"GalsarenApiModule 600 MeterState toString = " + meterState.toString());

      WritableMap map = Arguments.createMap();
      map.putString("TOTAL_FARE", String.valueOf(meterState.getTotalFare()));
      map.putString("EXTRAS", String.valueOf(meterState.getExtras()));
      map.putString("RATE", String.valueOf(meterState.getRate()));
      map.putInt("STATE_CHANGE", meterState.getStateChange());

      sendEvent(getReactApplicationContext(),"apiModule.galsaren.reportState", map);
    }
  };

  /**
   * Turns a statistics report into a reportStatistics event; amounts and distances go to JS as
   * strings and TOTAL_TRIPS as an int.
   */
  private final BroadcastReceiver mMessageReceiverReportStatistics = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      Log.d(LOG_TAG,"GalsarenApiModule 600 mMessageReceiverReportStatistics");
      Statistics statistics = intent.getExtras().getParcelable("DATA");
      Log.d(LOG_TAG,"GalsarenApiModule 600 Statistics toString = " + statistics.toString());

      WritableMap map = Arguments.createMap();
      map.putString("DISTANCE_UNIT", String.valueOf(statistics.getDistanceUnit()));
      map.putString("TOTAL_TAX", String.valueOf(statistics.getTotalTax()));
      map.putString("TOTAL_FARE", String.valueOf(statistics.getTotalFare()));
      map.putString("TOTAL_EXTRAS", String.valueOf(statistics.getTotalExtras()));
      map.putString("TOTAL_DISTANCE", String.valueOf(statistics.getTotalDistance()));
      map.putString("TOTAL_PAID_DISTANCE", String.valueOf(statistics.getTotalPaidDistance()));
      map.putInt("TOTAL_TRIPS", statistics.getTotalTrips());

      sendEvent(getReactApplicationContext(),"apiModule.galsaren.reportStatistics", map);
    }
  };

  /**
   * Turns a trip report into the reportTripData event answering getTripData; every field is sent
   * as a string.
   */
  private final BroadcastReceiver mMessageReceiverReportTripData = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      Log.d(LOG_TAG,"GalsarenApiModule 600 mMessageReceiverReportTripData");
      TripData tripData = intent.getExtras().getParcelable("DATA");
      Log.d(LOG_TAG,"GalsarenApiModule 600 TripData toString = " + tripData.toString());

      WritableMap map = Arguments.createMap();
      map.putString("NET_TOTAL", String.valueOf(tripData.getNetTotal()));
      map.putString("EXTRAS", String.valueOf(tripData.getExtras()));
      map.putString("PAID_DISTANCE", String.valueOf(tripData.getPaidDistance()));
      map.putString("TOTAL_FARE", String.valueOf(tripData.getTotalFare()));
      map.putString("TOTAL_TAX", String.valueOf(tripData.getTotalTax()));

      sendEvent(getReactApplicationContext(),"apiModule.galsaren.reportTripData", map);
    }
  };

  /**
   * Besides disconnecting, this clears the stored name, address and state, so isMeterConnected
   * reports false at once and stale identity is not reused by a later deviceConnected event.
   */
  private void disconnectApi(){
    Log.d(LOG_TAG,"GalsarenApiModule 600 disconnectApi ApiService.getConnectionState() = " + ApiService.getConnectionState());
    ApiService.disconnect();
    ApiService.setMeterName(null);
    ApiService.setMeterAddress(null);
    ApiService.setConnectionState(ConnectionState.NONE);
    ApiService.setMeterConnected(false);
  }

  /**
   * The running check means a second start request, from the constructor, onHostResume or connect,
   * does not reach the service again.
   */
  private void startMeterService600() {
    Log.d(LOG_TAG,"startMeterService600");
    Context context = getReactApplicationContext().getApplicationContext();
    if (!isServiceRunning(context, BtMeterService.class)){
      Log.d(LOG_TAG,"600 startService");
      context.startService(new Intent(context, BtMeterService.class));
    }
  }

  /**
   * ApiService is reset and the flag cleared before the service stops, so the meter link is closed
   * even when the service was not running.
   */
  private void stopMeterService600() {
    Log.d(LOG_TAG,"stopMeterService600");
    initApiService();
    disconnectApi();
    isConnectedToMeter = false;
    Context context = getReactApplicationContext().getApplicationContext();
    if (isServiceRunning(context, BtMeterService.class)){
      Log.d(LOG_TAG,"600 stopService");
      context.stopService(new Intent(context, BtMeterService.class));
    }
  }

  /**
   * Only the NONE and CONNECTED states produce events; any other CONNECTION_STATE value, or a
   * missing extra read as -1, is passed over by the switch.
   */
  private final BroadcastReceiver mReceiverConnection600 = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      Log.d(LOG_TAG,"GalsarenApiModule 600 mReceiverConnection600");

      int connectionState = intent.getIntExtra("CONNECTION_STATE", -1);
      switch (connectionState) {
        case ConnectionState.NONE: {
          Log.d(LOG_TAG,"GalsarenApiModule 600 mReceiverConnection600 deviceDisconnected");
          sendEvent(getReactApplicationContext(),"apiModule.galsaren.deviceDisconnected", null);
          break;
        }
        case ConnectionState.CONNECTED: {
          Log.d(LOG_TAG,"GalsarenApiModule 600 mReceiverConnection600 deviceConnected");
          WritableMap map = Arguments.createMap();
          // These are the values connectApiService stored before calling connect.
          map.putString("ADDRESS", ApiService.getMeterAddress());
          map.putString("NAME", ApiService.getMeterName());
          sendEvent(getReactApplicationContext(),"apiModule.galsaren.deviceConnected", map);
          break;
        }
      }
    }
  };

  /**
   * Matches by fully qualified class name across every running service the system reports; on
   * newer Android versions that list is limited to the caller's own services, which still includes
   * BtMeterService.
   */
  private boolean isServiceRunning(Context context, Class<?> serviceClass) {
    ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    for(ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
      if(serviceClass.getName().equals(service.service.getClassName())) {
        return true;
      }
    }
    return false;
  }
}
