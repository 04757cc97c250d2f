/*
 * Produces ready-to-send command frames: each static method picks a one-byte command code and a
 * parameter array, sometimes built from its arguments, and passes both to Utils.buildCommand,
 * which adds start byte, length, checksum and end byte.
 */
package galsaren.s600.api.service;

import galsaren.s600.api.util.Utils;

class CommandBuilder {

  public static byte[] ack() {
    return Utils.buildCommand((byte) 90, new byte[]{});
  }

  public static byte[] clearDailyStatistics() {
    return Utils.buildCommand((byte) 83, new byte[]{});
  }

  public static byte[] clearStatistics() {
    return Utils.buildCommand((byte) 80, new byte[]{});
  }

  public static byte[] disableMeter() {
    // Disable and enable share one command code and differ only in the parameter byte, 48 here and
    // 49 in enableMeter.
    return Utils.buildCommand((byte) 71, new byte[]{48});
  }

  public static byte[] enableMeter() {
    return Utils.buildCommand((byte) 71, new byte[]{49});
  }

  public static byte[] getCurrentRate() {
    return Utils.buildCommand((byte) 97, new byte[]{});
  }

  public static byte[] getDailyStatistics() {
    return Utils.buildCommand((byte) 82, new byte[]{});
  }

  public static byte[] getConfiguration() {
    return Utils.buildCommand((byte) 99, new byte[]{});
  }

  public static byte[] getStatistics() {
    return Utils.buildCommand((byte) 78, new byte[]{});
  }

  public static byte[] getTripData() {
    return Utils.buildCommand((byte) 68, new byte[]{});
  }

  public static byte[] setExtras(int value){
    // Clamping keeps the zero-padded text at exactly four digits, e.g. 42 is sent as "0042" and
    // 12345 as "9999".
    if(value < 0) { value = 0;} else if(value > 9999) {value = 9999;}
    return Utils.buildCommand((byte) 106, String.format("%04d", value).getBytes());
  }

  public static byte[] setConfiguration(boolean byPolar, boolean byTheHour, boolean byTheMile){
    // Each flag becomes one ASCII digit, '1' for true and '0' for false, sent in the order
    // byPolar, byTheHour, byTheMile.
    return Utils.buildCommand((byte) 103, new byte[]{ (byte)(byPolar?0x31:0x30), (byte)(byTheHour?0x31:0x30), (byte)(byTheMile?0x31:0x30) });
  }

  public static byte[] setRate(int level, boolean dependDistance){
    // Adding 48 maps 0..9 to ASCII digits, e.g. level 3 becomes 51; the distance flag becomes 48
    // or 49 the same way.
    byte lvl = (byte)(level+48);
    byte flag = (byte)((dependDistance?1:0)+48);
    return Utils.buildCommand((byte) 98, new byte[]{lvl, flag});
  }


}
