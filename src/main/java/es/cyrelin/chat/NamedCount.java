/*
 * Parcelable pair of a name and a count, so it can be written into a Parcel. CREATOR rebuilds it
 * through the private Parcel constructor.
 */
package es.cyrelin.chat;

import android.os.Parcel;
import android.os.Parcelable;

public class NamedCount implements Parcelable {
  private String name;

  private int count;

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // readFromParcel must read the same fields in the same order: the string, then the int.
    dest.writeString(name);
    dest.writeInt(count);
  }

  public static final Parcelable.Creator<NamedCount> CREATOR = new Parcelable.Creator<NamedCount>() {
    @Override
    public NamedCount createFromParcel(Parcel parcel) {
      return new NamedCount(parcel);
    }

    @Override
    public NamedCount[] newArray(int size) {
      return new NamedCount[size];
    }
  };

  private NamedCount(Parcel parcel) {
    readFromParcel(parcel);
  }

  public NamedCount(String name, int count) {
    this.name = name;
    this.count = count;
  }

  private void readFromParcel(Parcel parcel) {
    name = parcel.readString();
    count = parcel.readInt();
  }

  public String getName() {
    return name;
  }

  public int getCount() {
    return count;
  }

  @Override
  public int describeContents() {
    // No file descriptors are written, so the contents flag is 0.
    return 0;
  }

}
