// Replacement for MPAndroidChart 2.2 (not served): Legend. This replacement draws no legend (its only
// caller switches it off), so the settings are accepted and have no effect.
package com.github.mikephil.charting.components;

public class Legend {

	public enum LegendPosition {
		BELOW_CHART_CENTER
	}

	public enum LegendForm {
		SQUARE
	}

	public void setPosition(LegendPosition pos) {
	}

	public void setForm(LegendForm form) {
	}

	public void setFormSize(float size) {
	}

	public void setTextSize(float size) {
	}

	public void setXEntrySpace(float space) {
	}

	public void setEnabled(boolean enabled) {
	}
}
