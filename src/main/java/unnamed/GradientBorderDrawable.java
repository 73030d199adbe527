/*
 * Draws a rounded card made of three layers: a vertical colour gradient fill, a gloss that fades
 * out near the top, and a gradient outline. The gradients are built from the bounds in
 * onBoundsChange and reused by draw. Until bounds are set, draw shows no gradient, and a theme
 * change shows only after the bounds change again.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/** Rounded rectangle with a vertical gradient fill, a top gloss and a gradient outline. */
public final class GradientBorderDrawable extends Drawable {
	public final float radius;

	public final int startColor;

	public final int endColor;
	public final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	public final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	public final Paint highlightPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	public final RectF rect = new RectF();
	public GradientBorderDrawable(float cornerRadius, int start, int end) {
		this.radius = cornerRadius;
		this.startColor = start;
		this.endColor = end;
		this.strokePaint.setStyle(Paint.Style.STROKE);
	}

	@Override
	public final int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}

	@Override
	public final void setAlpha(int alpha) {
		this.fillPaint.setAlpha(alpha);
		invalidateSelf();
	}

	@Override
	public final void setColorFilter(ColorFilter colorFilter) {
		this.fillPaint.setColorFilter(colorFilter);
	}

	@Override
	public final void draw(Canvas canvas) {
		Rect bounds = getBounds();
		// The outline width scales with the height and is at least 1 pixel, so a card 200 pixels
		// high gets 4. The rect is inset by half that width so the stroke stays inside the bounds.
		float thick = Math.max(1.0f, ((float) bounds.height()) / 50.0f);
		float inset = thick / 2.0f;
		this.rect.set(bounds.left + inset, bounds.top + inset, bounds.right - inset, bounds.bottom - inset);
		// The corner radius is capped at half the shorter side, so radius 40 on a 100 by 60 box
		// gives 30.
		float rad = Math.min(this.radius, Math.min(bounds.width(), bounds.height()) / 2.0f);
		canvas.drawRoundRect(this.rect, rad, rad, this.fillPaint);
		canvas.drawRoundRect(this.rect, rad, rad, this.highlightPaint);
		this.strokePaint.setStrokeWidth(thick);
		canvas.drawRoundRect(this.rect, rad, rad, this.strokePaint);
	}

	@Override
	public final void onBoundsChange(Rect rect) {
		super.onBoundsChange(rect);
		this.fillPaint.setShader(new LinearGradient(0.0f, (float) rect.top, 0.0f, (float) rect.bottom, this.startColor, this.endColor, Shader.TileMode.CLAMP));
		// The gloss covers 35% of the height but never less than 6 pixels: a height of 100 gives
		// 35, and a height of 10 gives 6.
		float highlightBottom = ((float) rect.top) + Math.max(6.0f, ((float) rect.height()) * 0.35f);
		this.highlightPaint.setShader(new LinearGradient(0.0f, (float) rect.top, 0.0f, highlightBottom, Theme.dark ? -1728053248 : 1073741824, 0, Shader.TileMode.CLAMP));
		this.strokePaint.setShader(new LinearGradient(0.0f, (float) rect.top, 0.0f, (float) rect.bottom, 16777215, Theme.dark ? 536870911 : -1275068417, Shader.TileMode.CLAMP));
	}
}
