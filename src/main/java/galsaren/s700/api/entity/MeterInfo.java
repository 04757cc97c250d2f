/*
 * Moves the meter's identity and hardware data between components as a Parcelable. Setters fill
 * twelve fields, and writeToParcel flattens them as a string, a long, two strings and then eight
 * ints. The Parcel constructor, reached through CREATOR, reads that same sequence back. There are
 * no getters, so outside this class the values are only visible through the parcel or through
 * toString, which prints one labelled line per field.
 */
package galsaren.s700.api.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * This class holds what the s700 meter reports of itself: its ids, firmware and hardware.
 */
public class MeterInfo implements Parcelable {
  private String cabId;
  /**
   * This is the only long field; it travels with writeLong and readLong, so changing its type
   * means changing both sides and the %d format in toString.
   */
  private long driverId;
  private String firmwareVersion;
  private String customerId;
  /**
   * This field and the seven ints after it are written and read in declaration order, from
   * serialNumber through spmVersion.
   */
  private int serialNumber;
  private int runNumber;
  private int microSize;
  private int epromSize;
  private int framSize;
  private int hardwareRevision;
  private int deviceId;
  private int spmVersion;

  public MeterInfo() {
    super();
  }

  // Reads the fields in the order writeToParcel writes them.
  public MeterInfo(Parcel in) {
    this.cabId = in.readString();
    this.driverId = in.readLong();
    this.firmwareVersion = in.readString();
    this.customerId = in.readString();
    this.serialNumber = in.readInt();
    this.runNumber = in.readInt();
    this.microSize = in.readInt();
    this.epromSize = in.readInt();
    this.framSize = in.readInt();
    this.hardwareRevision = in.readInt();
    this.deviceId = in.readInt();
    this.spmVersion = in.readInt();
  }

  /**
   * Android finds this static field by name to rebuild a MeterInfo; newArray only allocates, so
   * every slot starts null.
   */
  public static final Creator<MeterInfo> CREATOR = new Creator<MeterInfo>() {
    @Override
    public MeterInfo createFromParcel(Parcel in) {
      return new MeterInfo(in);
    }

    @Override
    public MeterInfo[] newArray(int size) {
      return new MeterInfo[size];
    }
  };

  @Override
  public int describeContents() {
    // Zero because the parcel carries no file descriptors.
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // The order must match the Parcel constructor: cabId, then driverId, then the firmware and
    // customer strings, then the eight ints. A mismatch would shift every later field, for example
    // reading serialNumber's int as part of a string.
    dest.writeString(this.cabId);
    dest.writeLong(this.driverId);
    dest.writeString(this.firmwareVersion);
    dest.writeString(this.customerId);
    dest.writeInt(this.serialNumber);
    dest.writeInt(this.runNumber);
    dest.writeInt(this.microSize);
    dest.writeInt(this.epromSize);
    dest.writeInt(this.framSize);
    dest.writeInt(this.hardwareRevision);
    dest.writeInt(this.deviceId);
    // spmVersion is written last, so any new field appended here must also be read last in the
    // constructor.
    dest.writeInt(this.spmVersion);
  }

  public void setCabId(String cabId) {
    this.cabId = cabId;
  }

  public void setDriverId(long driverId) {
    this.driverId = driverId;
  }

  public void setFirmwareVersion(String firmwareVersion) {
    this.firmwareVersion = firmwareVersion;
  }

  public void setCustomerId(String customerId) {
    this.customerId = customerId;
  }

  public void setSerialNumber(int serialNumber) {
    this.serialNumber = serialNumber;
  }

  public void setRunNumber(int runNumber) {
    this.runNumber = runNumber;
  }

  public void setMicroSize(int microSize) {
    this.microSize = microSize;
  }

  public void setEpromSize(int epromSize) {
    this.epromSize = epromSize;
  }

  public void setFramSize(int framSize) {
    this.framSize = framSize;
  }

  public void setHardwareRevision(int hardwareRevision) {
    this.hardwareRevision = hardwareRevision;
  }

  public void setDeviceId(int deviceId) {
    this.deviceId = deviceId;
  }

  public void setSpmVersion(int spmVersion) {
    this.spmVersion = spmVersion;
  }

  @Override
  public String toString() {
    String newLine = System.getProperty("line.separator");
    String output;
    output = "METER INFO" + newLine;
    // String fields are concatenated directly, so a null cab id shows as "Cab Id: null" and does
    // not throw.
    output += "Cab Id: " + this.cabId + newLine;
    // %d also accepts a long, so a driverId of 1234 prints "Driver Id: 1234" and a value above the
    // int range prints in full.
    output += String.format(Locale.US, "Driver Id: %d", this.driverId) + newLine;
    output += "Firmware Version: " + this.firmwareVersion + newLine;
    output += "Customer Id: " + this.customerId + newLine;
    output += String.format(Locale.US, "Serial Number: %d", this.serialNumber) + newLine;
    output += String.format(Locale.US, "Run Number: %d", this.runNumber) + newLine;
    output += String.format(Locale.US, "Micro Size: %d", this.microSize) + newLine;
    // The size values are printed as stored, with no unit added or converted.
    output += String.format(Locale.US, "EPROM Size: %d", this.epromSize) + newLine;
    output += String.format(Locale.US, "FRAM Size: %d", this.framSize) + newLine;
    output += String.format(Locale.US, "Hardware Revision: %d", this.hardwareRevision) + newLine;
    output += String.format(Locale.US, "Device Id: %d", this.deviceId) + newLine;
    output += String.format(Locale.US, "SPM Version: %d", this.spmVersion) + newLine;
    return output;
  }
}
