// Replacement for MPAndroidChart 2.2 (not served): IBarDataSet, what BarChart reads from a data set.
package com.github.mikephil.charting.interfaces.datasets;

import android.graphics.Typeface;

import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.formatter.ValueFormatter;

public interface IBarDataSet {

	int getEntryCount();

	BarEntry getEntryForIndex(int index);

	float getYMin();

	float getYMax();

	int getColor(int index);

	boolean isDrawValuesEnabled();

	ValueFormatter getValueFormatter();

	Typeface getValueTypeface();

	/** Part of each bar's slot left empty, 0 to 1. */
	float getBarSpace();
}
