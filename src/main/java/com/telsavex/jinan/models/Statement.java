/*
 * Represents one statement line: a document date and type, a currency code, numeric ID and
 * FamilyID, a number, a reference, a debit/credit marker, a primitive balance and a nullable
 * total. Plain getters and setters expose every field, and the class implements Parcelable so a
 * statement can be passed between screens. writeToParcel and the protected Parcel constructor use
 * the same ten-field order, and CREATOR uses that constructor to rebuild instances.
 */
package com.telsavex.jinan.models;

import android.os.Parcel;
import android.os.Parcelable;

public class Statement implements Parcelable {
    /**
     * The fields have package access, so classes in this package can read or change them directly
     * without going through the setters.
     */
    String DateDocument;
    String Ccy;
    int ID;
    int FamilyID;
    String Number;
    String Reference;
    String DebitCredit;
    /**
     * Balance is a primitive and always holds a number, while Total below is a boxed Double that
     * may be null.
     */
    double Balance;
    Double Total;

    String TypeDocument;

    /**
     * Every argument is stored as given, with no checks; total may be null.
     */
    public Statement(String dateDocument, String ccy, int id, int familyID, String number, String reference, String debitCredit, double balance, Double total, String typeDocument) {
        DateDocument = dateDocument;
        Ccy = ccy;
        ID = id;
        FamilyID = familyID;
        Number = number;
        Reference = reference;
        DebitCredit = debitCredit;
        Balance = balance;
        Total = total;
        TypeDocument = typeDocument;
    }

    public String getDateDocument() {
        return DateDocument;
    }

    public void setDateDocument(String dateDocument) {
        DateDocument = dateDocument;
    }

    public String getCcy() {
        return Ccy;
    }

    public void setCcy(String ccy) {
        Ccy = ccy;
    }

    public int getID() {
        return ID;
    }

    public void setID(int ID) {
        this.ID = ID;
    }

    public int getFamilyID() {
        return FamilyID;
    }

    public void setFamilyID(int familyID) {
        FamilyID = familyID;
    }

    public String getNumber() {
        return Number;
    }

    public void setNumber(String number) {
        Number = number;
    }

    public String getReference() {
        return Reference;
    }

    public void setReference(String reference) {
        Reference = reference;
    }

    public String getDebitCredit() {
        return DebitCredit;
    }

    public void setDebitCredit(String debitCredit) {
        DebitCredit = debitCredit;
    }

    public double getBalance() {
        return Balance;
    }

    public void setBalance(double balance) {
        Balance = balance;
    }

    public Double getTotal() {
        return Total;
    }

    public void setTotal(Double total) {
        Total = total;
    }

    public String getTypeDocument() {
        return TypeDocument;
    }

    public void setTypeDocument(String typeDocument) {
        TypeDocument = typeDocument;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.DateDocument);
        dest.writeString(this.Ccy);
        dest.writeInt(this.ID);
        dest.writeInt(this.FamilyID);
        dest.writeString(this.Number);
        dest.writeString(this.Reference);
        dest.writeString(this.DebitCredit);
        // Balance uses writeDouble because it cannot be null. Total, on the next line, goes
        // through writeValue, which records the value's type and so can also carry null.
        dest.writeDouble(this.Balance);
        dest.writeValue(this.Total);
        dest.writeString(this.TypeDocument);
    }

    /**
     * Each field must be read with the matching typed call, in the same order as writeToParcel; a
     * mismatch such as readInt where a string was written shifts every later field.
     */
    protected Statement(Parcel in) {
        this.DateDocument = in.readString();
        this.Ccy = in.readString();
        this.ID = in.readInt();
        this.FamilyID = in.readInt();
        this.Number = in.readString();
        this.Reference = in.readString();
        this.DebitCredit = in.readString();
        this.Balance = in.readDouble();
        // readValue returns the Double or null that writeValue stored, so the cast keeps a missing
        // total as null.
        this.Total = (Double) in.readValue(Double.class.getClassLoader());
        this.TypeDocument = in.readString();
    }

    public static final Parcelable.Creator<Statement> CREATOR = new Parcelable.Creator<Statement>() {
        @Override
        public Statement createFromParcel(Parcel source) {
            return new Statement(source);
        }

        @Override
        public Statement[] newArray(int size) {
            return new Statement[size];
        }
    };

    @Override
    public String toString() {
        return "Statement{" +
                "DateDocument='" + DateDocument + '\'' +
                ", Ccy='" + Ccy + '\'' +
                ", ID=" + ID +
                ", FamilyID=" + FamilyID +
                ", Number='" + Number + '\'' +
                ", Reference='" + Reference + '\'' +
                ", DebitCredit='" + DebitCredit + '\'' +
                ", Balance=" + Balance +
                ", Total=" + Total +
                ", TypeDocument='" + TypeDocument + '\'' +
                '}';
    }
}
