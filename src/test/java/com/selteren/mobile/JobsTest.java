/*
 * Drives the whole app through a Phone harness under Robolectric. Each test types command lines
 * with phone.type, which returns the lines printed in response, prefixed "phone:", "js:", "meter:"
 * or "meter <-". The tests then assert on those lines, on ShadowLog output and on activity state.
 * The type helper keeps typing empty lines until an expected line shows up, and events pulls out
 * the JSON payloads of one named JS event. A new phone is launched before every test.
 */
package com.selteren.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

import phone.Phone;

/**
 * The app's jobs, each through the phone stand-in as the start command runs them.
 */
@RunWith(RobolectricTestRunner.class)
public class JobsTest {
  /**
   * The shared beginning of the point-of-sale charge line; each expectation appends the note, the
   * tender types and the request code.
   */
  private static final String CHARGE = "phone: activity started com.squareup.action.CHARGE amount=1250"
      + " applicationId=sq0idp-test autoReturnMillis=6000 currencyCode=USD";
  private Phone phone;

  @Before
  public void launch() throws Exception {
    // A fresh launch for every test, so module registration and host lifecycle start over each
    // time.
    phone = Phone.launch();
  }

  /**
   * Types the line, then lets the phone settle until the expected line is printed or 5 s pass.
   */
  private List<String> type(String line, String expected) {
    // The result is copied into an ArrayList so that addAll can extend it with later output.
    List<String> printed = new ArrayList<>(phone.type(line));
    // At most ten extra empty lines are typed, eleven lines in all, before the assertion fails.
    for (int i = 0; i < 10 && !printed.contains(expected); i++) {
      printed.addAll(phone.type(""));
    }
    // The failure message includes everything printed, which shows what arrived instead of the
    // expected line.
    assertTrue(expected + " in " + printed, printed.contains(expected));
    return printed;
  }

  private List<String> events(List<String> printed, String name) {
    List<String> events = new ArrayList<>();
    for (String line : printed) {
      // The match includes the space after the name, so an event whose name only begins with this
      // one is not counted; "js: event X {...}" gives "{...}".
      if (line.startsWith("js: event " + name + " ")) {
        events.add(line.substring(("js: event " + name + " ").length()));
      }
    }
    return events;
  }

  @Test
  public void startRegistersEveryModuleAndPassesTheLifecycle() {
    for (String name : new String[]{"GalsarenBluetooth", "CentrodyneApi600", "CentrodyneApi700",
        "FraxionSevModule", "SquareApiModule", "CabxPermissions"}) {
      // Looks each module up by its registered name and checks that its getName returns that same
      // name.
      assertEquals(name, phone.javaScript().getNativeModule(name).getName());
    }
    phone.type("pause");
    phone.type("resume");
    List<String> printed = phone.type("destroy");
    // Five tags are checked for all three lifecycle callbacks; CabxPermissions is registered but
    // is not among them.
    for (String tag : new String[]{"GalsarenBluetoothModule", "ReactNativeCentrodyne600", "ReactNativeCentrodyne700",
        "FraxionSevModule", "SquareApiModule"}) {
      String logs = ShadowLog.getLogsForTag(tag).toString();
      assertTrue(tag, logs.contains("onHostPause") && logs.contains("onHostResume") && logs.contains("onHostDestroy"));
    }
    // Destroying the host must also stop both meter services.
    assertTrue(printed.contains("phone: service destroyed galsaren.s600.api.service.BtMeterService"));
    assertTrue(printed.contains("phone: service destroyed galsaren.s700.api.service.BtMeterService"));
  }

  @Test
  public void exitAppFinishesTheActivity() {
    phone.activity().exitApp();
    assertTrue(phone.activity().isFinishing());
  }

  @Test
  public void permissionChainGoesFromLocationToBatteryOptimisation() {
    // JS starts the chain with request 123; each later "allow" answers the pending request and the
    // next step must appear: 101, then 102, then the battery optimisation settings screen.
    type("CabxPermissions.requestPermissions()", "phone: permission request 123 ["
        + Manifest.permission.ACCESS_FINE_LOCATION + ", " + Manifest.permission.ACCESS_COARSE_LOCATION + "]");
    type("allow", "phone: permission request 101 [" + Manifest.permission.ACCESS_BACKGROUND_LOCATION + "]");
    type("allow", "phone: permission request 102 [" + Manifest.permission.BLUETOOTH_SCAN + ", "
        + Manifest.permission.BLUETOOTH_CONNECT + "]");
    // The settings intent carries "package:" plus the app's own package name.
    type("allow", "phone: activity started android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS package:com.selteren.mobile");
  }

  @Test
  public void bluetoothOffAndOnAreEventsAndTurningStatesAreNot() {
    List<String> printed = phone.type("bluetooth off");
    // Exactly two events are expected, OFF and then ON; no other Bluetooth states may produce
    // events.
    printed.addAll(phone.type("bluetooth on"));
    assertEquals(List.of("{\"BLUETOOTH_STATE\":\"OFF\"}", "{\"BLUETOOTH_STATE\":\"ON\"}"),
        events(printed, "apiModule.galsaren.bluetoothStateChanged"));
    phone.type("destroy");
    phone.type("reopen");
    // After destroy and reopen, a single "bluetooth off" must give exactly one event, not two.
    assertEquals(List.of("{\"BLUETOOTH_STATE\":\"OFF\"}"),
        events(phone.type("bluetooth off"), "apiModule.galsaren.bluetoothStateChanged"));
  }

  @Test
  public void fraxionStartsSivWithEveryExtraAndNothingWithoutAmount() {
    String session = "{\"activityName\":\"Payment\",\"vehicleId\":12,\"driverId\":34,\"commKey\":\"key\",\"serverId\":5}";
    // Every transaction field becomes an extra of the launched activity, listed by key, plus
    // close_after_transaction=true. The whole numbers 1 and 2 show as 1.0 and 2.0, while 12.5
    // stays 12.5.
    List<String> printed = type("FraxionSevModule.registerTransaction(" + session + ", {\"transactionType\":\"SALE\",\"amount\":12.5,"
        + "\"paymentMethod\":\"CARD\",\"itemType\":\"FARE\",\"tipAmount\":1,\"discountAmount\":0.5,\"extraAmount\":2,"
        + "\"customerEmail\":\"rider@example.com\",\"printType\":\"EMAIL\"})",
        "phone: activity started fraxion.SIV/.Payment amount=12.5 close_after_transaction=true comm_key=key"
            + " customer_email=rider@example.com discount_amount=0.5 driver_id=34 extra_amount=2.0 item_type=FARE"
            + " payment_method=CARD print_type=EMAIL server_id=5 tip_amount=1.0 transaction_type=SALE vehicle_id=12");
    assertTrue(printed.contains("js: promise FraxionSevModule.registerTransaction resolved true"));
    // Without an amount, no activity may start and the promise must be rejected.
    printed = phone.type("FraxionSevModule.registerTransaction(" + session + ", {\"transactionType\":\"SALE\"})");
    assertFalse(printed.toString(), printed.toString().contains("activity started"));
    assertTrue(printed.toString(), printed.toString().contains("js: promise FraxionSevModule.registerTransaction rejected "));
  }

  @Test
  public void squareChargeAnswersBecomeEvents() {
    // The application id has to be set first, because the charge line carries it.
    phone.type("SquareApiModule.setApplicationId(\"sq0idp-test\")");
    // The note and the listed tender types are passed through, and the request goes out for result
    // code 1.
    type("SquareApiModule.squareStartTransaction(1250, \"USD\", {\"note\":\"Trip 42\",\"tenderTypes\":[\"CARD\",\"CASH\"]})",
        CHARGE + " note=Trip 42 tenderTypes=[CARD, CASH] for result 1");
    // A successful result becomes an RNSquarePOSResponse event whose transactionId is the server
    // transaction id.
    type("result ok clientTransactionId=c-1 serverTransactionId=s-1", "js: event RNSquarePOSResponse {\"transactionId\":\"s-1\","
        + "\"clientTransactionId\":\"c-1\",\"response\":\"Success{clientTransactionId=c-1, serverTransactionId=s-1}\"}");
    // With empty options the note is null and the tender types default to CARD, CASH and OTHER.
    type("SquareApiModule.squareStartTransaction(1250, \"USD\", {})", CHARGE + " note=null tenderTypes=[CARD, CASH, OTHER] for result 1");
    // A canceled result that carries an error code and a description passes both into the event.
    type("result canceled errorCode=TRANSACTION_CANCELED errorDescription=Canceled", "js: event RNSquarePOSResponse "
        + "{\"debugDescription\":\"Canceled\",\"errorCode\":\"TRANSACTION_CANCELED\",\"response\":\"Canceled\"}");
    phone.type("SquareApiModule.squareStartTransaction(1250, \"USD\", {})");
    // A canceled result without any details is reported as UNEXPECTED with "Error: unknown".
    type("result canceled", "js: event RNSquarePOSResponse {\"debugDescription\":\"Error: unknown\","
        + "\"errorCode\":\"UNEXPECTED\",\"response\":\"Square Point of Sale stopped working\"}");
  }

  @Test
  public void squareUnknownCurrencyIsACallbackError() {
    phone.type("SquareApiModule.setApplicationId(\"sq0idp-test\")");
    // An unknown currency fails the enum lookup, and the exception text is returned through the
    // callback rather than as an event.
    type("SquareApiModule.squareStartTransaction(1250, \"XYZ\", {})", "js: callback SquareApiModule.squareStartTransaction"
        + " [\"Error: java.lang.IllegalArgumentException: No enum constant com.squareup.sdk.pos.CurrencyCode.XYZ\"]");
  }

  @Test
  public void squareWithoutPointOfSaleOpensTheStore() {
    phone.type("SquareApiModule.setApplicationId(\"sq0idp-test\")");
    // Once the payment apps are gone, the charge activity cannot be found; the store page opens
    // and the callback reports the error.
    phone.type("uninstall payment apps");
    List<String> printed = type("SquareApiModule.squareStartTransaction(1250, \"USD\", {})",
        "phone: activity started android.intent.action.VIEW market://details?id=com.squareup");
    assertTrue(printed.contains("js: callback SquareApiModule.squareStartTransaction"
        + " [\"Activity not found: android.content.ActivityNotFoundException: com.squareup.action.CHARGE\"]"));
  }

  @Test
  public void meter600LinksReportsAndReconnectsAfterADrop() {
    // Without BLUETOOTH_CONNECT granted, the meter link is expected to fail, as in the other meter
    // tests.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
    String connected = "js: event apiModule.galsaren.deviceConnected {\"ADDRESS\":\"00:11:22:33:44:55\",\"NAME\":\"Meter 600\"}";
    type("CentrodyneApi600.connectApiService(\"00:11:22:33:44:55\", \"Meter 600\")", connected);
    type("CentrodyneApi600.isMeterConnected()", "js: promise CentrodyneApi600.isMeterConnected resolved true");
    // A dropped link must produce a disconnected event and then reconnect to the same address and
    // name.
    List<String> printed = type("meter drop", connected);
    assertTrue(printed.contains("js: event apiModule.galsaren.deviceDisconnected null"));
    // getTripData sends frame 'D' (byte 68) with no data.
    type("CentrodyneApi600.getTripData()", "meter <- 'D' 68 \"\"");
    // The trip frame splits into 00001230, 00000100, 0250, 00001480 and 00000800, which become
    // TOTAL_FARE 1230, TOTAL_TAX 100, EXTRAS 250, NET_TOTAL 1480 and PAID_DISTANCE 800.
    printed = type("meter K 000012300000010002500000148000000800", "js: event apiModule.galsaren.reportTripData "
        + "{\"NET_TOTAL\":\"1480\",\"EXTRAS\":\"250\",\"PAID_DISTANCE\":\"800\",\"TOTAL_FARE\":\"1230\",\"TOTAL_TAX\":\"100\"}");
    // Each report must be answered with the 'Z' acknowledgement frame.
    assertTrue(printed.contains("meter <- 'Z' 90 \"\""));
    type("meter A 13012340025", "js: event apiModule.galsaren.reportState "
        + "{\"TOTAL_FARE\":\"1234\",\"EXTRAS\":\"25\",\"RATE\":\"3\",\"STATE_CHANGE\":1}");
    type("CentrodyneApi600.enableMeter()", "meter <- 'G' 71 \"1\"");
    // The meter's 'Y' acknowledges the enable command, so the next command can be sent.
    phone.type("meter Y");
    galsaren.s600.api.service.ApiService.setConfiguration(true, false, true);
    // The configuration is sent as one digit per flag: true, false, true gives "101".
    type("", "meter <- 'g' 103 \"101\"");
    printed = type("CentrodyneApi600.disconnectApiService()", "meter: link closed");
    assertTrue(printed.contains("phone: service destroyed galsaren.s600.api.service.BtMeterService"));
    type("CentrodyneApi600.isMeterConnected()", "js: promise CentrodyneApi600.isMeterConnected resolved false");
    galsaren.s600.api.service.ApiService.setExtras(42);
    // After disconnecting, a static command must not reach the meter at all.
    assertFalse(phone.type("").toString().contains("meter <-"));
  }

  @Test
  public void meterConnectsThatCannotDialEndDisconnectedAndALaterOneConnects() {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
    String disconnected = "js: event apiModule.galsaren.deviceDisconnected null";
    for (String meter : new String[]{"600", "700"}) {
      // An address that cannot be dialled must end in a disconnected event for both meter models,
      // without any "error:" line.
      List<String> printed = type("CentrodyneApi" + meter + ".connectApiService(\"not-an-address\", \"Meter\")", disconnected);
      assertFalse(printed.toString(), printed.toString().contains("error:"));
    }
    phone.type("bluetooth off");
    // While Bluetooth is off, even a valid address ends disconnected; the same address connects
    // once Bluetooth is back on.
    type("CentrodyneApi600.connectApiService(\"00:11:22:33:44:55\", \"Meter 600\")", disconnected);
    phone.type("bluetooth on");
    type("CentrodyneApi600.connectApiService(\"00:11:22:33:44:55\", \"Meter 600\")",
        "js: event apiModule.galsaren.deviceConnected {\"ADDRESS\":\"00:11:22:33:44:55\",\"NAME\":\"Meter 600\"}");
  }

  @Test
  public void destroyWhileMeter700IsLinkedEmitsNothing() {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
    type("CentrodyneApi700.connectApiService(\"00:11:22:33:44:66\", \"Meter 700\")", "meter: link open");
    List<String> printed = type("destroy", "phone: service destroyed galsaren.s700.api.service.BtMeterService");
    // Destroying the host while the 700 is linked must not send any line to JS.
    assertFalse(printed.toString(), printed.toString().contains("js: "));
  }

  @Test
  public void meter700ReportsStateTripAndStatistics() {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
    type("CentrodyneApi700.connectApiService(\"00:11:22:33:44:66\", \"Meter 700\")",
        "js: event apiModule.galsaren.deviceConnected {\"ADDRESS\":\"00:11:22:33:44:66\",\"NAME\":\"Meter 700\"}");
    type("CentrodyneApi700.getTripData()", "meter <- 'D' 68 \"\"");
    phone.type("meter Y");
    List<String> printed = new ArrayList<>();
    // Each state frame is answered by a poll request 'P'. The two frames that repeat the leading
    // digit of the frame before them add no reportState event, so only 1 and then 0 are emitted.
    for (String frame : new String[]{"A 1100455000000000", "A 1100456000000000", "A 0100455000000000", "A 0101230025000000"}) {
      printed.addAll(type("meter " + frame, "meter <- 'P' 80 \"\""));
    }
    assertEquals(List.of("{\"STATE_CHANGE\":1}", "{\"STATE_CHANGE\":0}"), events(printed, "apiModule.galsaren.reportState"));
    // Exactly one reportTripData event comes out of the four frames.
    assertEquals(List.of("{\"NET_TOTAL\":\"1480\",\"EXTRAS\":\"250\",\"TOTAL_FARE\":\"1230\"}"),
        events(printed, "apiModule.galsaren.reportTripData"));
    type("CentrodyneApi700.getStatistics()", "meter <- 'N' 78 \"\"");
    phone.type("meter Y");
    // TOTAL_TRIPS arrives as the number 7, while the other statistics are passed to JS as strings.
    type("meter R 1000000123400000000560000000078000000090000000008000000000007", "js: event apiModule.galsaren.reportStatistics "
        + "{\"DISTANCE_UNIT\":\"1\",\"TOTAL_TAX\":\"78\",\"TOTAL_FARE\":\"1234\",\"TOTAL_EXTRAS\":\"56\",\"TOTAL_DISTANCE\":\"900\","
        + "\"TOTAL_PAID_DISTANCE\":\"800\",\"TOTAL_TRIPS\":7}");
    galsaren.s700.api.service.ApiService.goHired();
    // goHired sends the status change 'U' with "1", the code for hired.
    type("", "meter <- 'U' 85 \"1\"");
    printed = type("CentrodyneApi700.disconnectApiService()", "meter: link closed");
    // Disconnecting must close the meter link and also destroy the s700 service.
    assertTrue(printed.contains("phone: service destroyed galsaren.s700.api.service.BtMeterService"));
  }
}
