// Replacement for MPAndroidChart 2.2 (not served): XAxis, the labels under the bars.
package com.github.mikephil.charting.components;

public class XAxis extends AxisBase {

	public enum XAxisPosition {
		BOTTOM
	}

	/** This replacement draws the x labels under the bars, the only position its caller asks for. */
	public void setPosition(XAxisPosition pos) {
	}
}
