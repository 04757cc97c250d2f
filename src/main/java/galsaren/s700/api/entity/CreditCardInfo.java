/*
 * Moves a card payment between components as a Parcelable. Setters fill the four fields,
 * writeToParcel flattens them as two strings and then two ints, and CREATOR rebuilds the object
 * through the Parcel constructor, which reads them back in that same order. toString gives one
 * labelled line per field.
 */
package galsaren.s700.api.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * This class holds a card payment that the s700 meter reports: the account, the card's other
 * fields, and the trip's fare in cents and distance.
 */
public class CreditCardInfo implements Parcelable {
  private String accountNumber;
  private String additionalFields;
  private int totalFare;
  private int totalDistance;

  public CreditCardInfo() {
    super();
  }

  // Reads the fields in the order writeToParcel writes them.
  public CreditCardInfo(Parcel in) {
    this.accountNumber = in.readString();
    this.additionalFields = in.readString();
    this.totalFare = in.readInt();
    this.totalDistance = in.readInt();
  }

  /**
   * Android looks up this static field by name to unparcel the class; newArray only allocates, so
   * its slots start null.
   */
  public static final Creator<CreditCardInfo> CREATOR = new Creator<CreditCardInfo>() {
    @Override
    public CreditCardInfo createFromParcel(Parcel in) {
      return new CreditCardInfo(in);
    }

    @Override
    public CreditCardInfo[] newArray(int size) {
      return new CreditCardInfo[size];
    }
  };

  @Override
  public int describeContents() {
    // Zero because the parcel holds no file descriptors, only strings and ints.
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // This order must match the Parcel constructor exactly; swapping the two strings or the two
    // ints would silently swap their values on the other side.
    dest.writeString(this.accountNumber);
    dest.writeString(this.additionalFields);
    dest.writeInt(this.totalFare);
    dest.writeInt(this.totalDistance);
  }

  public void setAccountNumber(String accountNumber) {
    this.accountNumber = accountNumber;
  }

  public void setAdditionalFields(String additionalFields) {
    this.additionalFields = additionalFields;
  }

  public void setTotalFare(int totalFare) {
    this.totalFare = totalFare;
  }

  public void setTotalDistance(int totalDistance) {
    this.totalDistance = totalDistance;
  }

  @Override
  public String toString() {
    // The platform's line separator ends every line, including the last, so the text always ends
    // with a newline.
    String newLine = System.getProperty("line.separator");
    String output;
    output = "CREDIT CARD INFO" + newLine;
    // A null account number prints as the word null, because string concatenation turns null into
    // that text.
    output += "Account Number: " + this.accountNumber + newLine;
    output += "Additional Fields: " + this.additionalFields + newLine;
    // Locale.US keeps the digits ASCII whatever the device locale is: a totalFare of 1250 prints
    // "Total Fare: 1250".
    output += String.format(Locale.US, "Total Fare: %d", this.totalFare) + newLine;
    output += String.format(Locale.US, "Total Distance: %d", this.totalDistance) + newLine;
    return output;
  }
}
