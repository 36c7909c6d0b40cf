/*
 * Reuses EqualizerView's measuring and layout with the axes swapped, so bands run along the
 * vertical axis. Every width becomes a height and every x becomes a y through the hook overrides,
 * including the measure specs and the final measured size. It also swaps the top and bottom
 * corner-label slots and trims the offsets for those labels.
 */
package com.selvavex;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

public class EqualizerViewPort extends EqualizerView {
    public EqualizerViewPort(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public final void setViews(
        final SeekBar preampSeekBar,
        final TextView preampLabel,
        final SeekBar postampSeekBar,
        final TextView postampLabel,
        final TextView topLeftLabel,
        final TextView topRightLabel,
        final TextView bottomLeftLabel,
        final TextView bottomRightLabel
    ) {
        // The caller's bottom labels are placed in the parent's top slots, and the top labels in
        // the bottom slots.
        super.setViews(preampSeekBar, preampLabel, postampSeekBar, postampLabel,
            bottomLeftLabel, bottomRightLabel, topLeftLabel, topRightLabel);
    }

    @Override
    public final int addOffset(final int a, final int b) {
        // Drops the extra corner-label offset, so the first corner label sits right at
        // labelHeight.
        return a;
    }

    @Override
    public final int measuredHeightOf(final View view) {
        // Swapped: the parent's height logic now reads widths, and its width logic reads heights.
        return view.getMeasuredWidth();
    }

    @Override
    public final int measuredWidthOf(final View view) {
        return view.getMeasuredHeight();
    }

    @Override
    public final int pickSize(final int r, final int b) {
        // The far edge along the band axis is now the bottom bound.
        return b;
    }

    @Override
    public final int insetStart(final int a, final int b) {
        return a - b;
    }

    @Override
    public final void layoutView(final View view, final int left, final int top, final int right, final int bottom) {
        // The parent's x values become y values, and its y values become x values.
        view.layout(top, left, bottom, right);
    }

    @Override
    public final void measureView(final View view, final int widthSpec, final int heightSpec) {
        view.measure(heightSpec, widthSpec);
    }

    @Override
    public final void setSize(final int width, final int height) {
        // note: swapped
        setMeasuredDimension(height, width);
    }
}
