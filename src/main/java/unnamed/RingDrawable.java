/*
 * Paints a layered round button face: a drop shadow, a multi-stop sweep-gradient bezel, an inner
 * disc, a coloured status ring with an optional glow, and a shaded core with a gradient rim.
 * setState stores the state and the active flag and asks for a redraw only when they change. draw
 * rebuilds every shader from the current bounds and Theme values each time it runs, so size or
 * theme changes show on the next draw.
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
import android.graphics.SweepGradient;
import android.graphics.drawable.Drawable;

public final class RingDrawable extends Drawable {
    public static final int DEFAULT_STATE = 0;
    public final Paint sweepPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint innerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint glowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint highlightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint outlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public boolean active = false;
    /**
     * Picks the ring colour: 1, 2 and 3 map to Theme.warn, listeningColor and accentSoft, and any
     * other value uses Theme.mutedText at 55% alpha.
     */
    public int state = 0;

    public RingDrawable() {
        // Only the ring and rim paints stroke; the other paints keep the default fill style.
        this.strokePaint.setStyle(Paint.Style.STROKE);
        this.outlinePaint.setStyle(Paint.Style.STROKE);
    }

    public final void setState(int newState, boolean active) {
        // Repeated calls with unchanged values skip invalidateSelf and so cause no redraw.
        if (newState == this.state && active == this.active) return;
        this.state = newState;
        this.active = active;
        invalidateSelf();
    }

    @Override
    public final void draw(Canvas canvas) {
        Rect bounds = getBounds();
        float centerX = bounds.exactCenterX();
        float centerY = bounds.exactCenterY();
        // All radii come from half the shorter side, so the face stays round in non-square bounds.
        // For example, 200x160 bounds give maxRadius 80, bezel 75.2, inner disc about 69.2 and
        // ring about 65.0.
        float maxRadius = Math.min(bounds.width(), bounds.height()) / 2.0f;
        // The shadow circle is moved down by 6% of maxRadius and its gradient centre by 10%, so
        // the shadow falls below the face; the gradient stays solid to 82% of the radius and then
        // fades.
        this.shadowPaint.setShader(new RadialGradient(centerX, centerY + (maxRadius * 0.1f), 1.0f * maxRadius,
                new int[]{Theme.dark ? -1728053248 : 1073741824, 0},
                new float[]{0.82f, 1.0f}, Shader.TileMode.CLAMP));
        canvas.drawCircle(centerX, centerY + (maxRadius * 0.06f), maxRadius, this.shadowPaint);
        float bezelRadius = maxRadius * 0.94f;
        this.sweepPaint.setShader(new SweepGradient(centerX, centerY,
                new int[]{Theme.sweepA, Theme.sweepB, -2760982, Theme.sweepB, Theme.sweepA, Theme.sweepB, -2760982, Theme.sweepA},
                new float[]{0.0f, 0.16f, 0.3f, 0.46f, 0.62f, 0.78f, 0.9f, 1.0f}));
        canvas.drawCircle(centerX, centerY, bezelRadius, this.sweepPaint);
        float innerRadius = bezelRadius * 0.92f;
        this.innerPaint.setShader(new RadialGradient(centerX, centerY - (innerRadius * 0.2f), innerRadius,
                Theme.dark ? new int[]{-16051680, -16513267} : new int[]{-3550757, -6444616}, null,
                Shader.TileMode.CLAMP));
        canvas.drawCircle(centerX, centerY, innerRadius, this.innerPaint);
        float ringRadius = innerRadius * 0.94f;
        int ringColor = this.state == 1 ? Theme.warn : this.state == 2 ? Theme.listeningColor : this.state == 3 ? Theme.accentSoft : Theme.withAlpha(Theme.mutedText, 0.55f);
        // Only states 1 and 2 get the aura. It is drawn at 1.12 times ringRadius so it reaches
        // beyond the ring, and its alpha peaks at 90% of that radius.
        if (this.state == 1 || this.state == 2) {
            float auraRadius = 1.12f * ringRadius;
            this.glowPaint.setShader(new RadialGradient(centerX, centerY, auraRadius,
                    new int[]{0, Theme.withAlpha(ringColor, 0.0f), Theme.withAlpha(ringColor, 0.55f), Theme.withAlpha(ringColor, 0.0f)},
                    new float[]{0.0f, 0.8f, 0.9f, 1.0f}, Shader.TileMode.CLAMP));
            canvas.drawCircle(centerX, centerY, auraRadius, this.glowPaint);
        }
        // Stroke width scales with size but never drops below 2 px; at maxRadius 80 it is 2.24.
        this.strokePaint.setStrokeWidth(Math.max(2.0f, 0.028f * maxRadius));
        this.strokePaint.setColor(ringColor);
        canvas.drawCircle(centerX, centerY, ringRadius, this.strokePaint);
        // When active, the core shrinks from 0.9 to 0.86 of ringRadius and moves down by 3.5% of
        // maxRadius, which is 2.8 px at maxRadius 80.
        float coreRadius = (this.active ? 0.86f : 0.9f) * ringRadius;
        float coreDrop = this.active ? 0.035f * maxRadius : 0.0f;
        int fillTop;
        int fillMid;
        int fillBottom;
        // State 1 uses fixed fill colours, with a separate set while active; all other states take
        // the theme's icon colours.
        if (this.state == 1 && this.active) {
            fillTop = -8766908;
            fillMid = -11919834;
            fillBottom = -14544870;
        } else if (this.state == 1) {
            fillTop = -9554624;
            fillMid = -12707294;
            fillBottom = -14807016;
        } else {
            fillTop = Theme.coreTop;
            fillMid = Theme.coreMid;
            fillBottom = Theme.coreBottom;
        }
        // The gradient centre sits up and to the left of the core, so the core looks lit from the
        // top left.
        this.highlightPaint.setShader(new RadialGradient(centerX - (0.28f * coreRadius), (centerY + coreDrop) - (0.42f * coreRadius), coreRadius * 1.45f,
                new int[]{fillTop, fillMid, fillBottom}, new float[]{0.0f, 0.48f, 1.0f}, Shader.TileMode.CLAMP));
        canvas.drawCircle(centerX, centerY + coreDrop, coreRadius, this.highlightPaint);
        this.outlinePaint.setStrokeWidth(Math.max(1.5f, maxRadius * 0.02f));
        this.outlinePaint.setShader(new LinearGradient(0.0f, (centerY + coreDrop) - coreRadius, 0.0f, (centerY + coreDrop) + coreRadius,
                new int[]{Theme.dark ? 1509949439 : -419430401, 16777215, Theme.dark ? 1711276032 : 637534208},
                new float[]{0.0f, 0.5f, 1.0f}, Shader.TileMode.CLAMP));
        // The radius is reduced by half the stroke width so the rim lies inside the core's edge
        // rather than straddling it.
        canvas.drawCircle(centerX, centerY + coreDrop, coreRadius - (this.outlinePaint.getStrokeWidth() / 2.0f), this.outlinePaint);
    }

    @Override
    public final void setAlpha(int alpha) {

    }

    @Override
    public final void setColorFilter(ColorFilter colorFilter) {

    }

    @Override
    public final int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public final void getOutline(Outline outline) {
        // An empty outline gives the view no outline-based elevation shadow from this drawable;
        // the shadow is painted in draw instead.
        outline.setEmpty();
    }
}
