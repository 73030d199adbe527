/*
 * Draws a shaded disc centred in the bounds and sized from their shorter side. When glow is set, a
 * translucent halo in the instance color first fills the full radius. A smaller radial-gradient
 * disc, offset up and left to give a highlight, is then drawn, and a stroke at the same radius
 * adds the rim. Its colors come from the instance color when glow is set, otherwise from
 * Theme.mutedText. All shaders are rebuilt on every draw, so nothing depends on earlier bounds.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

// Round disc drawn from radial gradients, with an optional colored halo and a rim.
public final class GlowCircleDrawable extends Drawable {
    public int color;
    public boolean glow;
    public final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint glowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public GlowCircleDrawable(int color, boolean glow) {
        this.color = color;
        this.glow = glow;
        strokePaint.setStyle(Paint.Style.STROKE);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        float cx = b.exactCenterX();
        float cy = b.exactCenterY();
        float diameter = Math.min(b.width(), b.height());
        float r = diameter / 2f;
        // The disc uses 56% of half the shorter side, leaving the outer ring for the halo; e.g.
        // bounds 200x100 give r = 50 and fill = 28.
        float fill = r * 0.56f;
        if (glow) {
            // colored halo fading out towards the edge
            int rgb = color & 0x00FFFFFF;
            // The gradient stops at 30%, 65% and 100% of r keep the RGB of color while lowering
            // alpha to zero, so the halo blends into the background at its edge.
            glowPaint.setShader(new RadialGradient(cx, cy, r,
                    new int[]{0x8C000000 | rgb, 0x26000000 | rgb, rgb},
                    new float[]{0.3f, 0.65f, 1f}, Shader.TileMode.CLAMP));
            canvas.drawCircle(cx, cy, r, glowPaint);
            // white highlight, then the color, darkened towards the edge
            fillPaint.setShader(new RadialGradient(
                    cx - fill * 0.3f, cy - fill * 0.35f, fill * 1.3f,
                    new int[]{0xFFFFFFFF, color, Theme.scaleBrightness(color, 0.55f)},
                    new float[]{0f, 0.45f, 1f}, Shader.TileMode.CLAMP));
        } else if (Theme.dark) {
            // Both theme branches differ only in the highlight color. Each blends to
            // Theme.mutedText at the midpoint and to a darker shade of it at the edge, centred 0.3
            // and 0.35 of fill up and left of the disc centre.
            fillPaint.setShader(new RadialGradient(
                    cx - fill * 0.3f, cy - fill * 0.35f, fill * 1.3f,
                    new int[]{0xFF5A6478, Theme.mutedText, Theme.scaleBrightness(Theme.mutedText, 0.6f)},
                    new float[]{0f, 0.5f, 1f}, Shader.TileMode.CLAMP));
        } else {
            fillPaint.setShader(new RadialGradient(
                    cx - fill * 0.3f, cy - fill * 0.35f, fill * 1.3f,
                    new int[]{0xFFE6EAF0, Theme.mutedText, Theme.scaleBrightness(Theme.mutedText, 0.6f)},
                    new float[]{0f, 0.5f, 1f}, Shader.TileMode.CLAMP));
        }
        canvas.drawCircle(cx, cy, fill, fillPaint);
        // rim
        float stroke = Math.max(1f, fill * 0.16f);
        // Rim width is 16% of the fill radius but never below 1px (fill 28 gives 4.48); it is
        // drawn on the fill radius so it straddles the disc edge.
        strokePaint.setStrokeWidth(stroke);
        // Rim opacity follows the global Theme.dark, not the instance glow flag.
        strokePaint.setColor(Theme.dark ? 0x99000000 : 0x40000000);
        canvas.drawCircle(cx, cy, fill, strokePaint);
    }

    @Override
    public void setAlpha(int alpha) {}

    @Override
    public void setColorFilter(ColorFilter colorFilter) {}

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
