package com.telsavex.jinan.models;

/**
 * Holds one graded evaluation from thirteen values fixed at construction. Seven getters read back
 * the class average, date, type, grade, maximum, remark and subject. The other six values, such as
 * Weight and Section, are stored but not exposed.
 */
public class Evaluation {

    private String ClassName;
    private int ClassAvg;
    private String EntryDate;
    private String EvaluationDate;
    private String EvaluationType;
    /**
     * A double, so fractional marks survive; for example 14.5 against a GradeOver of 20. ClassAvg
     * and GradeOver are whole ints.
     */
    private double Grade;
    private int GradeOver;
    private int ColumnNumber;
    private int RecNo;
    private String Remark;
    private String Section;
    private String Subject;
    private int Weight;

    public Evaluation(String ClassName, int ClassAvg, String EntryDate, String EvaluationDate, String EvaluationType, double Grade, int GradeOver,
                      int ColumnNumber, int RecNo, String Remark, String Section, String Subject, int Weight) {
        this.ClassName = ClassName;
        this.ClassAvg = ClassAvg;
        this.EntryDate = EntryDate;
        this.EvaluationDate = EvaluationDate;
        this.EvaluationType = EvaluationType;
        this.Grade = Grade;
        this.GradeOver = GradeOver;
        this.ColumnNumber = ColumnNumber;
        this.RecNo = RecNo;
        this.Remark = Remark;
        this.Section = Section;
        this.Subject = Subject;
        this.Weight = Weight;
    }

    public int getClassAvg() {
        return ClassAvg;
    }

    public String getEvaluationDate() {
        return EvaluationDate;
    }

    public String getEvaluationType() {
        return EvaluationType;
    }

    public double getGrade() {
        return Grade;
    }

    public int getGradeOver() {
        return GradeOver;
    }

    public String getRemark() {
        return Remark;
    }

    public String getSubject() {
        return Subject;
    }
}
