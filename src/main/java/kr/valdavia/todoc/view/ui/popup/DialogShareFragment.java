/*
 * Bottom sheet with a four-column grid of share targets for one item, taken from the first object
 * of a JSON array string. newInstance stores the share state and data both in static fields and in
 * the fragment's arguments. onViewCreated parses the arguments back into the statics, and each
 * tile's click reads them to call a share method on the host SuperActivity. onAttach and onDetach
 * keep the static activity pointing at the attached host.
 */
package kr.valdavia.todoc.view.ui.popup;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import kr.valdavia.todoc.R;
import kr.valdavia.todoc.view.SuperActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DialogShareFragment extends BottomSheetDialogFragment {
    /**
     * Argument keys under which newInstance saves tile count, share state and raw JSON, so they
     * survive re-creation of the fragment.
     */
    private static final String ARG_ITEM_COUNT = "item_count";
    private static final String ARG_SHARE_STATE = "share_state";
    private static final String ARG_SHARE_DATA = "share_data";
    /**
     * Held in static fields, so creating a new instance replaces the data for any sheet already
     * shown. The sheet's arguments keep the data, which is read back when its view is made again,
     * and the activity is the one the sheet is attached to.
     */
    private static SuperActivity activity;
    /**
     * "feed" selects the feed call for the first tile; any other value selects the store-item
     * call.
     */
    private static String shareState;
    /**
     * First object of the passed array; the click handlers read every shared field from it.
     */
    private static JSONObject shareDataJsonObj;

    public static DialogShareFragment newInstance(SuperActivity superActivity, String shareSt,String shareData,int itemCount) {
        activity = superActivity;
        shareState = shareSt;
        try {
            // Parse failures are only printed and the static keeps its earlier value; "[]" makes
            // getJSONObject(0) throw JSONException.
            shareDataJsonObj = new JSONArray(shareData).getJSONObject(0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        final DialogShareFragment fragment = new DialogShareFragment();
        final Bundle args = new Bundle();
        args.putInt(ARG_ITEM_COUNT, itemCount);
        args.putString(ARG_SHARE_STATE, shareSt);
        args.putString(ARG_SHARE_DATA, shareData);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.share_dialog, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedeInstanceState) {
        // Read back from this fragment's own arguments, so the statics match it even after another
        // newInstance call has overwritten them.
        shareState = getArguments().getString(ARG_SHARE_STATE);
        try {
            shareDataJsonObj = new JSONArray(getArguments().getString(ARG_SHARE_DATA)).getJSONObject(0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        final RecyclerView list = view.findViewById(R.id.list);
        list.setLayoutManager(new GridLayoutManager(getContext(), 4));
        // The tile count comes from the caller; only positions 0 to 3 get an icon and label, so a
        // count of 6 shows two blank tiles.
        list.setAdapter(new ItemAdapter(getArguments().getInt(ARG_ITEM_COUNT)));
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException if the host is not a SuperActivity.
        activity = (SuperActivity) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared on detach, releasing the static reference to the host.
        activity = null;
    }

    public interface Listener {
        void onItemClicked(int position);
    }

    private class ItemAdapter extends RecyclerView.Adapter<ViewHolder> {

        /**
         * Fixed at construction; getItemCount reports it unchanged.
         */
        private final int mItemCount;

        ItemAdapter(int itemCount) {
            mItemCount = itemCount;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ViewHolder(LayoutInflater.from(parent.getContext()), parent);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            switch (position){
                case 0:
                    holder.share_btn.setImageResource(R.drawable.popup_share_kakao_btn);
                    holder.share_text.setText("카카오톡");
                    break;
                case 1:
                    holder.share_btn.setImageResource(R.drawable.popup_share_kas_btn);
                    holder.share_text.setText("카카오스토리");
                    break;
                case 2:
                    holder.share_btn.setImageResource(R.drawable.popup_share_facebook_btn);
                    holder.share_text.setText("페이스북");
                    break;
                case 3:
                    holder.share_btn.setImageResource(R.drawable.popup_share_band_btn);
                    holder.share_text.setText("밴드");
                    break;
            }
        }

        @Override
        public int getItemCount() {
            return mItemCount;
        }
    }

    private class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView share_btn;
        final TextView share_text;

        ViewHolder(LayoutInflater inflater, ViewGroup parent) {
            super(inflater.inflate(R.layout.share_dialog_item, parent, false));
            share_btn = itemView.findViewById(R.id.share_btn);
            share_text = itemView.findViewById(R.id.share_text);
            share_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // getAdapterPosition gives the tile's current position; NO_POSITION (-1)
                        // matches no case and nothing happens.
                        switch (getAdapterPosition()){
                            case 0 ://카카오톡
                                if(shareState.equals("feed")){
                                    activity.shareLinkKakao(shareDataJsonObj.getInt("boardKey"), shareDataJsonObj.getString("imgUrl"), shareDataJsonObj.getString("content"), shareDataJsonObj.getString("nickname"), shareDataJsonObj.getInt("likeCount"), shareDataJsonObj.getInt("commentCount"), shareDataJsonObj.getString("linkUrl"));
                                } else{
                                    // If "storeKey" is missing or not an int, getInt throws, and
                                    // the catch retries the same call with -1 as the key; a
                                    // missing field in the retry throws JSONException to the outer
                                    // catch.
                                    try{
                                        activity.shareLinkKakaoCommerce(shareDataJsonObj.getInt("storeKey"), shareDataJsonObj.getString("imgUrl"), shareDataJsonObj.getString("content"), shareDataJsonObj.getString("nickname"), shareDataJsonObj.getInt("price"), shareDataJsonObj.getString("linkUrl"));
                                    } catch(Exception ex){
                                        activity.shareLinkKakaoCommerce(-1, shareDataJsonObj.getString("imgUrl"), shareDataJsonObj.getString("content"), shareDataJsonObj.getString("nickname"), shareDataJsonObj.getInt("price"), shareDataJsonObj.getString("linkUrl"));
                                    }

                                }
                                break;
                            case 1 ://카카오스토리
                                // All four fields are required; a missing one throws JSONException
                                // before the call, so nothing is shared.
                                activity.shareKakaoStory(shareDataJsonObj.getString("imgUrl"), shareDataJsonObj.getString("linkUrl"), shareDataJsonObj.getString("content"), shareDataJsonObj.getString("nickname"));
                                break;
                            case 2 ://페이스북
                                activity.shareFaceBook(shareDataJsonObj.getString("linkUrl"), shareDataJsonObj.getString("content"), shareDataJsonObj.getString("imgUrl"));
                                break;
                            case 3 ://밴드
                                // The fourth tile only shows a short "in preparation" toast.
                                Toast.makeText(activity,"준비중입니다.", Toast.LENGTH_SHORT).show();
                                break;
                        }
                    } catch (JSONException e) {
                        // JSON failures in any tile are only printed; the sheet stays open.
                        e.printStackTrace();
                    }

                }
            });
        }
    }
}
