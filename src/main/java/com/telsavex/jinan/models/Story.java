/*
 * One feed story built from nine values. Each value has a getter, and there are no setters, so a
 * Story never changes after construction.
 */
package com.telsavex.jinan.models;

public class Story {

    private int ID;
    private String StoryType;
    private String StoryText;
    private String StoryDate;
    private String Subject;
    private String DisplayName;
    private String ImageURL;
    private int StudentIdentity;
    private String StoryFullDate;

    /**
     * The arguments are positional: ID first, StudentIdentity second to last, and StoryFullDate
     * kept as a separate String from StoryDate.
     */
    public Story(int ID, String StoryType, String StoryText, String StoryDate, String Subject, String DisplayName, String ImageURL, int StudentIdentity, String StoryFullDate) {
        this.ID = ID;
        this.StoryType = StoryType;
        this.StoryText = StoryText;
        this.StoryDate = StoryDate;
        this.Subject = Subject;
        this.DisplayName = DisplayName;
        this.ImageURL = ImageURL;
        this.StudentIdentity = StudentIdentity;
        this.StoryFullDate = StoryFullDate;
    }

    public int getID() {
        return ID;
    }

    public String getStoryType() {
        return StoryType;
    }

    public String getStoryText() {
        return StoryText;
    }

    public String getStoryDate() {
        return StoryDate;
    }

    public String getSubject() {
        return Subject;
    }

    public String getDisplayName() {
        return DisplayName;
    }

    public String getImageURL() {
        return ImageURL;
    }

    public int getStudentIdentity() {
        return StudentIdentity;
    }

    public String getStoryFullDate() {
        return StoryFullDate;
    }
}
