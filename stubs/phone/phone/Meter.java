// Stand-in for the taxi meter, a device, at the far end of the app's Bluetooth RFCOMM socket: it
// prints every frame that the app writes and sends the frames typed to it, framed as the meters
// frame them (STX, command, length, data, BCC, ETX), and drops the link when told to, as a meter
// that is switched off does. It answers nothing by itself.
package phone;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothSocket;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class Meter {
  private final List<BluetoothSocket> sockets = new ArrayList<>();
  private final Set<BluetoothSocket> open = new LinkedHashSet<>();
  private final Map<BluetoothSocket, ByteArrayOutputStream> received = new HashMap<>();

  /**
   * Takes up the socket that the app created last, so that its next connection gets a fresh one as
   * a phone's Bluetooth stack gives, and prints the links that opened or closed and the frames that
   * arrived. True when anything happened.
   */
  boolean poll() throws IOException {
    boolean changed = false;
    BluetoothSocket created = ReflectionHelpers.getStaticField(ShadowBluetoothDevice.class, "bluetoothSocket");
    if (created != null) {
      sockets.add(created);
      ShadowBluetoothDevice.reset();
    }
    for (BluetoothSocket socket : new ArrayList<>(sockets)) {
      if (socket.isConnected() && open.add(socket)) {
        System.out.println("meter: link open");
        received.put(socket, new ByteArrayOutputStream());
        changed = true;
      }
      if (open.contains(socket)) {
        changed |= readFrames(socket);
        if (!socket.isConnected()) {
          System.out.println("meter: link closed");
          open.remove(socket);
          sockets.remove(socket);
          changed = true;
        }
      }
    }
    return changed;
  }

  private boolean readFrames(BluetoothSocket socket) throws IOException {
    InputStream sink = shadowOf(socket).getOutputStreamSink();
    ByteArrayOutputStream buffer = received.get(socket);
    if (sink.available() == 0) {
      return false;
    }
    while (sink.available() > 0) {
      buffer.write(sink.read());
    }
    byte[] bytes = buffer.toByteArray();
    int start = 0;
    while (true) {
      while (start < bytes.length && bytes[start] != 2) {
        start++;
      }
      if (start + 3 > bytes.length || start + 5 + (bytes[start + 2] & 0xFF) > bytes.length) {
        break;
      }
      int length = bytes[start + 2] & 0xFF;
      System.out.println("meter <- " + describe(bytes[start + 1], Arrays.copyOfRange(bytes, start + 3, start + 3 + length)));
      start += length + 5;
    }
    buffer.reset();
    buffer.write(bytes, start, bytes.length - start);
    return true;
  }

  /**
   * Sends a frame such as "K 00001230": the command as one character or a number (0xEC, -20), then
   * its data as text, to the link that opened last.
   */
  void send(String frameText) throws IOException {
    BluetoothSocket link = lastLink();
    if (link == null) {
      return;
    }
    String[] parts = frameText.split(" ", 2);
    byte cmd = parts[0].length() == 1 ? (byte) parts[0].charAt(0) : Integer.decode(parts[0]).byteValue();
    byte[] data = parts.length > 1 ? parts[1].getBytes(StandardCharsets.ISO_8859_1) : new byte[0];
    ByteArrayOutputStream frame = new ByteArrayOutputStream();
    frame.write(new byte[]{2, cmd, (byte) data.length});
    frame.write(data);
    byte bcc = 0;
    for (byte b : frame.toByteArray()) {
      bcc ^= b;
    }
    frame.write(new byte[]{bcc, 3});
    shadowOf(link).getInputStreamFeeder().write(frame.toByteArray());
    shadowOf(link).getInputStreamFeeder().flush();
    System.out.println("meter -> " + describe(cmd, data));
  }

  /**
   * Ends the stream that the app reads, as a meter that goes away does.
   */
  void drop() throws IOException {
    BluetoothSocket link = lastLink();
    if (link != null) {
      shadowOf(link).getInputStreamFeeder().close();
      System.out.println("meter: dropped the link");
    }
  }

  /**
   * The link that opened last, or null (and a line saying so) when none is open.
   */
  private BluetoothSocket lastLink() {
    if (open.isEmpty()) {
      System.out.println("meter: no link");
      return null;
    }
    return new ArrayList<>(open).get(open.size() - 1);
  }

  private static String describe(byte cmd, byte[] data) {
    char shown = cmd >= 32 && cmd < 127 ? (char) cmd : '?';
    return "'" + shown + "' " + cmd + " \"" + new String(data, StandardCharsets.ISO_8859_1) + "\"";
  }
}
