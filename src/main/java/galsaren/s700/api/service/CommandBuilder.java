package galsaren.s700.api.service;

import galsaren.s700.api.util.Utils;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Every command is a frame built by Utils.buildCommand (STX, command, length, data, BCC, ETX).
 * Numbers travel as ASCII digits of a fixed width. Where the s600 meter has the same command, the
 * command byte is the same; every other command has a byte that no other command or report uses.
 */
class CommandBuilder {
  static final byte ACK = 'Z';
  static final byte POLL_REQUEST = 'P';
  static final byte RESET_REQUEST = 'Q';
  static final byte ENABLE = 'G';
  static final byte GET_TRIP_INFO = 'D';
  static final byte GET_TOTAL_STATS = 'N';
  static final byte GET_DAILY_STATS = 'R';
  static final byte CLEAR_DAILY_STATS = 'S';
  static final byte GET_RATE = 'a';
  static final byte SET_RATE = 'b';
  static final byte GET_CONFIG = 'c';
  static final byte SET_CONFIG = 'g';
  static final byte SET_EXTRAS = 'j';
  static final byte GET_EXTRAS = 'k';
  static final byte GET_STATUS = 'T';
  static final byte CHANGE_STATUS = 'U';
  static final byte GET_CAB_ID = 'E';
  static final byte SET_CAB_ID = 'F';
  static final byte GET_DRIVER_ID = 'H';
  static final byte SET_DRIVER_ID = 'I';
  static final byte GET_DATE_TIME = 'L';
  static final byte SET_DATE_TIME = 'M';
  static final byte SET_NEGOTIATED_FARE = (byte) 0xC4;
  static final byte ADD_CREDIT_CARD_SURCHARGE = 'V';
  static final byte REMOVE_CREDIT_CARD_SURCHARGE = 'W';
  static final byte PRINT_LINE = 'l';
  static final byte PRINT_LARGE_BLOCK = 'm';

  private static byte[] command(byte cmd) {
    return Utils.buildCommand(cmd, new byte[0]);
  }

  private static byte[] command(byte cmd, String data) {
    return Utils.buildCommand(cmd, data.getBytes(StandardCharsets.US_ASCII));
  }

  private static String digits(int width, long value) {
    return String.format(Locale.US, "%0" + width + "d", value);
  }

  public static byte[] ack() {
    return command(ACK);
  }

  public static byte[] pollRequest() {
    return command(POLL_REQUEST);
  }

  public static byte[] resetRequest() {
    return command(RESET_REQUEST);
  }

  public static byte[] enable() {
    return command(ENABLE, "1");
  }

  public static byte[] disable() {
    return command(ENABLE, "0");
  }

  public static byte[] getTripInfo() {
    return command(GET_TRIP_INFO);
  }

  public static byte[] getTotalStats() {
    return command(GET_TOTAL_STATS);
  }

  public static byte[] getDailyStats() {
    return command(GET_DAILY_STATS);
  }

  public static byte[] clearDailyStats() {
    return command(CLEAR_DAILY_STATS);
  }

  public static byte[] getRate() {
    return command(GET_RATE);
  }

  /**
   * Two digits: 7 goes as "07".
   */
  public static byte[] setRate(int rate) {
    return command(SET_RATE, digits(2, rate));
  }

  public static byte[] getStatus() {
    return command(GET_STATUS);
  }

  /**
   * One digit: 1 hired, 2 time off, 3 vacant, 4 time on.
   */
  public static byte[] changeStatus(int status) {
    return command(CHANGE_STATUS, String.valueOf(status));
  }

  public static byte[] getConfig() {
    return command(GET_CONFIG);
  }

  /**
   * A '1' or '0' for each flag, then the flow delay in two digits, clamped to 0..99.
   */
  public static byte[] setConfig(boolean activateSpeedSign, boolean detectLowVoltage, boolean alert, int flowDelay) {
    return command(SET_CONFIG, (activateSpeedSign ? "1" : "0") + (detectLowVoltage ? "1" : "0")
        + (alert ? "1" : "0") + digits(2, Math.max(0, Math.min(99, flowDelay))));
  }

  public static byte[] getCabId() {
    return command(GET_CAB_ID);
  }

  /**
   * The cab id's bytes as they are; ApiService.setCabId makes them 8 characters.
   */
  public static byte[] setCabId(byte[] cabId) {
    return Utils.buildCommand(SET_CAB_ID, cabId);
  }

  public static byte[] getDriverId() {
    return command(GET_DRIVER_ID);
  }

  /**
   * Ten digits: 1234 goes as "0000001234".
   */
  public static byte[] setDriverId(long driverId) {
    return command(SET_DRIVER_ID, digits(10, driverId));
  }

  public static byte[] getDateTime() {
    return command(GET_DATE_TIME);
  }

  /**
   * Second, minute, hour (0-23), day, month (1-12), century and year of the century, two digits
   * each, in the layout of the meter's date and time report.
   */
  public static byte[] setDateTime(Date date) {
    Calendar calendar = Calendar.getInstance();
    calendar.setTime(date);
    int year = calendar.get(Calendar.YEAR);
    return command(SET_DATE_TIME, digits(2, calendar.get(Calendar.SECOND))
        + digits(2, calendar.get(Calendar.MINUTE)) + digits(2, calendar.get(Calendar.HOUR_OF_DAY))
        + digits(2, calendar.get(Calendar.DAY_OF_MONTH)) + digits(2, calendar.get(Calendar.MONTH) + 1)
        + digits(2, year / 100) + digits(2, year % 100));
  }

  public static byte[] getExtras() {
    return command(GET_EXTRAS);
  }

  /**
   * Four digits: 250 goes as "0250".
   */
  public static byte[] setExtras(int extras) {
    return command(SET_EXTRAS, digits(4, extras));
  }

  /**
   * The four digits of setExtras, then '1' to print the receipt on its own or '0'.
   */
  public static byte[] setExtras(int extras, boolean autoPrint) {
    return command(SET_EXTRAS, digits(4, extras) + (autoPrint ? "1" : "0"));
  }

  /**
   * The fare in cents as eight digits, clamped to 0..99999999.
   */
  public static byte[] setNegotiatedFare(int negotiatedFare) {
    return command(SET_NEGOTIATED_FARE, digits(8, Math.max(0, Math.min(99999999, negotiatedFare))));
  }

  public static byte[] addCreditCardSurcharge() {
    return command(ADD_CREDIT_CARD_SURCHARGE);
  }

  public static byte[] removeCreditCardSurcharge() {
    return command(REMOVE_CREDIT_CARD_SURCHARGE);
  }

  public static byte[] printLine(String message) {
    return printCommand(PRINT_LINE, message);
  }

  /**
   * The text goes as a block of type "2" (Utils.getTextBlock).
   */
  public static byte[] printLargeBlock(String message) {
    return printCommand(PRINT_LARGE_BLOCK, Utils.getTextBlock(message));
  }

  /**
   * A frame's length byte holds at most 255, so longer text is cut there.
   */
  private static byte[] printCommand(byte cmd, String text) {
    byte[] data = text.getBytes(StandardCharsets.US_ASCII);
    return Utils.buildCommand(cmd, Arrays.copyOf(data, Math.min(data.length, 255)));
  }
}
