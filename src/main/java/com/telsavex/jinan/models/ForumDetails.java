/*
 * Holds one forum post: date, author name, body, ID, image URL, attached file list and title. Only
 * the display name and image URL have getters. The file list reference is stored as passed in.
 */
package com.telsavex.jinan.models;

import java.util.ArrayList;

public class ForumDetails {

    private String Date;
    private String DisplayName;
    private String ForumBody;
    private int ID;
    private String ImageURL;
    private ArrayList<ForumFiles> files;
    private String Title;

    public ForumDetails(String Date, String DisplayName, String ForumBody, int ID, String ImageURL, ArrayList<ForumFiles> files, String Title) {
        this.Date = Date;
        this.DisplayName = DisplayName;
        this.ForumBody = ForumBody;
        this.ID = ID;
        this.ImageURL = ImageURL;
        this.files = files;
        this.Title = Title;
    }

    public String getDisplayName() {
        return DisplayName;
    }

    public String getImageURL() {
        return ImageURL;
    }
}
