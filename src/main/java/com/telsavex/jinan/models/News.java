/*
 * A news item that can travel between screens as a Parcelable. NewsDetailsActivity reads it from
 * the "NEWS" extra. Six fields are set by the constructor and are read-only afterwards.
 * writeToParcel and the Parcel constructor must keep the same field order.
 */
package com.telsavex.jinan.models;

import android.os.Parcel;
import android.os.Parcelable;

public class News implements Parcelable {

    private String Date;
    private int ID;
    private boolean IsRead;
    private String Text;
    private String Title;
    private String ImageURL;

    public News(String Date, int ID, boolean IsRead, String Text, String Title, String ImageURL) {
        this.Date = Date;
        this.ID = ID;
        this.IsRead = IsRead;
        this.Text = Text;
        this.Title = Title;
        this.ImageURL = ImageURL;
    }

    public String getDate() {
        return Date;
    }

    public int getID() {
        return ID;
    }

    public boolean isRead() {
        return IsRead;
    }

    public String getText() {
        return Text;
    }

    public String getTitle() {
        return Title;
    }

    public String getImageURL() {
        return ImageURL;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.Date);
        dest.writeInt(this.ID);
        // A Parcel has no boolean writer here, so the flag is stored as a byte: 1 for true, 0 for
        // false.
        dest.writeByte(this.IsRead ? (byte) 1 : (byte) 0);
        dest.writeString(this.Text);
        dest.writeString(this.Title);
        dest.writeString(this.ImageURL);
    }

    protected News(Parcel in) {
        this.Date = in.readString();
        this.ID = in.readInt();
        // Any nonzero byte reads back as true, which matches the 1 or 0 written above.
        this.IsRead = in.readByte() != 0;
        this.Text = in.readString();
        this.Title = in.readString();
        this.ImageURL = in.readString();
    }

    public static final Parcelable.Creator<News> CREATOR = new Parcelable.Creator<News>() {
        @Override
        public News createFromParcel(Parcel source) {
            return new News(source);
        }

        @Override
        public News[] newArray(int size) {
            return new News[size];
        }
    };
}
