/*
 * Stand-in for the Kakao SDK's PlusFriendService (the Kakao SDK is not served): opens the chat page of a
 * plus-friend profile in a browser.
 */
package com.kakao.plusfriend;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.kakao.util.exception.KakaoException;

public class PlusFriendService {
    private static final PlusFriendService instance = new PlusFriendService();

    public static PlusFriendService getInstance() {
        return instance;
    }

    public void chat(Context context, String profileId) throws KakaoException {
        if (profileId == null || profileId.isEmpty()) {
            throw new KakaoException("plus friend id is empty");
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://pf.kakao.com/" + Uri.encode(profileId) + "/chat"));
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            throw new KakaoException(e.getMessage());
        }
    }
}
