package galsaren.s600.api.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * This class holds all the information relative to the State of the meter.
 */

@SuppressWarnings({"unused", "WeakerAccess"})
public class MeterState implements Parcelable {
  private int stateChange;
  private int rate;
  private int totalFare;
  private int extras;

  public MeterState() {
    super();
  }

  // Reads the four ints in the order writeToParcel writes them. Parcel values skip the setter
  // range checks.
  public MeterState(Parcel in) {
    this.stateChange = in.readInt();
    this.rate = in.readInt();
    this.totalFare = in.readInt();
    this.extras = in.readInt();
  }

  public static final Creator<MeterState> CREATOR = new Creator<MeterState>() {
    @Override
    public MeterState createFromParcel(Parcel in) {
      return new MeterState(in);
    }

    @Override
    public MeterState[] newArray(int size) {
      return new MeterState[size];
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
    dest.writeInt(this.stateChange);
    dest.writeInt(this.rate);
    dest.writeInt(this.totalFare);
    dest.writeInt(this.extras);
  }

  /**
   * This method returns the current State Mode.
   *
   * @return 0 when Vacant,1 when Hired, 2 when Time Off and 3 when Time Off Payments.
   */
  public int getStateChange() {
    return this.stateChange;
  }


  /**
   * @param stateChange 0-3. See {@link galsaren.s600.api.consts.StateChange}
   */
  public void setStateChange(int stateChange) {
    // Accepts 0-3 as in StateChange; anything else is dropped and the old value stays.
    if (stateChange < 0 || stateChange > 3)
      return;

    this.stateChange = stateChange;
  }

  /**
   * This method represents the current rate of the meter.
   *
   * @return 1,2,3 to 8 rate.
   */
  public int getRate() {
    return this.rate;
  }

  /**
   * @param rate 1-8.
   */
  public void setRate(int rate) {
    // Rate is 1-based, but a new object holds 0 until a valid rate is set, because no constructor
    // initializes it.
    if (rate < 1 || rate > 8)
      return;

    this.rate = rate;
  }

  /**
   * This method shows the total Fare in cents.
   *
   * @return From 0 to 99,999 cents.
   */
  public int getTotalFare() {
    return this.totalFare;
  }

  /**
   * This method sets the total Fare in cents.
   *
   * @param fare The amount of cents to be set.
   */
  public void setTotalFare(int fare) {
    // Cents, capped at 99999, which is 999.99 in whole currency units.
    if (fare < 0 || fare > 99999)
      return;

    this.totalFare = fare;
  }

  /**
   * This method retrieves the value of extras in cents.
   *
   * @return The current value of Extras in cents.
   */
  public int getExtras() {
    return this.extras;
  }

  /**
   * This method sets the amount of extras in cents.
   *
   * @param extras The amount of cents to be set as extras.
   */
  public void setExtras(int extras) {
    // Extras cap at 9999 cents, ten times lower than the fare cap.
    if (extras < 0 || extras > 9999)
      return;

    this.extras = extras;
  }

  /**
   * This method creates a readable String of the MeterState class members.
   *
   * @return The String representation of these members.
   */
  @Override
  public String toString() {
    String newLine = System.getProperty("line.separator");
    String output;
    output = "METER STATE" + newLine;
    output += String.format(Locale.US, "State Change: %d", this.stateChange) + newLine;
    output += String.format(Locale.US, "Rate: %d", this.rate) + newLine;
    output += String.format(Locale.US, "Total Fare: %d", this.totalFare) + newLine;
    output += String.format(Locale.US, "Extras: %d", this.extras) + newLine;
    return output;
  }
}
