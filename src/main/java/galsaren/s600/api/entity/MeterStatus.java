package galsaren.s600.api.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * This class holds all the information relative to the status of the meter.
 */

@SuppressWarnings({"unused", "WeakerAccess"})
public class MeterStatus implements Parcelable {
  private int activeState;
  private int failureState;
  private int enableState;

  public MeterStatus() {
    super();
  }

  // Reads the three ints in the order writeToParcel writes them, with no range checks.
  public MeterStatus(Parcel in) {
    this.activeState = in.readInt();
    this.failureState = in.readInt();
    this.enableState = in.readInt();
  }

  public static final Creator<MeterStatus> CREATOR = new Creator<MeterStatus>() {
    @Override
    public MeterStatus createFromParcel(Parcel in) {
      return new MeterStatus(in);
    }

    @Override
    public MeterStatus[] newArray(int size) {
      return new MeterStatus[size];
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
    dest.writeInt(this.activeState);
    dest.writeInt(this.failureState);
    dest.writeInt(this.enableState);
  }

  /**
   * This method returns the active state of the meter.
   *
   * @return 0 when Vacant, 1 when Hired, 2 when Time Off or 3 when Statistics
   */
  public int getActiveState() {
    return this.activeState;
  }

  /**
   * @param state 0-3. See {@link galsaren.s600.api.consts.ActiveState}
   */
  public void setActiveState(int state) {
    // 0-3 follows ActiveState, where 3 is Statistics, not StateChange's payments.
    if (state < 0 || state > 3)
      return;

    this.activeState = state;
  }

  /**
   * This method returns the current Failure State.
   *
   * @return 0-9.
   */
  public int getFailureState() {
    return this.failureState;
  }

  /**
   * @param failureState 0-9.
   */
  public void setFailureState(int failureState) {
    // Failure codes 0-9; a value such as 10 or -1 is ignored silently.
    if (failureState < 0 || failureState > 9)
      return;

    this.failureState = failureState;
  }

  /**
   * This method returns the current enable state.
   *
   * @return 0 (disabled) or 1 (enabled).
   */
  public int getEnableState() {
    return this.enableState;
  }

  /**
   * @param enableState 0 (disabled), 1 (enabled)
   */
  public void setEnableState(int enableState) {
    // A flag kept as an int, so it parcels with writeInt like the other fields; only 0 or 1 is
    // stored.
    if (enableState < 0 || enableState > 1)
      return;

    this.enableState = enableState;
  }

  /**
   * This method creates a readable String of the MeterStatus class members.
   *
   * @return The String representation of these members.
   */
  @Override
  public String toString() {
    String newLine = System.getProperty("line.separator");
    String output;
    output = "METER STATUS" + newLine;
    output += String.format(Locale.US, "Active State: %d", this.activeState) + newLine;
    output += String.format(Locale.US, "Failure State: %d", this.failureState) + newLine;
    output += String.format(Locale.US, "Enable State: %d", this.enableState) + newLine;
    return output;
  }
}
