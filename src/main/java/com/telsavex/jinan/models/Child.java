/*
 * A student profile that screens pass to each other through Intents by implementing Parcelable.
 * The constructor sets ten fields once, with no setters, and getters read them. writeToParcel
 * flattens the object, and the protected Child(Parcel) constructor, reached through CREATOR,
 * rebuilds it. Both methods must handle the fields in the same order and with the same types,
 * because a Parcel stores values by position and not by name.
 */
package com.telsavex.jinan.models;

import android.os.Parcel;
import android.os.Parcelable;

public class Child implements Parcelable {

    private String classe;
    private int collegeIdentity;
    private String displayName;
    private String firstName;
    private int studentIdentity;
    private int identity;
    private String image;
    private int parentIdentity;
    private int sessionId;
    private String username;

    public Child(String classe, int collegeIdentity, String displayName, String firstName, int studentIdentity, int identity, String image,
                 int parentIdentity, int sessionId, String username) {
        this.classe = classe;
        this.collegeIdentity = collegeIdentity;
        this.displayName = displayName;
        this.firstName = firstName;
        this.studentIdentity = studentIdentity;
        this.identity = identity;
        this.image = image;
        this.parentIdentity = parentIdentity;
        this.sessionId = sessionId;
        this.username = username;
    }

    public String getClasse() {
        return classe;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getFirstName() {
        return firstName;
    }

    public int getstudentIdentity() {
        return studentIdentity;
    }

    public String getImage() {
        return image;
    }

    public int getParentIdentity() {
        return parentIdentity;
    }

    public int getSessionId() {
        return sessionId;
    }

    public String getUsername() {
        return username;
    }

    @Override
    public int describeContents() {
        // 0 means no special contents such as file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order: String, int, String, String, int, int, String, int, int, String. Adding or
        // moving a field here without the same change in Child(Parcel) makes every later field
        // read wrongly.
        dest.writeString(this.classe);
        dest.writeInt(this.collegeIdentity);
        dest.writeString(this.displayName);
        dest.writeString(this.firstName);
        dest.writeInt(this.studentIdentity);
        dest.writeInt(this.identity);
        dest.writeString(this.image);
        dest.writeInt(this.parentIdentity);
        dest.writeInt(this.sessionId);
        dest.writeString(this.username);
    }

    /**
     * Reads back in exactly the order writeToParcel wrote. A null String written there comes back
     * as null from readString.
     */
    protected Child(Parcel in) {
        this.classe = in.readString();
        this.collegeIdentity = in.readInt();
        this.displayName = in.readString();
        this.firstName = in.readString();
        this.studentIdentity = in.readInt();
        this.identity = in.readInt();
        this.image = in.readString();
        this.parentIdentity = in.readInt();
        this.sessionId = in.readInt();
        this.username = in.readString();
    }

    /**
     * Android finds this static field by the name CREATOR when it unparcels a Child, for example
     * in getParcelableExtra.
     */
    public static final Parcelable.Creator<Child> CREATOR = new Parcelable.Creator<Child>() {
        @Override
        public Child createFromParcel(Parcel source) {
            return new Child(source);
        }

        @Override
        public Child[] newArray(int size) {
            // Returns an array of the requested size with every slot null.
            return new Child[size];
        }
    };
}
