/*
 * Holds one whole-degree reading with its unit and moves it through a Parcel; Temperature writes
 * these fields straight after its own presence flag, so both rely on this layout.
 */
package com.talsano.widget.model;

import android.os.Parcel;
import android.os.Parcelable;

/** A temperature reading: whole degrees and their unit ("C" or "F"). Parcel layout: value, unit. */
public class TemperatureData implements Parcelable {
    private int value;
    private String unit;

    public TemperatureData(int value, String unit) {
        this.value = value;
        this.unit = unit;
    }

    public int getValue() {
        return value;
    }

    public String getUnit() {
        return unit;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(value);
        dest.writeString(unit);
    }

    public static final Parcelable.Creator<TemperatureData> CREATOR = new Parcelable.Creator<TemperatureData>() {
        @Override
        public TemperatureData createFromParcel(Parcel source) {
            // Fields are read in the order writeToParcel writes them, int first; a unit written as
            // null comes back null.
            return new TemperatureData(source.readInt(), source.readString());
        }

        @Override
        public TemperatureData[] newArray(int size) {
            return new TemperatureData[size];
        }
    };
}
