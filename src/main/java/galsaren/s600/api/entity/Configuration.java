/*
 * Holds the meter's configuration values (printer format, checksum, version, two serial numbers
 * and printer columns) and passes them between Android components as a Parcelable. The Parcel
 * constructor, which CREATOR calls, reads the fields in exactly the order writeToParcel writes
 * them, so the two must always change together. The numeric setters silently ignore out-of-range
 * values and keep the previous value, which starts at 0. The string setters accept anything,
 * including null. toString builds a multi-line text report of all six fields.
 */
package galsaren.s600.api.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * This class holds all the information relative to the Configuration of the meter.
 */

@SuppressWarnings({"unused", "WeakerAccess"})
public class Configuration implements Parcelable {
  private int printerFormat;
  private String checksum;
  private String version;
  private int userSerialNumber;
  private int printerColumns;
  private int boardSerialNumber;

  public Configuration() {
    super();
  }

  // Reads the fields in the same order that writeToParcel writes them. Adding or reordering a
  // field in only one of the two places shifts every later value and can mix ints with strings.
  public Configuration(Parcel in) {
    this.printerFormat = in.readInt();
    this.checksum = in.readString();
    this.version = in.readString();
    this.userSerialNumber = in.readInt();
    this.printerColumns = in.readInt();
    this.boardSerialNumber = in.readInt();
  }

  // Android uses this creator to rebuild instances from a Parcel. newArray returns an array of the
  // given size filled with nulls.
  public static final Creator<Configuration> CREATOR = new Creator<Configuration>() {
    @Override
    public Configuration createFromParcel(Parcel in) {
      return new Configuration(in);
    }

    @Override
    public Configuration[] newArray(int size) {
      return new Configuration[size];
    }
  };

  @Override
  public int describeContents() {
    // Returns 0 because the parceled contents hold no file descriptors.
    return 0;
  }

  /**
   * This method writes the class members to a parcelable object.
   *
   * @param dest The parcelable new output.
   */
  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeInt(this.printerFormat);
    dest.writeString(this.checksum);
    dest.writeString(this.version);
    dest.writeInt(this.userSerialNumber);
    dest.writeInt(this.printerColumns);
    dest.writeInt(this.boardSerialNumber);
  }

  /**
   * This method returns the printer format.
   *
   * @return 0-3.
   */
  public int getPrinterFormat() {
    return this.printerFormat;
  }

  /**
   * @param printerFormat 0-3
   */
  public void setPrinterFormat(int printerFormat) {
    // Out-of-range input is dropped without any error. For example, setPrinterFormat(4) leaves the
    // old format unchanged.
    if (printerFormat < 0 || printerFormat > 3)
      return;

    this.printerFormat = printerFormat;
  }

  public String getChecksum() {
    return this.checksum;
  }

  public void setChecksum(String checksum) {
    this.checksum = checksum;
  }

  public String getVersion() {
    return this.version;
  }

  public void setVersion(String version) {
    this.version = version;
  }

  public int getUserSerialNumber() {
    return this.userSerialNumber;
  }

  /**
   * @param userSerialNumber 00000-99999
   */
  public void setUserSerialNumber(int userSerialNumber) {
    // The accepted range is five digits. For example, 100000 or -1 is ignored and the stored
    // number stays as it was.
    if (userSerialNumber < 0 || userSerialNumber > 99999)
      return;
    this.userSerialNumber = userSerialNumber;
  }

  /**
   * This method indicates the printer columns format.
   *
   * @return 0, 1 or 2.
   */
  public int getPrinterColumns() {
    return this.printerColumns;
  }

  /**
   * @param printerColumns 0, 1, or 2.
   */
  public void setPrinterColumns(int printerColumns) {
    if (printerColumns < 0 || printerColumns > 2)
      return;

    this.printerColumns = printerColumns;
  }

  public int getBoardSerialNumber() {
    return this.boardSerialNumber;
  }

  /**
   * @param boardSerialNumber 00000-99999
   */
  public void setBoardSerialNumber(int boardSerialNumber) {
    if (boardSerialNumber < 0 || boardSerialNumber > 99999)
      return;
    this.boardSerialNumber = boardSerialNumber;
  }

  /**
   * This method creates a readable String of the Configuration class members.
   *
   * @return The String representation of these members.
   */
  @Override
  public String toString() {
    // The line separator comes from the platform, so the output's line endings depend on the
    // system it runs on.
    String newLine = System.getProperty("line.separator");
    String output;
    output = "CONFIGURATION" + newLine;
    // Locale.US keeps the numbers formatted the same way whatever the device locale is. A null
    // checksum or version is printed as "null".
    output += String.format(Locale.US, "Printer Format: %d", this.printerFormat) + newLine;
    output += String.format(Locale.US, "Checksum: %s", this.checksum) + newLine;
    output += String.format(Locale.US, "Version: %s", this.version) + newLine;
    output += String.format(Locale.US, "User Serial Number: %d", this.userSerialNumber) + newLine;
    output += String.format(Locale.US, "Printer Columns: %d", this.printerColumns) + newLine;
    output += String.format(Locale.US, "Board Serial Number: %d", this.boardSerialNumber) + newLine;
    return output;
  }
}
