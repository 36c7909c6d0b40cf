package com.selvavex;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;

public class EqualizerView extends ViewGroup {
    public static final class EqualizerBand {
        public SeekBar seekBar;
        public TextView label;
        public ImageButton removeButton;

        public EqualizerBand(final SeekBar seekBar, final TextView label, final ImageButton removeButton) {
            this.seekBar = seekBar;
            this.label = label;
            this.removeButton = removeButton;
        }
    }

    public SeekBar gainSeekBar;
    public TextView gainLabel;
    public SeekBar panSeekBar;
    public TextView panLabel;
    public TextView minLabel;
    public TextView maxLabel;
    public TextView valueLabel;
    public TextView valueLabelEnd;

    public ArrayList<EqualizerBand> bands = new ArrayList<EqualizerBand>();
    public int bandWidth = 20;
    public int labelWidth = 0;

    public EqualizerView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public void setViews(
        final SeekBar gainSeekBar,
        final TextView gainLabel,
        final SeekBar panSeekBar,
        final TextView panLabel,
        final TextView minLabel,
        final TextView maxLabel,
        final TextView valueLabel,
        final TextView valueLabelEnd
    ) {
        this.gainSeekBar = gainSeekBar;
        this.gainLabel = gainLabel;
        this.panSeekBar = panSeekBar;
        this.panLabel = panLabel;
        this.minLabel = minLabel;
        this.maxLabel = maxLabel;
        this.valueLabel = valueLabel;
        this.valueLabelEnd = valueLabelEnd;

        addView(this.gainSeekBar);
        addView(this.gainLabel);
        addView(this.panSeekBar);
        addView(this.panLabel);
        addView(this.minLabel);
        addView(this.maxLabel);
        addView(this.valueLabel);
        addView(this.valueLabelEnd);
    }

    public final int[] layoutChild(final View child, final int childWidth, final int x, final int y, final int y2) {
        final int currentChildWidth = measuredWidthOf(child);
        final int currentChildHeight = measuredHeightOf(child);

        int width = childWidth;
        int actualX = x;
        int actualY2 = y2;

        if (currentChildWidth < width) {
            actualX += (width - currentChildWidth) / 2;
            width = currentChildWidth;
        }
        if (actualY2 < 0) {
            actualY2 = y + currentChildHeight;
        }

        layoutView(child, actualX, y, actualX + width, actualY2);
        return new int[]{ actualY2, actualX, actualX + width };
    }

    @Override
    public final void onLayout(final boolean changed, final int l, final int t, final int r, final int b) {
        final int fixedBandWidth = bandWidth;

        int gainWidth = 0;
        int panWidth = 0;
        int valueWidth = 0;
        int valueWidthEnd = 0;

        gainWidth = Math.max(measuredWidthOf(this.gainSeekBar), measuredWidthOf(this.gainLabel));
        panWidth = Math.max(measuredWidthOf(this.panSeekBar), measuredWidthOf(this.panLabel));
        valueWidth = Math.max(measuredWidthOf(this.minLabel), measuredWidthOf(this.valueLabel));
        valueWidthEnd = Math.max(measuredWidthOf(this.maxLabel), measuredWidthOf(this.valueLabelEnd));

        int deltaX = 0;
        int bandSeekBarEndY = 0;
        int firstLeftBarEndX = 0;
        int lastRightBarStartX = 0;
        final int bandCount = bands.size();
        for (int i = 0; i < bandCount; i++) {
            final EqualizerBand band = bands.get(i);

            deltaX = (i * fixedBandWidth) + (gainWidth + valueWidth);

            layoutChild(band.label, fixedBandWidth, deltaX, 0, -1);
            int[] result = layoutChild(band.seekBar, fixedBandWidth, deltaX, labelWidth, -1);
            bandSeekBarEndY = result[0];

            if (i == 0) {
                firstLeftBarEndX = result[1];
            }
            if (i == (bandCount - 1)) {
                lastRightBarStartX = result[2];
            }

            layoutChild(band.removeButton, fixedBandWidth, deltaX, bandSeekBarEndY, -1);
        }

        // layout gain controls
        layoutChild(this.gainLabel, gainWidth, 0, 0, -1);
        int[] result = layoutChild(this.gainSeekBar, gainWidth, 0, labelWidth, bandSeekBarEndY);
        final int gainSeekBarEndX = result[2];
        final int valueHeight = measuredHeightOf(this.valueLabel);

        layoutChild(
            this.minLabel,
            firstLeftBarEndX - gainSeekBarEndX,
            gainSeekBarEndX,
            addOffset(labelWidth, valueHeight),
            -1
        );
        layoutChild(
            this.valueLabel,
            firstLeftBarEndX - gainSeekBarEndX,
            gainSeekBarEndX,
            insetStart(bandSeekBarEndY, valueHeight),
            -1
        );

        // layout pan controls
        layoutChild(this.panLabel, panWidth, pickSize(r, b) - panWidth, 0, -1);
        int[] result2 =
            layoutChild(this.panSeekBar, panWidth, pickSize(r, b) - panWidth, labelWidth, bandSeekBarEndY);
        final int panSeekBarStartX = result2[1];

        layoutChild(
            this.maxLabel,
            panSeekBarStartX - lastRightBarStartX,
            lastRightBarStartX,
            addOffset(labelWidth, valueHeight),
            -1
        );
        layoutChild(
            this.valueLabelEnd,
            panSeekBarStartX - lastRightBarStartX,
            lastRightBarStartX,
            insetStart(bandSeekBarEndY, valueHeight),
            -1
        );
    }

    @Override
    public final void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        final int freeWidth = measuredWidthOf(this);
        final int freeHeight = measuredHeightOf(this);

        // measure views

        final int unlimitedSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);

        bandWidth = 0;
        labelWidth = 0;

        for (final EqualizerBand band : bands) {
            measureView(band.label, unlimitedSpec, unlimitedSpec);
            int currentLabelHeight = measuredHeightOf(band.label);
            if (currentLabelHeight > labelWidth) {
                labelWidth = currentLabelHeight;
            }
        }

        measureView(this.gainLabel, unlimitedSpec, unlimitedSpec);
        int currentLabelHeightGain = measuredHeightOf(this.gainLabel);
        if (currentLabelHeightGain > labelWidth) {
            labelWidth = currentLabelHeightGain;
        }

        measureView(this.panLabel, unlimitedSpec, unlimitedSpec);
        int currentLabelHeightPan = measuredHeightOf(this.panLabel);
        if (currentLabelHeightPan > labelWidth) {
            labelWidth = currentLabelHeightPan;
        }

        for (final EqualizerBand band : bands) {
            final int originalBandWidth = bandWidth;

            final int unlimitedSpec2 = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            measureView(band.removeButton, unlimitedSpec2, unlimitedSpec2);

            final int height = (freeHeight - (labelWidth + measuredHeightOf(band.removeButton)));
            final int heightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
            measureView(band.seekBar, unlimitedSpec2, heightSpec);

            bandWidth =
                Math.max(originalBandWidth,
                    Math.max(measuredWidthOf(band.seekBar),
                        Math.max(measuredWidthOf(band.label), measuredWidthOf(band.removeButton))));
        }

        int totalWidth = 0;
        final int bandsWidth = bands.size() * bandWidth;
        final int unlimitedSpec3 = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);

        measureView(this.gainSeekBar, unlimitedSpec3, unlimitedSpec3);
        measureView(this.gainLabel, unlimitedSpec3, unlimitedSpec3);
        totalWidth += Math.max(measuredWidthOf(this.gainSeekBar), measuredWidthOf(this.gainLabel));

        measureView(this.panSeekBar, unlimitedSpec3, unlimitedSpec3);
        measureView(this.panLabel, unlimitedSpec3, unlimitedSpec3);
        totalWidth += Math.max(measuredWidthOf(this.panSeekBar), measuredWidthOf(this.panLabel));

        measureView(this.minLabel, unlimitedSpec3, unlimitedSpec3);
        measureView(this.valueLabel, unlimitedSpec3, unlimitedSpec3);
        totalWidth += Math.max(measuredWidthOf(this.minLabel), measuredWidthOf(this.valueLabel));

        measureView(this.maxLabel, unlimitedSpec3, unlimitedSpec3);
        measureView(this.valueLabelEnd, unlimitedSpec3, unlimitedSpec3);
        totalWidth += Math.max(measuredWidthOf(this.maxLabel), measuredWidthOf(this.valueLabelEnd));

        totalWidth += bandsWidth;

        // stretch the bands, if any, to fill the available width
        if (totalWidth < freeWidth && bands.size() > 0) {
            bandWidth = (freeWidth - totalWidth + bandsWidth) / bands.size();
            totalWidth = freeWidth;
        }

        setSize(totalWidth, freeHeight);
    }

    public int addOffset(final int a, final int b) {
        return a + b;
    }

    public int insetStart(final int a, final int b) {
        return a - (b * 2);
    }

    public int measuredHeightOf(final View view) {
        return view.getMeasuredHeight();
    }

    public int measuredWidthOf(final View view) {
        return view.getMeasuredWidth();
    }

    public int pickSize(final int r, final int b) {
        return r;
    }

    public void layoutView(final View view, final int left, final int top, final int right, final int bottom) {
        view.layout(left, top, right, bottom);
    }

    public void measureView(final View view, final int widthSpec, final int heightSpec) {
        view.measure(widthSpec, heightSpec);
    }

    public void setSize(final int width, final int height) {
        setMeasuredDimension(width, height);
    }
}
