// Replacement for MPAndroidChart 2.2 (not served): ViewPortHandler, the chart's view port handed to
// value formatters. This replacement neither zooms nor scrolls, so it carries nothing.
package com.github.mikephil.charting.utils;

public class ViewPortHandler {
}
