/*
 * Holds the values returned for a signed-in account: college identity, display name, two numeric
 * ids, image, session id, user type, username and a welcome message. Every field is set once in
 * the constructor. Each has a getter except welcomeMessage.
 */
package com.telsavex.jinan.models;

public class Login {

    private int collegeIdentity;
    private String displayName;
    private int id;
    private int identity;
    private String image;
    private int sessionId;
    private String typeUser;
    private String username;
    private String welcomeMessage;

    public Login(int collegeIdentity, String displayName, int id, int identity, String image, int sessionId, String typeUser, String username, String welcomeMessage) {
        this.collegeIdentity = collegeIdentity;
        this.displayName = displayName;
        this.id = id;
        this.identity = identity;
        this.image = image;
        this.sessionId = sessionId;
        this.typeUser = typeUser;
        this.username = username;
        this.welcomeMessage = welcomeMessage;
    }

    public int getCollegeIdentity() {
        return collegeIdentity;
    }

    public String getDisplayName() {
        return displayName;
    }

    public int getId() {
        return id;
    }

    public int getIdentity() {
        return identity;
    }

    public String getImage() {
        return image;
    }

    public int getSessionId() {
        return sessionId;
    }

    public String getTypeUser() {
        return typeUser;
    }

    public String getUsername() {
        return username;
    }
}
