package com.bririrex.app.sdk.bz.paiyouq.model;

import android.os.Parcel;
import android.os.Parcelable;

import app.media.MediaItem;

/**
 * A media file attached to a drive story (Parcelable: the share picker keeps its lists across a
 * restart).
 */
public class ResObj implements Parcelable {
    public String localPath;
    public String des;
    public int type;

    public static ResObj copyFromBaseFile(MediaItem item) {
        ResObj obj = new ResObj();
        obj.localPath = item.path;
        obj.des = item.des;
        obj.type = item.type;
        return obj;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(localPath);
        dest.writeString(des);
        dest.writeInt(type);
    }

    public static final Creator<ResObj> CREATOR = new Creator<ResObj>() {
        @Override
        public ResObj createFromParcel(Parcel in) {
            ResObj obj = new ResObj();
            obj.localPath = in.readString();
            obj.des = in.readString();
            obj.type = in.readInt();
            return obj;
        }

        @Override
        public ResObj[] newArray(int size) {
            return new ResObj[size];
        }
    };
}
