/*
 * Glide passes the loaded bitmap to transform and caches the result under getId. The result is a
 * square whose side is the source's shorter side, with nothing drawn outside the inscribed circle.
 */
package dk.daltario.stp.taskplanner.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

/**
 * Glide transformation that crops an image to a circle (the middle square of it), for user
 * avatars.
 */
public class RoundedTransformation extends BitmapTransformation {

    public RoundedTransformation(Context context) {
        super(context);
    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        // outWidth and outHeight are not used. For 300x200 the size is 200, left is 50 and top is
        // 0, so columns 50 to 249 are kept.
        int size = Math.min(toTransform.getWidth(), toTransform.getHeight());
        int left = (toTransform.getWidth() - size) / 2;
        int top = (toTransform.getHeight() - size) / 2;

        // A pooled bitmap of this size is reused when one is free; otherwise a new one is made.
        Bitmap result = pool.get(size, size, Bitmap.Config.ARGB_8888);
        if (result == null) {
            result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        }

        Canvas canvas = new Canvas(result);
        Paint paint = new Paint();
        // CLAMP only matters at the edges; the shift below moves the middle square to the canvas
        // origin and is skipped when the input is already square.
        BitmapShader shader = new BitmapShader(toTransform, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        if (left != 0 || top != 0) {
            Matrix matrix = new Matrix();
            matrix.setTranslate(-left, -top);
            shader.setLocalMatrix(matrix);
        }
        paint.setShader(shader);
        paint.setAntiAlias(true);
        float radius = size / 2f;
        canvas.drawCircle(radius, radius, radius, paint);
        return result;
    }

    @Override
    public String getId() {
        // A constant id, since no setting changes the output, so every use shares the same cache
        // entries.
        return RoundedTransformation.class.getName();
    }
}
