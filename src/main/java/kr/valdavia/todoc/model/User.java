/*
 * Plain data object for one row of the local USERDB table, filled column by column by
 * UserDBHelper.getResult and read elsewhere through its getters; setters only assign, with no
 * checks or conversions.
 */
package kr.valdavia.todoc.model;

public class User {

    /**
     * Push token, written by UserDBHelper.pushInsert and compared with each new token the
     * messaging service receives.
     */
    private String userToken;
    private String userLoginType;
    private String userUuid;
    private String connectId;
    /**
     * Like userKey and userState, this is a primitive, so unlike the String fields it cannot hold
     * null for a NULL column.
     */
    private int userAiId;
    /**
     * Read from social_user_key, which the loginInsert overloads store from a String.
     */
    private long userKey;
    private String userTalkId;
    /**
     * Read from the state column, which loginInsert fills from its follower_count argument.
     */
    private int userState;
    private String userEmail;
    private String userNickName;
    private String userProfile;
    /**
     * Read from the expires column, which loginInsert fills from its token argument.
     */
    private String userExpires;
    /**
     * Read from is_notice, which every loginInsert overload and logout set to on.
     */
    private String settingNotice;
    private String instagramToken;
    private String instagramNickname;


    public void setUserToken(String setUserToken) {
        userToken = setUserToken;
    }

    public void setUserLoginType(String setuserLoginType) {
        userLoginType = setuserLoginType;
    }

    public void setUserUuid(String setuserUuid) {
        userUuid = setuserUuid;
    }

    public void setConnectId(String setConnectId) {
        connectId = setConnectId;
    }

    public void setUserAiId(int setUserAiId) {
        userAiId = setUserAiId;
    }

    public void setUserKey(long setUserKey) {
        userKey = setUserKey;
    }

    public void setUserTalkId(String setUserTalkId) {
        userTalkId = setUserTalkId;
    }

    public void setUserState(int setUserState) {
        userState = setUserState;
    }

    public void setUserEmail(String setUserEmail) {
        userEmail = setUserEmail;
    }

    public void setUserNickName(String setUserNickName) {
        userNickName = setUserNickName;
    }

    public void setUserProfile(String setUserProfile) {
        userProfile = setUserProfile;
    }

    public void setUserExpires(String setUserExpires) {
        userExpires = setUserExpires;
    }

    public void setSettingNotice(String setSettingNotice) {
        settingNotice = setSettingNotice;
    }

    public void setInstagramToken(String setInstagramToken) {
        instagramToken = setInstagramToken;
    }

    public void setInstagramNickname(String setInstagramNickname) {
        instagramNickname = setInstagramNickname;
    }

    public String getUserToken() {
        return userToken;
    }

    public String getUserLoginType() {
        return userLoginType;
    }

    public String getUserUuid() {
        return userUuid;
    }

    public String getConnectId() {
        return connectId;
    }

    public int getUserAiId() {
        return userAiId;
    }

    public long getUserKey() {
        return userKey;
    }

    public String getUserTalkId() {
        return userTalkId;
    }

    public int getUserState() {
        return userState;
    }

    public String getUserEmail() {
        return userEmail;
    }

    public String getUserNickName() {
        return userNickName;
    }

    public String getUserProfile() {
        return userProfile;
    }

    public String getUserExpires() {
        return userExpires;
    }

    public String getSettingNotice() {
        return settingNotice;
    }

    public String getInstagramToken() {
        return instagramToken;
    }

    public String getInstagramNickname() {
        return instagramNickname;
    }
}
