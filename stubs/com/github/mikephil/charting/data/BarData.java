// Replacement for MPAndroidChart 2.2 (not served): BarData, the x labels and the bar data sets of a
// BarChart, with the size and colour of the value labels.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.util.List;

public class BarData {
	private List<String> mXVals;
	private List<IBarDataSet> mDataSets;
	private float mValueTextSize = 10f;
	private int mValueTextColor = Color.BLACK;
	private float mYMin;
	private float mYMax;

	public BarData(List<String> xVals, List<IBarDataSet> dataSets) {
		mXVals = xVals;
		mDataSets = dataSets;
		notifyDataChanged();
	}

	/** Recomputes the smallest and largest value over all data sets. */
	public void notifyDataChanged() {
		for (int i = 0; i < mDataSets.size(); i++) {
			IBarDataSet set = mDataSets.get(i);
			if (i == 0 || set.getYMin() < mYMin) {
				mYMin = set.getYMin();
			}
			if (i == 0 || set.getYMax() > mYMax) {
				mYMax = set.getYMax();
			}
		}
	}

	/** Text size of the value labels, in dp. */
	public void setValueTextSize(float size) {
		mValueTextSize = size;
	}

	public void setValueTextColor(int color) {
		mValueTextColor = color;
	}

	public List<String> getXVals() {
		return mXVals;
	}

	public List<IBarDataSet> getDataSets() {
		return mDataSets;
	}

	public float getYMin() {
		return mYMin;
	}

	public float getYMax() {
		return mYMax;
	}

	public float getValueTextSize() {
		return mValueTextSize;
	}

	public int getValueTextColor() {
		return mValueTextColor;
	}
}
