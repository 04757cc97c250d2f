/*
 * Starts an activity of an external payment app to register one transaction, copying fields from
 * two JavaScript maps into intent extras. The lifecycle callbacks only log, and onHostDestroy also
 * detaches the module from the lifecycle. The promise settles as soon as the launch call returns
 * or fails. Nothing here reads the launched app's result, so the transaction outcome never reaches
 * the promise.
 */
package com.selteren.mobile.fraxion;

import android.content.ComponentName;
import android.content.Intent;
import android.util.Log;

import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;

public class FraxionSevModule extends ReactContextBaseJavaModule implements LifecycleEventListener {
    public static final String LOG_TAG = "ReactNativeFraxionSev";

    public FraxionSevModule(ReactApplicationContext reactContext) {
        super(reactContext);

        Log.d(LOG_TAG, "FraxionSevModule init");
        getReactApplicationContext().addLifecycleEventListener(this);
    }

    @Override
    public String getName() {
        return "FraxionSevModule";
    }

    @Override
    public void onHostResume() {
        Log.d("FraxionSevModule", "onHostResume");
    }

    @Override
    public void onHostPause() {
        Log.d("FraxionSevModule", "onHostPause");
    }

    @Override
    public void onHostDestroy() {
        Log.d("FraxionSevModule", "onHostDestroy");
        // After this, no further lifecycle callbacks reach this module, even if a new host
        // resumes.
        getReactApplicationContext().removeLifecycleEventListener(this);
    }

    @ReactMethod
    public void registerTransaction(ReadableMap sessionData, ReadableMap transactionData, Promise promise) {
        Log.d(LOG_TAG, "FraxionSevModule registerTransaction");

        try {
            Intent SIV = new Intent();

            SIV.setAction(Intent.ACTION_MAIN);
            // The class name is the package name plus a dot plus activityName. For example,
            // activityName "Main" gives the component "fraxion.SIV.Main".
            SIV.setComponent(new ComponentName("fraxion.SIV", "fraxion.SIV." + sessionData.getString("activityName")));
            // The start goes through the application context rather than an activity, and Android
            // requires this flag for that kind of start.
            SIV.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // Any exception while reading these maps, for example when a value has the wrong type,
            // skips the launch and rejects the promise in the catch below.
            SIV.putExtra("vehicle_id", sessionData.getInt("vehicleId"));
            SIV.putExtra("driver_id", sessionData.getInt("driverId"));
            SIV.putExtra("comm_key", sessionData.getString("commKey"));
            SIV.putExtra("server_id", sessionData.getInt("serverId"));
            SIV.putExtra("transaction_type", transactionData.getString("transactionType"));
            // The four amounts are stored as double extras, so the receiving side has to read them
            // as doubles.
            SIV.putExtra("amount", transactionData.getDouble("amount"));
            SIV.putExtra("payment_method", transactionData.getString("paymentMethod"));
            SIV.putExtra("item_type", transactionData.getString("itemType"));
            SIV.putExtra("tip_amount", transactionData.getDouble("tipAmount"));
            SIV.putExtra("discount_amount", transactionData.getDouble("discountAmount"));
            SIV.putExtra("extra_amount", transactionData.getDouble("extraAmount"));
            SIV.putExtra("customer_email", transactionData.getString("customerEmail"));
            SIV.putExtra("print_type", transactionData.getString("printType"));
            // Fixed to true for every launch. JavaScript cannot change it.
            SIV.putExtra("close_after_transaction", true);
            
            getReactApplicationContext().startActivity(SIV);
            // True only means startActivity returned. A missing target app throws
            // ActivityNotFoundException, which is caught and rejected instead.
            promise.resolve(true);
        } catch (Exception error) {
            Log.d(LOG_TAG, "FraxionSevModule exception: " + error.toString());
            // JS learns that nothing was started.
            promise.reject(error);
        }

        Log.d(LOG_TAG, "FraxionSevModule registerTransaction end");
    }

    // Event emitter hooks expected by the JS side; nothing to do here
    @ReactMethod
    public void addListener(String eventName) {
    }

    @ReactMethod
    public void removeListeners(Integer count) {
    }
}
