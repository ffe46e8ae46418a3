/*
 * Draws a circular progress gauge. A grey ring fills the view's smaller side, a blue arc sweeps
 * clockwise from the top by progress out of max, and a black number sits centred inside. Each
 * setter stores its value and calls invalidate, so the next onDraw uses it.
 */
package com.galrotec.blue.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring with an arc for progress out of max, and the number set by setText in its middle.
 */
public class RoundProgressBar extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int max = 100;
    private int progress;
    private int text;

    public RoundProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMax(int max) {
        this.max = max;
        invalidate();
    }

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    public void setText(int text) {
        this.text = text;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float centerX = getWidth() / 2f;
        float centerY = getHeight() / 2f;
        // For example, a 200 by 100 view gives the centre (100, 50), stroke 10 and radius 45, so
        // the ring's outer edge touches the top and bottom.
        float stroke = Math.min(centerX, centerY) / 5;
        float radius = Math.min(centerX, centerY) - stroke / 2;

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(stroke);
        paint.setColor(Color.LTGRAY);
        canvas.drawCircle(centerX, centerY, radius, paint);
        paint.setColor(Color.BLUE);
        canvas.drawArc(new RectF(centerX - radius, centerY - radius, centerX + radius, centerY + radius),
                -90, 360f * progress / max, false, paint);

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.BLACK);
        paint.setTextSize(radius / 2);
        paint.setTextAlign(Paint.Align.CENTER);
        // The baseline is lowered by a sixth of the radius so that text of size radius/2 sits near
        // the vertical centre.
        canvas.drawText(String.valueOf(text), centerX, centerY + radius / 6, paint);
    }
}
