/*
 * Draws a rounded rectangle with a top-to-bottom fill gradient and a rim gradient from Theme
 * colors, plus a translucent dark layer while pressed. The shaders depend on the vertical bounds,
 * so onBoundsChange rebuilds them and draw only reads them. isStateful reports the constructor
 * flag. onStateChange tracks press state and invalidates only on a change. getOutline clamps the
 * corner radius the same way draw does, so the outline matches the visible shape.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

// Rounded surface with a vertical fill gradient, a gradient rim and a
// darker overlay while pressed.
public final class RoundedRectDrawable extends Drawable {
    public final float radius;
    public final int topColor;
    public final int bottomColor;
    public final boolean stateful;
    public final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint pressedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final RectF rect = new RectF();
    public boolean pressed;

    public RoundedRectDrawable(int topColor, int bottomColor, float radius,
                               boolean stateful) {
        this.topColor = topColor;
        this.bottomColor = bottomColor;
        this.radius = radius;
        this.stateful = stateful;
        strokePaint.setStyle(Paint.Style.STROKE);
        pressedPaint.setColor(0x33000000);
    }

    @Override
    public void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        // Both gradients run from bounds.top to bounds.bottom at a fixed x, a pure vertical blend.
        // The rim's stops at 35% and 70% are transparent, so only its top and bottom show the
        // Theme colors.
        fillPaint.setShader(new LinearGradient(0, bounds.top, 0, bounds.bottom,
                topColor, bottomColor, Shader.TileMode.CLAMP));
        // rim fades to transparent in the middle
        strokePaint.setShader(new LinearGradient(0, bounds.top, 0, bounds.bottom,
                new int[]{Theme.strokeStart, 0x00FFFFFF, 0x00000000,
                        Theme.strokeEnd},
                new float[]{0f, 0.35f, 0.7f, 1f}, Shader.TileMode.CLAMP));
    }

    @Override
    public boolean isStateful() {
        return stateful;
    }

    @Override
    public boolean onStateChange(int[] state) {
        boolean nowPressed = false;
        // Any state_pressed entry counts as pressed; returning false when nothing changed avoids a
        // redundant redraw.
        for (int s : state) if (s == android.R.attr.state_pressed) {
            nowPressed = true;
        }
        if (nowPressed == pressed) return false;
        pressed = nowPressed;
        invalidateSelf();
        return true;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        // stroke scales with height, at least 1px
        float stroke = Math.max(1f, b.height() / 60f);
        strokePaint.setStrokeWidth(stroke);
        // Insetting by half the stroke keeps the whole rim inside the bounds, since a stroke
        // straddles its path.
        float half = stroke / 2f;
        rect.set(b.left + half, b.top + half, b.right - half, b.bottom - half);
        // The corner radius is clamped to half the shorter side; e.g. 40x24 bounds with radius 30
        // draw corners of 12.
        float maxRadius = Math.min(b.width(), b.height()) / 2f;
        float r = Math.min(radius, maxRadius);
        canvas.drawRoundRect(rect, r, r, fillPaint);
        canvas.drawRoundRect(rect, r, r, strokePaint);
        // The pressed layer is drawn last, over both fill and rim.
        if (pressed) canvas.drawRoundRect(rect, r, r, pressedPaint);
    }

    @Override
    public void setAlpha(int alpha) {
        // Alpha reaches the fill and rim only; the pressed layer keeps its own color.
        fillPaint.setAlpha(alpha);
        strokePaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        // The color filter applies to the fill only, not to the rim or pressed layer.
        fillPaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    // outline follows the rounded corners
    @Override
    public void getOutline(Outline outline) {
        Rect b = getBounds();
        float maxR = Math.min(b.width(), b.height()) / 2f;
        // The outline uses the full bounds, not the stroke-inset rectangle used in draw.
        outline.setRoundRect(b, Math.min(radius, maxR));
        outline.setAlpha(1f);
    }
}
