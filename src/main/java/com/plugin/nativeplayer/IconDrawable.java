/*
 * Draws a single-colour line icon chosen by the type string, centred in the drawable's bounds and
 * scaled to their shorter side, so every shape is defined as fractions of that length. draw first
 * resets colour, caps, joins and a base stroke width on the one shared Paint. The matching switch
 * branch then sets the style and any extra width, issues its canvas calls and returns. A type with
 * no branch paints nothing. Both intrinsic sizes report sizePx, while draw always follows the
 * current bounds.
 */
package com.plugin.nativeplayer;

import kotlin.jvm.internal.Intrinsics;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

public final class IconDrawable extends Drawable {
    /**
     * One paint is reused and changed by every branch.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * ARGB colour written to the paint at the start of each draw call.
     */
    final int color;
    /**
     * Only reported as intrinsic width and height; draw never reads it and scales to getBounds()
     * instead.
     */
    final int sizePx;
    /**
     * Matched by the string switch in draw, so case must match exactly; a null value makes that
     * switch throw NullPointerException.
     */
    final String type;

    public IconDrawable(int color, String type, int sizePx) {
        this.color = color;
        this.type = type;
        this.sizePx = sizePx;
    }

    /**
     * Returns the shared paint itself; colour, cap, join and stroke width are reset on the next
     * draw, but text size, alignment and typeface set on it persist.
     */
    public final Paint getPaint() {
        return this.paint;
    }

    @Override // android.graphics.drawable.Drawable
    public void draw(Canvas canvas) {
        Intrinsics.checkNotNullParameter(canvas, "canvas");
        Rect bounds = getBounds();
        // Shapes scale to the shorter side: bounds of 96 x 64 give size 64 and a base stroke of
        // 0.085 x 64 = 5.44 px; empty bounds give size 0 and degenerate shapes.
        float size = Math.min(bounds.width(), bounds.height());
        float centerX = bounds.exactCenterX();
        float centerY = bounds.exactCenterY();
        // These four are reset on every call because branches below change the stroke width, which
        // would otherwise carry over into the next draw.
        this.paint.setColor(this.color);
        this.paint.setStrokeCap(Paint.Cap.ROUND);
        this.paint.setStrokeJoin(Paint.Join.ROUND);
        this.paint.setStrokeWidth(0.085f * size);
        switch (this.type) {
            case "back":
                this.paint.setStyle(Paint.Style.STROKE);
                // Left-pointing chevron: with size 100 centred at (50,50) it runs from (64,24) to
                // (34,50) and back out to (64,76).
                canvas.drawLine(centerX + (0.14f * size), centerY - (0.26f * size), centerX - (0.16f * size), centerY, this.paint);
                canvas.drawLine(centerX - (0.16f * size), centerY, centerX + (0.14f * size), centerY + (0.26f * size), this.paint);
                return;
            case "list":
                this.paint.setStyle(Paint.Style.STROKE);
                float lineWidth = 0.08f * size;
                this.paint.setStrokeWidth(lineWidth);
                // i = -1, 0, 1 gives three horizontal lines at -0.2, 0 and +0.2 size from centre;
                // size 100 puts them 20 px apart, each 64 px long.
                for (int i = -1; i < 2; i++) {
                    float offset = i * size * 0.2f;
                    canvas.drawLine(centerX - (0.32f * size), centerY + offset, centerX + (0.32f * size), offset + centerY, this.paint);
                }
                return;
            case "subs":
                this.paint.setStyle(Paint.Style.STROKE);
                // Rounded frame 0.8 wide and 0.56 tall in size units; its corner radius is reused
                // below as the stroke width of the caption dashes.
                RectF box = new RectF(centerX - (0.4f * size), centerY - (0.28f * size), centerX + (0.4f * size), (0.28f * size) + centerY);
                float corner = 0.07f * size;
                canvas.drawRoundRect(box, corner, corner, this.paint);
                this.paint.setStrokeWidth(corner);
                float lineOffset = size * 0.1f;
                canvas.drawLine(centerX - (0.26f * size), centerY + lineOffset, centerX - (0.02f * size), centerY + lineOffset, this.paint);
                canvas.drawLine((0.08f * size) + centerX, centerY + lineOffset, centerX + (0.26f * size), centerY + lineOffset, this.paint);
                return;
            case "speed":
                this.paint.setStyle(Paint.Style.STROKE);
                // Dial circle of radius 0.34 size whose centre sits 0.06 size below the icon
                // centre; starting at 180 degrees and sweeping 180 clockwise draws only its upper
                // half.
                RectF dial = new RectF(centerX - (0.34f * size), (centerY - (0.34f * size)) + (0.06f * size), centerX + (0.34f * size), (0.34f * size) + centerY + (0.06f * size));
                canvas.drawArc(dial, 180.0f, 180.0f, false, this.paint);
                float needleBase = 0.06f * size;
                // Needle starts at the dial centre and ends 0.2 size to the right and 0.22 size
                // above it.
                canvas.drawLine(centerX, centerY + needleBase, centerX + (0.2f * size), centerY - (size * 0.16f), this.paint);
                return;
            case "cast":
                this.paint.setStyle(Paint.Style.STROKE);
                float screenWidth = 0.62f * size;
                // Screen frame is 0.62 size wide and starts 0.26 size left of centre; with size
                // 100 and centre (50,50) it spans x 23.96 to 85.96 and y 20 to 60.
                float screenLeft = centerX - (0.42f * screenWidth);
                float screenTop = centerY - (0.3f * size);
                RectF screen = new RectF(screenLeft, screenTop, screenWidth + screenLeft, screenTop + (0.4f * size));
                float castCorner = 0.07f * size;
                canvas.drawRoundRect(screen, castCorner, castCorner, this.paint);
                // Cast origin sits 0.3 size left of and below centre; the filled dot, radius 0.05
                // size, is nudged 0.02 size up and right of it.
                float originX = centerX - (size * 0.3f);
                float originY = (size * 0.3f) + centerY;
                this.paint.setStyle(Paint.Style.FILL);
                float dot = size * 0.02f;
                canvas.drawCircle(originX + dot, originY - dot, 0.05f * size, this.paint);
                this.paint.setStyle(Paint.Style.STROKE);
                // Two arcs of radius 0.16 and 0.28 size around the origin, each from -90 degrees
                // (straight up) sweeping 90 clockwise, so both bow toward the upper right.
                for (float radius : new float[] {0.16f, 0.28f}) {
                    RectF wave = new RectF(originX - (radius * size), originY - (radius * size), originX + (radius * size), originY + (radius * size));
                    canvas.drawArc(wave, -90.0f, 90.0f, false, this.paint);
                }
                return;
            case "pip":
                this.paint.setStyle(Paint.Style.STROKE);
                // Outline 0.8 by 0.6 size, with a filled inner rectangle in the lower-right
                // quarter from 0.02 to 0.34 size across and 0.02 to 0.24 size down.
                RectF pipFrame = new RectF(centerX - (0.4f * size), centerY - (0.3f * size), centerX + (0.4f * size), centerY + (0.3f * size));
                float pipCorner = 0.06f * size;
                canvas.drawRoundRect(pipFrame, pipCorner, pipCorner, this.paint);
                this.paint.setStyle(Paint.Style.FILL);
                RectF pipWindow = new RectF(centerX + (0.02f * size), centerY + (0.02f * size), centerX + (0.34f * size), centerY + (0.24f * size));
                float pipWindowCorner = 0.04f * size;
                canvas.drawRoundRect(pipWindow, pipWindowCorner, pipWindowCorner, this.paint);
                return;
            case "chup":
            case "chdown":
                this.paint.setStyle(Paint.Style.STROKE);
                this.paint.setStrokeWidth(0.1f * size);
                float halfWidth = 0.26f * size;
                float rise = 0.15f * size;
                // direction 1 puts the middle point below the ends, since canvas y grows downward;
                // -1 flips it upward for chup. With size 100 at centre (50,50), chdown draws
                // (24,35) to (50,65) to (76,35).
                float direction = "chdown".equals(this.type) ? 1.0f : -1.0f;
                canvas.drawLine(centerX - halfWidth, centerY - (direction * rise), centerX, (direction * rise) + centerY, this.paint);
                canvas.drawLine(centerX, (direction * rise) + centerY, centerX + halfWidth, centerY - (direction * rise), this.paint);
                return;
            case "volume":
                this.paint.setStyle(Paint.Style.FILL);
                // Filled speaker outline: a block 0.13 size wide and 0.2 tall, widening into a
                // cone whose right edge, 0.29 size from the left, is 0.48 tall.
                float speakerLeft = centerX - (0.3f * size);
                Path speaker = new Path();
                speaker.moveTo(speakerLeft, centerY - (0.1f * size));
                speaker.lineTo((0.13f * size) + speakerLeft, centerY - (0.1f * size));
                speaker.lineTo((0.29f * size) + speakerLeft, centerY - (0.24f * size));
                speaker.lineTo((0.29f * size) + speakerLeft, centerY + (0.24f * size));
                speaker.lineTo((0.13f * size) + speakerLeft, centerY + (0.1f * size));
                speaker.lineTo(speakerLeft, centerY + (0.1f * size));
                speaker.close();
                canvas.drawPath(speaker, this.paint);
                this.paint.setStyle(Paint.Style.STROKE);
                RectF soundWave = new RectF(centerX - (0.02f * size), centerY - (size * 0.17f), centerX + (0.24f * size), (0.17f * size) + centerY);
                // Both waves span -55 to +55 degrees, symmetric about the rightward direction; the
                // RectF is reset with set for the larger second wave instead of allocating
                // another.
                canvas.drawArc(soundWave, -55.0f, 110.0f, false, this.paint);
                soundWave.set(centerX + (0.02f * size), centerY - (0.28f * size), (0.4f * size) + centerX, centerY + (0.28f * size));
                canvas.drawArc(soundWave, -55.0f, 110.0f, false, this.paint);
                return;
            case "brightness":
                this.paint.setStyle(Paint.Style.FILL);
                canvas.drawCircle(centerX, centerY, 0.19f * size, this.paint);
                this.paint.setStyle(Paint.Style.STROKE);
                // Eight rays every 45 degrees (PI/4), each from radius 0.3 to 0.43 size; for i = 2
                // the angle is PI/2 and the ray points straight down.
                for (int i = 0; i < 8; i++) {
                    double angle = (i * Math.PI) / 4;
                    canvas.drawLine(centerX + (((float) Math.cos(angle)) * (0.3f * size)), centerY + ((0.3f * size) * ((float) Math.sin(angle))), centerX + (((float) Math.cos(angle)) * (0.43f * size)), centerY + ((0.43f * size) * ((float) Math.sin(angle))), this.paint);
                }
                return;
            case "aspect":
                this.paint.setStyle(Paint.Style.STROKE);
                // Frame 0.8 by 0.52 size with two vertical bars 0.24 size either side of centre,
                // each 0.2 size tall at stroke 0.07 size.
                RectF aspectFrame = new RectF(centerX - (0.4f * size), centerY - (0.26f * size), centerX + (0.4f * size), centerY + (0.26f * size));
                float aspectCorner = 0.06f * size;
                canvas.drawRoundRect(aspectFrame, aspectCorner, aspectCorner, this.paint);
                this.paint.setStrokeWidth(size * 0.07f);
                float barOffset = size * 0.24f;
                float barHalfHeight = size * 0.1f;
                canvas.drawLine(centerX - barOffset, centerY - barHalfHeight, centerX - barOffset, centerY + barHalfHeight, this.paint);
                canvas.drawLine(centerX + barOffset, centerY - barHalfHeight, centerX + barOffset, centerY + barHalfHeight, this.paint);
                return;
            case "rotate":
                this.paint.setStyle(Paint.Style.STROKE);
                // save and restore confine the -30 degree rotation, counterclockwise about a point
                // 0.06 size below centre, to the phone outline; without restore the arc and hook
                // would be rotated too.
                canvas.save();
                canvas.rotate(-30.0f, centerX, centerY + (0.06f * size));
                RectF phone = new RectF(centerX - (0.17f * size), centerY - (0.2f * size), centerX + (0.17f * size), centerY + (0.32f * size));
                float phoneCorner = 0.05f * size;
                canvas.drawRoundRect(phone, phoneCorner, phoneCorner, this.paint);
                canvas.restore();
                float arcRadius = 0.4f * size;
                RectF arcBounds = new RectF(centerX - arcRadius, centerY - arcRadius, centerX + arcRadius, centerY + arcRadius);
                // Arc of radius 0.4 size from 195 degrees sweeping 105 clockwise to 300 degrees,
                // running from just below the left side over the top to the upper right.
                canvas.drawArc(arcBounds, 195.0f, 105.0f, false, this.paint);
                // Hook anchor lies 0.3 x 0.4 = 0.12 size right of and 0.95 x 0.4 = 0.38 size above
                // centre; its two strokes lead left and down from that point.
                float hookLift = arcRadius * 0.95f;
                float hookX = centerX + (0.3f * arcRadius);
                float hookY = centerY - hookLift;
                float hookLong = 0.11f * size;
                float hookShort = 0.03f * size;
                canvas.drawLine(hookX, hookY, hookX - hookLong, hookY - hookShort, this.paint);
                canvas.drawLine(hookX, hookY, hookX - hookShort, hookY + hookLong, this.paint);
                return;
            case "engine":
                this.paint.setStyle(Paint.Style.STROKE);
                // Frame 0.8 by 0.56 size holding a filled right-pointing triangle from 0.08 size
                // left of centre to 0.15 size right, 0.26 size tall.
                RectF engineFrame = new RectF(centerX - (0.4f * size), centerY - (0.28f * size), centerX + (0.4f * size), centerY + (0.28f * size));
                float engineCorner = 0.06f * size;
                canvas.drawRoundRect(engineFrame, engineCorner, engineCorner, this.paint);
                this.paint.setStyle(Paint.Style.FILL);
                Path playPath = new Path();
                float playLeft = centerX - (0.08f * size);
                playPath.moveTo(playLeft, centerY - (0.13f * size));
                playPath.lineTo((0.15f * size) + centerX, centerY);
                playPath.lineTo(playLeft, centerY + (0.13f * size));
                playPath.close();
                canvas.drawPath(playPath, this.paint);
                return;
            case "ff10":
            case "rew10":
                // Both types share this code; rewind mirrors the arrowhead's position and
                // direction while the ring and label stay the same.
                boolean rewind = "rew10".equals(this.type);
                this.paint.setStyle(Paint.Style.STROKE);
                this.paint.setStrokeWidth(0.075f * size);
                float ringRadius = 0.36f * size;
                // The ring from -60 degrees sweeping 300 clockwise ends at -120, leaving a 60
                // degree gap centred on the top; the arrowhead sits at -60 for ff10 and -120 for
                // rew10, the two edges of that gap.
                canvas.drawArc(new RectF(centerX - ringRadius, centerY - ringRadius, centerX + ringRadius, centerY + ringRadius), -60.0f, 300.0f, false, this.paint);
                double radians = Math.toRadians(rewind ? -120.0f : -60.0f);
                float arrowX = centerX + (ringRadius * ((float) Math.cos(radians)));
                float arrowY = centerY + (ringRadius * ((float) Math.sin(radians)));
                float turn = rewind ? -1.0f : 1.0f;
                // (-sin, cos) is the unit tangent pointing clockwise in canvas coordinates, and
                // turn = -1 reverses it for rewind; at -60 degrees forward this gives about
                // (0.866, 0.5).
                float dirX = (-((float) Math.sin(radians))) * turn;
                float dirY = ((float) Math.cos(radians)) * turn;
                float headLength = 0.17f * size;
                float headWidth = 0.105f * size;
                Path arrowPath = new Path();
                // Tip lies 0.75 headLength ahead of the ring point along the tangent; the two base
                // corners lie 0.35 headLength behind it, offset by headWidth each way along the
                // normal (-dirY, dirX).
                arrowPath.moveTo(arrowX + (dirX * headLength * 0.75f), arrowY + (dirY * headLength * 0.75f));
                arrowPath.lineTo((arrowX - ((dirX * headLength) * 0.35f)) + ((-dirY) * headWidth), (arrowY - ((dirY * headLength) * 0.35f)) + (dirX * headWidth));
                arrowPath.lineTo((arrowX - ((dirX * headLength) * 0.35f)) - ((-dirY) * headWidth), (arrowY - ((dirY * headLength) * 0.35f)) - (dirX * headWidth));
                arrowPath.close();
                this.paint.setStyle(Paint.Style.FILL);
                canvas.drawPath(arrowPath, this.paint);
                // Text height follows the ring radius, and CENTER alignment centres the label
                // horizontally on centerX.
                this.paint.setTextSize(ringRadius);
                this.paint.setTextAlign(Paint.Align.CENTER);
                // Text size, alignment and typeface stay set on the shared paint after this branch.
                this.paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
                Paint.FontMetrics fontMetrics = this.paint.getFontMetrics();
                // ascent is negative, so subtracting (ascent + descent) / 2 lowers the baseline to
                // centre the glyphs; ascent -30 and descent 8 put the baseline 11 px below
                // centerY.
                canvas.drawText("10", centerX, centerY - ((fontMetrics.ascent + fontMetrics.descent) / 2.0f), this.paint);
                return;
            case "lock":
            case "unlock":
                // Filled body 0.46 by 0.34 size, centred horizontally, with its top 0.01 size
                // above centre.
                float bodyWidth = 0.46f * size;
                float bodyHeight = 0.34f * size;
                float bodyLeft = centerX - (bodyWidth / 2);
                float bodyTop = centerY - (0.01f * size);
                this.paint.setStyle(Paint.Style.FILL);
                RectF body = new RectF(bodyLeft, bodyTop, bodyLeft + bodyWidth, bodyTop + bodyHeight);
                float bodyCorner = 0.06f * size;
                canvas.drawRoundRect(body, bodyCorner, bodyCorner, this.paint);
                this.paint.setStyle(Paint.Style.STROKE);
                float shackleRadius = 0.15f * size;
                // The open shackle is shifted to the right, so its left leg stays on the body
                if ("unlock".equals(this.type)) {
                    // With size 100 the shackle centre moves 16 px right, so its left leg lands 1
                    // px right of centre, inside a body spanning 23 px either side; centerX is a
                    // local, so the shift ends with this call.
                    centerX += 0.16f * size;
                }
                // Half circle of radius 0.15 size centred 1.05 radii above the body top; its legs
                // run straight down from that height to the body.
                float shackleY = bodyTop - (1.05f * shackleRadius);
                RectF shackle = new RectF(centerX - shackleRadius, shackleY - shackleRadius, centerX + shackleRadius, shackleRadius + shackleY);
                canvas.drawArc(shackle, 180.0f, 180.0f, false, this.paint);
                canvas.drawLine(shackle.left, shackleY, shackle.left, bodyTop, this.paint);
                // Only the locked shape draws the right leg, leaving the unlocked shackle open on
                // that side.
                if ("lock".equals(this.type)) {
                    canvas.drawLine(shackle.right, shackleY, shackle.right, bodyTop, this.paint);
                }
                return;
            default:
                // Any other type string paints nothing.
                return;
        }
    }

    /**
     * Alpha and colour filters have no effect; the colour always comes from color.
     */
    @Override // android.graphics.drawable.Drawable
    public void setAlpha(int alpha) {
    }

    @Override // android.graphics.drawable.Drawable
    public void setColorFilter(ColorFilter colorFilter) {
    }

    @Override // android.graphics.drawable.Drawable
    public int getOpacity() {
        // Translucent, since the icons leave most pixels transparent.
        return PixelFormat.TRANSLUCENT;
    }

    /**
     * Both intrinsic sizes report sizePx, giving a square when a view sizes the drawable from
     * them.
     */
    @Override // android.graphics.drawable.Drawable
    public int getIntrinsicWidth() {
        return this.sizePx;
    }

    @Override // android.graphics.drawable.Drawable
    public int getIntrinsicHeight() {
        return this.sizePx;
    }
}
