package galsaren.s600.api.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * This class holds all the information relative to the TripData of the meter.
 */

@SuppressWarnings({"unused", "WeakerAccess"})
public class TripData implements Parcelable {
  private int totalFare;
  private int totalTax;
  private int extras;
  private int netTotal;
  private int paidDistance;

  public TripData() {
    super();
  }

  // Reads the five ints in the order writeToParcel writes them. Parcel values are not
  // range-checked.
  public TripData(Parcel in) {
    this.totalFare = in.readInt();
    this.totalTax = in.readInt();
    this.extras = in.readInt();
    this.netTotal = in.readInt();
    this.paidDistance = in.readInt();
  }

  public static final Creator<TripData> CREATOR = new Creator<TripData>() {
    @Override
    public TripData createFromParcel(Parcel in) {
      return new TripData(in);
    }

    @Override
    public TripData[] newArray(int size) {
      return new TripData[size];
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
    dest.writeInt(this.totalFare);
    dest.writeInt(this.totalTax);
    dest.writeInt(this.extras);
    dest.writeInt(this.netTotal);
    dest.writeInt(this.paidDistance);
  }

  /**
   * This method gets the value of the total fare in cents.
   *
   * @return The total fare value in cents.
   */
  public int getTotalFare() {
    return this.totalFare;
  }

  /**
   * This method sets the value of the total fare in cents.
   *
   * @param totalFare The amount of cents to be set as the total fare.
   */
  public void setTotalFare(int totalFare) {
    // Seven-digit cap: 9999999 cents is kept, 10000000 is ignored and the old value stays.
    if (totalFare < 0 || totalFare > 9999999)
      return;

    this.totalFare = totalFare;
  }

  /**
   * This method returns the total taxes in cents of the current trip.
   *
   * @return The taxes in cents from 0 to 9,999,999
   */
  public int getTotalTax() {
    return this.totalTax;
  }

  /**
   * This method sets the total taxes of the current trip data.
   *
   * @param taxes The amount of cents to be set as total taxes.
   */
  public void setTotalTax(int taxes) {
    // Same seven-digit cap as the total fare.
    if (taxes < 0 || taxes > 9999999)
      return;

    this.totalTax = taxes;
  }

  /**
   * This method retrieve the Extras of the current state trip data in cents.
   *
   * @return The extras value in cents of the trip data.
   */
  public int getExtras() {
    return this.extras;
  }

  /**
   * This method sets the Extras in cents.
   *
   * @param extras The amount of cents to be set as the trip data extras.
   */
  public void setExtras(int extras) {
    // Extras cap at four digits (9999), as in MeterState and not as in RunningFare.
    if (extras < 0 || extras > 9999)
      return;

    this.extras = extras;
  }

  /**
   * This method gets the value of the current trip data net total in cents.
   *
   * @return The net total value in cents.
   */
  public int getNetTotal() {
    return this.netTotal;
  }

  /**
   * This method sets the net total in cents of the trip data.
   *
   * @param netTotal The amount of cents to be set as the net total.
   */
  public void setNetTotal(int netTotal) {
    // Net total is not checked against fare, tax or extras; each field is bounded only by its own
    // limit.
    if (netTotal < 0 || netTotal > 9999999)
      return;

    this.netTotal = netTotal;
  }

  /**
   * This method returns the current trip data paid distance.
   *
   * @return The paid distance of the current trip data.
   */
  public int getPaidDistance() {
    return this.paidDistance;
  }

  /**
   * This method sets the paid distance of the current trip data.
   *
   * @param paidDistance The paid distance value to be set.
   */
  public void setPaidDistance(int paidDistance) {
    // Same seven-digit cap as the amounts; a negative or larger value is dropped.
    if (paidDistance < 0 || paidDistance > 9999999)
      return;

    this.paidDistance = paidDistance;
  }

  /**
   * This method creates a readable String of the TripData class members.
   *
   * @return The String representation of these members.
   */
  @Override
  public String toString() {
    // Amounts are printed as raw cents with no decimal point.
    String newLine = System.getProperty("line.separator");
    String output;
    output = "TRIP DATA" + newLine;
    output += String.format(Locale.US, "Total Fare: %d", this.totalFare) + newLine;
    output += String.format(Locale.US, "Total Tax: %d", this.totalTax) + newLine;
    output += String.format(Locale.US, "Extras: %d", this.extras) + newLine;
    output += String.format(Locale.US, "Net Total: %d", this.netTotal) + newLine;
    output += String.format(Locale.US, "Paid Distance: %d", this.paidDistance) + newLine;
    return output;
  }
}
