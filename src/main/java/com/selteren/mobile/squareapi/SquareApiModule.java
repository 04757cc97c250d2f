/*
 * Takes card payments through the Square Point of Sale app with its PosSdk client.
 * setApplicationId must run first: it creates posClient and registers the SquareApiListener that
 * receives charge results. squareStartTransaction builds a ChargeRequest and launches it for a
 * result, and uses its callback only when the launch fails. The charge outcome, success or error,
 * arrives later in onActivityResult and goes to JavaScript as an "RNSquarePOSResponse" event.
 */
package com.selteren.mobile.squareapi;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.util.Log;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.squareup.sdk.pos.ChargeRequest;
import com.squareup.sdk.pos.CurrencyCode;
import com.squareup.sdk.pos.PosClient;
import com.squareup.sdk.pos.PosSdk;

import java.util.concurrent.TimeUnit;

public class SquareApiModule extends ReactContextBaseJavaModule implements LifecycleEventListener {
  private static final String LOG_TAG = "SquareApiModule";
  /**
   * Null until setApplicationId runs, and replaced on each later call.
   */
  private PosClient posClient;
  /**
   * At most one listener is registered at a time, because setApplicationId removes the previous
   * one before adding a new one.
   */
  private SquareApiListener squareListener;
  /**
   * Passed to startActivityForResult and checked in onActivityResult to pick out charge results.
   */
  private static final int CHARGE_REQUEST_CODE = 1;

  public SquareApiModule(ReactApplicationContext reactContext) {
    super(reactContext);
    Log.d(LOG_TAG, "Module initialized");
    getReactApplicationContext().addLifecycleEventListener(this);
  }

  @Override
  public String getName() {
    return "SquareApiModule";
  }

  @Override
  public void onHostResume() {
    Log.d(LOG_TAG, "onHostResume");
  }

  @Override
  public void onHostPause() {
    Log.d(LOG_TAG, "onHostPause");
  }

  @Override
  public void onHostDestroy() {
    Log.d(LOG_TAG, "onHostDestroy");
    // The null check covers a destroy that happens before setApplicationId was ever called.
    if (squareListener != null) {
      getReactApplicationContext().removeActivityEventListener(squareListener);
      squareListener = null;
    }
    getReactApplicationContext().removeLifecycleEventListener(this);
  }

  @ReactMethod
    public void setApplicationId(String applicationId) {
      Log.d(LOG_TAG, "setApplicationId");
      // Without this removal, each extra call would add another listener, and one charge result
      // would emit one event per listener.
      if (squareListener != null) {
        getReactApplicationContext().removeActivityEventListener(squareListener);
      }

      posClient = PosSdk.createClient(getReactApplicationContext(), applicationId);
      squareListener = new SquareApiListener(getReactApplicationContext(),posClient);
      getReactApplicationContext().addActivityEventListener(squareListener);
    }

  @ReactMethod
  public void squareStartTransaction(int amount, String currencyCode, ReadableMap options, Callback callback) {
    Log.d(LOG_TAG, "squareStartTransaction");
    try {
      // currencyCode must match a CurrencyCode constant name exactly. Otherwise valueOf throws
      // IllegalArgumentException, which the generic catch reports as "Error: ...". amount is
      // passed to the builder unchanged.
      ChargeRequest.Builder chargeBuilder = new ChargeRequest.Builder(
        amount, 
        CurrencyCode.valueOf(currencyCode)
      );

      // Asks Point of Sale to come back to this app on its own 6000 ms after the charge finishes.
      chargeBuilder.autoReturn(6000, TimeUnit.MILLISECONDS);

      // Only the "note" and "tenderTypes" keys are read, and either may be absent.
      if (options.hasKey("note")) {
        chargeBuilder.note(options.getString("note"));
      }

      if (options.hasKey("tenderTypes")) {
        ReadableArray array = options.getArray("tenderTypes");
        // The array has one slot per JavaScript entry, and each string must exactly match a
        // TenderType constant name. An empty JavaScript array produces an empty restriction, which
        // is passed on as is.
        ChargeRequest.TenderType[] types = new ChargeRequest.TenderType[array.size()];

        for (int i = 0; i < array.size(); i++) {
          types[i] = ChargeRequest.TenderType.valueOf(array.getString(i));
        }

        chargeBuilder.restrictTendersTo(types);
      }

      ChargeRequest chargeRequest = chargeBuilder.build();
      Intent intent = posClient.createChargeIntent(chargeRequest);

        // On success no callback is invoked here. The result reaches every registered
        // ActivityEventListener, including SquareApiListener.
        getReactApplicationContext().startActivityForResult(intent, CHARGE_REQUEST_CODE, null);
    } catch (ActivityNotFoundException error) {
        // When no app can handle the intent, the Play Store listing is opened first, then
        // JavaScript is told through the callback.
        posClient.openPointOfSalePlayStoreListing();
        callback.invoke("Activity not found: " + error.toString());
    } catch (Exception error) {
        callback.invoke("Error: " + error.toString());
    }
  }

  // Event emitter hooks expected by the JS side; nothing to do here
  @ReactMethod
  public void addListener(String eventName) {
  }

  @ReactMethod
  public void removeListeners(Integer count) {
  }

  /**
   * Static, so it holds only the context and client given to it. A later setApplicationId creates
   * a new listener with the new client.
   */
  private static class SquareApiListener implements ActivityEventListener {
    private ReactApplicationContext reactContext;
    private PosClient posClient;

    public SquareApiListener(ReactApplicationContext reactContext, PosClient posClient) {
    this.reactContext = reactContext;
      this.posClient = posClient;
    }

    @Override
    public void onNewIntent(Intent intent) {

    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        WritableMap results = Arguments.createMap();

        // Every activity result passes through here. Results with another request code or with
        // null data take the else branch and emit an UNEXPECTED error event.
        if (data != null && requestCode == CHARGE_REQUEST_CODE) {
          // Any result code other than RESULT_OK, including a cancel, is parsed as a charge error.
          if(resultCode == Activity.RESULT_OK) {
            ChargeRequest.Success resultData = posClient.parseChargeSuccess(data);

            Log.d("squareApiResponseAndroid", "Client transaction ID: " + resultData.clientTransactionId);
            // The server ID goes under "transactionId". The client-side ID is kept separately
            // under "clientTransactionId".
            results.putString("transactionId", resultData.serverTransactionId);
            results.putString("clientTransactionId", resultData.clientTransactionId);
            results.putString("response", resultData.toString());
          } else {
            ChargeRequest.Error resultErrorData = posClient.parseChargeError(data);

            Log.d("squareApiResponseAndroid", "Error: " + resultErrorData.code + resultErrorData.debugDescription);
            results.putString("debugDescription", resultErrorData.debugDescription);
            // The error code is sent as the enum constant name.
            results.putString("errorCode", resultErrorData.code.toString());
            results.putString("response", resultErrorData.debugDescription);
          }
        } else {
          results.putString("debugDescription", "Error: unknown");
          results.putString("errorCode", ChargeRequest.ErrorCode.UNEXPECTED.toString());
          results.putString("response", "Square Point of Sale stopped working");
        }

        // Exactly one event is emitted per result. Success maps carry transactionId, while error
        // maps carry errorCode and debugDescription, so JavaScript can tell the two cases apart by
        // which keys are present.
        reactContext
          .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
          .emit("RNSquarePOSResponse", results);
      }
  }
}
