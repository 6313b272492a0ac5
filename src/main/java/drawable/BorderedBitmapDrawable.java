/*
 * A Drawable that paints a bitmap through a clamped BitmapShader inside drawRect, rounds its
 * corners and strokes a border over it. applyScaleType runs on every bounds change and sets both
 * the shader matrix that places the bitmap and drawRect, the area actually painted, so the two
 * stay in step. The setters only change a paint or the radius and then invalidate. scaleType is
 * read only by applyScaleType, so a new value takes effect at the next bounds change or explicit
 * call.
 */
package drawable;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

/**
 * Draws a bitmap into its bounds by a scale type, with rounded corners and a stroked border.
 */
public class BorderedBitmapDrawable extends Drawable {

    public final Bitmap bitmap;
    public final BitmapShader shader;
    public final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final RectF drawRect = new RectF();
    public ImageView.ScaleType scaleType = ImageView.ScaleType.FIT_CENTER;
    public float borderWidth = 0;
    public float cornerRadius = 0;

    public BorderedBitmapDrawable(Bitmap bitmap) {
        this.bitmap = bitmap;
        // CLAMP repeats edge pixels beyond the bitmap; painting only inside drawRect keeps that
        // from showing.
        shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        bitmapPaint.setShader(shader);
        // Stroke only, so the border is an outline drawn over the bitmap.
        borderPaint.setStyle(Paint.Style.STROKE);
    }

    /**
     * CENTER_CROP fills the bounds and crops the overflow, FIT_XY stretches, any other type fits
     * the whole bitmap centred.
     */
    public void applyScaleType() {
        RectF bounds = new RectF(getBounds());
        RectF source = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        Matrix matrix = new Matrix();
        if (scaleType == ImageView.ScaleType.CENTER_CROP) {
            // The larger ratio makes the bitmap cover both sides. Example: a 200x100 bitmap in
            // 100x100 bounds gives scale max(0.5, 1) = 1 and an x shift of (100 - 200) / 2 = -50,
            // cropping 50 px on each side.
            float scale = Math.max(bounds.width() / source.width(), bounds.height() / source.height());
            matrix.setScale(scale, scale);
            matrix.postTranslate(bounds.left + (bounds.width() - source.width() * scale) / 2,
                    bounds.top + (bounds.height() - source.height() * scale) / 2);
            // The scaled bitmap covers the bounds, so all of them are painted.
            drawRect.set(bounds);
        } else {
            // FILL scales each axis on its own; CENTER keeps the proportions, so the image may
            // leave empty bands on one axis.
            matrix.setRectToRect(source, bounds, scaleType == ImageView.ScaleType.FIT_XY
                    ? Matrix.ScaleToFit.FILL : Matrix.ScaleToFit.CENTER);
            // drawRect becomes the image's mapped area, so the empty bands are not painted.
            matrix.mapRect(drawRect, source);
        }
        shader.setLocalMatrix(matrix);
        invalidateSelf();
    }

    public void setBorderColor(int color) {
        borderPaint.setColor(color);
        invalidateSelf();
    }

    public void setCornerRadius(float radius) {
        cornerRadius = radius;
        invalidateSelf();
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        applyScaleType();
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawRoundRect(drawRect, cornerRadius, cornerRadius, bitmapPaint);
        // The border pass runs only when borderWidth is positive.
        if (borderWidth > 0) {
            canvas.drawRoundRect(drawRect, cornerRadius, cornerRadius, borderPaint);
        }
    }

    @Override
    public int getIntrinsicWidth() {
        return bitmap.getWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return bitmap.getHeight();
    }

    @Override
    public void setAlpha(int alpha) {
        bitmapPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        bitmapPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Reported as translucent because the rounded corners leave transparent pixels.
        return PixelFormat.TRANSLUCENT;
    }
}
