// Replacement for MPAndroidChart 2.2 (not served): YAxis, the value axis at the side of the chart.
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {
	private boolean mStartAtZero = true;

	/** When true the bars grow from 0, otherwise from the smallest value. */
	public void setStartAtZero(boolean startAtZero) {
		mStartAtZero = startAtZero;
	}

	public boolean isStartAtZero() {
		return mStartAtZero;
	}
}
