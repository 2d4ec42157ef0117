/*
 * Stand-in for the Kakao SDK's sign-in (Kakao sign-in is a service, not rebuilt here): it signs in the
 * stand-in Kakao account that a run sets in `account` and answers with its profile; with none set, the
 * sign-in fails.
 */
package com.kakao.usermgmt;

import com.kakao.network.ErrorResult;
import com.kakao.network.callback.ResponseCallback;

public class UserManagement {
    public static UserProfile account = null;
    private static final UserManagement instance = new UserManagement();

    public static UserManagement getInstance() {
        return instance;
    }

    public void requestMe(ResponseCallback<UserProfile> callback) {
        if (account == null) {
            callback.onFailure(new ErrorResult("no Kakao account"));
        } else {
            callback.onSuccess(account);
        }
    }

    /** The stand-in keeps no session: signing out leaves nothing to clear. */
    public void requestLogout() {
    }
}
