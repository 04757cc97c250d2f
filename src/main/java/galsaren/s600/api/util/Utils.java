/*
 * Helpers for a framed byte protocol. buildCommand and generateBcc assemble outgoing frames.
 * getEndOfPayload, toByteArray, getCmd, getAction and getData locate and slice frames received
 * into a LinkedList<Byte>. The other methods convert between bytes, ASCII decimal text, big-endian
 * integers and lower-case hex. Only constants are held, so calls need no particular order.
 */
package galsaren.s600.api.util;

import java.io.UnsupportedEncodingException;
import java.util.LinkedList;

public class Utils {
  public final static boolean D = false;

  public static int byteArrayToInt(byte[] data) {
    int result = 0;
    try {
      // Reads the bytes as decimal text; non-numeric or empty input yields 0, indistinguishable
      // from a real zero.
      result = Integer.parseInt(new String(data));
    } catch (NumberFormatException e) {
      // Ignore
    }
    return result;
  }

  /**
   * Reads a big-endian value of 4 or 2 bytes; any other length gives 0.
   */
  public static int byteArrayToInt(byte[] data, int offset, int length) {
    if (length == 4) {
      // Only the top byte is left unmasked, so its sign carries into the result: FF FF FF FE reads
      // as -2.
      return data[offset] << 24 | (data[offset + 1] & 0xFF) << 16 | (data[offset + 2] & 0xFF) << 8 | (data[offset + 3] & 0xFF);
    } else if (length == 2) {
      return (data[offset] & 0xFF) << 8 | (data[offset + 1] & 0xFF);
    } else {
      return 0;
    }
  }

  protected static final char[] hexArray = "0123456789abcdef".toCharArray();

  public static String bytesToHex(byte[] bytes) {
    char[] hexChars = new char[bytes.length * 2];
    for (int j = 0; j < bytes.length; j++) {
      int v = bytes[j] & 0xFF;
      hexChars[j * 2] = hexArray[v >> 4];
      hexChars[j * 2 + 1] = hexArray[v & 0x0F];
    }
    return new String(hexChars);
  }

  /**
   * Builds a frame: start byte 0x02, command, parameter length, parameters, BCC, end byte 0x03.
   */
  public static byte[] buildCommand(byte cmd, byte[] parm) {


    // The frame is parameters plus five bytes; ack, with no parameters, gives 2, cmd, 0, BCC, 3.
    byte[] start = new byte[]{2, cmd, (byte) parm.length};
    byte[] end = new byte[]{3};
    byte[] frame = new byte[start.length + parm.length + 2];

    int id = 0;
    for (byte b : start) {
      frame[id++] = b;
    }
    if (parm.length > 0) {
      for (byte b : parm) {
        frame[id++] = b;
      }
    }
    // The checksum XORs every byte written so far, start byte included, and must be taken before
    // the end byte is placed.
    frame[id++] = generateBcc(frame, id);
    for (byte b : end) {
      frame[id++] = b;
    }

    return frame;
  }

  public static byte[] convertToByteArray(LinkedList<Byte> list) {
    byte[] data = new byte[list.size()];
    for(int i=0; i<list.size();i++) {
      data[i] = list.get(i);
    }
    return data;
  }

  public static byte[] copyRange(byte[] data, int start, int len) {
    if (len < 0) return new byte[0];
    if (data.length < start + len) return new byte[0];
    byte[] ret = new byte[len];
    System.arraycopy(data, start, ret, 0, len);
    return ret;
  }

  public static boolean equalsWithPattern(byte[] array, int start, int len, byte v) {
    // A range running past the array end counts as a mismatch, while len 0 matches.
    if (start + len > array.length) return false;

    for (int i = 0; i < len; i++) {
      if (array[start + i] != v) {
        return false;
      }
    }
    return true;
  }

  public static byte generateBcc(byte[] frame, int id) {
    byte bcc = 0;
    for (int i = 0; i < id; i++) {
      bcc ^= frame[i];

    }
    return bcc;
  }

  public static byte getCmd(byte[] data) {
    return data[1];
  }
  public static byte getAction(byte[] data){
    return data[3];
  }

  public static byte[] getData(byte[] raw) {
    // Byte 2 is the payload length read as 0..255; a frame shorter than that length yields an
    // empty array.
    return copyRange(raw, 3, raw[2] & 0xFF);
  }

  public static int getEndOfPayload(LinkedList<Byte> data) {

    int index = data.indexOf((byte) 2);
    if (index == -1) return -1;
    // At least five bytes from the start byte, the size of a frame without parameters, must be
    // present.
    if (data.size() <= index + 4) return -1; // not enough bytes received yet
    // Returns the index of the frame's end byte: a start at 0 with length 2 gives 6, the last byte
    // of a 7-byte frame.
    int LEN = (data.get(index + 2) & 0xFF)+3;
    return index + LEN + 1;
  }

  /**
   * Builds Parameter Bytes
   * @param value the parameter value; negative values give an empty array
   * @return the parameter bytes
   */
  public static byte[] getParmBytes(int value) {
    if (value < 0) {
      return new byte[0];
    }
    byte[] parm = new byte[8];
    parm[0] = (byte)0x01;
    // Only the low 16 bits are used; 300 (0x012C) sums 1+44=45, giving 01 00 2D 00 00 01 2C 00.
    int sum = (value>>8&0xFF) + (value&0x00FF);
    parm[1] = (byte)(sum>>8&0xFF);
    parm[2] = (byte)(sum&0xFF);
    parm[3] = 0x00;
    parm[4] = 0x00;
    parm[5] = (byte)(value>>8&0xFF);
    parm[6] = (byte)(value&0x00FF);
    return parm;
  }

  /**
   * The getTextBlock method prepends the block type "2" to the passed text.
   * @param text the text
   * @return the text block
   */
  public static String getTextBlock(String text){
    StringBuilder b = new StringBuilder(text.length()+1);
    b.append("2");
    b.append(text);
    return b.toString();
  }

  /**
   * Examines the data for a trip receipt
   * @param data data to examine
   * @return -1 if there's no trip received in the data, start position for the trip if trip was received
   */
  public static int gotTripReceipt(byte[] data) {
    // Checks 18-byte blocks; one starting with 0x00 or 0xFF is reported unless all 18 bytes equal
    // that first byte, and a short final block is reported too.
    for(int i=0;i<data.length;i+=18 ){
      if(data[i]==(byte)0x00 || data[i]==(byte) 0xFF){
        if(!Utils.equalsWithPattern(data, i, 18, data[i])) return i;
      }
    }
    return -1;
  }

  public static boolean isEmpty(String target) {
    return target == null || target.length() == 0;
  }

  public static byte[] toByteArray(LinkedList<Byte> list) {
    return Utils.toByteArray(list, 0);
  }

  public static byte[] toByteArray(LinkedList<Byte> list, int offset) {
    // The bytes from offset on, so a frame that follows stray bytes starts at index 0.
    byte[] data = new byte[list.size() - offset];
    for (int i = offset; i < list.size(); i++) {
      data[i - offset] = list.get(i);
    }
    return data;
  }

  public static int toInt(byte[] data){
    int result = 0;
    try {
      result = Integer.parseInt(new String(data));
    } catch (NumberFormatException e) {
      // Ignore
    }
    return result;
  }

  public static int toInt(byte[] bytes, int start, int length) {
    if (bytes.length == 0 || start < 0 || length < 0) return 0;
    if (start + length > bytes.length) return 0;
    int value = 0;
    for (int i = 0; i < length; i++) {
        // The mask is applied after each shift, so only the last three bytes survive: 01 02 03 04
        // gives 0x020304.
        value = (value << 8) & 0xFFFFFF | bytes[start + i] & 0xFF;
    }
    return value;
  }

  public static int toIntFromASCIIString(byte[] bytes, int start, int length) {
    if (bytes.length == 0 || start < 0 || length < 0) return 0;
    if (start + length > bytes.length) return 0;
    int value = 0;
    try {
      // Non-numeric text prints a stack trace and returns 0.
      value =   Integer.parseInt(new String(copyRange(bytes, start, length), "US-ASCII"));
    } catch (NumberFormatException | UnsupportedEncodingException e) {
      e.printStackTrace();
    }
    return value;
  }

  public static String toString(byte[] bytes) {
    char[] hexChars = new char[bytes.length * 2];
    for (int j = 0; j < bytes.length; j++) {
      int v = bytes[j] & 0xFF;
      hexChars[j * 2] = hexArray[v >> 4];
      hexChars[j * 2 + 1] = hexArray[v & 0x0F];
    }
    return new String(hexChars);
  }

}
