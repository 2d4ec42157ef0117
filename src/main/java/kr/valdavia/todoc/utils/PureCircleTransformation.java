/*
 * Cuts the centred square out of a bitmap and paints it through a clamped shader as a filled,
 * anti-aliased circle on a new ARGB_8888 bitmap, whose corners stay transparent. Each input bitmap
 * is recycled once it is no longer needed.
 */
package kr.valdavia.todoc.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.squareup.picasso.Transformation;

/**
 * Picasso transformation that crops a picture to the circle inscribed in its centre square.
 */
public class PureCircleTransformation implements Transformation {

    @Override
    public Bitmap transform(Bitmap source) {
        int size = Math.min(source.getWidth(), source.getHeight());
        // For example, a 400x300 source gives size 300, x 50 and y 0.
        int x = (source.getWidth() - size) / 2;
        int y = (source.getHeight() - size) / 2;

        Bitmap square = Bitmap.createBitmap(source, x, y, size, size);
        // createBitmap can return the source itself when the square is the whole image; the source
        // is then recycled only once, after drawing.
        if (square != source) {
            source.recycle();
        }

        Bitmap circle = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(circle);
        Paint paint = new Paint();
        paint.setShader(new BitmapShader(square, BitmapShader.TileMode.CLAMP, BitmapShader.TileMode.CLAMP));
        paint.setAntiAlias(true);
        float radius = size / 2f;
        canvas.drawCircle(radius, radius, radius, paint);

        square.recycle();
        return circle;
    }

    @Override
    public String key() {
        return "pureCircle";
    }
}
