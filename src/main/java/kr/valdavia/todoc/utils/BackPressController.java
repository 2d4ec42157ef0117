package kr.valdavia.todoc.utils;

import android.app.Activity;
import android.widget.Toast;

public class BackPressController{

    // 첫 번째 뒤로가기에서 backKeyPressedTime 값을 갱신하고 안내 토스트를 띄우며,
    // 2초 안에 다시 누르면 액티비티를 종료한다.
    private Activity activity;
    private long backKeyPressedTime = 0;
    private Toast toast;

    public BackPressController (Activity context){
        activity = context;
    }

    public void onBackPressed() {
        // A press more than 2000 ms after the last recorded one only starts the timer and shows
        // the guide. backKeyPressedTime starts at 0, so the first press always lands here.
        if (System.currentTimeMillis() > backKeyPressedTime + 2000) {
            backKeyPressedTime = System.currentTimeMillis();
            showGuide();
            return;
        }
        if (System.currentTimeMillis() <= backKeyPressedTime + 2000) { // 2초안에 다시 누를경우
            activity.finish();
            // toast is always set here, because this branch needs an earlier press that ran
            // showGuide.
            toast.cancel();
        }
    }

    public void showGuide() {
        toast = Toast.makeText(activity,"한번 더 누르시면 앱이 종료됩니다.",Toast.LENGTH_SHORT);
        toast.show();
    }
}
