/*
 * Stand-in for the Kakao SDK's UserProfile (the Kakao SDK is not served): a Kakao account's id, nickname
 * and picture.
 */
package com.kakao.usermgmt;

public class UserProfile {
    private final long id;
    private final String nickname;
    private final String profileImagePath;

    public UserProfile(long id, String nickname, String profileImagePath) {
        this.id = id;
        this.nickname = nickname;
        this.profileImagePath = profileImagePath;
    }

    public long getId() {
        return id;
    }

    public String getNickname() {
        return nickname;
    }

    public String getProfileImagePath() {
        return profileImagePath;
    }
}
