/*
 * Runs a password-reset screen where the user types a nickname and submits it as a GET query
 * parameter. A success reply switches to a completion panel that shows the returned email address,
 * and a 401 reply maps the server's error text to an inline message. Network state is checked at
 * startup, before each submit, and by a broadcast receiver registered in onResume. When offline, a
 * dialog that cannot be cancelled is shown, and its only button closes the app. The receiver and
 * the dialog code share mAlertDialog and mReady, so the last dialog can be dismissed when
 * connectivity returns.
 */
package kr.valdavia.todoc.view.ui

import android.annotation.SuppressLint
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.v4.content.ContextCompat
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView

import com.github.kittinunf.fuel.json.responseJson
import com.github.kittinunf.fuel.httpGet
import com.github.kittinunf.result.Result

import kr.valdavia.todoc.R
import kr.valdavia.todoc.view.SuperActivity

import org.json.JSONObject

class PwFindActivity : AppCompatActivity(){

    /**
     * These two values select the panel in funViewShow, and any value other than VIEW_PWD_FIND
     * takes the completion branch.
     */
    private var VIEW_PWD_FIND: Int = 0
    private val VIEW_PWD_COMPLIT: Int = 1

    var mAlertDialog: AlertDialog? = null
    /**
     * mReady starts true, so addReceiver registers the receiver. The receiver sets it to false
     * after its first connectivity broadcast, which means the first broadcast is ignored because
     * onCreate has already checked. Once it is false, later onResume calls never register again.
     */
    var mReady = true  // 네트워크 체크 시작여부


    /**
     * After the first broadcast, each connectivity change re-runs networksInfoError. When
     * connected, the receiver dismisses the stored dialog. When offline, networksInfoError itself
     * shows a new dialog. The custom action in the filter also arrives here but fails the action
     * test, so it is ignored.
     */
    var Receiver : BroadcastReceiver = object : BroadcastReceiver() {

        override fun onReceive(contxt: Context?, intent: Intent?) {

            if(intent?.action.equals(ConnectivityManager.CONNECTIVITY_ACTION))
            {
                if(!mReady) {
                    if(!networksInfoError())
                    {

                        if(mAlertDialog != null)
                        {
                            mAlertDialog?.dismiss()
                        }

                    }

                }
                mReady = false
            }

        }

    }


    /**
     * One listener serves all three buttons and picks the action from the view id.
     */
    private val clickListener = View.OnClickListener { view ->

        when (view.id) {

            //뒤로가기
            R.id.pw_back_btn -> {
                finish()
            }

            //비밀번호 재설정 요청
            R.id.pw_find_submit_btn -> {

                //네트워크 연결 체크
                if(networksInfoError())
                {
                    // networksInfoError returns true when offline and has already shown the dialog
                    // by then, so the request is skipped.
                    return@OnClickListener
                }

                //비밀번호 재설정 요청
                funRequestFindPassword()

            }

            //메인 화면 이동
            R.id.pw_complete_login_btn -> {
                finish()
            }
        }
    }


    //브로드 캐스트 리시버 등록..
    private fun addReceiver(){
        // The filter listens for both the app's own broadcast action and system connectivity
        // changes.
        var addFilter: IntentFilter = IntentFilter()
        addFilter.addAction(SuperActivity.INTENT_FILTER)
        addFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION)

        if(mReady)
        {
            registerReceiver(Receiver, addFilter)
        }


    }

    //네트워크 연결 체크 함수
    private fun getNetworkInfo(): NetworkInfo? {
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager //Context.CONNECTIVITY_SERVICE
        // This returns null when there is no active network, and networksInfoError treats null the
        // same as disconnected.
        return cm.activeNetworkInfo
    }

    /**
     * Back and outside touches cannot dismiss this dialog, so the user can only leave through the
     * confirm button, which ends every activity in the task and then the process. Each call
     * dismisses the dialog in mAlertDialog before replacing it, so only one is ever shown.
     */
    private fun getNetworkErrorAlert(_msg: String){

        val builder = AlertDialog.Builder(this)
        builder.setCancelable(false)
        builder.setMessage(_msg)
        builder.setPositiveButton("확인", object : DialogInterface.OnClickListener{
            override fun onClick(dialog: DialogInterface?, which: Int) {
                finishAffinity() //해당 앱의 루트 액티비티를 종료시킨다.
                System.runFinalization(); //종료 대기 중인 객체의 finalize를 실행한다.
                System.exit(0)
            }

        })


        mAlertDialog?.dismiss()
        mAlertDialog = builder.create()
        mAlertDialog?.setCanceledOnTouchOutside(false)
        mAlertDialog?.show()
    }

    /**
     * The return sense is inverted: false means connected, and true means offline with the alert
     * already on screen. Every caller stops its work on true.
     */
    @SuppressLint("MissingPermission")
    fun networksInfoError(): Boolean{

        val netInfo = getNetworkInfo();
        return if(netInfo != null && netInfo.isConnected) false
        else { getNetworkErrorAlert("디바이스가 네트워크에 연결되어 있는지 확인해주세요."); true}    //false반환시 연결완료, true 반환시 연결 안됨.
    }


    /////////////////////////////////////////////////////////////////////////////////////////////////

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pw_find)

        // The status bar colour is set only on API 21 and above, because Window.statusBarColor
        // exists only from Lollipop.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            // clear FLAG_TRANSLUCENT_STATUS flag:
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            // add FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS flag to the window
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            // finally change the color
            window.statusBarColor = ContextCompat.getColor(this, R.color.colorKeyColor)
        }

        //초기화면 설정
        funViewShow(VIEW_PWD_FIND, "")

        //입력 값 변동 체크
        findViewById<EditText>(R.id.pw_find_nick).addTextChangedListener(object : TextWatcher {

            // An empty field, for example when the whole field is cleared, restores the neutral
            // background. Any text applies the success background, and every edit hides the error
            // message.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

                //에러상태 -> 초기 상태
                if (s.isNullOrEmpty()) {
                    findViewById<EditText>(R.id.pw_find_nick).setBackgroundResource(R.drawable.join_background_input)
                } else { //초기 상태 -> 초록색 상태
                    findViewById<EditText>(R.id.pw_find_nick).setBackgroundResource(R.drawable.join_background_input_success)
                }

                if (findViewById<TextView>(R.id.pw_find_nick_msg).getVisibility() == View.VISIBLE) {
                    findViewById<TextView>(R.id.pw_find_nick_msg).setVisibility(View.GONE)
                }

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun afterTextChanged(s: Editable?) {

            }
        })


        //각 버튼 클릭 리스너 추가
        findViewById<ImageButton>(R.id.pw_back_btn).setOnClickListener(clickListener)
        findViewById<ImageButton>(R.id.pw_find_submit_btn).setOnClickListener(clickListener)
        findViewById<ImageButton>(R.id.pw_complete_login_btn).setOnClickListener(clickListener)


        //네트워크 처음 시작시 확인용
        networksInfoError()


    }

    override fun onResume() {
        super.onResume()
        addReceiver()
    }

    override fun onDestroy() {
        super.onDestroy()
        // unregisterReceiver throws if the receiver was never registered, and the catch swallows
        // that.
        try {
            unregisterReceiver(Receiver)
        } catch (e : Exception){
        }
    }



    override fun onBackPressed() {

        super.onBackPressed()

    }



    //비밀번호 찾기 화면 셋팅
    private fun funViewShow(_type: Int, _msg: String){

        // funViewShow toggles which of the two layouts is visible. _msg is read only in the
        // completion branch, which is why onCreate passes an empty string for the form.
        when(_type){

            //비밀번호 찾기 폼
            VIEW_PWD_FIND -> {
                findViewById<ConstraintLayout>(R.id.pw_complete_layout).setVisibility(View.GONE)
                findViewById<ConstraintLayout>(R.id.pw_find_layout).setVisibility(View.VISIBLE)
            }

            //PW 재설정 링크 보냄. 완료
            else -> {
                //메세지 보내기
                findViewById<TextView>(R.id.pw_complete_middle_msg).setText(_msg)

                //화면 출력
                findViewById<ConstraintLayout>(R.id.pw_find_layout).setVisibility(View.GONE)
                findViewById<ConstraintLayout>(R.id.pw_complete_layout).setVisibility(View.VISIBLE)
            }

        }

    }


    //비밀번호 변경 요청
    private fun funRequestFindPassword(){

        val mNickname: String = findViewById<EditText>(R.id.pw_find_nick).text.toString()

        // An empty nickname is rejected here with the error background and message, so no request
        // is sent.
        if(mNickname.length <= 0)
        {
            findViewById<EditText>(R.id.pw_find_nick).setBackgroundResource(R.drawable.join_background_input_error)
            findViewById<EditText>(R.id.pw_find_nick).requestFocus()
            findViewById<TextView>(R.id.pw_find_nick_msg).setText("닉네임을 입력해주세요.")
            findViewById<TextView>(R.id.pw_find_nick_msg).setVisibility(View.VISIBLE)
            return
        }


        try {

            "${LoginActivity.mainURL}/api/password/forgot".httpGet(listOf("nickname" to mNickname)).responseJson { _, response, result ->


                when(result)
                {
                    //요청 실패시
                    is Result.Failure -> {

                        // Only status 401 changes the screen, so a failure with any other status
                        // leaves the form as it was.
                        when(response.statusCode)
                        {
                            401 -> {

                                findViewById<EditText>(R.id.pw_find_nick).setBackgroundResource(R.drawable.join_background_input_error)
                                findViewById<EditText>(R.id.pw_find_nick).requestFocus()

                                // The raw body bytes are decoded to a string and trimmed before
                                // matching.
                                var body = String(response.data).trim()

                                Log.d("RequestPwdFindCheck", "FAILURE : " + body)

                                // Matching is by substring against three known server messages. If
                                // none of them match, the message view keeps its earlier text but
                                // is still made visible.
                                if(body.contains("More than the number of restrictions!")){
                                    findViewById<TextView>(R.id.pw_find_nick_msg).text = "비밀번호 재설정 요청 횟수를 초과하였습니다. 24시간 후에 다시 시도해주세요."
                                }
                                else if (body.contains("The nickname could not be found!")) {
                                    findViewById<TextView>(R.id.pw_find_nick_msg).text = "존재하지 않는 닉네임입니다."
                                }
                                else if (body.contains("This is not email account!")) {
                                    findViewById<TextView>(R.id.pw_find_nick_msg).text = "소셜 계정의 경우 별도의 비밀번호가 없습니다."
                                }

                                //출력
                                findViewById<TextView>(R.id.pw_find_nick_msg).setVisibility(View.VISIBLE)
                            }
                        }

                    }


                    //요청 성공시
                    is Result.Success -> {

                        // The body must be a JSON object containing "state". A missing key makes
                        // getString throw a JSONException.
                        var nData: String = result.get().content
                        var nReturnData: JSONObject = JSONObject(nData)
                        var nReturnState: String = nReturnData.getString("state")

                        //성공시
                        if(nReturnState.compareTo("ok") == 0)
                        {
                            //키보드 내려주고
                            (getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(window.decorView.windowToken, 0)

                            //받아온 이메일주소를 아이템에 삽입
                            var nEmail: String = nReturnData.getString("email")

                            // The completion text is built from the email address returned in the
                            // reply. For example, an email value a@b produces a@b followed by the
                            // fixed sentence, and that text is passed to funViewShow.
                            nEmail += "로 비밀번호 재설정 링크를 전송했습니다.\n링크를 통해 비밀번호를 재설정 해주세요."

                            //출력
                            funViewShow(VIEW_PWD_COMPLIT, nEmail)

                        }



                    }

                }

            }


        }
        catch (e: Exception) {
            // Exceptions thrown while the request is being set up are printed and otherwise
            // ignored, so the screen stays on the form.
            e.printStackTrace()
        }


    }



}
