/*
 * Only the attribute constructor exists, so it is built from layouts; otherwise it behaves as a
 * ListView.
 */
package com.evvito.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * 路书的线路列表
 */
public class LineListView extends ListView {

    public LineListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
