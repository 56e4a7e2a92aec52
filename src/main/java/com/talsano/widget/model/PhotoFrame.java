package com.talsano.widget.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A frame laid over a photo widget: one image per widget size and the scale the photo is shrunk
 * by inside the frame. Parcel layout: scale, imgS, imgM, imgL.
 */
public class PhotoFrame implements Parcelable {
    private float scale;
    private String imgS;
    private String imgM;
    private String imgL;

    public PhotoFrame(float scale, String imgS, String imgM, String imgL) {
        this.scale = scale;
        this.imgS = imgS;
        this.imgM = imgM;
        this.imgL = imgL;
    }

    public float getScale() {
        return scale;
    }

    public String getImgS() {
        return imgS;
    }

    public String getImgM() {
        return imgM;
    }

    public String getImgL() {
        return imgL;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeFloat(scale);
        dest.writeString(imgS);
        dest.writeString(imgM);
        dest.writeString(imgL);
    }

    public static final Parcelable.Creator<PhotoFrame> CREATOR = new Parcelable.Creator<PhotoFrame>() {
        @Override
        public PhotoFrame createFromParcel(Parcel source) {
            return new PhotoFrame(source.readFloat(), source.readString(), source.readString(), source.readString());
        }

        @Override
        public PhotoFrame[] newArray(int size) {
            return new PhotoFrame[size];
        }
    };
}
