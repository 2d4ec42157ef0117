/*
 * Shows one of two popups on a given Context and reports the outcome to the hosting activity.
 * callDialog picks the popup by index, stores its label and data in fields, then builds the
 * dialog. The nickname popup checks the input locally and then asks the server through
 * NickNameCheckAcync whether the name is free. joinProgressBool lets the same button first submit
 * and later close. The button handlers cast the context, so it must be a LoginActivity for
 * SHOW_NICKNAME and a PageActivity for SHOW_INSTAGRAM.
 */
package kr.valdavia.todoc.view.ui.popup;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.regex.Pattern;

import kr.valdavia.todoc.R;
import kr.valdavia.todoc.view.ui.LoginActivity;
import kr.valdavia.todoc.view.ui.PageActivity;

import org.json.JSONObject;

public class CustomDefaultDialog {
    private Context mContext;
    /**
     * Sign-up data passed with SHOW_NICKNAME; its "nickname" entry prefills the field and is
     * overwritten with the accepted name before the map is passed back.
     */
    private Map<String, Object> settingMapData;
    /**
     * Object passed with SHOW_INSTAGRAM, handed unchanged to onTwoButtonOkCallBack when OK is
     * tapped.
     */
    private Object settingData;
    /**
     * False while the popup asks for a name, true once the server answered "ok"; the button's
     * click handler branches on it.
     */
    private boolean joinProgressBool;
    private String mainLabel;

    public final static int SHOW_INSTAGRAM = 2;
    public final static int SHOW_NICKNAME = 3;

    public CustomDefaultDialog(Context context){
        this.mContext = context;
        this.settingData = null;
        this.settingMapData = null;
        this.mainLabel = null;
    }
    /**
     * Any index other than the two constants does nothing. For SHOW_NICKNAME the object must be a
     * Map, or the cast throws ClassCastException here, outside any try.
     */
    public void callDialog(int index, Object object){
        switch(index){
            case SHOW_NICKNAME:
                mainLabel = "닉네임 입력";
                settingMapData = (Map<String,Object>)object;
                // Reset so each newly opened nickname popup starts in the input state.
                joinProgressBool = false;
                callNickNameInputDialog();
                break;
            case SHOW_INSTAGRAM:
                mainLabel = "게시물을 가져올까요?";
                settingData = object;
                callInstagramDialog();
                break;
        }
    }
    public void callNickNameInputDialog(){
        try {
            String str = "";
            // A null map throws NullPointerException here, which the outer catch logs, and no
            // dialog is shown.
            if(settingMapData.get("nickname") == null){
                str = "";
            } else{
                str = settingMapData.get("nickname").toString();
            }
            // Prefill only a stored name made solely of letters, digits, '.', '-' and '_':
            // "kim_01" is shown, while "kim 01" or an empty string leaves the field blank, since
            // '+' needs at least one character.
            boolean matchReg = Pattern.matches("^[a-zA-Z0-9.\\-_]+$",str);
            final Dialog dlg = new Dialog(mContext);
            dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dlg.setContentView(R.layout.popup_login_nickname);
            dlg.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dlg.show();
            final TextView dialogTitle = dlg.findViewById(R.id.dialogTitle);
            final Button button = dlg.findViewById(R.id.okButton);
            final LinearLayout textPopupLayout = dlg.findViewById(R.id.textPopup);
            final TextView textPopupMiddleMessage = dlg.findViewById(R.id.textDialogMessage1);
            final LinearLayout inputPopupLayout = dlg.findViewById(R.id.inputPopup);
            final EditText inputPopupMiddleEdit = dlg.findViewById(R.id.inputDialogMessage1);
            final TextView inputPopupBottomMessage = dlg.findViewById(R.id.inputDialogMessage2);
            dialogTitle.setText(mainLabel);
            if(matchReg){
                inputPopupMiddleEdit.setText(str);
            }
            // Both layouts sit in one content view and are swapped by visibility; start with the
            // input layout and no error text.
            inputPopupBottomMessage.setText("");
            textPopupLayout.setVisibility(View.GONE);
            inputPopupLayout.setVisibility(View.VISIBLE);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(!joinProgressBool){
                        String str = inputPopupMiddleEdit.getText().toString();
                        // " abc" trims to length 3 and passes the range check, but the pattern
                        // below runs on the untrimmed text, so the space makes it fail with the
                        // allowed-symbols message.
                        int strLength = str.trim().length();
                        if(strLength > 0) {
                            // Counts the trimmed length; the accepted range is 3 to 15
                            // characters, as the message says.
                            if (strLength >= 3 && strLength <= 15) {
                                try {
                                    if (Pattern.matches("^[a-zA-Z0-9.\\-_]+$", str)) {
                                        // The check runs on a worker thread; the button waits
                                        // for its answer, which arrives on the UI thread.
                                        button.setEnabled(false);
                                        // The anonymous subclass supplies the result handling;
                                        // "nickname" and str become params[0] and params[1] of the
                                        // query.
                                        new NickNameCheckAcync() {
                                            @Override
                                            protected void onPostExecute(String strData) {
                                                button.setEnabled(true);
                                                // A null result means the request or parsing failed;
                                                // the button is re-enabled and no message is shown.
                                                if(strData != null) {
                                                    // Only the exact string "ok" counts as free; any
                                                    // other answer is treated as already taken.
                                                    if (strData.compareTo("ok") == 0) {
                                                        // The flag is set before the callback, so the
                                                        // activity receives true with the accepted name, and
                                                        // the next tap takes the closing branch.
                                                        joinProgressBool = true;
                                                        settingMapData.put("nickname",str);
                                                        ((LoginActivity)mContext).onNickNameCheckOkCallBack(joinProgressBool,settingMapData);
                                                        dialogTitle.setText("가입 완료");
                                                        textPopupMiddleMessage.setText(str+"님,회원가입을 축하드립니다!");
                                                        inputPopupLayout.setVisibility(View.GONE);
                                                        textPopupLayout.setVisibility(View.VISIBLE);
                                                    } else {
                                                        joinProgressBool = false;
                                                        dialogTitle.setText(mainLabel);
                                                        inputPopupBottomMessage.setText("이미 존재하는 닉네임입니다.");
                                                        textPopupLayout.setVisibility(View.GONE);
                                                        inputPopupLayout.setVisibility(View.VISIBLE);
                                                    }
                                                }
                                            }
                                        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "nickname", str);
                                    } else {
                                        joinProgressBool = false;
                                        dialogTitle.setText(mainLabel);
                                        inputPopupBottomMessage.setText("영문,숫자,-_. 기호만 사용 가능합니다.");
                                        textPopupLayout.setVisibility(View.GONE);
                                        inputPopupLayout.setVisibility(View.VISIBLE);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                joinProgressBool = false;
                                dialogTitle.setText(mainLabel);
                                inputPopupBottomMessage.setText("3~15자 내로 입력할 수 있습니다.");
                                textPopupLayout.setVisibility(View.GONE);
                                inputPopupLayout.setVisibility(View.VISIBLE);
                            }
                        } else{
                            joinProgressBool = false;
                            dialogTitle.setText(mainLabel);
                            inputPopupBottomMessage.setText("닉네임을 입력해주세요.");
                            textPopupLayout.setVisibility(View.GONE);
                            inputPopupLayout.setVisibility(View.VISIBLE);
                        }
                    } else{
                        // Closing tap after success: the flag is cleared first, so this callback
                        // carries false, unlike the success report.
                        joinProgressBool = false;
                        ((LoginActivity)mContext).onNickNameCheckOkCallBack(joinProgressBool,settingMapData);
                        dlg.dismiss();
                    }
                }
            });
        } catch(Exception ex){
            // Any failure while building the dialog, such as a missing view, is logged and leaves
            // the button without a listener.
            Log.e("callNickNameDialog ERR", "ERR : callNickNameDialog ==== "+ex.getMessage());
        }
    }
    /**
     * The title and message views are looked up but left as the layout defines them; mainLabel is
     * not applied here.
     */
    public void callInstagramDialog(){
        try {
            final Dialog dlg = new Dialog(mContext);
            dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dlg.setContentView(R.layout.popup_instagram_get);
            dlg.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dlg.show();
            TextView dialogTitle = dlg.findViewById(R.id.dialogTitle);
            TextView dialogMessage = dlg.findViewById(R.id.dialogMessage);
            Button okButton = dlg.findViewById(R.id.okButton);
            Button cancelButton = dlg.findViewById(R.id.cancelButton);
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((PageActivity)mContext).onTwoButtonOkCallBack(settingData);
                    dlg.dismiss();
                }
            });
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dlg.dismiss();
                }
            });
        } catch(Exception ex){
            Log.e("callInstagramDialog ERR", "ERR : callInstagramDialog ==== "+ex.getMessage());
        }
    }
    /**
     * Fields belong to each task instance, so reqStr accumulates the body of one request only.
     */
    public class NickNameCheckAcync extends AsyncTask<String, Void, String> {
        String line = "";
        String reqStr = "";
        HttpURLConnection httpURLConnection = null;
        @Override
        protected String doInBackground(String... params) {
            try {
                String urlStr = LoginActivity.mainURL + "/api/nicknameReconfirm";
                // For params "nickname" and "abc" this gives mainURL +
                // "/api/nicknameReconfirm?nickname=abc"; the value is appended as is, and the
                // pattern check before the call limits it to letters, digits, '.', '-' and '_'.
                String urlParam = urlStr + "?" + params[0] +"=" + params[1];
                URL url = new URL(urlParam);
                httpURLConnection =  (HttpURLConnection) url.openConnection();
                httpURLConnection.setRequestMethod("GET");
                httpURLConnection.setRequestProperty("Accept-Charset","UTF-8");
                httpURLConnection.setRequestProperty("Context_Type","application/x-www-form-urlencoded;cahrset=UTF-8");

                // A non-200 status is only logged; for an error status getInputStream throws
                // IOException, which reaches the catch and yields null.
                if(httpURLConnection.getResponseCode()!=HttpURLConnection.HTTP_OK) {

                    Log.e("connection error","connection error");
                }
                BufferedReader br = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream(),"UTF-8"));
                // Lines are joined without separators, which leaves a JSON body parseable.
                while ((line = br.readLine()) != null) {
                    reqStr+=line;
                }
                br.close();
                JSONObject parser = new JSONObject(reqStr);
                // Returns the "data" field as a string; if it is missing, JSONException leads to
                // the catch and null.
                return parser.getString("data");
            } catch (Exception e) {
                // The connection is disconnected only on this failure path.
                if (httpURLConnection != null) {
                    httpURLConnection.disconnect();
                }
                e.printStackTrace();
                return null;
            }
        }
        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
        }
    }
}
