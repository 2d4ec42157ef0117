package kr.valdavia.todoc.view.callback;

import java.util.Map;

public class FragmentInterface {
    /**
     * Main FragmentListner 프래그먼트의 콜백 인터페이스
     */
    public interface onMainFragmentListner{
        void callBackPressed();
        void receiveFragmentData(int type, boolean fragmentSwitch);
        void receiveBottomAnimation(boolean fragmentSwitch);
    }

    /**
     * Main HandlerListner 핸들러의 콜백 인터페이스
     */
    public interface onMainHandlerListner{
        void handlerSendListner(String data);
        void handlerReadySendListner();
    }

    /**
     * TwoButtonPopup 프래그먼트의 콜백 인터페이스
     */
    public interface onTwoButtonPopupListner{
        void onTwoButtonOkCallBack(Object data);
    }

    /**
     * CheckNickNamePopup 프래그먼트의 콜백 인터페이스
     */
    public interface onCheckNickNamePopupListner{
        void onNickNameCheckOkCallBack(boolean type, Map<String, Object> data);
    }
}
