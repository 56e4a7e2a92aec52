/*
 * Carries a day's low and high readings through an Android Parcel, where either may be null; the
 * private helpers frame each reading with a flag so writeToParcel and CREATOR stay symmetric.
 */
package com.talsano.widget.model;

import android.os.Parcel;
import android.os.Parcelable;

/** A day's low and high. Parcel layout: a 0/1 presence flag before each of minimum, maximum. */
public class Temperature implements Parcelable {
    private TemperatureData minimum;
    private TemperatureData maximum;

    public Temperature(TemperatureData minimum, TemperatureData maximum) {
        this.minimum = minimum;
        this.maximum = maximum;
    }

    public TemperatureData getMinimum() {
        return minimum;
    }

    public TemperatureData getMaximum() {
        return maximum;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        write(dest, minimum, flags);
        write(dest, maximum, flags);
    }

    /**
     * Example: minimum null and maximum 20 °C write int 0, then int 1, int 20 and the string "C".
     */
    private static void write(Parcel dest, TemperatureData data, int flags) {
        if (data == null) {
            dest.writeInt(0);
        } else {
            dest.writeInt(1);
            data.writeToParcel(dest, flags);
        }
    }

    private static TemperatureData read(Parcel source) {
        // Any flag other than 0 reads a full TemperatureData, so this must consume exactly what
        // write produced.
        return source.readInt() == 0 ? null : TemperatureData.CREATOR.createFromParcel(source);
    }

    public static final Parcelable.Creator<Temperature> CREATOR = new Parcelable.Creator<Temperature>() {
        @Override
        public Temperature createFromParcel(Parcel source) {
            // Minimum is read first to match the write order; reversing the reads would swap low
            // and high.
            TemperatureData minimum = read(source);
            return new Temperature(minimum, read(source));
        }

        @Override
        public Temperature[] newArray(int size) {
            return new Temperature[size];
        }
    };
}
