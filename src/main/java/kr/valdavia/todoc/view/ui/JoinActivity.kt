/*
 * Runs the sign-up screen: five text fields feed a map of filled-in flags that enables the submit
 * button only when every field has text. Submitting starts a chain of checks, each step running
 * only if the one before passed: the email format, a server duplicate check on the email, the
 * nickname format and length, a server duplicate check on the nickname, then password match and
 * format, and finally the sign-up POST. Each failing step marks its field with the error
 * background and shows a message under it. A connectivity broadcast receiver and networksInfoError
 * share mAlertDialog and mReady to show or hide a blocking offline dialog, and a successful
 * sign-up returns the email to the calling activity.
 */
package kr.valdavia.todoc.view.ui

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Build
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.view.WindowManager
import com.github.kittinunf.fuel.json.responseJson
import com.github.kittinunf.fuel.httpGet
import com.github.kittinunf.fuel.httpPost
import com.github.kittinunf.result.Result
import kotlinx.android.synthetic.main.activity_join.*
import kr.valdavia.todoc.R
import kr.valdavia.todoc.view.SuperActivity
import org.json.JSONObject
import java.security.SecureRandom

@Suppress("NO_REFLECTION_IN_CLASS_PATH")
class JoinActivity: AppCompatActivity() {

    /*-------------------------------------------------------------------------------*
     *  Member declarations
     *-------------------------------------------------------------------------------*/
    var mAlertDialog : AlertDialog? = null
    /**
     * Starts true so the first addReceiver call registers the receiver; the receiver sets it false
     * on the first connectivity broadcast, so later onResume calls no longer register and later
     * broadcasts may hide the dialog.
     */
    var mReady = true

    /**
     * One flag per input field, true while that field is treated as filled; funAllEditCheck
     * enables submit only when all five values are true, and every watcher rewrites its own key.
     */
    var joinOkMap : MutableMap<String, Boolean> = mutableMapOf(
        "email" to false
        ,"nickname" to false
        ,"name" to false, "pass" to false, "rePass" to false
    )
    /*-------------------------------------------------------------------------------*
     *  Definitions
     *-------------------------------------------------------------------------------*/
    var Receiver : BroadcastReceiver =
        //Intent intent을 시스템으로부터 받음.
        object : BroadcastReceiver() {
            // Handles only CONNECTIVITY_ACTION, even though addReceiver also subscribes to another
            // action.
            override fun onReceive(contxt: Context?, intent: Intent?) {
                if (intent?.action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                    // The first broadcast, which arrives while mReady is still true, is skipped.
                    // On later broadcasts a restored connection dismisses the offline dialog. If
                    // the network is still down, networksInfoError builds and shows a new dialog,
                    // and that dialog replaces mAlertDialog.
                    if(!mReady && !networksInfoError() && mAlertDialog != null) mAlertDialog?.dismiss()
                    mReady = false
                }
            }
        }

    /**
     * One listener is shared by the back and submit buttons and branches on the view id.
     */
    private val clickListener = View.OnClickListener {
        when (it.id) {
            R.id.join_back_btn ->{
                finish()
            }
            // Exits early when offline; networksInfoError has already shown the exit dialog by
            // then.
            R.id.join_submit_btn ->{
                //연결되어 있지 않다면...
                if(networksInfoError()) return@OnClickListener

                val sEmail : String         = join_id.text.toString()
                val sNickName : String      = join_nickname.text.toString()
                val sName : String          = join_name.text.toString()
                // The password is read from the re-entry field, so map key "pass" holds the
                // confirmation text; funRequestNickNameCheck later compares it with joinpwd to
                // confirm both entries match.
                val sPassword : String      = joinrepwd.text.toString()

                //msg에 포함된 float visibility gone
                join_id_msg.visibility = View.GONE
                join_nickname_msg.visibility = View.GONE
                join_name_msg.visibility = View.GONE
                joinpwd_msg.visibility = View.GONE
                joinrepwd_msg.visibility = View.GONE

                // Every field is reset to the success background before validation, so only the
                // field that fails below ends up with the error background.
                join_id.setBackgroundResource(R.drawable.join_background_input_success)
                join_nickname.setBackgroundResource(R.drawable.join_background_input_success)
                join_name.setBackgroundResource(R.drawable.join_background_input_success)
                joinpwd.setBackgroundResource(R.drawable.join_background_input_success)
                joinrepwd.setBackgroundResource(R.drawable.join_background_input_success)

                // Starts the asynchronous validation chain; nothing is sent for sign-up unless
                // every check in the chain passes.
                funJoin(mapOf(
                    "email" to sEmail,
                    "nickname" to sNickName,
                    "name" to sName,
                    "pass" to sPassword))
            }
        }
    }
    /*-------------------------------------------------------------------------------*
     *  Functions
     *-------------------------------------------------------------------------------*/
    //CONNECTIVITY_ACTION
    private fun addReceiver(){
        // Registration is skipped once mReady is false, so the receiver is added at most until the
        // first connectivity broadcast arrives.
        val filter = IntentFilter()
        filter.addAction(SuperActivity.INTENT_FILTER)
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION)
        if (mReady) registerReceiver(Receiver, filter)
    }

    private fun getNetworkInfo():NetworkInfo?{
        val connectivityManager : ConnectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return connectivityManager.activeNetworkInfo
    }

    /**
     * Builds a dialog that cannot be dismissed by back or outside touch, so its single button is
     * the only way out.
     */
    private fun getNetworkErrorAlert(_msg:String){
        val builder : AlertDialog.Builder = AlertDialog.Builder(this)
            .apply {
                setCancelable(false)
                setMessage(_msg)
                // Confirming ends every activity in the task and then exits the whole process, not
                // only this screen.
                setPositiveButton("확인") { di, i ->
                    this@JoinActivity.finishAffinity()
                    System.runFinalization()
                    System.exit(0)
                }
            }
        mAlertDialog?.dismiss()
        mAlertDialog = builder.create()
        mAlertDialog?.setCanceledOnTouchOutside(false)
        mAlertDialog?.show()
    }

    /**
     * Returns true when there is no active network or it is not connected, and shows the exit
     * dialog as a side effect, so callers must not call it just to query the state.
     */
    fun networksInfoError() : Boolean{
        val networkInfo = getNetworkInfo()
        return if(null == networkInfo ||  !(networkInfo.isConnected)){
            getNetworkErrorAlert("디바이스가 네트워크에 연결되어 있는지 확인해주세요.")
            true
        }else{
            false
        }
    }
    /*-------------------------------------------------------------------------------*
     *  Overrides
     *-------------------------------------------------------------------------------*/
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        //화면 회전 금지
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        // The window flags change only the status bar colour on API 21 and above; older versions
        // keep the default bar.
        setContentView(R.layout.activity_join)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // clear FLAG_TRANSLUCENT_STATUS flag:
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
            // add FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS flag to the window
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            // finally change the color
            window.statusBarColor = ContextCompat.getColor(this, R.color.colorKeyColor)
        }

        // 리스너
        join_back_btn.setOnClickListener(clickListener)
        // Setting a click listener makes the button clickable, so funAllEditCheck must run after
        // this to start the button disabled.
        join_submit_btn.setOnClickListener(clickListener)

        /*-------------------------------------------------------------------------------*
         *  EDIT검사
         *-------------------------------------------------------------------------------*/
        join_id.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            // An empty field, for example after clearing "abc" entirely, marks the email
            // unfilled; any text marks it filled. Any edit also hides a stale error message and
            // re-evaluates the submit button.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if( s.isNullOrEmpty() ){
                    joinOkMap["email"] = false
                    join_id.setBackgroundResource(R.drawable.join_background_input)
                }else{
                    joinOkMap["email"] = true
                    join_id.setBackgroundResource(R.drawable.join_background_input_success)
                }

                // An edit clears the field's old error message, since the message described the
                // previous value.
                if( join_id_msg.visibility == View.VISIBLE )
                    join_id_msg.visibility = View.GONE
                funAllEditCheck(joinOkMap)
            }

        })

        join_nickname.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if( s.isNullOrEmpty() ){
                    joinOkMap["nickname"] = false
                    join_nickname.setBackgroundResource(R.drawable.join_background_input)
                }else{
                    joinOkMap["nickname"] = true
                    join_nickname.setBackgroundResource(R.drawable.join_background_input_success)
                }

                if( join_nickname_msg.visibility == View.VISIBLE )
                    join_nickname_msg.visibility = View.GONE
                funAllEditCheck(joinOkMap)
            }

        })
        join_nickname.setOnFocusChangeListener { view, _focus ->
            if (_focus){
                val _email = join_id.text.toString()
                val _n = join_nickname.text.toString()
                if(_n.isEmpty()){
                    if(_email.isNotEmpty()){
                        // setText below also fires the nickname TextWatcher, which sets the same
                        // flag and background again.
                        joinOkMap["nickname"] = true
                        join_nickname.setBackgroundResource(R.drawable.join_background_input_success)
                        // 이메일의 @ 앞부분을 닉네임으로 채움
                        join_nickname.setText(_email.split("@")[0])
                        funAllEditCheck(joinOkMap)
                    }
                }
            }
        }

        join_name.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if( s.isNullOrEmpty() ){
                    joinOkMap["name"] = false
                    join_name.setBackgroundResource(R.drawable.join_background_input)
                }else{
                    joinOkMap["name"] = true
                    join_name.setBackgroundResource(R.drawable.join_background_input_success)
                }

                if( join_name_msg.visibility == View.VISIBLE )
                    join_name_msg.visibility = View.GONE
                funAllEditCheck(joinOkMap)
            }
        })

        joinpwd.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if( s.isNullOrEmpty() ){
                    joinOkMap["pass"] = false
                    joinpwd.setBackgroundResource(R.drawable.join_background_input)
                }else{
                    joinOkMap["pass"] = true
                    joinpwd.setBackgroundResource(R.drawable.join_background_input_success)
                }

                if( joinpwd_msg.visibility == View.VISIBLE )
                    joinpwd_msg.visibility = View.GONE
                funAllEditCheck(joinOkMap)
            }
        })
        joinrepwd.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if( s.isNullOrEmpty() ){
                    joinOkMap["rePass"] = false
                    joinrepwd.setBackgroundResource(R.drawable.join_background_input)
                }else{
                    joinOkMap["rePass"] = true
                    joinrepwd.setBackgroundResource(R.drawable.join_background_input_success)
                }
                if( joinrepwd_msg.visibility == View.VISIBLE )
                    joinrepwd_msg.visibility = View.GONE
                funAllEditCheck(joinOkMap)
            }
        })
        // Runs once with all flags false so the submit button starts grey and not clickable.
        funAllEditCheck(joinOkMap)
        // Checks the connection at start-up, so an offline device sees the exit dialog
        // immediately.
        networksInfoError()
    }

    override fun onResume() {
        super.onResume()
        // Called on every resume, but addReceiver registers only while mReady is still true.
        addReceiver()

    }

    override fun onDestroy() {
        super.onDestroy()
        // unregisterReceiver throws if the receiver was never registered, and the catch swallows
        // that.
        try {
            if (Receiver != null) unregisterReceiver(Receiver)
        } catch (e : Exception){
        }
    }

    override fun onBackPressed() {
        super.onBackPressed()
    }
    /*-------------------------------------------------------------------------------*
     *  회원가입 진행
     *-------------------------------------------------------------------------------*/
    private fun funAllEditCheck(_map: Map<String, Boolean>):Boolean{
        //error filter
        val result = _map.filterValues { element -> !element }
        // Keeps only the false entries, so an empty result means every field is filled; the button
        // then takes the key colour and becomes clickable, otherwise it turns grey and ignores
        // taps.
        return if(result.isEmpty()){
            join_submit_btn.setBackgroundResource(R.color.colorKeyColor)
            join_submit_btn.isClickable = true
            true
        } else{
            join_submit_btn.setBackgroundResource(R.color.colorCharcoalGray)
            join_submit_btn.isClickable = false
            false
        }
    }

    /**
     * Entry point of the chain; the email check runs first and calls the next step itself on
     * success.
     */
    private fun funJoin(_map:Map<String,String>) {
        funRequestEmailCheck(_map)
    }

    private fun funRequestEmailCheck(_map:Map<String,String>) {
        val regex = "^(([^<>()\\[\\]\\\\.,;:\\s@\"]+(\\.[^<>()\\[\\]\\\\.,;:\\s@\"]+)*)|(\".+\"))@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}])|(([a-zA-Z\\-0-9]+\\.)+[a-zA-Z]{2,}))\$"
        //패턴 확인
        if(!regex.toRegex().matches(_map["email"].toString())){
            join_id.requestFocus()
            join_id.setBackgroundResource(R.drawable.join_background_input_error)
            join_id_msg.text = "적합하지 않은 이메일 형식입니다."
            join_id_msg.visibility = View.VISIBLE
            return
        }
        //패턴 통과 시, 이메일 중복체크 진행.
        //요청 URL
        val url = "${LoginActivity.mainURL}/api/emailReconfirm"
        //파라미터 정의
        val param = listOf("email" to _map["email"])
        //쿼리 수행.
        try {
            // Asynchronous GET. The try only covers building and queuing the request, and the
            // callback runs later. The failure branch only logs, so on a network error the form
            // stays unchanged with no message.
            url.httpGet(param).responseJson { request, response, result ->
                when (result) {
                    is Result.Failure -> {
                        Log.d("RequestEmailCheck", "FAILURE : ${result.getException()}")
                    }
                    is Result.Success -> {
                        // The response body must be JSON with a string field "data"; only the
                        // exact value "ok" lets the chain continue, and any other value is shown
                        // as an already-registered email.
                        val data = result.get().content
                        val obj = JSONObject(data).getString("data")
                        if (obj.compareTo("ok") == 0){
                            //알맞음.
                            funRequestNickNameCheck(_map)
                        } else{
                            //혹시 모를 메시지비침.
                            join_id.requestFocus()
                            join_id.setBackgroundResource(R.drawable.join_background_input_error)
                            join_id_msg.text = "이미 등록된 계정입니다."
                            join_id_msg.visibility = View.VISIBLE
                            return@responseJson
                        }
                    }
                }
            }
        }catch (e:Exception){
            e.printStackTrace()
        }
    }

    private fun funRequestNickNameCheck(_map:Map<String,String>) {
        // Nickname may contain only ASCII letters, digits, '.', '-' and '_'.
        val nickReg = "^[a-zA-Z0-9.\\-_]+$"
        //패턴 확인
        if(!nickReg.toRegex().matches(_map["nickname"].toString())){
            join_nickname.requestFocus()
            join_nickname.setBackgroundResource(R.drawable.join_background_input_error)
            join_nickname_msg.text = "영문,숫자,-_.기호만 사용 가능합니다."
            join_nickname_msg.visibility = View.VISIBLE
            return
        }else{
            val nickLength = _map["nickname"].toString().length
            // The length must be between 3 and 15 characters inclusive, e.g. "ab" and a
            // 16-character name are both rejected here.
            if(nickLength in 3..15){
                //가능함.
            }else{
                join_nickname.requestFocus()
                join_nickname.setBackgroundResource(R.drawable.join_background_input_error)
                join_nickname_msg.text = "3~15자 내로 입력할 수 있습니다."
                join_nickname_msg.visibility = View.VISIBLE
                return
            }
        }
        //이메일 체크후, 같을 때 다음 동작 수행.
        //패턴 통과 시, 닉네임 중복체크 진행.
        //요청 URL
        val url = "${LoginActivity.mainURL}/api/nicknameReconfirm"
        //파라미터 정의
        val param = listOf("nickname" to _map["nickname"])
        //쿼리 수행.
        try {
            // Runs only after the email was accepted by the server; the failure branch only logs
            // with the same tag as the email check.
            url.httpGet(param).responseJson { request, response, result ->
                when (result) {
                    is Result.Failure -> {
                        Log.d("RequestEmailCheck", "FAILURE : ${result.getException()}")
                    }
                    is Result.Success -> {
                        val data = result.get().content
                        val obj = JSONObject(data).getString("data")
                        // After the nickname is accepted, joinpwd is compared with the re-entry
                        // value carried in the map. On a match, the regex requires 8 to 16
                        // characters of any kind with at least one digit, so "abcdefg1" passes and
                        // "abcdefgh" fails; only then is the sign-up request sent.
                        if (obj.compareTo("ok") == 0){
                            //알맞음.
                            if (joinpwd.text.toString().compareTo( _map["pass"].toString() ) == 0){
                                //한번 더 정규식을 비교
                                val passReg = "^(?=.*[a-zA-Z0-9])(?=.*[0-9]).{8,16}\$"
                                //패턴 확인
                                if(!passReg.toRegex().matches(joinpwd.text.toString())){
                                    joinpwd.requestFocus()
                                    joinpwd.setBackgroundResource(R.drawable.join_background_input_error)
                                    joinpwd_msg.text = "8~16자 영문, 숫자만 사용가능 합니다."
                                    joinpwd_msg.visibility = View.VISIBLE
                                }else{
                                    funRequestJoin(_map)
                                }
                            }else{
                                joinpwd.requestFocus()
                                joinpwd.setBackgroundResource(R.drawable.join_background_input_error)
                                joinpwd_msg.text = "비밀번호가 일치하지 않습니다."
                                joinpwd_msg.visibility = View.VISIBLE
                            }
                        }else{
                            join_nickname.requestFocus()
                            join_nickname.setBackgroundResource(R.drawable.join_background_input_error)
                            join_nickname_msg.text = "이미 존재하는 닉네임입니다."
                            join_nickname_msg.visibility = View.VISIBLE
                            return@responseJson
                        }
                    }
                }
            }
        }catch (e:Exception){
            e.printStackTrace()
        }
    }

    private fun funRequestJoin(_map:Map<String,String>) {
        //요청 URL
        val url = "${LoginActivity.mainURL}/api/joins"
        val uuid = ""
        // A fresh random id is generated for every sign-up attempt.
        val talk_id = funCreateTalkId()
        //파라미터 정의
        val param = listOf(
            "email" to _map["email"],
            "nickname" to _map["nickname"],
            "name" to _map["name"],
            "pwd" to _map["pass"],
            "division" to "pick",
            "talk_id" to talk_id,
            "profile" to "",
            "uuid" to uuid
        )
        try {
            // POST with form parameters; the password field is sent under the key "pwd", unlike
            // the map's "pass".
            url.httpPost(param).responseJson { request, response, result ->
                when (result) {
                    is Result.Failure -> {
                        Log.d("RequestJoin", "FAILURE : ${result.getException()}")
                    }
                    is Result.Success -> {
                        val data = result.get().content
                        val obj = JSONObject(data).getString("data")
                        // Only a "data" value of "ok" returns to the caller; any other value, and
                        // any failure, leaves the screen open with no message.
                        if (obj.compareTo("ok") == 0){
                            funRedirectLoginActivity(_map["email"].toString())
                        }
                    }
                }
            }
        }catch (e:Exception){
            e.printStackTrace()
        }
    }

    private fun funRedirectLoginActivity(_email:String) {
        // Hands the email back to the calling activity under "email", with "join" set to "ok", and
        // result code JOIN_OK for it to match.
        val intent = Intent()
        intent.putExtra("join", "ok")
        intent.putExtra("email", _email)
        setResult(LoginActivity.JOIN_OK, intent)
        finish()
    }

    /*-------------------------------------------------------------------------------*
     *  기타 기능.
     *-------------------------------------------------------------------------------*/
    companion object{
        /**
         * Builds 32 characters, each a coin flip between a random lowercase letter and a random
         * digit, then inserts hyphens to form groups of 8-4-4-16.
         */
        fun funCreateTalkId(): String? {
            val sb = StringBuffer()
            val r = SecureRandom()
            for (i in 0..31) {
                when(r.nextInt(2)){
                    0 -> sb.append('a' + r.nextInt(26))
                    1 -> sb.append(r.nextInt(10))
                }
            }
            // Each insert index counts the hyphens already added: 8 splits the first group, 13 is
            // 4 original characters after that hyphen, 18 another 4 later, so the result is 35
            // characters, e.g. "a1b2c3d4-e5f6-g7h8-..." with 16 characters in the last group.
            return sb.insert(8, "-").insert(13, "-").insert(18, "-").toString()
        }
    }
}
