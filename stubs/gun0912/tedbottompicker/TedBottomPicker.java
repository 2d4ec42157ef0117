/*
 * Stand-in for TedBottomPicker (not served): a bottom sheet listing the phone's images (MediaStore),
 * of which at most the limit can be selected; its complete button hands the chosen Uris to the
 * multi-image listener.
 */
package gun0912.tedbottompicker;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class TedBottomPicker extends BottomSheetDialogFragment {
    private Builder builder;
    private final ArrayList<Uri> selectedUris = new ArrayList<>();

    public interface OnMultiImageSelectedListener {
        void onImagesSelected(ArrayList<Uri> uriList);
    }

    public void show(FragmentManager fragmentManager) {
        show(fragmentManager, "TedBottomPicker");
    }

    private ArrayList<Uri> phoneImages() {
        ArrayList<Uri> uris = new ArrayList<>();
        Uri images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        Cursor cursor = builder.context.getContentResolver().query(images, new String[]{MediaStore.Images.Media._ID},
                null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                uris.add(ContentUris.withAppendedId(images, cursor.getLong(0)));
            }
            cursor.close();
        }
        return uris;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        // The stub only makes the content at least this tall; TedBottomPicker sets it as the
        // sheet's peek height, the height it shows at before it is dragged up.
        layout.setMinimumHeight(builder.peekHeight);
        if (builder.showTitle) {
            TextView title = new TextView(context);
            title.setText("Select Image");
            layout.addView(title);
        }
        Button done = new Button(context);
        done.setText(builder.completeButtonText);
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectedUris.isEmpty()) {
                    Toast.makeText(getContext(), builder.emptySelectionText, Toast.LENGTH_SHORT).show();
                    return;
                }
                builder.listener.onImagesSelected(new ArrayList<>(selectedUris));
                dismiss();
            }
        });
        layout.addView(done);
        GridLayout grid = new GridLayout(context);
        grid.setColumnCount(3);
        int size = context.getResources().getDisplayMetrics().widthPixels / 3;
        // Only the phone's images are listed; TedBottomPicker also puts camera and gallery tiles
        // at the start of the grid by default.
        for (final Uri uri : phoneImages()) {
            final ImageView image = new ImageView(context);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            image.setImageURI(uri);
            image.setPadding(6, 6, 6, 6);
            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (selectedUris.remove(uri)) {
                        image.setBackgroundColor(Color.TRANSPARENT);
                    } else if (selectedUris.size() < builder.limit) {
                        selectedUris.add(uri);
                        image.setBackgroundColor(Color.parseColor("#3FB8AF"));
                    } else {
                        Toast.makeText(getContext(), "최대 " + builder.limit + "장까지 선택할 수 있습니다.", Toast.LENGTH_SHORT).show();
                    }
                }
            });
            grid.addView(image, new ViewGroup.LayoutParams(size, size));
        }
        ScrollView scroll = new ScrollView(context);
        scroll.addView(grid);
        layout.addView(scroll);
        return layout;
    }

    public static class Builder {
        private final Context context;
        private OnMultiImageSelectedListener listener;
        private int peekHeight;
        private boolean showTitle = true;
        private String completeButtonText = "Done";
        private String emptySelectionText = "No Select";
        private int limit = Integer.MAX_VALUE;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setOnMultiImageSelectedListener(OnMultiImageSelectedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder setPeekHeight(int peekHeight) {
            this.peekHeight = peekHeight;
            return this;
        }

        public Builder showTitle(boolean showTitle) {
            this.showTitle = showTitle;
            return this;
        }

        public Builder setCompleteButtonText(String text) {
            this.completeButtonText = text;
            return this;
        }

        public Builder setEmptySelectionText(String text) {
            this.emptySelectionText = text;
            return this;
        }

        public Builder setLimitImg(int limit) {
            this.limit = limit;
            return this;
        }

        public TedBottomPicker create() {
            TedBottomPicker picker = new TedBottomPicker();
            picker.builder = this;
            return picker;
        }
    }
}
