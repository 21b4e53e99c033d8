/*
 * Stand-in for the EqualizerView library (eu.gsottbauer.equalizerview), which no registry serves
 * here: a View that draws a few bars and moves them while animating. Only what the app calls.
 */
package eu.gsottbauer.equalizerview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.Random;

public class EqualizerView extends View {
    private static final int BARS = 4;
    private final Paint paint = new Paint();
    private final float[] heights = new float[BARS];
    private final Random random = new Random();
    private boolean animating;

    private final Runnable step = new Runnable() {
        @Override
        public void run() {
            if (!animating)
                return;
            for (int i = 0; i < BARS; i++)
                heights[i] = 0.2f + 0.8f * random.nextFloat();
            invalidate();
            postDelayed(this, 150);
        }
    };

    public EqualizerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(0xFFFFFFFF);
        for (int i = 0; i < BARS; i++)
            heights[i] = 0.3f;
    }

    public void animateBars() {
        if (!animating) {
            animating = true;
            post(step);
        }
    }

    public void stopBars() {
        animating = false;
        removeCallbacks(step);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float barWidth = getWidth() / (BARS * 2f - 1);
        for (int i = 0; i < BARS; i++)
            canvas.drawRect(i * 2 * barWidth, getHeight() * (1 - heights[i]), (i * 2 + 1) * barWidth, getHeight(), paint);
    }
}
