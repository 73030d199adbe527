/*
 * Draws a round badge: a gold radial-gradient disc, a rim that fades from light at the top to dark
 * at the bottom, and a centred IconDrawable glyph. Every size scales from the smaller side of the
 * bounds, so the badge stays circular in a non-square box. The oval outline lets a view clip or
 * cast a shadow to the circle.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

public final class LogoDrawable extends Drawable {
    public final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final IconDrawable glyph = new IconDrawable("R 7 7 10 15 2.5 M14 7V2M10 11h4M10 14h4 O 12 18.5 1", 0xFF2B1F06, 2.2f);

    public LogoDrawable() {
        strokePaint.setStyle(Paint.Style.STROKE);
    }
    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        float cx = bounds.exactCenterX();
        float cy = bounds.exactCenterY();
        float radius = Math.min(bounds.width(), bounds.height()) / 2f;
        // Shaders are rebuilt on every draw because they depend on the current bounds; the
        // highlight sits up and to the left of centre.
        fillPaint.setShader(new RadialGradient(
                cx - 0.25f * radius,
                cy - 0.35f * radius,
                1.25f * radius,
                new int[]{0xFFFBEBB4, 0xFFD9AF33, 0xFF8F6A0E},
                new float[]{0f, 0.55f, 1f},
                Shader.TileMode.CLAMP));
        canvas.drawCircle(cx, cy, radius, fillPaint);
        // The rim is 6% of the radius and at least 1 px, and it is inset by half its width so the
        // stroke stays inside the bounds.
        strokePaint.setStrokeWidth(Math.max(1f, 0.06f * radius));
        strokePaint.setShader(new LinearGradient(
                0, cy - radius, 0, cy + radius,
                0xCCFFFFFF, 0x55000000, Shader.TileMode.CLAMP));
        canvas.drawCircle(cx, cy, radius - strokePaint.getStrokeWidth() / 2f, strokePaint);
        // The glyph box is 1.05 times the radius, about half the diameter. For example, radius 40
        // gives a 42 px square centred on the disc.
        float size = Math.round(radius * 1.05f);
        int left = Math.round(cx - size / 2f);
        int top = Math.round(cy - size / 2f);
        int right = Math.round(cx + size / 2f);
        int bottom = Math.round(cy + size / 2f);
        glyph.setBounds(left, top, right, bottom);
        glyph.draw(canvas);
    }
    /**
     * Alpha and colour filters are ignored; the area outside the circle is transparent, so the
     * drawable reports TRANSLUCENT.
     */
    @Override public void setAlpha(int a) {}
    @Override public void setColorFilter(ColorFilter f) {}
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    @Override
    public void getOutline(Outline outline) {
        outline.setOval(getBounds());
    }
}
