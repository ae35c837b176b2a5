// Stand-in for MagicIndicator's LinePagerIndicator: a rounded line under the selected title, of
// lineWidth (MODE_EXACTLY) or the title's width.
package net.lucode.hackware.magicindicator.buildins.commonnavigator.indicators;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerIndicator;

public class LinePagerIndicator extends View implements IPagerIndicator {
    public static final int MODE_MATCH_EDGE = 0;
    public static final int MODE_EXACTLY = 2;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int mode;
    private float lineWidth;
    private float lineHeight;
    private float roundRadius;
    private int position;
    private int count;

    public LinePagerIndicator(Context context) {
        super(context);
    }

    public int getMode() { return mode; }
    public void setMode(int mode) { this.mode = mode; }
    public float getLineWidth() { return lineWidth; }
    public void setLineWidth(float lineWidth) { this.lineWidth = lineWidth; }
    public float getLineHeight() { return lineHeight; }
    public void setLineHeight(float lineHeight) { this.lineHeight = lineHeight; requestLayout(); }
    public float getRoundRadius() { return roundRadius; }
    public void setRoundRadius(float roundRadius) { this.roundRadius = roundRadius; }

    /**
     * Only the first colour is used, unlike MagicIndicator, which blends between the given colours
     * as pages scroll.
     */
    public void setColors(int... colors) {
        if (colors.length > 0) paint.setColor(colors[0]);
    }

    @Override
    public void onPageSelected(int position, int count) {
        this.position = position;
        this.count = count;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), Math.round(lineHeight));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (count == 0) return;
        // Each page gets an equal share of the width here, while MagicIndicator places the line
        // from each title's measured position.
        float cell = getWidth() / (float) count;
        float width = mode == MODE_EXACTLY ? lineWidth : cell;
        float left = cell * position + (cell - width) / 2;
        canvas.drawRoundRect(new RectF(left, 0, left + width, lineHeight), roundRadius, roundRadius, paint);
    }
}
