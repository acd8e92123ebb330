// Replacement for MPAndroidChart 2.2 (not served): BarDataSet, a list of bars with their colours and
// value labels. It keeps the caller's list, so the caller may refill it and call
// notifyDataSetChanged.
package com.github.mikephil.charting.data;

import android.graphics.Color;
import android.graphics.Typeface;

import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.util.List;

public class BarDataSet implements IBarDataSet {
	private List<BarEntry> mYVals;
	private int[] mColors = new int[]{Color.rgb(140, 234, 255)};
	private ValueFormatter mValueFormatter;
	private Typeface mValueTypeface;
	private boolean mDrawValues = true;
	private float mBarSpace = 0.15f;
	private float mYMin;
	private float mYMax;

	/**
	 * The label argument is dropped here, while MPAndroidChart keeps it as the data set's label
	 * for the legend.
	 */
	public BarDataSet(List<BarEntry> yVals, String label) {
		mYVals = yVals;
		notifyDataSetChanged();
	}

	/** Recomputes the smallest and largest value after the entries changed. */
	public void notifyDataSetChanged() {
		mYMin = 0;
		mYMax = 0;
		for (int i = 0; i < mYVals.size(); i++) {
			float val = mYVals.get(i).getVal();
			if (i == 0 || val < mYMin) {
				mYMin = val;
			}
			if (i == 0 || val > mYMax) {
				mYMax = val;
			}
		}
	}

	public void setColors(int... colors) {
		mColors = colors;
	}

	public void setValueFormatter(ValueFormatter formatter) {
		mValueFormatter = formatter;
	}

	public void setValueTypeface(Typeface typeface) {
		mValueTypeface = typeface;
	}

	public void setDrawValues(boolean enabled) {
		mDrawValues = enabled;
	}

	public void setBarSpacePercent(float percent) {
		mBarSpace = percent / 100f;
	}

	@Override
	public int getEntryCount() {
		return mYVals.size();
	}

	@Override
	public BarEntry getEntryForIndex(int index) {
		return mYVals.get(index);
	}

	@Override
	public float getYMin() {
		return mYMin;
	}

	@Override
	public float getYMax() {
		return mYMax;
	}

	@Override
	public int getColor(int index) {
		return mColors[index % mColors.length];
	}

	@Override
	public boolean isDrawValuesEnabled() {
		return mDrawValues;
	}

	@Override
	public ValueFormatter getValueFormatter() {
		// Gives null until a formatter is set, whereas MPAndroidChart falls back to a default
		// formatter when none was set.
		return mValueFormatter;
	}

	@Override
	public Typeface getValueTypeface() {
		return mValueTypeface;
	}

	@Override
	public float getBarSpace() {
		return mBarSpace;
	}
}
