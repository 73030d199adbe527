/*
 * Draws a small line icon from a path string on a 24 by 24 box, scaled to the shorter side of the
 * bounds and centred. The path uses the SVG commands M, L, H, V, C, Q and Z (lower case relative)
 * plus three of its own: "o cx cy r" strokes a circle, "O cx cy r" fills one, and "R x y w h r"
 * strokes a rounded rectangle. Lines use strokePaint, filled circles fillPaint; callers recolour
 * both and call invalidateSelf.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * The constructor sets up both paints and parses the path string once into two Android Paths:
 * lines for stroked shapes and dots for filled circles. draw only maps the fixed 24-unit box onto
 * the current bounds and paints the two Paths. setAlpha and setColorFilter apply to both paints
 * together, so stroked and filled parts always change as one.
 */
public final class IconDrawable extends Drawable {
    public final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Path lines = new Path();
    public final Path dots = new Path();
    public final float strokeWidth;

    public IconDrawable(String path, int color, float strokeWidth) {
        this.strokeWidth = strokeWidth;
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        strokePaint.setColor(color);
        fillPaint.setColor(color);
        parse(path);
    }

    /**
     * The reader is used only for its position and readNumber. x,y track the current point and
     * sx,sy track the start of the current subpath.
     */
    private void parse(String s) {
        SvgJsonReader r = new SvgJsonReader(s, (byte) 0);
        float x = 0, y = 0, sx = 0, sy = 0;
        char cmd = 'M';
        while (true) {
            while (r.position < s.length() && (s.charAt(r.position) == ' ' || s.charAt(r.position) == ',')) r.position++;
            if (r.position >= s.length()) break;
            char c = s.charAt(r.position);
            // Numbers after M or m with no new letter become L or l, as in SVG. For example, "M1 2
            // 3 4" gives moveTo(1,2) then lineTo(3,4).
            if (Character.isLetter(c)) {
                cmd = c;
                r.position++;
            } else if (cmd == 'M') {
                cmd = 'L';
            } else if (cmd == 'm') {
                cmd = 'l';
            }
            boolean rel = Character.isLowerCase(cmd) && cmd != 'o';
            // The offset is the current point before this command, so every number in a relative C
            // or Q is measured from the same start. From (10,10), "c 1 0 2 0 3 0" gives controls
            // (11,10), (12,10) and end (13,10).
            float ox = rel ? x : 0, oy = rel ? y : 0;
            // "o" strokes a circle and "O" fills one; every other command ignores its case here.
            switch (cmd == 'O' ? 'F' : Character.toUpperCase(cmd)) {
                case 'M':
                    x = ox + r.readNumber();
                    y = oy + r.readNumber();
                    lines.moveTo(x, y);
                    // Z needs this start point to return to.
                    sx = x;
                    sy = y;
                    break;
                case 'L':
                    x = ox + r.readNumber();
                    y = oy + r.readNumber();
                    lines.lineTo(x, y);
                    break;
                case 'H':
                    x = ox + r.readNumber();
                    lines.lineTo(x, y);
                    break;
                case 'V':
                    y = oy + r.readNumber();
                    lines.lineTo(x, y);
                    break;
                case 'C': {
                    float x1 = ox + r.readNumber(), y1 = oy + r.readNumber(), x2 = ox + r.readNumber(), y2 = oy + r.readNumber();
                    x = ox + r.readNumber();
                    y = oy + r.readNumber();
                    lines.cubicTo(x1, y1, x2, y2, x, y);
                    break;
                }
                case 'Q': {
                    float x1 = ox + r.readNumber(), y1 = oy + r.readNumber();
                    x = ox + r.readNumber();
                    y = oy + r.readNumber();
                    lines.quadTo(x1, y1, x, y);
                    break;
                }
                case 'Z':
                    lines.close();
                    // Relative commands after Z are measured from the subpath start, not from the
                    // last drawn point.
                    x = sx;
                    y = sy;
                    break;
                case 'O':
                    // The circle and rounded rectangle commands use absolute numbers and leave x,y
                    // unchanged, so relative commands after them continue from the earlier point.
                    lines.addCircle(r.readNumber(), r.readNumber(), r.readNumber(), Path.Direction.CW);
                    break;
                case 'F':
                    dots.addCircle(r.readNumber(), r.readNumber(), r.readNumber(), Path.Direction.CW);
                    break;
                case 'R': {
                    float left = r.readNumber(), top = r.readNumber(), w = r.readNumber(), h = r.readNumber(), rad = r.readNumber();
                    lines.addRoundRect(new RectF(left, top, left + w, top + h), rad, rad, Path.Direction.CW);
                    break;
                }
                default:
                    // An unknown letter makes the constructor throw, so no drawable is created.
                    throw new IllegalArgumentException("svg: command " + cmd);
            }
        }
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        // For bounds of 48 by 96, scale is 2 and the translate is (24-24, 48-24) = (0,24). The
        // icon fills the width and is centred vertically.
        float scale = Math.min(b.width(), b.height()) / 24f;
        canvas.save();
        canvas.translate(b.exactCenterX() - 12f * scale, b.exactCenterY() - 12f * scale);
        canvas.scale(scale, scale);
        // The width is in icon units because the canvas is already scaled. A width of 2 at scale 2
        // draws 4 pixels.
        strokePaint.setStrokeWidth(strokeWidth);
        // Filled dots are drawn first so that strokes paint over them.
        canvas.drawPath(dots, fillPaint);
        canvas.drawPath(lines, strokePaint);
        canvas.restore();
    }

    @Override
    public void setAlpha(int alpha) {
        strokePaint.setAlpha(alpha);
        fillPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter filter) {
        strokePaint.setColorFilter(filter);
        fillPaint.setColorFilter(filter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Translucent is reported whatever the alpha or colour.
        return PixelFormat.TRANSLUCENT;
    }
}
