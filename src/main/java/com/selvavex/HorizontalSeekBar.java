/*
 * Seekbar that sets progress to the absolute touch position instead of dragging the thumb, snaps
 * to the midpoint when the touch is near it, and draws a centre marker line. It keeps the touch
 * gesture from being intercepted by the parent while dragging.
 */
package com.selvavex;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewParent;
import android.widget.SeekBar;

public class HorizontalSeekBar extends SeekBar {
    public Paint linePaint;

    public HorizontalSeekBar(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        linePaint = new Paint();
        linePaint.setARGB(255,0,0,0);
    }

    public final void seekToTouch(final MotionEvent e) {
        int center = getMax() / 2;
        // The snap window is 3 percent of max with integer rounding. Example: max 200 gives centre
        // 100 and snap 6, so 95..105 snap; with max below 100, snap is 0 and nothing snaps.
        int snap = (getMax() / 100) * 3;

        // Maps the touch x linearly onto 0..max. Example: max 200, width 400, touch at 100 gives
        // 50.
        int x = (int) ((getMax() * e.getX()) / getWidth());
        // snap to the center when close to it
        if ((x < (center + snap)) && (x > (center - snap))) {
            x = center;
        }

        setProgress(x);
    }

    @Override
    public final void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        float half = getWidth()/2;
        // Marks the centre, which is the value seekToTouch snaps to.
        canvas.drawLine(half, 0, half, getWidth(), linePaint);
    }

    @Override
    public final boolean onTouchEvent(final MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                setPressed(true);
                seekToTouch(event);
                break;
            }
            case MotionEvent.ACTION_UP: {
                seekToTouch(event);

                setPressed(false);
                invalidate();
                break;
            }
            case MotionEvent.ACTION_CANCEL: {
                setPressed(false);
                invalidate();
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                seekToTouch(event);

                final ViewParent parent = getParent();
                if (parent != null) {
                    // Keeps a scrolling parent from taking over the gesture in the middle of a
                    // drag.
                    parent.requestDisallowInterceptTouchEvent(true);
                }
                break;
            }
        }

        // All events are consumed while enabled, so the default SeekBar touch handling never runs.
        return true;
    }
}
