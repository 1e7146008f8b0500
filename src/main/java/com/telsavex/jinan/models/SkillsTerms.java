/*
 * Pairs a column name with a string ID and makes the pair Parcelable so it can travel in an Intent
 * or Bundle; the Parcel constructor reads the two strings back in the order writeToParcel writes
 * them.
 */
package com.telsavex.jinan.models;

import android.os.Parcel;
import android.os.Parcelable;

public class SkillsTerms implements Parcelable {

    private String ColumnName;

    public String getColumnName() {
        return ColumnName;
    }

    public void setColumnName(String columnName) {
         ColumnName = columnName;
    }

    public String getID() {
        return ID;
    }

    public void setID(String ID) {
        this.ID = ID;
    }

    private String ID;


    public SkillsTerms(String ColumnName, String ID)
    {
        this.ColumnName = ColumnName;
        this.ID = ID;

    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        // ColumnName must stay first and ID second to match the reads in the Parcel constructor.
        dest.writeString(this.ColumnName);
        dest.writeString(this.ID);
    }

    protected SkillsTerms(Parcel in) {
        this.ColumnName = in.readString();
        this.ID = in.readString();
    }

    /**
     * The Android framework uses this to recreate SkillsTerms objects, and arrays of them, from a
     * Parcel.
     */
    public static final Parcelable.Creator<SkillsTerms> CREATOR = new Parcelable.Creator<SkillsTerms>() {
        @Override
        public SkillsTerms createFromParcel(Parcel source) {
            return new SkillsTerms(source);
        }

        @Override
        public SkillsTerms[] newArray(int size) {
            return new SkillsTerms[size];
        }
    };

    @Override
    public String toString() {
        return "SkillsTerms{" +
                "ColumnName='" + ColumnName + '\'' +
                ", ID='" + ID + '\'' +
                '}';
    }
}
