package galsaren.s600.api.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * This class holds all the information relative to the Statistics of the meter.
 */

@SuppressWarnings({"unused", "WeakerAccess"})
public class Statistics implements Parcelable {
  private int distanceUnit;
  private int totalFare;
  private int totalExtras;
  private int totalTax;
  private int totalDistance;
  private int totalPaidDistance;
  private int totalTrips;

  public Statistics() {
    super();
  }

  // Reads the seven ints in the order writeToParcel writes them. Reordering a field on one side
  // only shifts every later total into the wrong member.
  public Statistics(Parcel in) {
    this.distanceUnit = in.readInt();
    this.totalFare = in.readInt();
    this.totalExtras = in.readInt();
    this.totalTax = in.readInt();
    this.totalDistance = in.readInt();
    this.totalPaidDistance = in.readInt();
    this.totalTrips = in.readInt();
  }

  public static final Creator<Statistics> CREATOR = new Creator<Statistics>() {
    @Override
    public Statistics createFromParcel(Parcel in) {
      return new Statistics(in);
    }

    @Override
    public Statistics[] newArray(int size) {
      return new Statistics[size];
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
    dest.writeInt(this.distanceUnit);
    dest.writeInt(this.totalFare);
    dest.writeInt(this.totalExtras);
    dest.writeInt(this.totalTax);
    dest.writeInt(this.totalDistance);
    dest.writeInt(this.totalPaidDistance);
    dest.writeInt(this.totalTrips);
  }

  /**
   * This method shows the value of the distance unit.
   *
   * @return 0 or 1.
   */
  public int getDistanceUnit() {
    return this.distanceUnit;
  }

  /**
   * @param distanceUnit 0 or 1
   */
  public void setDistanceUnit(int distanceUnit) {
    // Only 0 or 1 is accepted; any other value leaves the unit unchanged.
    if (distanceUnit < 0 || distanceUnit > 1)
      return;

    this.distanceUnit = distanceUnit;
  }

  /**
   * This method represents the value of total fare in cents.
   *
   * @return The value of total fare in cents.
   */
  public int getTotalFare() {
    return this.totalFare;
  }

  /**
   * This method sets the value of the total fare.
   *
   * @param totalFare The value to be set as total fare in cents.
   */
  public void setTotalFare(int totalFare) {
    // The totals here only reject negatives and have no upper cap, so they can reach
    // Integer.MAX_VALUE, 2147483647 cents.
    if (totalFare < 0)
      return;

    this.totalFare = totalFare;
  }

  /**
   * This method shows the value of total extras in cents.
   *
   * @return The value of total extras in cents.
   */
  public int getTotalExtras() {
    return this.totalExtras;
  }

  /**
   * This method sets the value of total extras in cents.
   *
   * @param totalExtras The value to be set as total extras in cents.
   */
  public void setTotalExtras(int totalExtras) {
    if (totalExtras < 0)
      return;

    this.totalExtras = totalExtras;
  }

  /**
   * This method represents the value of the total taxes in cents.
   *
   * @return The value of total taxes in cents.
   */
  public int getTotalTax() {
    return this.totalTax;
  }

  /**
   * This method sets the value of the total taxes.
   *
   * @param totalTax The value to be set as totalTaxes.
   */
  public void setTotalTax(int totalTax) {
    // Same rule as the other totals: a negative value is ignored and zero is allowed.
    if (totalTax < 0)
      return;

    this.totalTax = totalTax;
  }

  /**
   * This method returns the total travelled distance.
   *
   * @return The total of travelled distance.
   */
  public int getTotalDistance() {
    return this.totalDistance;
  }

  /**
   * This method sets the total travelled distance.
   *
   * @param totalDistance The distance value to be set.
   */
  public void setTotalDistance(int totalDistance) {
    // The distance is a plain count read against distanceUnit; only negatives are rejected.
    if (totalDistance < 0)
      return;

    this.totalDistance = totalDistance;
  }

  /**
   * This method returns the total travelled paid distance.
   *
   * @return The total of travelled paid distance.
   */
  public int getTotalPaidDistance() {
    return this.totalPaidDistance;
  }

  /**
   * This method sets the total travelled paid distance.
   *
   * @param totalPaidDistance The distance value to be set.
   */
  public void setTotalPaidDistance(int totalPaidDistance) {
    // Nothing checks that paid distance stays at or below total distance; each is bounded on its
    // own.
    if (totalPaidDistance < 0)
      return;

    this.totalPaidDistance = totalPaidDistance;
  }

  /**
   * This method gets the total number of trips.
   *
   * @return The value of total trips.
   */
  public int getTotalTrips() {
    return this.totalTrips;
  }

  /**
   * This method sets the total number of trips.
   *
   * @param totalTrips The total number of trips to be set.
   */
  public void setTotalTrips(int totalTrips) {
    // A negative count is ignored, and zero is valid for a meter with no trips.
    if (totalTrips < 0)
      return;

    this.totalTrips = totalTrips;
  }

  /**
   * This method creates a readable String of the Statistics class members.
   *
   * @return The String representation of these members.
   */
  @Override
  public String toString() {
    // Prints the raw ints, so amounts appear in cents and distances without a unit.
    String newLine = System.getProperty("line.separator");
    String output;
    output = "STATISTICS" + newLine;
    output += String.format(Locale.US, "Distance Unit: %d", this.distanceUnit) + newLine;
    output += String.format(Locale.US, "Total Fare: %d", this.totalFare) + newLine;
    output += String.format(Locale.US, "Total Extras: %d", this.totalExtras) + newLine;
    output += String.format(Locale.US, "Total Tax: %d", this.totalTax) + newLine;
    output += String.format(Locale.US, "Total Distance: %d", this.totalDistance) + newLine;
    output += String.format(Locale.US, "Total Paid Distance: %d", this.totalPaidDistance) + newLine;
    output += String.format(Locale.US, "Total Trips: %d", this.totalTrips) + newLine;
    return output;
  }
}
