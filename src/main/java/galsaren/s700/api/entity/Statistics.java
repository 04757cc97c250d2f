package galsaren.s700.api.entity;

import android.os.Parcel;

import java.util.Locale;

/**
 * The s600 statistics with the MTA tax total that the s700 meter adds.
 */
public class Statistics extends galsaren.s600.api.entity.Statistics {
  private int mtaTax;

  public Statistics() {
    super();
  }

  // The s600 fields first, then the MTA tax, in the order writeToParcel writes them.
  public Statistics(Parcel in) {
    super(in);
    this.mtaTax = in.readInt();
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
  public void writeToParcel(Parcel dest, int flags) {
    super.writeToParcel(dest, flags);
    dest.writeInt(this.mtaTax);
  }

  public void setMtaTax(int mtaTax) {
    this.mtaTax = mtaTax;
  }

  @Override
  public String toString() {
    String newLine = System.getProperty("line.separator");
    return super.toString() + String.format(Locale.US, "MTA Tax: %d", this.mtaTax) + newLine;
  }
}
