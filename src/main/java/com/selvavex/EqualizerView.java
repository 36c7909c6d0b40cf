/*
 * Lays out a stereo-style equalizer: a preamp column on the left, a column of corner labels, one
 * column per band, another corner-label column, and a postamp column on the right. onMeasure finds
 * the tallest label and widest band, sizes each band seekbar to fill the height left over, and
 * stretches bands to fill spare width. onLayout then places every child column by column from
 * those stored values. All sizing and placement go through small overridable hooks, which lets a
 * subclass swap the axes. setViews must run before measuring, because both passes read the fixed
 * views directly.
 */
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
    /**
     * Holds one band's views; onLayout stacks them in one column: label at the top, seekbar below
     * it, settings button under the seekbar.
     */
    public static final class EqualizerBand {
        public SeekBar seekBar;
        public TextView label;
        public ImageButton settingsButton;

        public EqualizerBand(final SeekBar seekBar, final TextView label, final ImageButton settingsButton) {
            this.seekBar = seekBar;
            this.label = label;
            this.settingsButton = settingsButton;
        }
    }

    public SeekBar preampSeekBar;
    public TextView preampLabel;
    public SeekBar postampSeekBar;
    public TextView postampLabel;
    public TextView topLeftLabel;
    public TextView topRightLabel;
    public TextView bottomLeftLabel;
    public TextView bottomRightLabel;

    /**
     * Read by both onMeasure and onLayout; list order is the band order from the near edge to the
     * far edge.
     */
    public ArrayList<EqualizerBand> bands = new ArrayList<EqualizerBand>();
    /**
     * Recomputed from zero on every onMeasure, so the initial 20 matters only if onLayout runs
     * before any measure pass.
     */
    public int bandWidth = 20;
    /**
     * Tallest of the band, preamp and postamp labels after onMeasure; every seekbar starts at this
     * offset.
     */
    public int labelHeight = 0;

    public EqualizerView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Adds the fixed views as children; onMeasure and onLayout use these fields without null
     * checks, so this must be called before the first measure pass.
     */
    public void setViews(
        final SeekBar preampSeekBar,
        final TextView preampLabel,
        final SeekBar postampSeekBar,
        final TextView postampLabel,
        final TextView topLeftLabel,
        final TextView topRightLabel,
        final TextView bottomLeftLabel,
        final TextView bottomRightLabel
    ) {
        this.preampSeekBar = preampSeekBar;
        this.preampLabel = preampLabel;
        this.postampSeekBar = postampSeekBar;
        this.postampLabel = postampLabel;
        this.topLeftLabel = topLeftLabel;
        this.topRightLabel = topRightLabel;
        this.bottomLeftLabel = bottomLeftLabel;
        this.bottomRightLabel = bottomRightLabel;

        addView(this.preampSeekBar);
        addView(this.preampLabel);
        addView(this.postampSeekBar);
        addView(this.postampLabel);
        addView(this.topLeftLabel);
        addView(this.topRightLabel);
        addView(this.bottomLeftLabel);
        addView(this.bottomRightLabel);
    }

    /**
     * Places child in a cell of childWidth starting at x, centred if the child is narrower; a
     * wider child is given the cell width. Example: x 100, cell 60, child 40 gives left 110, right
     * 150. Returns {bottom, left, right} so callers can line up later children against it.
     */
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
        // A negative y2 means use the child's own measured height; only the preamp and postamp
        // seekbars pass a real bottom.
        if (actualY2 < 0) {
            actualY2 = y + currentChildHeight;
        }

        layoutView(child, actualX, y, actualX + width, actualY2);
        return new int[]{ actualY2, actualX, actualX + width };
    }

    @Override
    public final void onLayout(final boolean changed, final int l, final int t, final int r, final int b) {
        final int fixedBandWidth = bandWidth;

        int preampWidth = 0;
        int postampWidth = 0;
        int leftLabelWidth = 0;
        int rightLabelWidth = 0;

        // Each side column is as wide as its widest member, matching how onMeasure totals the
        // width.
        preampWidth = Math.max(measuredWidthOf(this.preampSeekBar), measuredWidthOf(this.preampLabel));
        postampWidth = Math.max(measuredWidthOf(this.postampSeekBar), measuredWidthOf(this.postampLabel));
        leftLabelWidth = Math.max(measuredWidthOf(this.topLeftLabel), measuredWidthOf(this.bottomLeftLabel));
        rightLabelWidth = Math.max(measuredWidthOf(this.topRightLabel), measuredWidthOf(this.bottomRightLabel));

        int deltaX = 0;
        int bandSeekBarEndY = 0;
        int firstBandStartX = 0;
        int lastBandEndX = 0;
        final int bandCount = bands.size();
        for (int i = 0; i < bandCount; i++) {
            final EqualizerBand band = bands.get(i);

            // Bands start after the preamp and left-label columns. Example: preamp 50, left labels
            // 30, band width 40 puts band 2 at 80 + 2*40 = 160.
            deltaX = (i * fixedBandWidth) + (preampWidth + leftLabelWidth);

            layoutChild(band.label, fixedBandWidth, deltaX, 0, -1);
            int[] result = layoutChild(band.seekBar, fixedBandWidth, deltaX, labelHeight, -1);
            // After the loop this holds the last band's seekbar bottom, which the side columns
            // reuse.
            bandSeekBarEndY = result[0];

            // These are the first and last seekbar edges after centring, not the cell edges, so
            // the corner labels fill the gap up to the visible seekbars.
            if (i == 0) {
                firstBandStartX = result[1];
            }
            if (i == (bandCount - 1)) {
                lastBandEndX = result[2];
            }

            // The settings button starts exactly where this band's seekbar ends.
            layoutChild(band.settingsButton, fixedBandWidth, deltaX, bandSeekBarEndY, -1);
        }

        // layout preamp controls
        layoutChild(this.preampLabel, preampWidth, 0, 0, -1);
        // Stretching to bandSeekBarEndY makes the preamp seekbar span the same range as the band
        // seekbars.
        int[] result = layoutChild(this.preampSeekBar, preampWidth, 0, labelHeight, bandSeekBarEndY);
        final int preampSeekBarEndX = result[2];
        final int cornerLabelHeight = measuredHeightOf(this.bottomLeftLabel);

        // Centred in the gap between the preamp seekbar and the first band seekbar, one
        // corner-label height below labelHeight through addOffset.
        layoutChild(
            this.topLeftLabel,
            firstBandStartX - preampSeekBarEndX,
            preampSeekBarEndX,
            addOffset(labelHeight, cornerLabelHeight),
            -1
        );
        // insetStart lifts it two label heights above the seekbar bottom; example: bottom 300,
        // label 20 gives top 260.
        layoutChild(
            this.bottomLeftLabel,
            firstBandStartX - preampSeekBarEndX,
            preampSeekBarEndX,
            insetStart(bandSeekBarEndY, cornerLabelHeight),
            -1
        );

        // layout postamp controls
        layoutChild(this.postampLabel, postampWidth, pickSize(r, b) - postampWidth, 0, -1);
        // The postamp column is aligned to the far edge from pickSize, so any spare space falls
        // before it.
        int[] result2 =
            layoutChild(this.postampSeekBar, postampWidth, pickSize(r, b) - postampWidth, labelHeight, bandSeekBarEndY);
        final int postampSeekBarStartX = result2[1];

        // Right corner labels fill the gap from the last band seekbar to the postamp seekbar.
        layoutChild(
            this.topRightLabel,
            postampSeekBarStartX - lastBandEndX,
            lastBandEndX,
            addOffset(labelHeight, cornerLabelHeight),
            -1
        );
        layoutChild(
            this.bottomRightLabel,
            postampSeekBarStartX - lastBandEndX,
            lastBandEndX,
            insetStart(bandSeekBarEndY, cornerLabelHeight),
            -1
        );
    }

    @Override
    public final void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // The size set here from the incoming specs is read back just below as the space
        // available.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        final int freeWidth = measuredWidthOf(this);
        final int freeHeight = measuredHeightOf(this);

        // measure views

        final int unlimitedSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);

        // Reset so that values from an earlier pass cannot win the max comparisons below.
        bandWidth = 0;
        labelHeight = 0;

        // labelHeight has to be final before the seekbar loop, because every seekbar's height is
        // derived from it.
        for (final EqualizerBand band : bands) {
            measureView(band.label, unlimitedSpec, unlimitedSpec);
            int currentLabelHeight = measuredHeightOf(band.label);
            if (currentLabelHeight > labelHeight) {
                labelHeight = currentLabelHeight;
            }
        }

        measureView(this.preampLabel, unlimitedSpec, unlimitedSpec);
        int currentLabelHeightPreamp = measuredHeightOf(this.preampLabel);
        if (currentLabelHeightPreamp > labelHeight) {
            labelHeight = currentLabelHeightPreamp;
        }

        measureView(this.postampLabel, unlimitedSpec, unlimitedSpec);
        int currentLabelHeightPostamp = measuredHeightOf(this.postampLabel);
        if (currentLabelHeightPostamp > labelHeight) {
            labelHeight = currentLabelHeightPostamp;
        }

        for (final EqualizerBand band : bands) {
            final int originalBandWidth = bandWidth;

            measureView(band.settingsButton, unlimitedSpec, unlimitedSpec);

            // The seekbar gets exactly the height left after the label row and its button.
            // Example: 400 free, labels 30, button 50 gives 320.
            final int height = (freeHeight - (labelHeight + measuredHeightOf(band.settingsButton)));
            final int heightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
            measureView(band.seekBar, unlimitedSpec, heightSpec);

            // Keeps the widest child seen in any band, so all bands share one width.
            bandWidth =
                Math.max(originalBandWidth,
                    Math.max(measuredWidthOf(band.seekBar),
                        Math.max(measuredWidthOf(band.label), measuredWidthOf(band.settingsButton))));
        }

        int totalWidth = 0;
        // Taken before any stretching, so the width of the side columns can be recovered in the
        // stretch formula.
        final int bandsWidth = bands.size() * bandWidth;

        measureView(this.preampSeekBar, unlimitedSpec, unlimitedSpec);
        measureView(this.preampLabel, unlimitedSpec, unlimitedSpec);
        totalWidth += Math.max(measuredWidthOf(this.preampSeekBar), measuredWidthOf(this.preampLabel));

        measureView(this.postampSeekBar, unlimitedSpec, unlimitedSpec);
        measureView(this.postampLabel, unlimitedSpec, unlimitedSpec);
        totalWidth += Math.max(measuredWidthOf(this.postampSeekBar), measuredWidthOf(this.postampLabel));

        measureView(this.topLeftLabel, unlimitedSpec, unlimitedSpec);
        measureView(this.bottomLeftLabel, unlimitedSpec, unlimitedSpec);
        totalWidth += Math.max(measuredWidthOf(this.topLeftLabel), measuredWidthOf(this.bottomLeftLabel));

        measureView(this.topRightLabel, unlimitedSpec, unlimitedSpec);
        measureView(this.bottomRightLabel, unlimitedSpec, unlimitedSpec);
        totalWidth += Math.max(measuredWidthOf(this.topRightLabel), measuredWidthOf(this.bottomRightLabel));

        totalWidth += bandsWidth;

        // stretch the bands, if any, to fill the available width
        if (totalWidth < freeWidth && bands.size() > 0) {
            // Gives the bands all spare width. Example: free 500, sides 200, 3 bands of 40 (total
            // 320) gives (500-320+120)/3 = 100; integer division drops any remainder pixels.
            bandWidth = (freeWidth - totalWidth + bandsWidth) / bands.size();
            totalWidth = freeWidth;
        }

        // If the content is wider than the space offered, the wider total is reported and no
        // stretching happens.
        setSize(totalWidth, freeHeight);
    }

    /**
     * This and the hooks below are the only axis-specific steps; EqualizerViewPort overrides them
     * to turn the layout sideways.
     */
    public int addOffset(final int a, final int b) {
        return a + b;
    }

    /**
     * The default lifts by twice b; the portrait subclass lifts by b only.
     */
    public int insetStart(final int a, final int b) {
        return a - (b * 2);
    }

    public int measuredHeightOf(final View view) {
        return view.getMeasuredHeight();
    }

    public int measuredWidthOf(final View view) {
        return view.getMeasuredWidth();
    }

    /**
     * The default uses r, the right bound passed to onLayout, as the far edge for the postamp
     * column.
     */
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
