/*
 * Exercises image picking, cropping and image loading on the write page of PageActivity, with
 * Robolectric running real graphics. PhoneImages stands in for the phone's image store: it lists
 * and serves JPEG files named by number from a cache folder. The static photos folder is shared
 * between that provider and the tests, so setup must assign it before any query reaches the
 * provider. Each test opens the write page, takes its WebView and JavaScript bridge, drives the
 * bridge, and then reads results back from the last script the page loaded or from bridge getters.
 */
package kr.valdavia.todoc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.support.v4.app.Fragment;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;

import com.yalantis.ucrop.UCrop;
import com.yalantis.ucrop.UCropActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import gun0912.tedbottompicker.TedBottomPicker;
import kr.valdavia.todoc.utils.PhotoUtil;
import kr.valdavia.todoc.view.callback.WebViewJavaScriptInterface;
import kr.valdavia.todoc.view.ui.PageActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/**
 * Native graphics mode makes Bitmap.compress and BitmapFactory encode and decode real pixels,
 * which the width and height assertions depend on.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalleryTest extends AppTestBase {
    /**
     * This field is static because the static nested provider can only reach static state. Setup
     * reassigns it for every test.
     */
    private static File photos;
    private PageActivity page;
    private WebView view;
    private WebViewJavaScriptInterface bridge;

    /** The phone's MediaStore images: the JPEG files in a folder, by id. */
    public static class PhoneImages extends ContentProvider {
        /**
         * Returning true tells the framework the provider started; it has no other state to
         * prepare.
         */
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"_id"});
            // The provider ignores the uri, projection and selection, and counts up from id 1
            // until the first missing file. Files 1.jpg, 2.jpg and 3.jpg give rows 1, 2 and 3, but
            // a gap at 2.jpg would leave only row 1.
            for (int id = 1; new File(photos, id + ".jpg").exists(); id++) cursor.addRow(new Object[]{id});
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            return ParcelFileDescriptor.open(new File(photos, uri.getLastPathSegment() + ".jpg"), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }

        /**
         * The picture set is read-only: inserts return null, and the delete and update methods
         * below report zero rows.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    /**
     * Fills the whole bitmap with one colour and compresses it at quality 95. Decoding the bytes
     * gives back the same width and height.
     */
    private static byte[] jpeg(int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        return out.toByteArray();
    }

    /**
     * The provider lists the file only when its name is "<id>.jpg" with consecutive ids starting
     * at 1.
     */
    private static File writePhoto(String name, int width, int height) throws Exception {
        File file = new File(photos, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(jpeg(width, height, Color.rgb(63, 184, 175)));
        }
        return file;
    }

    /**
     * Uses NO_WRAP to match the line-break-free Base64 the page receives. If the bytes are not an
     * image, the decoder returns null and the caller's getWidth fails.
     */
    private static Bitmap decode(String base64) {
        byte[] bytes = Base64.decode(base64, Base64.NO_WRAP);
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    /**
     * Walks depth first, adding a parent before its children. The list is therefore in layout
     * order, so get(0) is the first matching view on screen.
     */
    private static void collect(View view, Class<?> type, List<View> found) {
        if (type.isInstance(view)) found.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), type, found);
        }
    }

    private static List<View> find(View root, Class<?> type) {
        List<View> found = new ArrayList<>();
        collect(root, type, found);
        return found;
    }

    @Before
    public void openWritePage() throws Exception {
        // mkdirs does nothing when the folder already exists, so repeated setup is harmless.
        photos = new File(app.getCacheDir(), "photos");
        photos.mkdirs();
        logIn();
        // The "url" extra picks the page PageActivity loads; "/write" is the page that owns the
        // gallery bridge calls.
        page = Robolectric.buildActivity(PageActivity.class, new Intent(app, PageActivity.class).putExtra("url", "/write")).setup().get();
        view = page.findViewById(R.id.pageWebView);
        bridge = bridge(view);
    }

    @Test
    public void twoPickedImagesReachThePageAsBase64() throws Exception {
        writePhoto("1.jpg", 1200, 900);
        writePhoto("2.jpg", 400, 300);
        writePhoto("3.jpg", 100, 100);
        Robolectric.setupContentProvider(PhoneImages.class, "media");

        // The argument 2 caps what reaches the page: three thumbnails are clicked below, yet the
        // results stop at img_count 1, which is the second image.
        bridge.openGallary(2);
        idle();
        TedBottomPicker picker = null;
        // Scans every fragment and keeps the last picker found. If none is shown, picker stays
        // null and the next line fails with an exception.
        for (Fragment fragment : page.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof TedBottomPicker) picker = (TedBottomPicker) fragment;
        }
        List<View> images = find(picker.getView(), ImageView.class);
        // One ImageView per provider row, so the three photos written above give three views.
        assertEquals(3, images.size());
        images.get(0).performClick();
        images.get(1).performClick();
        images.get(2).performClick();
        ((Button) find(picker.getView(), Button.class).get(0)).performClick();
        // The progress overlay stays up while the chosen images are being prepared.
        assertEquals(View.VISIBLE, page.findViewById(R.id.waitProgressBarLayout).getVisibility());

        // The page is told through a bare script call, then pulls the data itself through
        // getLoadImage.
        waitFor(() -> "javascript:appResposneLoadImage()".equals(shadowOf(view).getLastLoadedUrl()));
        JSONObject first = new JSONObject(bridge.getLoadImage());
        assertEquals(1616, first.getInt("toggle_number"));
        assertEquals(0, first.getInt("img_count"));
        assertEquals(-1, first.getInt("send_count"));
        assertEquals("1", first.getString("filename"));
        // The 1200x900 source comes back halved: the main image is 600 wide and the thumbnail 450
        // tall.
        assertEquals(600, decode(first.getString("img")).getWidth());
        assertEquals(450, decode(first.getString("thum_img")).getHeight());

        // Resetting the last URL stops the next wait from matching the earlier
        // appResposneLoadImage call.
        view.loadUrl("about:blank");
        // Asking for the next image returns 2.jpg at its own width of 400, with img_count and
        // send_count both at 1. Because this is the last image, the overlay is hidden.
        bridge.loadCallImage(1, "ing");
        waitFor(() -> "javascript:appResposneLoadImage()".equals(shadowOf(view).getLastLoadedUrl()));
        JSONObject last = new JSONObject(bridge.getLoadImage());
        assertEquals(1, last.getInt("img_count"));
        assertEquals(1, last.getInt("send_count"));
        assertEquals(400, decode(last.getString("img")).getWidth());
        assertEquals(View.GONE, page.findViewById(R.id.waitProgressBarLayout).getVisibility());
    }

    @Test
    public void croppedImageReachesThePage() throws Exception {
        String picture = Base64.encodeToString(jpeg(40, 30, Color.RED), Base64.NO_WRAP);
        // The last argument is Base64 JPEG data behind a "jpeg," prefix, here a 40x30 red picture.
        bridge.imgCropperShow("img/profile", "N", "profileCrop", "0", "jpeg," + picture);
        idle();

        // The bridge must start the crop screen for a result, using UCrop's request code.
        org.robolectric.shadows.ShadowActivity.IntentForResult forResult = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(UCrop.REQUEST_CROP, forResult.requestCode);
        Intent cropIntent = forResult.intent;
        assertEquals(UCropActivity.class.getName(), cropIntent.getComponent().getClassName());
        // The crop screen is built from the captured intent. The first button on its window
        // confirms the crop, which finishes with RESULT_OK.
        Activity crop = Robolectric.buildActivity(UCropActivity.class, cropIntent).setup().get();
        ((Button) find(crop.getWindow().getDecorView(), Button.class).get(0)).performClick();
        assertTrue(crop.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());

        // Passing the crop result back to the page is what makes it call cropperImgCallBack.
        shadowOf(page).receiveResult(cropIntent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        String script = shadowOf(view).getLastLoadedUrl();
        // In the call, the first argument appears with its slash written as \/ and the "N" flag
        // arrives as bare false.
        String prefix = "javascript:cropperImgCallBack(\"img\\/profile\",false,\"profileCrop\",\"0\",\"";
        assertTrue(script, script.startsWith(prefix));
        // Strips the prefix and the two trailing characters, the closing quote and parenthesis,
        // leaving just the Base64. The crop keeps 40x30.
        Bitmap cropped = decode(script.substring(prefix.length(), script.length() - 2));
        assertEquals(40, cropped.getWidth());
        assertEquals(30, cropped.getHeight());
    }

    @Test
    public void photoUtilSizesAndFailures() throws Exception {
        File big = writePhoto("1.jpg", 1000, 800);
        // A 1000x800 file keeps its width of 1000 as the main image, while the thumbnail is 1000 /
        // 2 = 500 wide.
        PhotoUtil fromFile = new PhotoUtil(app, big.getPath(), 2);
        assertTrue(fromFile.isDone());
        assertEquals(1000, fromFile.getMainImage().getWidth());
        assertEquals(500, fromFile.getThumbnail().getWidth());
        assertEquals("image/jpeg", fromFile.getMainImageType());
        assertEquals(1000, decode(fromFile.getImgBase64()).getWidth());
        assertEquals(500, decode(fromFile.getImgThumBase64()).getWidth());

        // reading the bounds closes the file each time (Robolectric's decodeFile keeps its own open)
        int openFiles = new File("/proc/self/fd").list().length;
        // The instance initializer of an anonymous subclass calls getOptions twenty times right
        // after construction. The open-descriptor count in /proc/self/fd is compared before and
        // after.
        new PhotoUtil(app, big.getPath(), 2) {{
            for (int i = 0; i < 20; i++) getOptions(big.getPath());
        }};
        // The margin of 10 allows for descriptors opened elsewhere, while twenty leaked ones would
        // exceed it.
        assertTrue(new File("/proc/self/fd").list().length < openFiles + 10);

        // Both a missing file and a file holding text leave isDone false, with no exception.
        assertFalse(new PhotoUtil(app, new File(photos, "none.jpg").getPath(), 2).isDone());
        File notes = new File(photos, "notes.jpg");
        try (FileOutputStream out = new FileOutputStream(notes)) {
            out.write("not a picture".getBytes("UTF-8"));
        }
        assertFalse(new PhotoUtil(app, notes.getPath(), 2).isDone());

        Robolectric.setupContentProvider(PhoneImages.class, "media");
        PhotoUtil[] missing = new PhotoUtil[1];
        // A lambda may only capture effectively final locals, so the one-element array carries the
        // result out of the thread. Id 404 has no file, so openFile fails.
        Thread worker = new Thread(() -> missing[0] = new PhotoUtil(app, Uri.parse("content://media/external/images/media/404"), 2));
        worker.start();
        waitFor(() -> !worker.isAlive());
        assertFalse(missing[0].isDone());
    }
}
