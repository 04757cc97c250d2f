/*
 * Drives the s700 SDK under Robolectric. BtStreamManager reads framed bytes and reports them as
 * local broadcasts whose DATA extra holds the parsed value. CommandBuilder and ApiService build
 * command frames, and BtMeterService together with ApiService opens and closes a Bluetooth link.
 * Before each test a fresh process is set up with a listener on the six s700 actions. read gathers
 * what the reader broadcast, and connect creates the service and asks it to connect. The last test
 * runs the reader on its own thread over a pipe that plays the meter's side of an exchange.
 */
package galsaren.s700.api.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import galsaren.s700.api.entity.MeterBroadcast;
import galsaren.s700.api.entity.Statistics;
import galsaren.s700.api.util.Utils;
import galsaren.LocalBroadcasts;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import phone.Phone;

/**
 * The s700 SDK's reader turning frames into broadcasts, and its command frames.
 */
@RunWith(RobolectricTestRunner.class)
public class S700SdkTest {
  private final Context app = RuntimeEnvironment.getApplication();
  private List<Intent> received;

  @Before
  public void freshProcess() throws Exception {
    Phone.newProcess();
    received = LocalBroadcasts.listen(app, "galsaren.sendCommand.s700", "galsaren.MeterBroadcast.s700", "galsaren.ReportStatistics.s700",
        "galsaren.ReportMeterInfo.s700", "galsaren.ReportDateTime.s700", "galsaren.ReportCreditCardInfo.s700");
  }

  /**
   * ISO-8859-1 turns every char below 256 into exactly one byte, which the binary tail of the
   * meter-info payload needs.
   */
  private static byte[] frame(int cmd, String data) {
    return Utils.buildCommand((byte) cmd, data.getBytes(StandardCharsets.ISO_8859_1));
  }

  /**
   * Runs a reader over the frames to the end of its stream; gives the DATA of each broadcast.
   */
  private List<Object> read(byte[]... frames) throws Exception {
    ByteArrayOutputStream in = new ByteArrayOutputStream();
    for (byte[] frame : frames) {
      in.write(frame);
    }
    // The stream is finite, so run returns after the last frame. Idling the main looper then
    // delivers the broadcasts to received.
    new BtStreamManager(app, new ByteArrayInputStream(in.toByteArray()), new ByteArrayOutputStream()).run();
    shadowOf(Looper.getMainLooper()).idle();
    List<Object> data = new ArrayList<>();
    for (Intent intent : received) {
      // get returns DATA whatever its type, so callers cast it to MeterBroadcast, Statistics or
      // Long, or use toString.
      data.add(intent.getExtras().get("DATA"));
    }
    return data;
  }

  private static String repeat(char c, int count) {
    char[] chars = new char[count];
    Arrays.fill(chars, c);
    return new String(chars);
  }

  @Test
  public void stateFrameGivesStateFareAndExtras() throws Exception {
    MeterBroadcast broadcast = (MeterBroadcast) read(frame('A', "0101230025000000")).get(0);
    assertEquals(Arrays.asList(0, 1230, 250),
        Arrays.asList(broadcast.getState(), broadcast.getTrip().getFare(), broadcast.getTrip().getExtras()));
  }

  @Test
  public void tripFareFrameGivesFareAndExtras() throws Exception {
    MeterBroadcast broadcast = (MeterBroadcast) read(frame('h', "0000150000000300")).get(0);
    assertEquals(Arrays.asList(1500, 300), Arrays.asList(broadcast.getTrip().getFare(), broadcast.getTrip().getExtras()));
  }

  @Test
  public void statisticsFrameGivesTotalsAndMtaTax() throws Exception {
    // The payload is a one-digit distance unit followed by seven ten-digit fields. The first six
    // come back through getters, and the seventh, 12, is expected only as the MTA tax in toString.
    Statistics statistics = (Statistics) read(frame('R', "1" + "0000001234" + "0000000056" + "0000000078"
        + "0000000900" + "0000000800" + "0000000007" + "0000000012")).get(0);
    assertEquals(Arrays.asList(1, 1234, 56, 78, 900, 800, 7), Arrays.asList(statistics.getDistanceUnit(),
        statistics.getTotalFare(), statistics.getTotalExtras(), statistics.getTotalTax(), statistics.getTotalDistance(),
        statistics.getTotalPaidDistance(), statistics.getTotalTrips()));
    assertTrue(statistics.toString().contains("MTA Tax: 12"));
  }

  @Test
  public void meterInfoFrameGathersCabAndDriverIds() throws Exception {
    // The first broadcast is expected to show the cab id from the 0xEC frame, the driver id
    // 1234567890 from the first '}' frame, and the fields of the 'c' frame.
    String info = read(frame(0xEC, "CAB00042"), frame('}', "1234567890"), frame('}', "12 4"),
        frame('c', "12345CUSTOMER010042\1\2\3\4\1\364\0\7")).get(0).toString();
    for (String field : new String[]{"Cab Id: CAB00042", "Driver Id: 1234567890", "Customer Id: CUSTOMER01", "Serial Number: 12345",
        "Run Number: 42", "Micro Size: 1", "Hardware Revision: 4", "Device Id: 500", "SPM Version: 7"}) {
      assertTrue(field + " in " + info, info.contains(field));
    }
  }

  @Test
  public void creditCardFrameGivesAccountFareAndDistance() throws Exception {
    // The payload is a 19-digit account, 33 spaces of padding, an 8-digit fare and a 10-digit
    // distance.
    String card = read(frame('C', "4111111111111111111" + repeat(' ', 33) + "00002500" + "0000012345")).get(0).toString();
    for (String field : new String[]{"Account Number: 4111111111111111111", "Total Fare: 2500", "Total Distance: 12345"}) {
      assertTrue(field + " in " + card, card.contains(field));
    }
  }

  @Test
  public void shortFramesAreIgnored() throws Exception {
    // Each payload is shorter than the full frames of its type elsewhere in this class. For
    // example, 'h' gets 15 digits against 16 and 'C' gets 69 chars against 70, so no broadcast is
    // expected.
    assertEquals(0, read(frame('A', ""), frame('h', repeat('0', 15)), frame('R', repeat('0', 60)), frame('c', repeat('0', 24)),
        frame(0xC9, repeat('0', 13)), frame('C', repeat('0', 69))).size());
  }

  @Test
  public void dateTimeSetIsReadBackByTheReport() throws Exception {
    Date date = new Date(1797500000000L);
    byte[] setDateTime = CommandBuilder.setDateTime(date);
    assertEquals('M', setDateTime[1]);
    // The payload of the 'M' command is replayed as a 0xC9 report, which the reader broadcasts as
    // a Long.
    long reported = (Long) read(Utils.buildCommand((byte) 0xC9, Utils.getData(setDateTime))).get(0);
    // The comparison is made only to the whole second, so milliseconds do not count.
    assertEquals(date.getTime() / 1000, reported / 1000);
  }

  @Test
  public void commandFramesCarryAsciiDigitsAndFixedWidthIds() {
    // Numbers go out as zero-padded ASCII digits: rate 7 as '07', extras 250 as '0250', and true
    // appends a '1'.
    assertArrayEquals(frame('b', "07"), CommandBuilder.setRate(7));
    assertArrayEquals(frame('j', "0250"), CommandBuilder.setExtras(250));
    assertArrayEquals(frame('j', "02501"), CommandBuilder.setExtras(250, true));
    ApiService.init(app);
    // Cab ids are space-padded or cut to eight chars, and an empty one sends nothing. Driver ids
    // -1 and 10000000000, which has eleven digits, are dropped, and 1234 is padded to ten digits,
    // so three frames arrive.
    ApiService.setCabId("AB12");
    ApiService.setCabId("ABCDEFGHIJ");
    ApiService.setCabId("");
    ApiService.setDriverId(-1);
    ApiService.setDriverId(10000000000L);
    ApiService.setDriverId(1234);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(3, received.size());
    assertArrayEquals(frame('F', "AB12    "), received.get(0).getByteArrayExtra("MSG"));
    assertArrayEquals(frame('F', "ABCDEFGH"), received.get(1).getByteArrayExtra("MSG"));
    assertArrayEquals(frame('I', "0000001234"), received.get(2).getByteArrayExtra("MSG"));
  }

  /**
   * Creates the service and asks it to connect to the meter at the address, as the module does.
   */
  private ServiceController<BtMeterService> connect(String address) {
    // The service exists before connect is called, and the idle at the end delivers what
    // ApiService posted on the main looper.
    ServiceController<BtMeterService> service = Robolectric.buildService(BtMeterService.class).create();
    ApiService.init(app);
    ApiService.setMeterAddress(address);
    ApiService.connect(address);
    shadowOf(Looper.getMainLooper()).idle();
    return service;
  }

  @Test
  public void destroyedServiceClosesItsLink() throws Exception {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
    ServiceController<BtMeterService> service = connect("00:11:22:33:44:77");
    // The test expects this socket, built for the same address, to reflect the link that the
    // service opened.
    BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:77")
        .createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
    // Connecting happens off the test thread, so the test polls at most 250 times at 20 ms, about
    // five seconds.
    for (int i = 0; i < 250 && !socket.isConnected(); i++) {
      Thread.sleep(20);
    }
    assertTrue(socket.isConnected());
    service.destroy();
    // Destroying the service must close the link at once, with no waiting before the check.
    assertFalse(socket.isConnected());
  }

  @Test
  public void connectWithoutABluetoothAdapterIsDropped() {
    // With Bluetooth reported unsupported, connect must leave the meter unconnected.
    ShadowBluetoothAdapter.setIsBluetoothSupported(false);
    connect("00:11:22:33:44:77");
    assertFalse(ApiService.isMeterConnected());
  }

  @Test
  public void acknowledgedExtrasAreFollowedByAReset() throws Exception {
    // The pipe plays the meter: bytes written to meter are what the reader thread reads.
    PipedOutputStream meter = new PipedOutputStream();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    BtStreamManager manager = new BtStreamManager(app, new PipedInputStream(meter), out);
    Thread reader = new Thread(manager);
    reader.start();
    manager.write(CommandBuilder.setExtras(250));
    // Only the first setExtras call above is written; this one just builds the expected bytes for
    // the comparison.
    byte[] extras = CommandBuilder.setExtras(250);
    // Waits at most 100 times at 20 ms, two seconds, for the command to reach out before the meter
    // answers.
    for (int i = 0; i < 100 && out.size() < extras.length; i++) {
      Thread.sleep(20);
    }
    // An empty 'Y' frame answers the extras, and the reader is then expected to write a reset
    // request.
    meter.write(frame('Y', ""));
    meter.flush();
    // Polls while out still holds only the extras, until something is appended or two seconds
    // pass.
    for (int i = 0; i < 100 && out.size() == extras.length; i++) {
      Thread.sleep(20);
    }
    // Closing the pipe ends the reader's stream, so run returns and join can finish.
    meter.close();
    reader.join(5000);
    ByteArrayOutputStream expected = new ByteArrayOutputStream();
    expected.write(extras);
    expected.write(CommandBuilder.resetRequest());
    // The output must be exactly the extras followed by the reset request, with nothing else
    // written after the 'Y'.
    assertArrayEquals(expected.toByteArray(), out.toByteArray());
  }
}
