// Replacement for MPAndroidChart 2.2 (not served): BarChart, a View that draws one bar per x label
// from its BarData, the value of each bar above it (through the data set's formatter), the x labels
// under the bars, and the axis lines. It draws no legend and does not drag or scale.
package com.github.mikephil.charting.charts;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.utils.ViewPortHandler;

public class BarChart extends View {
	private BarData mData;
	private final XAxis mXAxis = new XAxis();
	private final YAxis mAxisLeft = new YAxis();
	private final YAxis mAxisRight = new YAxis();
	private final Legend mLegend = new Legend();
	private final ViewPortHandler mViewPortHandler = new ViewPortHandler();
	private boolean mDrawGridBackground = false;
	private boolean mTouchEnabled = true;
	private String mDescription = "Description";
	/** Share of each bar's height drawn, raised from 0 to 1 by animateY. */
	private float mPhaseY = 1f;
	private ValueAnimator mAnimator;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public BarChart(Context context) {
		super(context);
	}

	public BarChart(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setData(BarData data) {
		mData = data;
		invalidate();
	}

	public BarData getData() {
		return mData;
	}

	/** Removes the data; the chart is empty until setData. */
	public void clear() {
		mData = null;
		invalidate();
	}

	/** Redraws after the data changed. */
	public void notifyDataSetChanged() {
		invalidate();
	}

	public XAxis getXAxis() {
		return mXAxis;
	}

	public YAxis getAxisLeft() {
		return mAxisLeft;
	}

	public YAxis getAxisRight() {
		return mAxisRight;
	}

	public Legend getLegend() {
		return mLegend;
	}

	public void setDrawGridBackground(boolean enabled) {
		mDrawGridBackground = enabled;
	}

	public void setTouchEnabled(boolean enabled) {
		mTouchEnabled = enabled;
	}

	/** This chart does not drag; the setting has no effect. */
	public void setDragEnabled(boolean enabled) {
	}

	/** This chart does not scale; the setting has no effect. */
	public void setScaleEnabled(boolean enabled) {
	}

	/** Text drawn in the lower right corner; empty for none. */
	public void setDescription(String desc) {
		mDescription = desc;
	}

	/** Lets the bars grow from 0 to their height over the given time. */
	public void animateY(int durationMillis) {
		if (mAnimator != null) {
			mAnimator.cancel();
		}
		if (durationMillis <= 0) {
			mPhaseY = 1f;
			invalidate();
			return;
		}
		mAnimator = ValueAnimator.ofFloat(0f, 1f);
		mAnimator.setDuration(durationMillis);
		mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				mPhaseY = (Float) animation.getAnimatedValue();
				invalidate();
			}
		});
		mAnimator.start();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return mTouchEnabled && super.onTouchEvent(event);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mData == null || mData.getXVals().isEmpty()) {
			return;
		}
		float density = getResources().getDisplayMetrics().density;
		float left = getPaddingLeft();
		float right = getWidth() - getPaddingRight();
		// Room above the bars for the value labels and below them for the x labels.
		float top = getPaddingTop() + mData.getValueTextSize() * density * 1.5f;
		float bottom = getHeight() - getPaddingBottom();
		mPaint.setTypeface(null);
		mPaint.setTextAlign(Paint.Align.CENTER);
		mPaint.setTextSize(mXAxis.getTextSize() * density);
		if (mXAxis.isEnabled()) {
			bottom -= mPaint.getFontSpacing();
		}
		int count = mData.getXVals().size();
		float slot = (right - left) / count;
		float yMin = mAxisLeft.isStartAtZero() ? 0 : mData.getYMin();
		float range = mData.getYMax() - yMin;
		if (range <= 0) {
			range = 1;
		}

		if (mDrawGridBackground) {
			mPaint.setColor(Color.rgb(240, 240, 240));
			canvas.drawRect(left, top, right, bottom, mPaint);
		}
		mPaint.setColor(Color.GRAY);
		if (mXAxis.isEnabled() && mXAxis.isDrawGridLinesEnabled()) {
			for (int i = 0; i <= count; i++) {
				canvas.drawLine(left + i * slot, top, left + i * slot, bottom, mPaint);
			}
		}
		if (mXAxis.isEnabled() && mXAxis.isDrawAxisLineEnabled()) {
			canvas.drawLine(left, bottom, right, bottom, mPaint);
		}
		if (mAxisLeft.isEnabled() && mAxisLeft.isDrawAxisLineEnabled()) {
			canvas.drawLine(left, top, left, bottom, mPaint);
		}
		if (mAxisRight.isEnabled() && mAxisRight.isDrawAxisLineEnabled()) {
			canvas.drawLine(right, top, right, bottom, mPaint);
		}

		// The data sets share each slot side by side; each bar is labelled above with its value.
		int setCount = mData.getDataSets().size();
		for (int s = 0; s < setCount; s++) {
			IBarDataSet set = mData.getDataSets().get(s);
			float space = slot * set.getBarSpace();
			float width = (slot - space) / setCount;
			for (int j = 0; j < set.getEntryCount(); j++) {
				BarEntry e = set.getEntryForIndex(j);
				float barLeft = left + e.getXIndex() * slot + space / 2 + s * width;
				float barTop = bottom - (e.getVal() - yMin) / range * (bottom - top) * mPhaseY;
				mPaint.setColor(set.getColor(j));
				canvas.drawRect(barLeft, barTop, barLeft + width, bottom, mPaint);
				if (set.isDrawValuesEnabled()) {
					mPaint.setColor(mData.getValueTextColor());
					mPaint.setTextSize(mData.getValueTextSize() * density);
					mPaint.setTypeface(set.getValueTypeface());
					canvas.drawText(set.getValueFormatter().getFormattedValue(e.getVal(), e, s, mViewPortHandler),
							barLeft + width / 2, barTop - 4 * density, mPaint);
				}
			}
		}

		if (mXAxis.isEnabled()) {
			mPaint.setTypeface(null);
			mPaint.setColor(mXAxis.getTextColor());
			mPaint.setTextSize(mXAxis.getTextSize() * density);
			for (int i = 0; i < count; i++) {
				canvas.drawText(mData.getXVals().get(i), left + i * slot + slot / 2,
						bottom + mPaint.getFontSpacing() - mPaint.descent(), mPaint);
			}
		}
		if (mDescription != null && mDescription.length() > 0) {
			mPaint.setColor(Color.BLACK);
			mPaint.setTextSize(9 * density);
			mPaint.setTextAlign(Paint.Align.RIGHT);
			canvas.drawText(mDescription, right, getHeight() - getPaddingBottom() - mPaint.descent(), mPaint);
		}
	}
}
