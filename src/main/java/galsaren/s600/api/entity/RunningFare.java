package galsaren.s600.api.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * This class holds all the information relative to the Running Fare of the meter.
 */

@SuppressWarnings({"unused", "WeakerAccess"})
public class RunningFare implements Parcelable {
  private int fare;
  private int extras;

  public RunningFare() {
    super();
  }

  // Fare then extras, the same order writeToParcel uses; swapping either side swaps the two
  // amounts.
  public RunningFare(Parcel in) {
    this.fare = in.readInt();
    this.extras = in.readInt();
  }

  public static final Creator<RunningFare> CREATOR = new Creator<RunningFare>() {
    @Override
    public RunningFare createFromParcel(Parcel in) {
      return new RunningFare(in);
    }

    @Override
    public RunningFare[] newArray(int size) {
      return new RunningFare[size];
    }
  };

  @Override
  public int describeContents() {
    return 0;
  }

  /**
   * This method writes the class members to a parcelable object.
   *
   * @param dest The parcelable new output.
   */
  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeInt(this.fare);
    dest.writeInt(this.extras);
  }

  /**
   * This method retrieves the value of the current running fare in cents.
   *
   * @return The current running fare in cents from 0 to 99,999,999.
   */
  public int getFare() {
    return this.fare;
  }

  /**
   * This method sets the value of the current  fare in cents.
   *
   * @param fare The amount of cents to be set as the current fare.
   */
  public void setFare(int fare) {
    // 99999999 cents is well below the int limit of 2147483647, so the cap cannot overflow. A
    // larger value is ignored.
    if (fare < 0 || fare > 99999999)
      return;

    this.fare = fare;
  }

  /**
   * This method gets the current running fare extras in cents.
   *
   * @return The current value of extras of the running fare in cents from 0 to 99,999,999.
   */
  public int getExtras() {
    return this.extras;
  }

  /**
   * This method sets the value of the current running fare extras in cents.
   *
   * @param extras The cents to be set as running fare extras, from 0 to 99,999,999.
   */
  public void setExtras(int extras) {
    // Same eight-digit cap as the fare, unlike MeterState and TripData, which cap extras at 9999.
    if (extras < 0 || extras > 99999999)
      return;

    this.extras = extras;
  }

  /**
   * This method creates a readable String of the RunningFare class members.
   *
   * @return The String representation of these members.
   */
  @Override
  public String toString() {
    String newLine = System.getProperty("line.separator");
    String output;
    output = "RUNNING FARE" + newLine;
    output += String.format(Locale.US, "Fare: %d", this.fare) + newLine;
    output += String.format(Locale.US, "Extras: %d", this.extras) + newLine;
    return output;
  }
}
