package com.evvito;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.evvito.context.AppContext;

/**
 * 阻力调节. The bar sets AppContext.slope from 0 to 100 %, the range BlueToothActivity sends to the
 * trainer (it caps the slope at 100), and marks the change pending with AppContext.isChangingObs.
 * BlueToothActivity sends handler2 message 0 when the trainer confirms it.
 */
public class DragActivity extends Activity {
	public static Handler handler2;
	private TextView slopevalue;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_drag);
		slopevalue = (TextView) findViewById(R.id.drag_value);
		SeekBar seekBar = (SeekBar) findViewById(R.id.drag_seekbar);
		AppContext.horSeekBar = seekBar;
		seekBar.setProgress(AppContext.slope);
		slopevalue.setText(getString(R.string.slope) + ":" + AppContext.slope + "%");
		// Set after the first progress, so opening the screen changes nothing. CaptureResultActivity
		// puts the bar back to 0 when it leaves or drops the PC link, which sets the slope to 0 too.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				AppContext.slope = progress;
				AppContext.isChangingObs = true;
				slopevalue.setText(getString(R.string.slope) + ":" + progress + "%");
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
		handler2 = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 0) {
					Toast.makeText(DragActivity.this, "坡度设置成功", Toast.LENGTH_SHORT).show();
				}
			}
		};
	}
}
