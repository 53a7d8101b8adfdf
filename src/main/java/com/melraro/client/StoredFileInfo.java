/*
 * Carries the details of one recorded file: its name and path, its time span, its source and
 * destination resources, and its playback position. It implements Parcelable so Android can pass
 * it between components. The Parcel constructor reads fields in exactly the order writeToParcel
 * writes them, and extra values travel in a Bundle.
 */
package com.melraro.client;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 说明录像信息
 */
public class StoredFileInfo implements Parcelable {

    /**
     * Allocates the Bundle so getExtra never returns null for an instance built with this
     * constructor.
     */
    public StoredFileInfo() {

        mExtra = new Bundle();
    }

    /**
     * Reads must match writeToParcel field for field and type for type; adding a field means
     * changing both methods in the same position.
     */
    protected StoredFileInfo(Parcel in) {
        bTime = in.readByte() != 0;
        mName = in.readString();
        mPath = in.readString();
        mInCloud = in.readByte() != 0;
        mSize = in.readLong();
        mBeginUTCSecond = in.readLong();
        mEndUTCSecond = in.readLong();
        mReasons = in.createStringArrayList();
        mOffset = in.readInt();
        mProgress = in.readInt();
        mSrcPuid = in.readString();
        mSrcResType = in.readString();
        mSrcResIdx = in.readInt();
        mID = in.readString();
        mRequestPlaySpeed = in.readFloat();
        mDstPuid = in.readString();
        mDstResType = in.readString();
        mDstIdx = in.readInt();
        mExtended = in.readString();
        mFirstFrameStamp = in.readLong();
        mExtra = in.readBundle();
    }

    /**
     * The static CREATOR field that the Parcelable contract requires for rebuilding instances from
     * a Parcel.
     */
    public static final Creator<StoredFileInfo> CREATOR = new Creator<StoredFileInfo>() {
        @Override
        public StoredFileInfo createFromParcel(Parcel in) {
            return new StoredFileInfo(in);
        }

        @Override
        public StoredFileInfo[] newArray(int size) {
            return new StoredFileInfo[size];
        }
    };

    public String mID;

    public boolean bTime;

    public String mPath;

    public String mName;

    public boolean mInCloud;

    public long mSize;

    public long mBeginUTCSecond;

    public long mEndUTCSecond;

    /**
     * 来源设备
     */
    public String mSrcPuid;

    /**
     * 来源 ST,FG,VG
     */
    public String mSrcResType;

    /**
     * 来源索引
     */
    public int mSrcResIdx;


    /**
     * 目标设备
     */
    public String mDstPuid;
    /**
     * 目标 ST,VG
     */
    public String mDstResType;
    /**
     * 目标索引
     */
    public int mDstIdx;

    /**
     * 记录原因,移动侦测,报警等
     */
    public List<String> mReasons = new ArrayList<>();

    public String mExtended;

    /**
     * Derived from the two timestamps, so a begin of 1000 and an end of 1600 give 600; the cast
     * truncates spans that do not fit in an int.
     */
    public int lengthInSecond() {
        return (int) (mEndUTCSecond - mBeginUTCSecond);
    }

    /**
     * 当前文件位置 in second
     */
    public int mOffset = 0;


    /**
     * 当前播放到的位置 in million seconds
     */
    public int mProgress = 0;

    /**
     * 播放速度
     */
    public float mRequestPlaySpeed = 1.0f;

    public long mFirstFrameStamp = -1;

    private Bundle mExtra;

    /**
     * Returns the live Bundle, so changes made through it are seen by this object and written by
     * writeToParcel.
     */
    public Bundle getExtra() {
        return mExtra;
    }

    @Override
    public String toString() {
        // Converts both second timestamps to milliseconds and formats them in the device's default
        // time zone, creating a new formatter on each call.
        return String.format("[%s-%s]", new SimpleDateFormat("MM-dd HH:mm:ss").format(new Date(mBeginUTCSecond * 1000)), new SimpleDateFormat("MM-dd HH:mm:ss").format(new Date(mEndUTCSecond * 1000)));
    }

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written to the Parcel.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Booleans are written as single bytes, 1 or 0, which the Parcel constructor reads back as
        // not-equal-to-zero.
        dest.writeByte((byte) (bTime ? 1 : 0));
        dest.writeString(mName);
        dest.writeString(mPath);
        dest.writeByte((byte) (mInCloud ? 1 : 0));
        dest.writeLong(mSize);
        dest.writeLong(mBeginUTCSecond);
        dest.writeLong(mEndUTCSecond);
        dest.writeStringList(mReasons);
        dest.writeInt(mOffset);
        dest.writeInt(mProgress);
        dest.writeString(mSrcPuid);
        dest.writeString(mSrcResType);
        dest.writeInt(mSrcResIdx);
        dest.writeString(mID);
        dest.writeFloat(mRequestPlaySpeed);
        dest.writeString(mDstPuid);
        dest.writeString(mDstResType);
        dest.writeInt(mDstIdx);
        dest.writeString(mExtended);
        dest.writeLong(mFirstFrameStamp);
        dest.writeBundle(mExtra);
    }
}
