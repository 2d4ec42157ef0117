package kr.valdavia.todoc.view.callback;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Build;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.kakao.plusfriend.PlusFriendService;
import com.kakao.util.exception.KakaoException;

import java.net.URLEncoder;

import kr.valdavia.todoc.model.User;
import kr.valdavia.todoc.model.UserDBHelper;
import kr.valdavia.todoc.utils.NotificationPush;
import kr.valdavia.todoc.view.SuperActivity;
import kr.valdavia.todoc.view.ui.LoginActivity;
import kr.valdavia.todoc.view.ui.PageActivity;
import kr.valdavia.todoc.view.ui.PageLinkActivity;
import kr.valdavia.todoc.view.ui.StoreActivity;
import kr.valdavia.todoc.view.ui.popup.DialogShareFragment;

import org.json.JSONObject;

public class WebViewJavaScriptInterface {
    private SuperActivity fragmentActivity;
    private String mUuid;
    private UserDBHelper userDBHelper;
    private NotificationPush notificationPush;

    public WebViewJavaScriptInterface(SuperActivity fragmentActivity) {
        this.fragmentActivity = fragmentActivity;
        this.mUuid = SuperActivity.getDeviceUUID(fragmentActivity);
        this.userDBHelper = new UserDBHelper(fragmentActivity, "USERDB.db", null, 10);
        this.notificationPush = new NotificationPush(fragmentActivity, userDBHelper);
    }

    /**
     * @brief OS 버전 체크 함수 간이 회원가입, 메인 피드 페이지에서 카카오 기능을 사용하기 위해 안드로이드 SDK 버전체크를 진행한다.
     * @return 현재 OS 버전 SDK 버전을 리턴한다. (version 21. android 5.0 , version 22. android 5.1, version 26. android 8.0, version 29. android 10.0)
     */
    @JavascriptInterface
    public int versionCheck(){
        return Build.VERSION.SDK_INT;
    }

    /**
     * 알림 갯수를 받아오기 위한 함수 Top 피드 페이지에서 알림이 담겨진 개수를 받아와 수신함에 업데이트 해준다.
     *@param data -> 갯수
     */
    @JavascriptInterface
    public void userAlarmBadge(int data){
        /**
         * 웹뷰에서 알림 갯수를 받아오기 위한 함수이다.
         * */
        Intent intent = new Intent(SuperActivity.INTENT_FILTER);
        intent.putExtra("data", SuperActivity.ALARM_READ);
        intent.putExtra("noticeCount", data + "");
        fragmentActivity.sendBroadcast(intent);
    }

    /**
     * @return 로컬 SQLITE 디비에 저장된 유저 정보를 JSON 형태로 리턴해준다.
     * @brief 로컬 DB에 있는 data를 JSONObject 객체에 삽입 connect_id, state, ai_id, talk_id, nickname, profile, login_type, expires
     */
    @JavascriptInterface
    public String loginUserData(){
        String object = null;
        try {
            JSONObject param = new JSONObject();
            User user = userDBHelper.getResult();

            param.put("connect_id", user.getConnectId());
            param.put("state", user.getUserState());
            param.put("ai_id", user.getUserAiId());
            param.put("talk_id", user.getUserTalkId());
            param.put("nickname" , user.getUserNickName());
            param.put("profile" , user.getUserProfile());
            param.put("login_type" , user.getUserLoginType());
            param.put("expires" , user.getUserExpires());

            object = param.toString();
        }catch (Exception e) {
            e.printStackTrace();
        }

        return object;
    }

    /**
     * @brief 저장된 fullsize 이미지 정보를 메인 웹뷰의 이미지 뷰어에 넘겨준다.
     * @return 저장된 fullsize 이미지를 JSON 형태로 변환해 javascript fullsize 이미지 뷰어로 불러올 수 있게 해준다.
     */
    @JavascriptInterface
    public String getLoadImage(){
        return SuperActivity.mLoadImgJson.toString();
    }

    /**
     * @brief 토스트 메세지 활성화 토스트 메세지를 간단히 호출 할 수 있게한다.
     * @param msg : 토스트 메세지 표출시 보여져야할 문자열 인자
     */
    @JavascriptInterface
    public void toastCall(String msg){
        Toast.makeText(fragmentActivity, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * linkUrl -> 링크 url , msg -> 메세지
     * @brief 링크를 클립보드로 복사한 뒤 메세지를 토스트로 보여준다.
     */
    @JavascriptInterface
    public void setClipBoardCopyLink(String linkUrl , String msg){
        ClipboardManager clipboard = (ClipboardManager) fragmentActivity.getSystemService(fragmentActivity.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("label", linkUrl);
        clipboard.setPrimaryClip(clip);
        toastCall(msg);
    }

    /**
     * fragmentActivity.callBackPressed()을 호출한 뒤
     * ((PageActivity) fragmentActivity).finish()을 호출하여 fragmentActivity 액티비티를 종료한다.
     */
    @JavascriptInterface
    public void backPressed(){
        fragmentActivity.callBackPressed();
        ((PageActivity) fragmentActivity).finish(); //어떤방식으로든 페이지 액티비티의 경우 finish 해주어야함 !
    }

    /**
     * 현재 액티비티에 생성되어 있는 슬라이딩 팝업을 다시 보여지거나 숨겨준다.
     * @param type
     *        type - 0 : 게시물 쓰기
     *        type - 1 : 게시물 더보기
     *        type - 2 : 게시물페이지 팝업
     *        type - 3 : 공통 포스트 쓰기
     *        type - 4 : 메인 프로필 이미지 변경
     *        type - 5 : 메인 프로필 게시물 더보기
     * @param fragmentState true , false
     */
    @JavascriptInterface
    public void popUpAnimation(int type, boolean fragmentState){
       fragmentActivity.receiveFragmentData(type, fragmentState);
    }

    /**
     * @brief 간편 로그인시 동의사항 모달페이지 슬라이딩 업 함수
     * @param type 모달 창이 보여질지 숨겨질지 결정 false : 숨김 , true : 보임
     */
    @JavascriptInterface
    public void popUpBottomAnimation(boolean type){
        fragmentActivity.receiveBottomAnimation(type);
    }

    /**
     * @brief 현재 동작이 돌아가는 프로그래스바를 보여준다.
     */
    @JavascriptInterface
    public void prograssBarShow(){
        Intent intent = new Intent(SuperActivity.INTENT_FILTER);
        intent.putExtra("data", SuperActivity.PROGRESS_SHOW);
        fragmentActivity.sendBroadcast(intent);
    }


    /**
     * @brief 현재 돌아가고 있는 프로그래스바를 숨긴다.
     */
    @JavascriptInterface
    public void prograssBarHide(){
        Intent intent = new Intent(SuperActivity.INTENT_FILTER);
        intent.putExtra("data", SuperActivity.PROGRESS_HIDE);
        fragmentActivity.sendBroadcast(intent);
    }

    /**
     * @brief 프로그래스바를 숨기고 전달받은 url로 페이지 액티비티를 연다.
     * @param url 링크할 페이지 주소
     * @param type 링크할 페이지 구분 값
     * @param insta_get_bool 링크할 페이지는 누구인가? sms : 초대하기 , home , search , chat , mypage : 메인 페이지(인스타 팔로잉 가져오기로 이동) other : 그 외 일반 페이지
     * @param insta_hide_bool 링크할 페이지가 인스타팔로잉 가져오기 일 경우 ( home , search , chat , mypage 일 경우 )완성 웹뷰가 숨겨진 상태인가 아닌가 Y : 숨겨진 상태 , N :숨겨지지 않은 상태 나머지는 0으로 넘겨준다.
     */
    @JavascriptInterface
    public void linkPage(String url , String type, String insta_get_bool, String insta_hide_bool){
        prograssBarHide();
        Intent intent = new Intent(fragmentActivity, PageActivity.class);
        intent.putExtra("url", url );
        intent.putExtra("page", type);
        intent.putExtra("instaGetBool", insta_get_bool);
        intent.putExtra("instaHideBool", insta_hide_bool);
        fragmentActivity.startActivity(intent);
    }

    /**
     * @brief 스토어 id값을 받아 스토어 페이지로 이동하는 함수
     * @param idx : 스토어 id
     */
    @JavascriptInterface
    public void linkStorePage(int idx , String nickName , String linkUrl){
        prograssBarHide();
        Intent intent = new Intent(fragmentActivity, StoreActivity.class);
        intent.putExtra("storeKey", idx);
        intent.putExtra("linkUrl", linkUrl);
        intent.putExtra("nickName", nickName);
        fragmentActivity.startActivity(intent);
    }

    /**
     * @brief URL 링크를 받아 스크랩 하는 링크 미리보기 페이지로 이동하는 함수
     * @param linkUrl : 링크 미리보기페이지 접속 할 링크 주소
     */
    @JavascriptInterface
    public void quickLinkScrapPage(String linkUrl){
        prograssBarHide();
        Intent intent = new Intent(fragmentActivity, PageLinkActivity.class);
        intent.putExtra("linkUrl", linkUrl);
        fragmentActivity.startActivity(intent);
    }



    /**
     * @brief 글쓰기에서 사진 추가시 갤러리 열기를 요청하는 브로드캐스트를 보낸다.
     * @param pageNum
     */
    @JavascriptInterface
    public void openGallary(int pageNum){
        Intent intent = new Intent(SuperActivity.INTENT_FILTER);
        intent.putExtra("data", SuperActivity.GALLELY_CALL);
        intent.putExtra("imageCount", pageNum);
        fragmentActivity.sendBroadcast(intent);
    }

    /**
     * @brief 이미지 로딩을 위한 함수
     * @param num 이미지 값 (0부터)
     * @param pro 사진 첨부 경로를 결정하는 식별자
     */
    @JavascriptInterface
    public void loadCallImage(int num, String pro){
        fragmentActivity.callImages(num, pro);
    }

    /**
     * @brief 이미지 등록 확인시 이미지 크롭 팝업을 생성한다.
     * @param pro  회원가입 프로필 img/profile , 틸트 뷰 함께 있는 어벤져스 어플 , <br> 공통 게시물 쓰기 img/upload
     * @param thumbBool  Y일경우 썸네일 사용 = 틸트뷰 함께 있는 어벤져스 , 공통 게시물 쓰기 <br> N일경우 썸네일 사용안함 = 회원가입 프로필 , 스토어 상세페이지 수정
     * @param cropPageId 크롭 결과 값을 받아오는 식별자로 사용함
     * @param pageNum 이미지 카운트 피드 게시물 쓰기에서만 사용.
     * @param value 이미지파일 값 base64 값
     * <br>value1 이미지 파일 확장자 X
     * <br>value2 base64 값
     */
    @JavascriptInterface
    public void imgCropperShow(String pro, String thumbBool, String cropPageId, String pageNum, String value){
        String[] tmpValues = value.split(",");

        Intent intent = new Intent(SuperActivity.INTENT_FILTER);
        intent.putExtra("data", SuperActivity.CROP_CALL);
        intent.putExtra("cropPagePro", pro);
        intent.putExtra("cropPageThumBool", thumbBool);
        intent.putExtra("cropPageId", cropPageId);
        intent.putExtra("cropPageCount", pageNum);
        intent.putExtra("cropPageDataType", tmpValues[0]);

        try{
            SuperActivity.mCropBase64 = tmpValues[1];
            fragmentActivity.sendBroadcast(intent);
        }catch (Exception e){
        }
    }


    /**
     * @brief 알림 상태 저장 함수 버튼을 클릭시 실행됨
     * @param data  알림 상태값 , Y or N
     */
    @JavascriptInterface
    public void setMsgSet(String data){
        userDBHelper.update(mUuid, "is_notice", data);
    }

    /**
     * @brief 인스타그램 연결시 닉네임 저장
     * @param data 저장할 닉네임 값
     */
    @JavascriptInterface
    public void instagramConnect(String data){
        userDBHelper.update(mUuid, "insta_nickname", data);
    }

    /**
     * @brief 인스타그램 연결 끊기시 인스타그램 토큰과 닉네임 삭제
     */
    @JavascriptInterface
    public void instagramDeConnect(){
        userDBHelper.update(mUuid, "insta_token", "");
        userDBHelper.update(mUuid, "insta_nickname", "");
    }

    /**
     * @brief 인스타그램 닉네임 가져오기 함수
     * @return 인스타그램 닉네임 값
     */
    @JavascriptInterface
    public String getInstagramUserNickName(){
        return userDBHelper.getResult().getInstagramNickname();
    }

    /**
     * 공유하기 다이얼 로그 활성화 함수
     * @param boardKey -> 게시물 고유번호
     * @param imgUrl -> 피드에 첨부된 이미지 url
     * @param content -> 피드에 첨부된 텍스트 내용
     * @param nickName -> 피드에 첨부된 게시물 작성자 닉네임
     * @param likeCount -> 피드에 첨부된 좋아요 수
     * @param commentCount -> 피드에 첨부된 댓글 수
     * @param linkUrl -> 피드에 첨부된 공유하기 URL
     */
    @JavascriptInterface
    public void shareLink(int boardKey, String imgUrl, String content, String nickName, int likeCount, int commentCount, String linkUrl){
        try{
            String result = "";
            char[] tmpUrlArray = linkUrl.toCharArray();
            // 링크에 포함된 한글 음절은 URL 인코딩한다
            for(int i=0; i<tmpUrlArray.length; i++){
                if(tmpUrlArray[i] >= 0xAC00 && tmpUrlArray[i] <= 0xD7A3){
                    String tmpStr = String.valueOf(tmpUrlArray[i]);
                    result = linkUrl.replace(tmpStr, URLEncoder.encode(tmpStr, "utf-8"));
                    linkUrl = result;
                }
            }

            String params = "[{\"imgUrl\" : " + JSONObject.quote(imgUrl) + ", \"content\":" + JSONObject.quote(content) + ", \"nickname\":" + JSONObject.quote(nickName) + " , \"likeCount\":" + likeCount + " , \"commentCount\":" + commentCount + " , \"linkUrl\":" +  JSONObject.quote(linkUrl) + " ,\"boardKey\":" + boardKey + "}]";
            fragmentActivity.bottomSheetShareDialogFragment = DialogShareFragment.newInstance(fragmentActivity, "feed", params, 4);
            fragmentActivity.bottomSheetShareDialogFragment.show(fragmentActivity.getSupportFragmentManager(), fragmentActivity.bottomSheetShareDialogFragment.getTag());
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * 스토어 공유하기 다이얼 로그 활성화 함수
     * @param imgUrl -> 스토어에 첨부된 이미지 url
     * @param praiseNum -> 스토어에 첨부된 진정한리뷰 수
     * @param nickName -> 스토어에 첨부된 작성자 닉네임
     * @param price -> 스토어에 첨부된 price
     * @param linkUrl -> 스토어에 첨부된 공유하기 URL
     */
    @JavascriptInterface
    public void shareStoreLink(String imgUrl, String praiseNum, String nickName, int price, String linkUrl){
        try{
            String params = "[{\"imgUrl\" : " + JSONObject.quote(imgUrl) + ", \"nickname\":" + JSONObject.quote(nickName) + ", \"content\":" + JSONObject.quote(praiseNum) + ", \"price\":" + price + " , \"linkUrl\":" +  JSONObject.quote(linkUrl) + "}]";
            fragmentActivity.bottomSheetShareDialogFragment = DialogShareFragment.newInstance(fragmentActivity, "store", params, 4);
            fragmentActivity.bottomSheetShareDialogFragment.show(fragmentActivity.getSupportFragmentManager(), fragmentActivity.bottomSheetShareDialogFragment.getTag());
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * @brief 플러스 친구 채팅 열기
     * @param profileId 플러스 친구 아이디
     */
    @JavascriptInterface
    public void plusKakaoFriends(String profileId){
        try {
            PlusFriendService.getInstance().chat(fragmentActivity, profileId);
        } catch (KakaoException e) {
            Toast.makeText(fragmentActivity.getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * @brief 로그아웃시 사용되는 함수 뱃지를 리셋하고, 로컬 DB에 저장된 로그인 타입을 logoutType으로 LoginActivity에 전달한 뒤 로그아웃 브로드캐스트를 보낸다.
     */
    @JavascriptInterface
    public void logOut(){
        notificationPush.getBadgeReset();
        String got_logoutType;

        //로컬 DB에 저장된 로그인 타입을 logoutType으로 LoginActivity에 전달한다.
        got_logoutType = userDBHelper.getResult().getUserLoginType();
        Intent intent = new Intent(fragmentActivity, LoginActivity.class);
        intent.putExtra("logoutType", got_logoutType);
        fragmentActivity.startActivity(intent);

        Intent intentNoticeCount = new Intent(SuperActivity.INTENT_FILTER);
        intentNoticeCount.putExtra("data", SuperActivity.LOGOUT_USER);
        fragmentActivity.sendBroadcast(intentNoticeCount);
    }

    /**
     * @brief 로컬 DB 알림 데이터 GET
     * @return userDBHelper.getResult().getSettingNotice() : 저장된 알림 데이터 리턴 , Y or N
     */
    @JavascriptInterface
    public String getMsgSet(){
        return userDBHelper.getResult().getSettingNotice();
    }

    /**
     * @brief 로컬 DB 프로필 데이터 SET 프로필 파라미터 데이터
     * @param data
     */
    @JavascriptInterface
    public void setUserProfileImg(String data){
        userDBHelper.update(mUuid, "profile", data);
    }

    /**
     * @brief 로컬 DB 유저 닉네임 데이터 SET
     * @param data 유저 닉네임
     */
    @JavascriptInterface
    public void setUserNickName(String data){
        userDBHelper.update(mUuid, "nickname", data);
    }

    /**
     * @param data {status : upTotal/getTotal , bool : true/false , id : _id}
     * @brief 웹뷰에서 받은 데이터를 액티비티의 핸들러로 전달한다.
     */
    @JavascriptInterface
    public void socketHandler(String data){
        fragmentActivity.handlerSendListner(data);
    }
}
