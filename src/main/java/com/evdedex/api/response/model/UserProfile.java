/*
 * Models one user's profile, built either locally from names and a user type or from a server JSON
 * object, with a getter and setter for each field. The JSON constructor requires every key it
 * reads and fills the fields through the setters, so the avatar and background image normalising
 * applies there too. Contact details live in a nested ContactInfo, and setMail and setMobileNum
 * write into it.
 */
package com.evdedex.api.response.model;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class UserProfile {

    public static class ContactInfo {
        public String mobileNum = "";
        public String mail = "";

        public ContactInfo(String mobileNum, String mail) {
            this.mobileNum = mobileNum;
            this.mail = mail;
        }

        /**
         * Both keys are required, and a missing one makes getString throw JSONException.
         */
        public ContactInfo(JSONObject jsonObject) throws JSONException {
            this.mobileNum = jsonObject.getString("mobileNum");
            this.mail = jsonObject.getString("mail");
        }
    }

    private String firstName;
    private String lastName;
    private String displayName;
    private String role;
    private String userId;

    private ContactInfo privateData;
    private String description;
    private String backgroundImageUri;
    private String avatarUrl;
    private long lastActivityTime;
    private long lastUpdateTime;
    private UserType userType;

    public UserProfile(String firstName, String lastName, UserType userType) {
        this.setFirstName(firstName);
        this.setLastName(lastName);
        this.setUserType(userType);
        // Starts with empty contact details so that setMail and setMobileNum have an object to
        // write into.
        this.setPrivateData(new ContactInfo("", ""));
    }

    /**
     * userType, displayName and both times are not read here, so they stay at their defaults of
     * null and zero.
     */
    public UserProfile(JSONObject jsonObject) throws JSONException {
        this.setUserId(jsonObject.getString("userId"));
        // An empty userId is rejected here; a missing key has already thrown from getString.
        if (TextUtils.isEmpty(this.userId)) {
            throw new JSONException("no originator id");
        }
        this.setFirstName(jsonObject.getString("firstName"));
        this.setLastName(jsonObject.getString("lastName"));
        this.setAvatarUrl(jsonObject.getString("avatarUrl"));
        this.setRole(jsonObject.getString("role"));
        this.setBackgroundImageUri(jsonObject.getString("backgndImgUri"));
        this.setDescription(jsonObject.getString("description"));
        // isNull is true both for a missing key and for a JSON null, and either case leaves
        // privateData null.
        if (!jsonObject.isNull("privateData")) {
            this.setPrivateData(new ContactInfo(jsonObject.getJSONObject("privateData")));
        }
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getUserId() {
        return userId;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        // Empty input, or the text null in any letter case, is stored as an empty string, e.g.
        // "NULL" gives "".
        this.avatarUrl = (TextUtils.isEmpty(avatarUrl) || avatarUrl.equalsIgnoreCase("null")) ? "" : avatarUrl;
    }

    public String getRole() {
        return role;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public String getBackgroundImageUri() {
        return backgroundImageUri;
    }

    public void setBackgroundImageUri(String backgroundImageUri) {
        // Normalises the value the same way as the avatar URL: empty input or the text null
        // becomes an empty string.
        this.backgroundImageUri = (TextUtils.isEmpty(backgroundImageUri) || backgroundImageUri.equalsIgnoreCase("null")) ? "" : backgroundImageUri;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public ContactInfo getPrivateData() {
        return privateData;
    }

    public void setPrivateData(ContactInfo contactInfo) {
        this.privateData = contactInfo;
    }

    public UserType getUserType() {
        return userType;
    }

    public void setUserType(UserType userType) {
        this.userType = userType;
    }

    public long getLastActivityTime() {
        return lastActivityTime;
    }

    public void setLastActivityTime(long lastActivityTime) {
        this.lastActivityTime = lastActivityTime;
    }

    public long getLastUpdateTime() {
        return lastUpdateTime;
    }

    public void setLastUpdateTime(long lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }

    public String getFullName() {
        // String concatenation turns a null part into the text null, e.g. first name Jo with no
        // last name gives "Jo null".
        return this.getFirstName() + " " + this.getLastName();
    }

    public void setMail(String mail) {
        // Requires privateData to be non-null, which the JSON constructor does not ensure.
        this.privateData.mail = mail;
    }

    public void setMobileNum(String mobileNumber) {
        // Same requirement as setMail: privateData must have been set first.
        this.privateData.mobileNum = mobileNumber;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public enum UserType {
        CONSUMER,
        AGENT,
        CONTROLLER
    }

}
