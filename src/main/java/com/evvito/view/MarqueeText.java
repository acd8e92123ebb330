/*
 * Only the attribute constructor exists; the layout must still make it single-line with marquee
 * ellipsizing for the text to scroll.
 */
package com.evvito.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * 一直滚动的TextView: 跑马灯只在有焦点时滚动, 所以总是报告有焦点
 */
public class MarqueeText extends TextView {

    public MarqueeText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean isFocused() {
        return true;
    }
}
