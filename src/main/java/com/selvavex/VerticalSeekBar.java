/*
 * A SeekBar measured and drawn with its axes swapped so that it runs vertically, with the maximum
 * at the top. Measuring and size changes pass width and height to the base class the other way
 * round, drawing rotates the canvas, and touches map the vertical position to progress, snapping
 * to the middle. A black line marks that middle.
 */
package com.selvavex;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewParent;
import android.widget.SeekBar;

public class VerticalSeekBar extends SeekBar {

  public Paint paint;

  public VerticalSeekBar(Context context, AttributeSet attrs) {
    super(context, attrs);
    paint = new Paint();
    paint.setARGB(255, 0, 0, 0);
  }

  // snaps to the middle when the touch is close to it
  public final void updateProgressFromEvent(MotionEvent event) {
    // Uses integer math. With max 100 the range is 3 and the center is 50, so values 48 to 52 snap
    // to 50. Any max under 100 gives a range of 0, so no snapping happens.
    int snapRange = getMax() / 100 * 3;
    int snapCenter = getMax() / 2;
    // A touch at the top edge (y 0) gives max, and one at the bottom edge gives 0.
    int p = getMax() - (int)(getMax() * event.getY() / getHeight());
    if (p < snapCenter + snapRange && p > snapCenter - snapRange)
      p = snapCenter;
    setProgress(p);
  }

  @Override
  public final void onDraw(Canvas c) {
    c.rotate(-90.0f);
    // After the -90 degree rotation the bar would be drawn above the view; shifting by the height
    // brings it back into the visible area.
    c.translate(-getHeight(), 0);
    super.onDraw(c);
    int center = getHeight() / 2;
    c.drawLine(center, 0, center, getWidth(), paint);
  }

  @Override
  public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    // switch X and Y on the measuring specs so things are sized properly
    super.onMeasure(heightMeasureSpec, widthMeasureSpec);
    setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
  }

  @Override
  public final void onSizeChanged(int width, int height, int oldw, int oldh) {
    super.onSizeChanged(height, width, oldh, oldw);
  }

  @Override
  public final boolean onTouchEvent(MotionEvent event) {
    if (!isEnabled())
      return false;

    switch (event.getAction()) {
      case MotionEvent.ACTION_DOWN:
        setPressed(true);
        updateProgressFromEvent(event);
        break;
      case MotionEvent.ACTION_MOVE:
        updateProgressFromEvent(event);
        ViewParent parent = getParent();
        // Asking the parent not to intercept stops a scrolling container from taking over the
        // vertical drag.
        if (parent != null)
          parent.requestDisallowInterceptTouchEvent(true);
        break;
      case MotionEvent.ACTION_UP:
        updateProgressFromEvent(event);
        setPressed(false);
        invalidate();
        break;
      case MotionEvent.ACTION_CANCEL:
        setPressed(false);
        invalidate();
        break;
    }
    return true;
  }

  @Override
  public void setProgress(int progress) {
    super.setProgress(progress);
    // Re-running onSizeChanged with the current size makes the base class lay out its drawables
    // again for the new progress in the swapped layout.
    onSizeChanged(getWidth(), getHeight(), 0, 0);
  }
}
