/*
 * Forwards Bluetooth adapter on and off broadcasts to JavaScript as
 * "apiModule.galsaren.bluetoothStateChanged" events whose map holds BLUETOOTH_STATE set to "ON" or
 * "OFF". The constructor joins the host lifecycle and registers the receiver at once.
 * onHostDestroy and invalidate unregister it, and onHostResume registers it again when the
 * isReceiverRegistered flag says it is not registered. Pause leaves the receiver in place.
 */
package com.selteren.mobile.centrodynebluetooth;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import javax.annotation.Nullable;

public class GalsarenBluetoothModule extends ReactContextBaseJavaModule implements LifecycleEventListener {
    public static final String LOG_TAG = "GalsarenBluetoothModule";
    /**
     * Set to true only after registerReceiver returns without throwing. It is cleared on every
     * unregister attempt, and onHostResume reads it so that repeated resumes do not register the
     * same receiver again.
     */
    private boolean isReceiverRegistered = false;
    
    public GalsarenBluetoothModule(ReactApplicationContext reactContext) {
        super(reactContext);
        Log.d(LOG_TAG, "GalsarenBluetooth init");

        // Without this, onHostResume and onHostDestroy would never be called, and the receiver
        // could not be re-registered after a destroy. invalidate removes the listener again.
        getReactApplicationContext().addLifecycleEventListener(this);
        registerReceivers();
    }

    private void registerReceivers() {
        try {
            // Registered on the application context so it outlives any single activity; it is
            // unregistered in onHostDestroy and registered again when a host resumes. An
            // IllegalArgumentException here is only logged, and the module then sends no state
            // events.
            getReactApplicationContext().getApplicationContext().registerReceiver(mReceiverBluetoothState, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
            isReceiverRegistered = true;
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String getName() {
        // JavaScript finds this module in NativeModules under this name.
        return "GalsarenBluetooth";
    }

    @Override
    public void onHostResume() {
        Log.d(LOG_TAG, "GalsarenBluetooth onHostResume");
        // After onHostDestroy the flag is false, so a later resume with a new host registers the
        // receiver again.
        if (!isReceiverRegistered) {
            registerReceivers();
        }
    }

    @Override
    public void onHostPause() {
        Log.d(LOG_TAG, "GalsarenBluetooth onHostPause");
    }

    @Override
    public void onHostDestroy() {
      Log.d(LOG_TAG, "GalsarenBluetooth onHostDestroy");
      unregisterReceivers();
    }

    /**
     * The React instance is torn down, with or without a host destroy before it.
     */
    @Override
    public void invalidate() {
        unregisterReceivers();
        getReactApplicationContext().removeLifecycleEventListener(this);
    }

    private void unregisterReceivers() {
        Log.d(LOG_TAG, "GalsarenBluetooth unregisterReceivers");
            try {
                // This throws IllegalArgumentException when the receiver is not registered, for
                // example if registration failed or it was unregistered already; that case is only
                // logged.
                getReactApplicationContext().getApplicationContext().unregisterReceiver(mReceiverBluetoothState);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        // The flag is cleared even when unregisterReceiver threw, so the next resume always tries
        // a fresh registration.
        isReceiverRegistered = false;
    }

    /**
     * The filter admits only ACTION_STATE_CHANGED, so the action check below matches every
     * delivered broadcast.
     */
    private final BroadcastReceiver mReceiverBluetoothState = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(LOG_TAG, "GalsarenBluetooth mReceiverBluetoothState");
            String action = intent.getAction();

            if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // If the extra is missing, ERROR is used, and it matches no case below, so nothing
                // is emitted. The TURNING_ON and TURNING_OFF states are skipped the same way.
                // Switching the adapter on therefore gives two broadcasts but only one event, for
                // STATE_ON.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);

                // A new map is built for each broadcast. It is emitted only in the two cases
                // below, and each emit uses its own map.
                WritableMap response = Arguments.createMap();

                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                    Log.d(LOG_TAG, "GalsarenBluetooth Bluetooth off");
                    response.putString("BLUETOOTH_STATE", "OFF");
                    sendEvent(getReactApplicationContext(), "apiModule.galsaren.bluetoothStateChanged", response);
                    break;
                    case BluetoothAdapter.STATE_ON:
                    Log.d(LOG_TAG, "GalsarenBluetooth Bluetooth on");
                    response.putString("BLUETOOTH_STATE", "ON");
                    sendEvent(getReactApplicationContext(), "apiModule.galsaren.bluetoothStateChanged", response);
                    break;
                }
            }
        }
    };

    // Event emitter hooks expected by the JS side; nothing to do here
    @ReactMethod
    public void addListener(String eventName) {
    }

    @ReactMethod
    public void removeListeners(Integer count) {
    }

    /**
     * Emits through the RCTDeviceEventEmitter JS module, so JavaScript listeners subscribed to the
     * event name receive params as a plain object.
     */
    private void sendEvent(ReactApplicationContext reactContext, String eventName, @Nullable WritableMap params) {
        reactContext
            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
            .emit(eventName, params);
    }
}
