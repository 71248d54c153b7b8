/*
 * Carries a chat picture between activities as a Parcelable made of two strings. writeToParcel and
 * the Parcel constructor must use the same order, fileName and then messageContent, or the two
 * values come back swapped.
 */
package com.zennerex.check.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A chat picture handed to PictureShowActivity: its file name and where it is (URL or local path).
 */
public class PictureMap implements Parcelable {

    private String fileName;
    private String messageContent;

    /**
     * Lets callers create an empty object and fill it with the setters.
     */
    public PictureMap() {
    }

    protected PictureMap(Parcel in) {
        // readString returns the null that writeString stored, so a null field stays null through
        // the round trip.
        fileName = in.readString();
        messageContent = in.readString();
    }

    /**
     * Android uses CREATOR to rebuild the object from a Parcel, and newArray to build typed arrays
     * of it.
     */
    public static final Creator<PictureMap> CREATOR = new Creator<PictureMap>() {
        @Override
        public PictureMap createFromParcel(Parcel in) {
            return new PictureMap(in);
        }

        @Override
        public PictureMap[] newArray(int size) {
            return new PictureMap[size];
        }
    };

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getMessageContent() {
        return messageContent;
    }

    public void setMessageContent(String messageContent) {
        this.messageContent = messageContent;
    }

    @Override
    public int describeContents() {
        // 0 because only strings are written and no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(fileName);
        dest.writeString(messageContent);
    }
}
