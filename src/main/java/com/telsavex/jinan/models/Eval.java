package com.telsavex.jinan.models;

/**
 * Pairs a column name with a column number; both are fixed at construction.
 */
public class Eval {

    private String ColumnName;
    private int ColumnNum;

    public Eval(String ColumnName, int ColumnNum) {
        this.ColumnName = ColumnName;
        this.ColumnNum = ColumnNum;
    }

    public String getColumnName() {
        return ColumnName;
    }

    public int getColumnNum() {
        return ColumnNum;
    }
}
