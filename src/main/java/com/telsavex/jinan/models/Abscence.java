/*
 * Holds one absence or remark row from seven values fixed at construction. Getters expose only the
 * date, description, type and color. ID, ColumnName and ColumnNumber are stored but never read
 * back by this class.
 */
package com.telsavex.jinan.models;

public class Abscence {

    private String RemarkDate;
    private String Description;
    private int ID;
    private String ColumnName;
    private int ColumnNumber;
    private String RemarkType;
    private String AbsColor;

    public Abscence(String RemarkDate, String Description, int ID, String ColumnName, int ColumnNumber, String RemarkType, String AbsColor) {
        this.RemarkDate = RemarkDate;
        this.Description = Description;
        this.ID = ID;
        this.ColumnName = ColumnName;
        this.ColumnNumber = ColumnNumber;
        this.RemarkType = RemarkType;
        this.AbsColor = AbsColor;
    }

    public String getRemarkDate() {
        return RemarkDate;
    }

    public String getDescription() {
        return Description;
    }

    public String getRemarkType() {
        return RemarkType;
    }

    public String getAbsColor() {
        return AbsColor;
    }
}
