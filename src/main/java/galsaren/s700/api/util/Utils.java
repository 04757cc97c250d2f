package galsaren.s700.api.util;

import java.nio.charset.StandardCharsets;

/**
 * The s700 meter frames bytes as the s600 one does, so the frame helpers are inherited. Its
 * reports carry ASCII text and ASCII decimal numbers, so toInt and toString read ASCII here.
 */
public class Utils extends galsaren.s600.api.util.Utils {

  /**
   * Pads the text with spaces on the right up to width characters; longer text stays as it is.
   */
  public static String rightPadSpaces(String text, int width) {
    StringBuilder padded = new StringBuilder(text);
    while (padded.length() < width) {
      padded.append(' ');
    }
    return padded.toString();
  }

  public static String toString(byte[] bytes) {
    return new String(bytes, StandardCharsets.US_ASCII);
  }

  /**
   * Gives "" when the range lies outside the bytes.
   */
  public static String toString(byte[] bytes, int start, int length) {
    return toString(copyRange(bytes, start, length));
  }

  /**
   * Reads ASCII decimal digits: "00455" gives 455; anything that is not a number gives 0.
   */
  public static int toInt(byte[] bytes, int start, int length) {
    return toIntFromASCIIString(bytes, start, length);
  }
}
