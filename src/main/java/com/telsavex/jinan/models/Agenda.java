package com.telsavex.jinan.models;

/**
 * Holds one agenda entry built through an 18-argument constructor with no setters. Only four
 * values are exposed: day date, homework, display name and subject; the other fourteen stay
 * private.
 */
public class Agenda {

    private String CategoryColor;
    private String CategoryDesc;
    private String ClasseSec;
    private String DateAdded;
    private String DayDate;
    private String Homework;
    private String DisplayName;
    private int ID;
    private int Id_User;
    private String ImageURL;
    private String NbHours;
    private String NbMins;
    private String ProfileURL;
    private String PublishingDate;
    private String ReminderImage;
    private int RowNum;
    private String StatusColor;
    private String Subject;

    /**
     * The arguments are positional, and most are Strings. Only ID, Id_User and RowNum are ints, so
     * swapping two neighbouring String arguments still compiles but stores values in the wrong
     * fields. NbHours and NbMins are kept as Strings, not numbers.
     */
    public Agenda(String CategoryColor, String CategoryDesc, String ClasseSec, String DateAdded, String DayDate, String Homework, String DisplayName, int ID,
                  int Id_User, String ImageURL, String NbHours, String NbMins, String ProfileURL, String PublishingDate, String ReminderImage, int RowNum,
                  String StatusColor, String Subject) {
        this.CategoryColor = CategoryColor;
        this.CategoryDesc = CategoryDesc;
        this.ClasseSec = ClasseSec;
        this.DateAdded = DateAdded;
        this.DayDate = DayDate;
        this.Homework = Homework;
        this.DisplayName = DisplayName;
        this.ID = ID;
        this.Id_User = Id_User;
        this.ImageURL = ImageURL;
        this.NbHours = NbHours;
        this.NbMins = NbMins;
        this.ProfileURL = ProfileURL;
        this.PublishingDate = PublishingDate;
        this.ReminderImage = ReminderImage;
        this.RowNum = RowNum;
        this.StatusColor = StatusColor;
        this.Subject = Subject;
    }

    public String getDayDate() {
        return DayDate;
    }

    public String getHomework() {
        return Homework;
    }

    public String getDisplayName() {
        return DisplayName;
    }

    public String getSubject() {
        return Subject;
    }
}
