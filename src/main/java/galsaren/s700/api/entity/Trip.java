/*
 * Holds the meter's figures for one trip as six ints and moves them between components as a
 * Parcelable. Setters fill the values. writeToParcel writes the six ints in declaration order and
 * the Parcel constructor reads them back in that order. MeterBroadcast embeds a Trip by calling
 * these two methods directly on its own Parcel. Only fare and extras have getters; toString prints
 * every field.
 */
package galsaren.s700.api.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * This class holds the current trip as the s700 meter reports it. Amounts are in cents.
 */
public class Trip implements Parcelable {
  /**
   * Only fare and extras can be read back through getters; the other four leave this object only
   * through the parcel or through toString.
   */
  private int fare;
  private int extras;
  private int mtaTax;
  private int tax;
  /**
   * An int code stored as given; nothing in this class checks its range.
   */
  private int taxMethod;
  private int distance;

  public Trip() {
    super();
  }

  // Reads the six ints in the order writeToParcel writes them.
  public Trip(Parcel in) {
    this.fare = in.readInt();
    this.extras = in.readInt();
    this.mtaTax = in.readInt();
    this.tax = in.readInt();
    this.taxMethod = in.readInt();
    this.distance = in.readInt();
  }

  /**
   * Used when a Trip is unparcelled on its own; MeterBroadcast instead calls the Parcel
   * constructor directly.
   */
  public static final Creator<Trip> CREATOR = new Creator<Trip>() {
    @Override
    public Trip createFromParcel(Parcel in) {
      return new Trip(in);
    }

    @Override
    public Trip[] newArray(int size) {
      return new Trip[size];
    }
  };

  @Override
  public int describeContents() {
    // Zero because only ints are written.
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // Six ints in declaration order; MeterBroadcast appends these right after its own four ints,
    // so reordering them here breaks both classes.
    dest.writeInt(this.fare);
    dest.writeInt(this.extras);
    dest.writeInt(this.mtaTax);
    dest.writeInt(this.tax);
    dest.writeInt(this.taxMethod);
    dest.writeInt(this.distance);
  }

  public int getFare() {
    return this.fare;
  }

  public void setFare(int fare) {
    this.fare = fare;
  }

  public int getExtras() {
    return this.extras;
  }

  public void setExtras(int extras) {
    this.extras = extras;
  }

  public void setMtaTax(int mtaTax) {
    this.mtaTax = mtaTax;
  }

  public void setTax(int tax) {
    this.tax = tax;
  }

  public void setTaxMethod(int taxMethod) {
    this.taxMethod = taxMethod;
  }

  public void setDistance(int distance) {
    this.distance = distance;
  }

  @Override
  public String toString() {
    String newLine = System.getProperty("line.separator");
    String output;
    output = "TRIP" + newLine;
    // A fare of 1230 prints "Fare: 1230", with Locale.US keeping the digits ASCII and no decimal
    // point added to the cents.
    output += String.format(Locale.US, "Fare: %d", this.fare) + newLine;
    output += String.format(Locale.US, "Extras: %d", this.extras) + newLine;
    output += String.format(Locale.US, "MTA Tax: %d", this.mtaTax) + newLine;
    output += String.format(Locale.US, "Tax: %d", this.tax) + newLine;
    output += String.format(Locale.US, "Tax Method: %d", this.taxMethod) + newLine;
    output += String.format(Locale.US, "Distance: %d", this.distance) + newLine;
    // Ends with a newline, so a MeterBroadcast dump that appends this text needs no separator.
    return output;
  }
}
