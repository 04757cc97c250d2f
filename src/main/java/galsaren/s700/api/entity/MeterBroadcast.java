/*
 * Moves the meter's latest report between components as a Parcelable: four int codes plus a nested
 * Trip. writeToParcel writes the ints and then hands the same Parcel to Trip.writeToParcel. The
 * Parcel constructor mirrors that by reading the ints and then calling new Trip(in), so the field
 * orders of both classes must stay in step. getTrip returns the held Trip itself, so callers fill
 * its fields through Trip's setters.
 */
package galsaren.s700.api.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * This class holds what the s700 meter last reported of its state, mode, rate and failure, with
 * the current trip.
 */
public class MeterBroadcast implements Parcelable {
  private int state;
  private int mode;
  private int rate;
  private int failure;
  /**
   * Starts as an empty Trip, and the Parcel constructor replaces it with a read one, so getTrip
   * and toString never see null.
   */
  private Trip trip = new Trip();

  public MeterBroadcast() {
    super();
  }

  // Reads the four ints, then the trip, in the order writeToParcel writes them.
  public MeterBroadcast(Parcel in) {
    this.state = in.readInt();
    this.mode = in.readInt();
    this.rate = in.readInt();
    this.failure = in.readInt();
    // The trip is read inline rather than through readParcelable, so no class name is in the
    // stream; it has to come after the four ints.
    this.trip = new Trip(in);
  }

  public static final Creator<MeterBroadcast> CREATOR = new Creator<MeterBroadcast>() {
    @Override
    public MeterBroadcast createFromParcel(Parcel in) {
      return new MeterBroadcast(in);
    }

    @Override
    public MeterBroadcast[] newArray(int size) {
      return new MeterBroadcast[size];
    }
  };

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeInt(this.state);
    dest.writeInt(this.mode);
    dest.writeInt(this.rate);
    dest.writeInt(this.failure);
    // Writes the six trip ints directly after the failure code, which is exactly what new Trip(in)
    // expects to read next.
    this.trip.writeToParcel(dest, flags);
  }

  public int getState() {
    return this.state;
  }

  public void setState(int state) {
    this.state = state;
  }

  public void setMode(int mode) {
    this.mode = mode;
  }

  public void setRate(int rate) {
    this.rate = rate;
  }

  public void setFailure(int failure) {
    this.failure = failure;
  }

  public Trip getTrip() {
    // Returns the held instance, not a copy, so setters called on it change this broadcast.
    return this.trip;
  }

  @Override
  public String toString() {
    String newLine = System.getProperty("line.separator");
    String output;
    output = "METER BROADCAST" + newLine;
    output += String.format(Locale.US, "State: %d", this.state) + newLine;
    output += String.format(Locale.US, "Mode: %d", this.mode) + newLine;
    output += String.format(Locale.US, "Rate: %d", this.rate) + newLine;
    output += String.format(Locale.US, "Failure: %d", this.failure) + newLine;
    // Trip's text comes after the failure line and brings its own TRIP header and trailing
    // newline.
    output += this.trip.toString();
    return output;
  }
}
