/*
 * Turns an image given as a file path, content Uri or resource id into a full-size JPEG at quality
 * 100 and a thumbnail JPEG at quality 40, kept in two byte streams and readable as bitmaps or
 * Base64. The path and resource constructors first read only the bounds through getOptions. They
 * then derive a sample size from the longer side (limit 1080 for the main image, 480 for the
 * thumbnail) and decode twice. The Uri constructor instead scales with Glide to at most 600 px
 * wide and uses one bitmap for both. All the work happens in a constructor; afterwards isDone
 * reports success and getMainImageType gives the MIME type from the bounds pass.
 */
package kr.valdavia.todoc.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutionException;

/**
 * 하나의 파일에서 메인 사진용 최적화와 썸네일용 최적화 두가지의 처리를 같이함
 */

public class PhotoUtil {
    static public String LOG_TAG = "photoUtill";

    // 출력 사이즈
    static public int MAX_WIDTH = 480; //썸네일 용 사이즈
    /**
     * Both limits are compared against the longer side of the image, not only its width.
     */
    static public int MAX_MAIN_WIDTH = 1080; //메인 이미지 용 사이즈

    private Context mContext;
    public String fileName = null;
    private int renderRatio;
    public Bitmap transImage = null;
    public Bitmap transThumbnailImage = null;
    /**
     * Filled once by the constructor and encoded whole by getImgBase64; after a failure it may
     * hold nothing.
     */
    public  ByteArrayOutputStream mStream = new ByteArrayOutputStream();

    public ByteArrayOutputStream mStreamThumb = new ByteArrayOutputStream();

    /**
     * Starts true and is set false by any failed open, decode or compress; isDone returns it.
     */
    protected Boolean rejectBool = true;
    /**
     * Holds the MIME type from the last bounds pass and stays empty for the Uri constructor.
     */
    protected String imageTypes = "";

    /**
     * If the file cannot be opened, rejectBool becomes false and nothing is decoded; a file that
     * does not decode leaves null bitmaps, and compressing them throws, which also sets it false.
     * Two option objects are read because each manager sets its own inSampleSize on the one it gets.
     */
    public PhotoUtil(Context context, String filePath, int renderRatio){
        mContext = context;
        this.renderRatio = renderRatio;
        BitmapFactory.Options options = getOptions(filePath);
        BitmapFactory.Options optionsThumb = getOptions(filePath);

        // Only the main options are checked; when the file cannot be opened, both calls return
        // null.
        if(options == null ){
            rejectBool = false;
            return;
        }

        try {
            transImage = BitmapFactory.decodeFile(filePath, transMainImageManager(options));
            transThumbnailImage = BitmapFactory.decodeFile(filePath, transThumbImageManager(optionsThumb));
            transImage.compress(Bitmap.CompressFormat.JPEG, 100, mStream);
            transThumbnailImage.compress(Bitmap.CompressFormat.JPEG, 40, mStreamThumb);
        }catch(Exception ex){
            rejectBool = false;
            Log.e(LOG_TAG, ex.getMessage());
        }
    }

    /**
     * Decodes through Glide in two passes. The first, at original size, only supplies the
     * dimensions. The second asks for width 600, or the original width if that is smaller, with
     * the height kept in proportion. For example, 1200x900 gives ratio 0.75 and a 600x450 bitmap,
     * while 400x300 stays 400x300.
     */
    public PhotoUtil(Context context, Uri fileUri, int renderRatio){
        mContext = context;
        this.renderRatio = renderRatio;

        Bitmap renderBitmap = null;

        try {
            RequestOptions options = new RequestOptions();
            options.diskCacheStrategy(DiskCacheStrategy.ALL);
            // Skipping the memory cache makes the second pass decode again instead of reusing the
            // full-size result held in memory.
            options.skipMemoryCache(true);
            renderBitmap = Glide.with(context).asBitmap()
                    .load(fileUri)
                    .apply(options)
                    .submit(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL) //모든 사이즈를 다 가져오라 함
                    .get();

            int width = 600;
            int originWidth = renderBitmap.getWidth();
            int originHeight = renderBitmap.getHeight();

            double ratio = (double)  originHeight / originWidth;

            if(originWidth < 600){
                width = originWidth;
            }

            double height = width * ratio;
            // override changes the same options object, so the second request keeps the cache
            // settings.
            options.override(width, (int) Math.round(height));
            renderBitmap =Glide.with(context).asBitmap()
                    .load(fileUri)
                    .apply(options)
                    .submit()
                    .get();

        } catch (InterruptedException | ExecutionException e) {
            e.printStackTrace();
        }
        // Only this constructor sets fileName; with the other constructors, getImageFileName
        // returns null.
        fileName = fileUri.getLastPathSegment();

        transImage =  renderBitmap ;
        // Both fields hold the same bitmap, so the main image and thumbnail differ only in JPEG
        // quality.
        transThumbnailImage = renderBitmap ;

        try{
            transImage.compress(Bitmap.CompressFormat.JPEG, 100, mStream);
            transThumbnailImage.compress(Bitmap.CompressFormat.JPEG, 40, mStreamThumb);
        }catch(Exception ex){
            rejectBool = false;
            Log.e(LOG_TAG, ex.getMessage());
        }
    }

    /**
     * Follows the same steps as the file-path constructor but without the null check. If the
     * resource cannot be opened, the options are null, the sample step throws inside the try, and
     * rejectBool is set false.
     */
    public PhotoUtil(Context context, int resourceId, int renderRatio){
        mContext = context;
        this.renderRatio = renderRatio;
        BitmapFactory.Options options = getOptions(resourceId);
        BitmapFactory.Options optionsThumb = getOptions(resourceId);

        try {
            transImage = BitmapFactory.decodeResource(mContext.getResources(), resourceId, transMainImageManager(options));
            transThumbnailImage = BitmapFactory.decodeResource(mContext.getResources(), resourceId, transThumbImageManager(optionsThumb));
            transImage.compress(Bitmap.CompressFormat.JPEG, 100, mStream);
            transThumbnailImage.compress(Bitmap.CompressFormat.JPEG, 40, mStreamThumb);
        }catch(Exception ex){
            rejectBool = false;
            Log.e(LOG_TAG, ex.getMessage());
        }
    }

    public String getImageFileName() {
        return fileName;
    }

    public String getImgBase64 () {
        return Base64.encodeToString(mStream.toByteArray(), Base64.NO_WRAP);
    }

    public String getImgThumBase64 () {
        return Base64.encodeToString(mStreamThumb.toByteArray(), Base64.NO_WRAP);
    }

    /**
     * Reads only the bounds and MIME type from a byte array. A null array makes the stream
     * constructor throw, which sets rejectBool false and returns null.
     */
    protected BitmapFactory.Options getOptions (byte[] sourceImg){
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        ByteArrayInputStream inputStream = null;
        try {
            inputStream = new ByteArrayInputStream(sourceImg);
        } catch (Exception ex) {
            rejectBool = false;
            Log.e(LOG_TAG, ex.getMessage());
            return null;
        }
        BitmapFactory.decodeStream(inputStream, null, options);
        return options;
    }

    /**
     * FileNotFoundException is an IOException, so a missing or unreadable file returns null. A
     * file that opens but is not an image still returns options, with outWidth and outHeight of
     * -1.
     */
    protected BitmapFactory.Options getOptions (String filePath){
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        FileInputStream inputStream = null;
        try {
            inputStream = new FileInputStream(filePath);
        } catch (IOException e) {
            rejectBool = false;
            Log.e(LOG_TAG, e.getMessage());
            return null;
        }
        BitmapFactory.decodeStream(inputStream, null, options);
        closeStream(inputStream);
        return options;
    }

    protected BitmapFactory.Options getOptions (int filRes){
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        InputStream inputStream = null;
        try{
            inputStream =  mContext.getResources().openRawResource(filRes);
        }catch(Exception ex) {
            rejectBool = false;
            Log.e(LOG_TAG, ex.getMessage());
            return null;
        }
        BitmapFactory.decodeStream(inputStream, null, options);
        closeStream(inputStream);
        return options;
    }

    private void closeStream(InputStream inputStream) {
        try {
            inputStream.close();
        } catch (IOException e) {
            Log.e(LOG_TAG, e.getMessage());
        }
    }

    /**
     * The sample size is the longer side divided by 1080, floored to one decimal and rounded to an
     * int, or 1 when the image fits. For example, 4000x3000 gives 3.7 and then 4, while 1500x1000
     * gives 1.3 and then 1, so it is not reduced. A square image uses its height, which equals its
     * width.
     */
    protected BitmapFactory.Options transMainImageManager(BitmapFactory.Options options){
        double Height = options.outHeight;
        double Width = options.outWidth;
        double sampleSize = 1;

        // The thumbnail pass sets this again from the same source, so the value matches either
        // way.
        imageTypes = options.outMimeType;

        if( Height > MAX_MAIN_WIDTH || Width > MAX_MAIN_WIDTH ) {
            if (Width > Height) {
                sampleSize = Math.floor((Width / MAX_MAIN_WIDTH) * 10 ) / 10 ;
            } else {
                sampleSize = Math.floor((Height / MAX_MAIN_WIDTH) * 10  ) / 10 ;
            }
        }

        if(sampleSize < 1) {
            sampleSize = 1;
        }

        // Turning off bounds-only mode makes the next decode produce pixels with these options.
        options.inJustDecodeBounds = false;
        options.inSampleSize = (int) Math.round(sampleSize);
        return options;
    }

    /**
     * Applies the same rule with a 480 limit: 4000x3000 gives 8.33, floored to 8.3 and rounded to
     * 8.
     */
    protected BitmapFactory.Options transThumbImageManager(BitmapFactory.Options options){
        double Height = options.outHeight;
        double Width = options.outWidth;
        double sampleSize = 1;

        imageTypes = options.outMimeType;

        if( Height > MAX_WIDTH || Width > MAX_WIDTH ) {
            if (Width > Height) {
                sampleSize = Math.floor((Width / MAX_WIDTH) * 10 ) / 10 ;
            } else {
                sampleSize = Math.floor((Height / MAX_WIDTH) * 10  ) / 10 ;
            }
        }

        if(sampleSize < 1) {
            sampleSize = 1;
        }

        options.inJustDecodeBounds = false;
        options.inSampleSize = (int) Math.round(sampleSize);
        return options;
    }

    public Bitmap getMainImage(){
        return transImage;
    }

    public Bitmap getThumbnail(){
        return transThumbnailImage;
    }

    /**
     * True means no open, decode or compress step reported a failure.
     */
    public boolean isDone() {
        return rejectBool;
    }

    public String getMainImageType() {
        return imageTypes;
    }
}
