// Replacement for MPAndroidChart 2.2 (not served): AxisBase, an axis line and its grid lines.
package com.github.mikephil.charting.components;

public abstract class AxisBase extends ComponentBase {
	private boolean mDrawAxisLine = true;
	private boolean mDrawGridLines = true;

	public void setDrawAxisLine(boolean enabled) {
		mDrawAxisLine = enabled;
	}

	public boolean isDrawAxisLineEnabled() {
		return mDrawAxisLine;
	}

	public void setDrawGridLines(boolean enabled) {
		mDrawGridLines = enabled;
	}

	public boolean isDrawGridLinesEnabled() {
		return mDrawGridLines;
	}
}
