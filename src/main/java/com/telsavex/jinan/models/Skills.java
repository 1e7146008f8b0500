/*
 * Holds one skill entry as a description, a level, a result and a nullable Boolean flag, with a
 * getter and setter for each. It implements Parcelable so it can be passed between Android
 * components. writeToParcel and the Parcel constructor must handle the fields in the same order,
 * and CREATOR rebuilds instances from a Parcel.
 */
package com.telsavex.jinan.models;

import android.os.Parcel;
import android.os.Parcelable;

public class Skills implements Parcelable {

    private String Description;

    public String getDescription() {
        return Description;
    }

    public void setDescription(String description) {
        Description = description;
    }

    public String getLevel() {
        return Level;
    }

    public void setLevel(String level) {
        Level = level;
    }

    public String getResult() {
        return Result;
    }

    public void setResult(String result) {
        Result = result;
    }

    public Boolean getAra() {
        return Ara;
    }

    public void setAra(Boolean ara) {
        Ara = ara;
    }

    private String Level;
    private String Result;
    /**
     * Boxed Boolean, so it may hold null, and the parcel code carries that null through.
     */
    private Boolean Ara;


    public Skills(String Description, String Level, String Result, Boolean Ara)
    {
        this.Description = Description;
        this.Level = Level;
        this.Result = Result;
        this.Ara = Ara;

    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeString(this.Description);
        dest.writeString(this.Level);
        dest.writeString(this.Result);
        // writeValue is used instead of a primitive write because Ara may be null; readValue in
        // the Parcel constructor reads it back.
        dest.writeValue(this.Ara);
    }

    /**
     * Reads the fields in exactly the order writeToParcel wrote them; swapping two reads would put
     * one string into the wrong field.
     */
    protected Skills(Parcel in) {
        this.Description = in.readString();
        this.Level = in.readString();
        this.Result = in.readString();
        this.Ara = (Boolean) in.readValue(Boolean.class.getClassLoader());
    }

    public static final Parcelable.Creator<Skills> CREATOR = new Parcelable.Creator<Skills>() {
        @Override
        public Skills createFromParcel(Parcel source) {
            return new Skills(source);
        }

        @Override
        public Skills[] newArray(int size) {
            return new Skills[size];
        }
    };

    @Override
    public String toString() {
        return "Skills{" +
                "Description='" + Description + '\'' +
                ", Level='" + Level + '\'' +
                ", Result='" + Result + '\'' +
                ", Ara=" + Ara +
                '}';
    }
}
