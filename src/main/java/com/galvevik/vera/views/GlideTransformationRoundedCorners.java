package com.galvevik.vera.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.TransformationUtils;

import java.nio.charset.Charset;
import java.security.MessageDigest;

/**
 * Glide transformation of the chat pictures: the picture is cropped to width x height and its
 * corners are rounded with the given radius, except the one the CornerType names (the corner
 * pointing to the sender, as a message bubble). margin insets the picture on every side.
 */
public class GlideTransformationRoundedCorners extends BitmapTransformation {

    public enum CornerType {
        /** All corners rounded but the bottom right one (the user's own messages). */
        OTHER_BOTTOM_RIGHT,
        /** All corners rounded but the top left one (messages of the others). */
        OTHER_TOP_LEFT
    }

    private static final String ID = "com.galvevik.vera.views.GlideTransformationRoundedCorners";

    private final int radius;
    private final int margin;
    private final CornerType cornerType;
    private final int width;
    private final int height;

    public GlideTransformationRoundedCorners(Context context, int radius, int margin, CornerType cornerType, int width, int height) {
        this.radius = radius;
        this.margin = margin;
        this.cornerType = cornerType;
        this.width = width;
        this.height = height;
    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        int w = width > 0 ? width : outWidth;
        int h = height > 0 ? height : outHeight;
        Bitmap cropped = TransformationUtils.centerCrop(pool, toTransform, w, h);

        Bitmap result = pool.get(w, h, Bitmap.Config.ARGB_8888);
        result.setHasAlpha(true);
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(cropped, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));

        RectF rect = new RectF(margin, margin, w - margin, h - margin);
        float r = radius;
        // Radii of the corners: top-left, top-right, bottom-right, bottom-left (x and y each).
        float[] radii = {r, r, r, r, r, r, r, r};
        if (cornerType == CornerType.OTHER_BOTTOM_RIGHT) {
            radii[4] = 0;
            radii[5] = 0;
        } else if (cornerType == CornerType.OTHER_TOP_LEFT) {
            radii[0] = 0;
            radii[1] = 0;
        }
        Path path = new Path();
        path.addRoundRect(rect, radii, Path.Direction.CW);
        canvas.drawPath(path, paint);
        if (cropped != toTransform) {
            pool.put(cropped);
        }
        return result;
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        messageDigest.update((ID + radius + "_" + margin + "_" + cornerType + "_" + width + "_" + height)
                .getBytes(Charset.forName("UTF-8")));
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof GlideTransformationRoundedCorners)) {
            return false;
        }
        GlideTransformationRoundedCorners other = (GlideTransformationRoundedCorners) o;
        return radius == other.radius && margin == other.margin && cornerType == other.cornerType
                && width == other.width && height == other.height;
    }

    @Override
    public int hashCode() {
        return (ID + radius + "_" + margin + "_" + cornerType + "_" + width + "_" + height).hashCode();
    }
}
