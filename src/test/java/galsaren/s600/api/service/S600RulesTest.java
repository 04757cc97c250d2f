/*
 * Checks the s600 SDK's framing and range rules under Robolectric. These are the frame bytes from
 * Utils and CommandBuilder, payload-end detection, and clamping in the command builder and the
 * entity setters. They also cover response-code classes and the BtStreamManager reader over a
 * finite byte stream. Each test starts from a fresh process and a listener on the four s600
 * actions. Commands sent through ApiService and reports from the reader then show up in received
 * once the main looper is idled.
 */
package galsaren.s600.api.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcelable;

import galsaren.s600.api.entity.Configuration;
import galsaren.s600.api.entity.MeterState;
import galsaren.s600.api.entity.MeterStatus;
import galsaren.s600.api.entity.RunningFare;
import galsaren.s600.api.entity.Statistics;
import galsaren.s600.api.entity.TripData;
import galsaren.s600.api.util.Utils;
import galsaren.LocalBroadcasts;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import phone.Phone;

/**
 * The s600 SDK's rules that the meter jobs rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class S600RulesTest {
  private final Context app = RuntimeEnvironment.getApplication();
  private List<Intent> received;

  @Before
  public void freshProcess() throws Exception {
    Phone.newProcess();
    received = LocalBroadcasts.listen(app, "galsaren.sendCommand", "galsaren.ReportState", "galsaren.ReportTripData",
        "galsaren.ReportStatistics");
  }

  /**
   * Decodes a frame's payload as ASCII, so the clamping tests can compare the digits as text.
   */
  private static String data(byte[] frame) {
    return new String(Utils.getData(frame), StandardCharsets.US_ASCII);
  }

  @Test
  public void framesCarryLengthBccAndEnd() {
    // The layout is traced from the expected bytes: start byte 2, command byte, payload length,
    // payload, a BCC that XORs every earlier byte including the start byte, then end byte 3.
    assertArrayEquals(new byte[]{2, 'G', 1, '1', (byte) (2 ^ 'G' ^ 1 ^ '1'), 3}, Utils.buildCommand((byte) 'G', new byte[]{'1'}));
    // An ack is a 'Z' frame with an empty payload, so its BCC is just 2 ^ 'Z'.
    assertArrayEquals(new byte[]{2, 'Z', 0, 2 ^ 'Z', 3}, CommandBuilder.ack());
  }

  @Test
  public void endOfPayloadWaitsForTheWholeFrame() {
    // A stray 7 comes before the start byte, then 'b' declares a length of 2 while no payload byte
    // is present yet, so no end can be given.
    LinkedList<Byte> bytes = new LinkedList<>(Arrays.asList((byte) 7, (byte) 2, (byte) 'b', (byte) 2));
    assertEquals(-1, Utils.getEndOfPayload(bytes));
    bytes.addAll(Arrays.asList((byte) '3', (byte) '1'));
    // 7 is where the end byte of that frame falls: the start byte sits at index 1, and three
    // header bytes, two payload bytes and the BCC put the end at index 7.
    assertEquals(7, Utils.getEndOfPayload(bytes));
    // This list holds no start byte 2 at all, so even with end bytes present the result is -1.
    assertEquals(-1, Utils.getEndOfPayload(new LinkedList<>(Arrays.asList((byte) 'b', (byte) 3, (byte) 0, (byte) 0, (byte) 3))));
  }

  @Test
  public void extrasAreClampedToFourDigitsAndRatesOutsideOneToEightAreDropped() {
    // -5 clamps up to 0000, 12345 clamps down to 9999, and 42 is zero-padded to four digits.
    assertEquals("0000", data(CommandBuilder.setExtras(-5)));
    assertEquals("0042", data(CommandBuilder.setExtras(42)));
    assertEquals("9999", data(CommandBuilder.setExtras(12345)));
    ApiService.init(app);
    // Rates 0 and 9 lie outside 1 to 8 and send nothing, so only the third call reaches the
    // listener and one broadcast is expected.
    ApiService.setRate(0);
    ApiService.setRate(9);
    ApiService.setRate(3, true);
    // The sent commands reach received only once the main looper runs.
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(1, received.size());
    // The extra true shows as a trailing '1' after the rate digit, so the payload is '3','1' with
    // a length of 2.
    assertArrayEquals(new byte[]{2, 'b', 2, '3', '1', (byte) (2 ^ 'b' ^ 2 ^ '3' ^ '1'), 3}, received.get(0).getByteArrayExtra("MSG"));
  }

  @Test
  public void commandsAfterTheContextIsCollectedAreDropped() {
    // The wrapper has no other strong reference in this test. The loop stops as soon as getContext
    // is null, after at most 50 collections, and the assertion below needs the SDK to have let it
    // go.
    ApiService.init(new ContextWrapper(app));
    for (int i = 0; i < 50 && ApiService.getContext() != null; i++) {
      System.gc();
    }
    assertNull(ApiService.getContext());
    // With no context, reads, connect and disconnect are expected to send no broadcast and to
    // leave no meter address stored.
    ApiService.getTripData();
    ApiService.connect("00:11:22:33:44:55");
    ApiService.disconnect();
    assertNull(ApiService.getMeterAddress());
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(0, received.size());
  }

  @Test
  public void entitiesInAnIntentCarryNoFileDescriptors() {
    // Eight rounds, each putting fresh entities of all six types into one Parcelable array.
    // hasFileDescriptors must stay false every time.
    for (int i = 0; i < 8; i++) {
      Intent intent = new Intent().putExtra("DATA", new Parcelable[]{new Configuration(), new MeterState(), new MeterStatus(),
          new RunningFare(), new Statistics(), new TripData()});
      assertFalse(intent.hasFileDescriptors());
    }
  }

  @Test
  public void terminalAndRetryCodes() {
    // 'Z', 'Y', '^' and '_' are terminal whatever the payload. '!' is terminal only with an empty
    // payload, and 'K' with null data is not.
    for (char code : new char[]{'Z', 'Y', '^', '_'}) {
      assertTrue(ResponseChecker.isTerminalCode(code, new byte[]{'1'}));
    }
    assertTrue(ResponseChecker.isTerminalCode('!', new byte[0]));
    assertFalse(ResponseChecker.isTerminalCode('!', new byte[]{'1'}));
    assertFalse(ResponseChecker.isTerminalCode('K', null));
    // 'D', 'N', 'R', 'a' and 'c' count as retry codes, while 'G' does not.
    for (char code : new char[]{'D', 'N', 'R', 'a', 'c'}) {
      assertTrue(ResponseChecker.isRetryCode(code));
    }
    assertFalse(ResponseChecker.isRetryCode('G'));
  }

  @Test
  public void entitySettersKeepTheirRanges() {
    // Each pair sets an in-range value and then an out-of-range one, and the getters must still
    // give the first. For example, state change 3 survives 4 and total fare 99999 survives 100000.
    MeterState state = new MeterState();
    state.setStateChange(3);
    state.setStateChange(4);
    state.setRate(8);
    state.setRate(0);
    state.setTotalFare(99999);
    state.setTotalFare(100000);
    state.setExtras(9999);
    state.setExtras(-1);
    assertEquals(Arrays.asList(3, 8, 99999, 9999),
        Arrays.asList(state.getStateChange(), state.getRate(), state.getTotalFare(), state.getExtras()));
    TripData trip = new TripData();
    // A TripData fare of 9999999 survives 10000000. Extras of 10000 are dropped, leaving the
    // default 0.
    trip.setTotalFare(9999999);
    trip.setTotalFare(10000000);
    trip.setExtras(10000);
    assertEquals(Arrays.asList(9999999, 0), Arrays.asList(trip.getTotalFare(), trip.getExtras()));
    Statistics statistics = new Statistics();
    // Distance unit 2 and total trips -1 are dropped, leaving 1 and 0.
    statistics.setDistanceUnit(1);
    statistics.setDistanceUnit(2);
    statistics.setTotalTrips(-1);
    assertEquals(Arrays.asList(1, 0), Arrays.asList(statistics.getDistanceUnit(), statistics.getTotalTrips()));
  }

  @Test
  public void readerIgnoresShortFramesAndReadsAFrameAfterStrayBytes() throws Exception {
    // The input is an empty 'A' frame, a 'K' frame with seven digits, an 'R' frame of 49 zero
    // bytes, one stray byte 7, then a 'K' frame with eight digits.
    ByteArrayOutputStream in = new ByteArrayOutputStream();
    in.write(Utils.buildCommand((byte) 'A', new byte[0]));
    in.write(Utils.buildCommand((byte) 'K', "0000123".getBytes(StandardCharsets.US_ASCII)));
    in.write(Utils.buildCommand((byte) 'R', new byte[49]));
    in.write(7);
    in.write(Utils.buildCommand((byte) 'K', "00001230".getBytes(StandardCharsets.US_ASCII)));
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // run reads until the byte stream ends, so it returns on this finite input.
    new BtStreamManager(app, new ByteArrayInputStream(in.toByteArray()), out).run();
    shadowOf(Looper.getMainLooper()).idle();
    // Only the eight-digit 'K' frame becomes a broadcast: the stray 7 is skipped and the others
    // give nothing, so its fare of 1230 is the one read back.
    assertEquals(1, received.size());
    assertEquals(1230, ((TripData) received.get(0).getParcelableExtra("DATA")).getTotalFare());
    // Four 5-byte frames, each the size of an ack, are expected on the output even though three of
    // the input frames broadcast nothing.
    assertEquals(4 * 5, out.size());
  }
}
