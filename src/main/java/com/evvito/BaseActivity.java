/*
 * Base screen: subclasses fill initView, get every message of the shared handler in updateUi, and
 * may set the top_title text with initTop.
 */
package com.evvito;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

/**
 * Base of the app's screens: a handler whose messages go to updateUi.
 */
public abstract class BaseActivity extends AppCompatActivity {

    /**
     * Bound to the main thread's looper, so updateUi may touch views.
     */
    protected Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            updateUi(msg);
        }
    };

    public abstract void initView();

    public abstract void updateUi(Message msg);

    //设置标题栏文字
    public void initTop(Activity activity, String title) {
        TextView top = (TextView) activity.findViewById(R.id.top_title);
        top.setText(title);
    }
}
