/*
 * Runs an over-the-air firmware update of a Bluetooth LE device over the bound BluetoothLeService,
 * with a looping background video and a fading title. The user picks a device in
 * DeviceListActivity and onActivityResult connects to it. When services are discovered, the
 * receiver starts polling the device's image version every second; the reply fills
 * AppContext.oaddata and oadtype. downloadOAD then fetches the image for the other slot into
 * mFileBuffer and parses its header, and burning writes that header and streams 16-byte blocks
 * from a 20 ms Timer until every block is sent. Steps must follow the order select, version read,
 * download, burn, since each button checks the AppContext state the step before it sets.
 */
package com.evvito;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.evvito.bluetooth.BluetoothLeService;
import com.evvito.context.AppContext;
import com.evvito.utils.Conversion;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class OADUpGradeActivity extends Activity implements View.OnClickListener {

    /**
     * Bytes per flash word: the size of uid, and the unit of the header's len field, so len*4
     * gives the image size in bytes.
     */
    private final static int HAL_FLASH_WORD_SIZE = 4;
    /**
     * Image bytes carried in each block packet; onBlockTimer advances iBytes by this much per
     * accepted block.
     */
    private final static int OAD_BLOCK_SIZE       = 16;
    /**
     * Timer period in milliseconds between block sends; also added to iTimeElapsed on every tick.
     */
    private final static int PKT_INTERVAL = 20;
    private final static int OAD_IMG_HDR_SIZE = 8;
    /**
     * 256*1024 = 262144 bytes; the downloaded image is read into this buffer, so only its first
     * 256 KiB are ever sent.
     */
    private final static int FILE_BUFFER_SIZE = (256*1024);
    //每个块数 = 数据包数据块大小 + 块序数 (2个字节)
    private final static int OAD_BUFFER_SIZE  = (OAD_BLOCK_SIZE + 2);

	/**
	 * Action buttons whose text, background and enabled state carry the step of the update flow;
	 * reset lets the user reselect a device.
	 */
	private TextView burning_qi, firmware, burninng,contxt,reset;
	private ImageView back;
	private String mDeviceName;
	/**
	 * Set in onServiceConnected and cleared on service disconnect, onDestroy and exit(); being
	 * static, it is shared by every instance of this activity.
	 */
	private static BluetoothLeService mBluetoothLeService;
	/**
	 * Service and characteristic UUID strings assigned in onActivityResult and matched in
	 * displayGattServices.
	 */
	private static String oadservice;
	private static String oadInquire;
	/**
	 * Created on the main thread in onCreate, so queryVersionRunnable and readVersionRunnable run
	 * on the UI thread.
	 */
	private static Handler mHandler;
	private static String oadfile;
	/**
	 * The version-query characteristic found in displayGattServices; write() sends every query
	 * through it.
	 */
	private static BluetoothGattCharacteristic target_chara_write;
    private String address;
    
	private SharedPreferences sharedPreferences;
	private SharedPreferences.Editor editor;
	private Set<String> values;
	private String type;
	/**
	 * ver and len come from header bytes 4 to 7 of the downloaded image: the low bit of ver marks
	 * image type B and ver/2 is the version number, while len counts 4-byte words. ver stays 0
	 * until a download succeeds, which onClick uses to refuse burning.
	 */
	private short ver;
	private short len;
	/** 
	 * OAD FW文件缓存
	 */
	private final byte[] mFileBuffer = new byte[FILE_BUFFER_SIZE];
	/**
	 * OAD 数据包Buffer
	 */
	private final byte[] mOadBuffer = new byte[OAD_BUFFER_SIZE];

	/**
	 * Four header bytes, 8 to 11 of the image, copied into bytes 4 to 7 of the header packet in
	 * startProgramming.
	 */
	private byte[] uid = new byte[HAL_FLASH_WORD_SIZE];
	/** 
	 * 升级时间
	 */
	private int mEstDuration = 0;
	/**
	 * Progress counters written by the timer thread and read by the UI thread for the percentage
	 * and the success check.
	 */
	private ProgInfo mProgInfo = new ProgInfo();
	private Timer mTimer = null;
	private TimerTask mTimerTask = null;
	/** 
	 * 是否正在升级中
	 */
	private boolean mProgramming = false;
	/**
	 * Taken from BluetoothLeService.getInstance() in burning and used for every block write.
	 */
	private BluetoothLeService mLeService;
	/**
	 * Set true only by a successful download; onResume uses it to keep the burn button as the sole
	 * enabled action.
	 */
	private boolean downloadOADIsSucess=false;
	/**
	 * Built on the worker thread in stopProgramming and shown through handlertime message 0 on the
	 * main thread.
	 */
	private android.app.AlertDialog.Builder dialog;
	/**
	 * Block characteristic, index 1 of the characteristic list saved in displayGattServices.
	 */
	private BluetoothGattCharacteristic mCharBlock = null;
	private String mDeviceAddress=null;
	/**
	 * Countdown from 5 shown in the update dialog; the final dialog's buttons set it back to 5 for
	 * the next update.
	 */
	private int time=5;
	/**
	 * Receives messages from the countdown thread in stopProgramming so the dialog work happens on
	 * the main thread: what 0 shows the final dialog, what 1 lowers time and rewrites the progress
	 * message, stopping at 0.
	 */
	final Handler handlertime=new Handler(){
		public void handleMessage(android.os.Message msg) {
			switch(msg.what){
			case 0:

					dialog.create().show();

				break;
			case 1:
				if(time>0){
					time=time-1;
					searchdialog.setMessage("正在更新设备("+time+")...");
				}
				break;
			default:
				break;
			}
			
			super.handleMessage(msg);
		}
	};
	/**
	 * Receives message 1 from the 10-second connection watchdog in onActivityResult and turns the
	 * device button back into a selectable "select trainer" button.
	 */
	Handler handleUpdateZQText=new Handler(){
        public void handleMessage(Message msg) {
        	switch (msg.what) {
			case 1:
				Toast.makeText(OADUpGradeActivity.this, "设备连接超时，请重新连接", Toast.LENGTH_SHORT).show();
				burning_qi.setBackgroundResource(R.drawable.shape_bt_blue);
				burning_qi.setText("选择骑行台");
				burning_qi.setEnabled(true);
				break;
			default:
				break;
			}
        	super.handleMessage(msg);
        };
    };
	enum InputType {
		NONE, LOGIN, SIGN_UP
	}

	private InputType inputType = InputType.NONE;

    private VideoView mVideoView;
    private TextView appName;
	/**
	 * Views, mHandler and addressTypeHashMap are set up before the service is bound, because the
	 * broadcast callbacks and onActivityResult use them. stopProgramming only acts when a timer
	 * and task exist.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_oadupgrade);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // getFileStreamPath resolves the name inside the app's private files directory.
        File videoFile = getFileStreamPath(VIDEO_NAME);
        // 初始化控件
		burning_qi = (TextView) findViewById(R.id.ao_textview_burning_qi);
		firmware = (TextView) findViewById(R.id.ao_textview_firmware);
		burninng = (TextView) findViewById(R.id.ao_textview_burning);
		back = (ImageView) findViewById(R.id.ao_back);
		back.setOnClickListener(this);
		reset=(TextView) findViewById(R.id.ao_textview_reset);
		reset.setOnClickListener(this);
		mHandler =  new Handler();
		addressTypeHashMap=new HashMap<String, String>();
		burning_qi.setOnClickListener(this);
		burninng.setOnClickListener(this);
		firmware.setOnClickListener(this);
		mVideoView = (VideoView) findViewById(R.id.videoView);
		appName = (TextView) findViewById(R.id.app_Name);
        // The raw video is copied to private storage only when no copy exists, so later launches
        // reuse the file.
        if (!videoFile.exists()) {
            videoFile = copyVideoFile();
        }
		
        sharedPreferences=getSharedPreferences("oadversion", MODE_PRIVATE);
        values=new HashSet<String>();
        editor=sharedPreferences.edit();
		
        playVideo(videoFile);
        playAnim();
        
        Intent gattServiceIntent = new Intent(this, BluetoothLeService.class);
		// Binding is asynchronous: mBluetoothLeService stays null until onServiceConnected runs.
		bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
		//停止升级
		stopProgramming();
	}
	/**
	 * The receiver is registered on every resume. The buttons get one of three layouts: downloaded
	 * and idle leaves only burn enabled; idle without a download depends on whether a version
	 * reply set type; programming disables selection and reset.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
		
		if (!mProgramming) {
			
		
		if(downloadOADIsSucess && null != burning_qi){//显示应用的固件
			firmware.setBackground(null);
			firmware.setEnabled(false);
			burning_qi.setEnabled(false);
			burning_qi.setBackground(null);
			reset.setEnabled(false);
			reset.setBackground(getResources().getDrawable(R.drawable.shape_bt_gray));
			burninng.setEnabled(true);
			burninng.setBackground(getResources().getDrawable(R.drawable.shape_bt_blue));
			
			burninng.setText("烧录");
		}
		else if(null != burning_qi)//显示默认固件
		{
			if (null != type) {
				if (null != AppContext.oaddata) {
					// The first two hex characters are the reply's first byte; halving it drops
					// the type bit, so "0B" gives 11 and version 5, which is compared with the
					// server's version_no.
					int imgver = Integer.parseInt(AppContext.oaddata.substring(0, 2), 16);
					if(imgver/2 == Integer.parseInt(AppContext.getFirewareBean().getVersion_no()) ){
						firmware.setBackground(getResources().getDrawable(R.drawable.shape_bt_gray));
						firmware.setEnabled(false);
						burning_qi.setBackground(null);
						burning_qi.setEnabled(false);
					}
					else{
						firmware.setBackground(getResources().getDrawable(R.drawable.shape_bt_blue));
						firmware.setEnabled(true);
						burning_qi.setBackground(null);
						burning_qi.setEnabled(false);
					}
				}
			}
			else if (null != firmware && null != burninng && null != reset) {
				// With no device chosen the button invites selection; otherwise it is re-enabled
				// and type cleared so a new version reply is needed.
				if (!AppContext.isSelectDevice) {
					burning_qi.setText("选择骑行台");
					burning_qi.setBackground(getResources().getDrawable(R.drawable.shape_bt_blue));
					burning_qi.setEnabled(true);
				}
				else{
					burning_qi.setBackground(getResources().getDrawable(R.drawable.shape_bt_blue));
					type=null;
					
						burning_qi.setEnabled(true);
					
				}
				
				firmware.setText("下载固件");
				firmware.setBackground(getResources().getDrawable(R.drawable.shape_bt_gray));
				firmware.setEnabled(false);
				burninng.setEnabled(false);
				burninng.setBackground(getResources().getDrawable(R.drawable.shape_bt_gray));
				burninng.setText("烧录");
				reset.setEnabled(true);
				reset.setBackground(getResources().getDrawable(R.drawable.shape_bt_blue));
				
			}
		}
		
		}
		else if(null != burning_qi)//升级中
		{
			burning_qi.setBackground(null);
			burning_qi.setEnabled(false);
			reset.setEnabled(false);
			reset.setBackground(getResources().getDrawable(R.drawable.shape_bt_gray));
			burninng.setEnabled(false);
			burninng.setBackground(getResources().getDrawable(R.drawable.shape_bt_blue));
		}
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Leaving disconnects the current device and clears the shared OAD state so the next visit
		// starts without a stale version reply.
		case R.id.ao_back:
			finish();
			if (null != mBluetoothLeService && null != addressTypeHashMap) {
				mBluetoothLeService.disconnect(mDeviceAddress);
				addressTypeHashMap.remove(mDeviceAddress);
				mDeviceAddress=null;
				AppContext.oaddata=null;
				AppContext.oadtype=null;
				
			}
			break;
		case R.id.ao_textview_burning_qi:
			// With no device connected this opens the picker; otherwise it asks for confirmation,
			// then disconnects and stops both polling runnables.
			if (null == mDeviceAddress) {
				selectQi();
			}
			else{
				android.app.AlertDialog.Builder builder=new android.app.AlertDialog.Builder(this);		
				builder.setMessage("是否断开链接");				
				builder.setNegativeButton("取消", new DialogInterface.OnClickListener(){	
					public void onClick(DialogInterface dialog, int which)
					{	
					    dialog.dismiss();
					}				
				});		
				builder.setPositiveButton("确定", new DialogInterface.OnClickListener(){							
					public void onClick(DialogInterface dialog, int which)
					{							
						mBluetoothLeService.disconnect(mDeviceAddress);
						
						addressTypeHashMap.remove(mDeviceAddress);
						mDeviceAddress=null;
						mHandler.removeCallbacks(queryVersionRunnable);
						mHandler.removeCallbacks(readVersionRunnable);
						burning_qi.setText("选择骑行台");
											
					}						
				});						
				builder.create().show();
			}
			break;
		// Download needs the server firmware bean and a version reply from the device, which sets
		// oadtype and oaddata.
		case R.id.ao_textview_firmware:
			if (null == AppContext.getFirewareBean() ||
					null == AppContext.oadtype || null ==AppContext.oaddata) {
				Toast.makeText(OADUpGradeActivity.this, "请先选择骑行台", Toast.LENGTH_SHORT).show();
			}else{
				downloadOAD();	
			}
			
			break;
		// Burning also needs ver != 0, which only a parsed download header provides.
		case R.id.ao_textview_burning:
			if (null == AppContext.getFirewareBean() ||
					null == AppContext.oadtype || null ==AppContext.oaddata || ver == 0) {
				Toast.makeText(OADUpGradeActivity.this, "请先选择骑行台,下载固件", Toast.LENGTH_SHORT).show();
			}else{
				burning();
				
			}
			break;
		// Polling is stopped before reselecting so runnables for the old device do not keep
		// writing and reading.
		case R.id.ao_textview_reset:
			mHandler.removeCallbacks(queryVersionRunnable);
			mHandler.removeCallbacks(readVersionRunnable);
			selectQi();
			break;
		default:
			break;
		}

	}
	
	
	/**
	 * Clears every flag and the shared AppContext state, disconnects the current device if there
	 * is one, then starts DeviceListActivity for result request 0 with extras type 3 and oad 1;
	 * both branches launch the same intent.
	 */
	private void selectQi(){
		downloadOADIsSucess=false;
		mProgramming=false;
		AppContext.oaddata = null;
		AppContext.oadtype = null;
		type = null;
		if (null != mDeviceAddress && null != mBluetoothLeService && null != burning_qi && null != addressTypeHashMap) {
			
			mBluetoothLeService.disconnect(mDeviceAddress);
			addressTypeHashMap.remove(mDeviceAddress);
			mDeviceAddress=null;
			Intent intent = new Intent(this, DeviceListActivity.class);
			intent.putExtra("type", 3);
			intent.putExtra("oad", 1);
			startActivityForResult(intent, 0);
		}
		else{
			Intent intent = new Intent(this, DeviceListActivity.class);
			intent.putExtra("type", 3);
			intent.putExtra("oad", 1);
			startActivityForResult(intent, 0);
		}
	
	}
	
	
	
	
	/**
	 * Picks the image for the slot the device is not running: a device reporting A gets
	 * firmware_url_b, any other type gets firmware_url_a. The file is stored as dirpath + "zhiqi"
	 * + version_no + ".bin", so version "7" gives "zhiqi7.bin". Returns early without the bean or
	 * a version reply.
	 */
	private void downloadOAD(){
		HttpUtils httpUtils = new HttpUtils();
		File directory = new File(AppContext.dirpath);
		if (!directory.exists()) {
			directory.mkdirs();
		}
		String Firewareurl = null;
		
		
		if (null != AppContext.getFirewareBean() && null != AppContext.oadtype && null != AppContext.oaddata) {
			if (AppContext.oadtype.equals("A")) {
				Firewareurl = AppContext.getFirewareBean().getFirmware_url_b();
			} else {
				Firewareurl = AppContext.getFirewareBean().getFirmware_url_a();
				
			}
		}
		else {
			return;
		}
		
		final String filepath = AppContext.dirpath + "zhiqi" + AppContext.getFirewareBean().getVersion_no() + ".bin";

		if (Firewareurl != null) {
			httpUtils.download(Firewareurl, filepath, new RequestCallBack<File>() {

				@Override
				public void onLoading(long total, long current, boolean isUploading) {
					super.onLoading(total, current, isUploading);
					// Percentage of bytes received, floored for display: 512 of 2048 gives 25.0,
					// shown as 25%.
					double s = ((double) current / (double) total) * 100;
					downloadOADIsSucess=false;
					firmware.setText("正在下载中" + (int) Math.floor(s) + "%");
				}

				@Override
				public void onSuccess(ResponseInfo<File> responseInfo) {
					File path = new File(filepath);
					
					try {
						InputStream mInputStream = new FileInputStream(path);
						// One read call fills at most the 256 KiB buffer; the header fields below
						// are parsed from its start.
						mInputStream.read(mFileBuffer, 0, mFileBuffer.length);
						mInputStream.close();
					} catch (Exception e) {
						e.printStackTrace();
						// A read error is routed to onFailure so the user sees the same failed
						// state as a network error.
						onFailure(null, e.toString());
						return;
					}

					// Header bytes 5 and 4 form ver and bytes 7 and 6 form len, with the
					// higher-offset byte passed first.
					ver = Conversion.buildUint16(mFileBuffer[5], mFileBuffer[4]);
					len = Conversion.buildUint16(mFileBuffer[7], mFileBuffer[6]);

					// The low bit of ver names the slot: ver 11 gives 'B' and version 5, ver 10
					// gives 'A' and version 5.
					Character imgType = (ver & 0x01) == 1 ? 'B' : 'A';
					System.arraycopy(mFileBuffer, 0+8, uid, 0, 4);

					int version = (ver>>1);
					// len counts 4-byte words, so len 4096 means 16384 bytes.
					int size = (len*4) ;

					firmware.setBackground(null);
					firmware.setEnabled(false);
					
					firmware.setText("固件:"+ imgType+"版本号" + ver / 2);
					burninng.setBackground(getResources().getDrawable(R.drawable.shape_bt_blue));
					burninng.setEnabled(true);
					reset.setEnabled(false);
					reset.setBackground(getResources().getDrawable(R.drawable.shape_bt_gray));
					Toast.makeText(OADUpGradeActivity.this, "下载成功", Toast.LENGTH_SHORT).show();
					downloadOADIsSucess=true;
				}

				@Override
				public void onFailure(HttpException error, String msg) {
					downloadOADIsSucess=false;
					Toast.makeText(OADUpGradeActivity.this, "下载失败", Toast.LENGTH_SHORT).show();
					firmware.setText("重新下载");
				}
			});
		}
	}
	
	
	/**
	 * Polling is stopped first so version queries do not interleave with image writes; a call
	 * while programming stops the transfer instead of starting it.
	 */
	private void burning(){
		
			burninng.setText("正在升级中...");
			burninng.setEnabled(false);
			mHandler.removeCallbacks(queryVersionRunnable);
			mHandler.removeCallbacks(readVersionRunnable);
			mLeService = BluetoothLeService.getInstance();
			// Index 1 of the saved characteristic list receives the blocks, while index 0 receives
			// the header in startProgramming.
			mCharBlock = AppContext.gattCharacteristics.get(1);
			if (mProgramming) {
				stopProgramming();
			} else {
				startProgramming();
			}

	}

	/**
	 * 开始编程
	 */
	private void startProgramming() {
		mProgramming = true;
		updateGui();

		byte[] buf = new byte[12];
		buf[0] = Conversion.loUint16(ver);
		buf[1] = Conversion.hiUint16(ver);
		buf[2] = Conversion.loUint16(len);
		buf[3] = Conversion.hiUint16(len);
		System.arraycopy(uid, 0, buf, 4, 4);
		if (null != AppContext.gattCharacteristics) {
			AppContext.gattCharacteristics.get(0).setValue(buf);
			mLeService.writeCharacteristic(AppContext.gattCharacteristics.get(0),mDeviceAddress);
		}

		mProgInfo.reset();

		mTimer = null;
		// A new Timer is made each run because a cancelled java.util.Timer accepts no more tasks.
		mTimer = new Timer();
		mTimerTask = new ProgTimerTask();
		mTimer.scheduleAtFixedRate(mTimerTask, 0, PKT_INTERVAL);

	}

	/**
	 * 停止编程
	 */
	private ProgressDialog searchdialog;
	/**
	 * Acts only while a timer and task exist and nulls the task, so a second call such as the one
	 * posted by onBlockTimer does nothing. Success means every block was accepted; then ver/2 is
	 * stored under the device name in the "oadversion" preferences and a 5-second countdown dialog
	 * leads to a dialog offering exit or another device.
	 */
	private void stopProgramming() {

		if (null != mTimer && null != mTimerTask) {
			mTimer.cancel();
			mTimer.purge();
			mTimerTask.cancel();
			mTimerTask = null;

			mProgramming = false;

			// Update GUI
			updateGui();

			searchdialog = new ProgressDialog(this);
			// With len 4096, nBlocks is 1024, and success needs iBlocks to have reached 1024.
			if (mProgInfo.iBlocks == mProgInfo.nBlocks) {
				burninng.setText("升级成功");
				burninng.setEnabled(false);
				burninng.setBackground(getResources().getDrawable(R.drawable.shape_bt_gray));
				editor.putString(mDeviceName, ver/2+"");
				editor.commit();
				System.out.println("stopProgramming" + mDeviceName + "版本" + ver/2);
				 // 设置ProgressDialog 不可以按退回键取消
				searchdialog.setCancelable(false);
			 	searchdialog.setCanceledOnTouchOutside(false);
				searchdialog.setMessage("正在更新设备(" + 5 + "). . .");
				// 设置 ProgressDialog 进度条最大值
				searchdialog.setMax(5);
				searchdialog.show();
				// Background thread: five one-second sleeps, each sending message 1 to count the
				// dialog down, then it builds the final dialog and asks the main thread to show
				// it.
				new Thread(new Runnable() {
					@Override
					public void run() {
						int i=5;
						while(i>0){
							try {
								Thread.sleep(1000);
								searchdialog.setProgress(5);
								Message message=new Message();
								message.what=1;
								handlertime.sendMessage(message);							
								searchdialog.incrementProgressBy(-1);
								i--;
							} catch (Exception e) {
								e.printStackTrace();
							}
							
						}
						
						searchdialog.dismiss();
						searchdialog.cancel();
						dialog = new android.app.AlertDialog.Builder(OADUpGradeActivity.this);
						dialog.setMessage("固件更新成功，请选择返回设备列表升级其他设备或退出");
						dialog.setCancelable(false);
						dialog.setNegativeButton("退出", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								time=5;
								finish();
								exit();
							}
						});

						dialog.setPositiveButton("返回设备列表", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								mHandler.removeCallbacks(queryVersionRunnable);
								mHandler.removeCallbacks(readVersionRunnable);
								time=5;
								selectQi();
							}
						});
						try {
		
							// The final dialog is shown only when this activity is still on top of
							// the most recent task.
							if (isForeground(OADUpGradeActivity.this, "com.evvito.OADUpGradeActivity")) {
								Message message = new Message();
								message.what = 0;
								handlertime.sendMessage(message);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}).start();

			} else {

				burninng.setText("升级失败");
			}
		}
	}

	/**
	 * Reads the top activity of the most recent task through getRunningTasks(1) and compares its
	 * class name with className; an empty task list leaves the result false.
	 */
	private boolean isForeground(Context mContext, String className) {
		boolean result = false;
		if (mContext == null || TextUtils.isEmpty(className)) {
			result = false;
		}

		ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> list = am.getRunningTasks(1);
		if (list != null && list.size() > 0) {
			ComponentName cpn = list.get(0).topActivity;
			System.out.println("类名是" + cpn.getClassName());
			if (className.equals(cpn.getClassName())) {
				result = true;
			}
		}

		System.out.println("结果是" + result);
		return result;
	}
	/**
	 * Runs on the timer thread. Each tick sends block iBlocks as 18 bytes: index low and high,
	 * then 16 image bytes from iBytes, so block 3 carries bytes 48 to 63. The counters advance
	 * only when AppContext.iswritesucess is true; otherwise the service waits and the same block
	 * is resent next tick. After the last block, stopProgramming is posted to the UI thread.
	 */
	private void onBlockTimer() {
		if (mProgInfo.iBlocks < mProgInfo.nBlocks) {
			mProgramming = true;
			mOadBuffer[0] = Conversion.loUint16(mProgInfo.iBlocks);
			mOadBuffer[1] = Conversion.hiUint16(mProgInfo.iBlocks);
			System.arraycopy(mFileBuffer, mProgInfo.iBytes, mOadBuffer, 2, OAD_BLOCK_SIZE);
			mCharBlock.setValue(mOadBuffer);
			mLeService.writeCharacteristic(mCharBlock,mDeviceAddress);
			if (AppContext.iswritesucess) {
				mProgInfo.iBlocks++;
				mProgInfo.iBytes += OAD_BLOCK_SIZE;
			} else {
				mLeService.waitIdle(10);
			}
		} else {
			mProgramming = false;
		}

		// Adds the nominal period on every tick, whether or not a block was accepted.
		mProgInfo.iTimeElapsed += PKT_INTERVAL;
		if (!mProgramming) {
			// Do GUI updates in UI thread
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					stopProgramming();
				}
			});
		}
	}

	private void updateGui() {
		if (mProgramming) {
		}
	}

	/**
	 * Counts ticks and, while programming, sends blocks from the timer thread; every 20th tick,
	 * about every 400 ms at the nominal rate, it posts the percentage to the UI, so 256 of 1024
	 * blocks shows 25%.
	 */
	private class ProgTimerTask extends TimerTask {
		@Override
		public void run() {
			// Due to the resolution of java Timer is > 20ms, average requested
			// ticks
			mProgInfo.mTick++;
			if (mProgramming) {
				// Do code operation in current timer task thread
				OADUpGradeActivity.this.onBlockTimer();

				// Do GUI updates in UI thread
				if (mProgInfo.mTick % 20 == 0) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							burninng.setText("升级中"+mProgInfo.iBlocks * 100 / mProgInfo.nBlocks+"%");
						}
					});
				}
			}
		}
	}

	/**
	 * Transfer counters. nBlocks = len/4 because len counts 4-byte words and each block holds 16
	 * bytes: len 4096 gives 1024 blocks. The block counts are shorts, so they hold at most 32767.
	 */
	private class ProgInfo {
		int iBytes = 0;// Number of bytes programmed
		short iBlocks = 0;// Number of blocks programmed
		short nBlocks = 0;// Total number of blocks
		int iTimeElapsed = 0;// Time elapsed (in milliseconds)
		int mTick = 0;

		void reset() {
			
			iBytes = 0;
			iBlocks = 0;
			iTimeElapsed = 0;
			mTick = 0;
			nBlocks = (short) (len / 4);
		}
	}

	/**
	 * On RESULT_OK it accepts only names longer than two characters that start with "T", records
	 * the address so the receiver will handle its service discovery, sets the UUIDs and connects.
	 * A thread then waits 10 seconds and disconnects if no version reply has set type by then.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (resultCode) {
		case Activity.RESULT_OK:
			Bundle b = data.getExtras();
			mDeviceAddress = b.getString(EXTRAS_DEVICE_ADDRESS);
			mDeviceName = b.getString(EXTRAS_DEVICE_NAME);
			// "T100" is accepted; "TX" fails the length check and "A100" fails the first-letter
			// check.
			if (null != mDeviceName && mDeviceName.length()>2 && mDeviceName.substring(0,1).equals("T")) {

				addressTypeHashMap.put(mDeviceAddress, mDeviceName);
				burning_qi.setText(mBluetoothLeService.getString( R.string.isconnect)+ mDeviceName );
				BlueToothActivity.device_service = "0000fff0-0000-1000-8000-00805f9b34fb";
				BlueToothActivity.device_characteristic = "0000fff4-0000-1000-8000-00805f9b34fb";
				oadservice = "f000ffc0-0451-4000-b000-000000000000";
				oadInquire = "f000ffc1-0451-4000-b000-000000000000";
				mBluetoothLeService.connect(mDeviceAddress);
				new Thread(new Runnable() {
					
					@Override
					public void run() {
						try {
							
							Thread.sleep(10000);
							
							Log.d(TAG, "connectrun: "+"AppContext.oadtype"+type+"，ZQAddress"+mDeviceAddress);
							if (type == null && null != mBluetoothLeService && null != mDeviceAddress) {
									mBluetoothLeService.disconnect(mDeviceAddress);
									addressTypeHashMap.remove(mDeviceAddress);
									mDeviceAddress=null;
									mHandler.removeCallbacks(queryVersionRunnable);
									mHandler.removeCallbacks(readVersionRunnable);
									Message message=new Message();
									message.what=1;
									handleUpdateZQText.sendMessage(message);
		    				}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}).start();
			}else{
				Toast.makeText(this, "此设备不支持固件升级", Toast.LENGTH_SHORT).show();
				mDeviceAddress=null;
				mDeviceName=null;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Only the "disconnected" status is handled: it clears the address, stops polling and any
	 * running transfer, and resets every button to the start state.
	 */
	private void updateConnectionState(String status,String address) {
		if (status.equals("disconnected")) {
			
			burning_qi.setText("设备断开，请重新选择设备");
			burning_qi.setBackground(null);
			burning_qi.setEnabled(false);
			mDeviceAddress=null;
			mHandler.removeCallbacks(queryVersionRunnable);
			mHandler.removeCallbacks(readVersionRunnable);
			stopProgramming();
			firmware.setText("下载固件");
			firmware.setBackground(getResources().getDrawable(R.drawable.shape_bt_gray));
			firmware.setEnabled(false);
			reset.setEnabled(true);
			reset.setBackground(getResources().getDrawable(R.drawable.shape_bt_blue));
			reset.setVisibility(View.VISIBLE);
			burninng.setText("烧录");
			burninng.setBackground(getResources().getDrawable(R.drawable.shape_bt_gray));
			burninng.setEnabled(false);
		}
		
	}

	/**
	 * The back key is swallowed, so the ao_back button, which also disconnects, is the way out.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 屏蔽返回键
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private String status = "disconnected";
	String TAG = "OADUpGradeActivity";// 输出日志
	byte[] byteArrx3 = new byte[] { 0x5, (byte) 0xf0, 0x00, 0x0, 0x00, 0x00,
			0x00, 0x00, 0x00, 0x00, '1' };// 需要写入的数据

	/**
	 * Matches the five action strings of makeGattUpdateIntentFilter; connection state is kept in
	 * status, and a disconnect resets the screen.
	 */
	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.example.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {// 无线连接成功
				status = "connected";
				System.out.println("BroadcastReceiver:device connected");// console信息
			} else if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {// 无线断开连接
				status = "disconnected";
				updateConnectionState(status,intent.getStringExtra("address"));
				System.out.println("BroadcastReceiver:"+intent.getStringExtra("address")+"断开连接");// console信息
			} else if ("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {// 无线发现服务
				try {
					// Service discovery is handled only for addresses recorded in
					// onActivityResult.
					if(addressTypeHashMap.get(intent.getStringExtra("address")) != null){
						displayGattServices(mBluetoothLeService.getSupportedGattServices(),intent.getStringExtra("address"));
					}
				} catch (Exception e) {// 捕获异常
					e.printStackTrace();
				}
			} else if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {// 接收数据状态
				status = "connected";
				// isOADData 1 marks data from the version characteristic.
				int isOADData = intent.getIntExtra("isOADData",0);
				if (isOADData == 1){
					Log.d(TAG, "onReceive: 获取到OAD版本信息");
					Log.d(TAG, "action: " + action);
						if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {
							byte[] value = intent.getByteArrayExtra("com.example.bluetooth.le.EXTRA_DATA");
							// The reply is turned into uppercase hex: characters 10-11 are byte 5,
							// and 0x41 gives type "A", any other value "B"; characters 0-1 are
							// byte 0, whose half is the version.
							String data= byte2HexStr(value);
							AppContext.oaddata = data;
							int oadtype=Integer.parseInt(data.substring(10, 12), 16);
							type = oadtype ==0x41?"A":"B";
							AppContext.oadtype = type;
							Log.d(TAG, "onReceive: 固件版本是"+type);
							int i = Integer.parseInt(AppContext.oaddata.substring(6, 8), 16) *4;
							int imgver = Integer.parseInt(AppContext.oaddata.substring(0, 2), 16);
							burning_qi.setBackground(null);
							burning_qi.setText(mDeviceName + "\n固件:"+ AppContext.oadtype+"版本号:" + imgver / 2);
							burning_qi.setEnabled(false);
							editor.putString(mDeviceName, imgver/2+"");
							editor.apply();
							//停掉固件版本查询
							mHandler.removeCallbacks(queryVersionRunnable);
							mHandler.removeCallbacks(readVersionRunnable);
							
							// The device version is compared with the server's version_no parsed
							// as an integer; if equal or newer, the firmware button only gets the
							// gray look, otherwise it is enabled for download.
							if (imgver/2 >= Integer.parseInt(AppContext.getFirewareBean().getVersion_no()) ) {
								editor.putString(mDeviceName, imgver/2+"");
								editor.apply();
								firmware.setText("当前已是最新版本，不用升级");
								firmware.setBackground(getResources().getDrawable(R.drawable.shape_bt_gray));
							} else {
								firmware.setBackground(getResources().getDrawable(R.drawable.shape_bt_blue));
								firmware.setEnabled(true);
							}
							
							reset.setVisibility(View.VISIBLE);
							reset.setBackground(getResources().getDrawable(R.drawable.shape_bt_blue));
							reset.setEnabled(true);
						}
				}
			} else if ("com.example.bluetooth.le.ACTION_DATA_NOTIFY".equals(action)) {// 读取通知信息
				status = "nodify";
				System.out.println("BroadcastReceiver:device nodify");// console信息
			}
		}
	};

	/**
	 * Keeps the bound service in the static field and closes the activity if Bluetooth cannot be
	 * initialized.
	 */
	public final ServiceConnection mServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName componentName, IBinder service) {
			mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
			if (!mBluetoothLeService.initialize()) {
				Log.e(TAG, "Unable to initialize Bluetooth");
				finish();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			mBluetoothLeService = null;
		}
	};
	/**
	 * Listener with empty callbacks, handed to the service before each periodic read.
	 */
	private static BluetoothLeService.OnDataAvailableListener mOnDataAvailable = new BluetoothLeService.OnDataAvailableListener() {
		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {

		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic){

		}
	};
	private Runnable queryVersionRunnable ;
	private Runnable readVersionRunnable ;
	HashMap<String,String> addressTypeHashMap;
	/**
	 * Unregistering sits in a try because exit() may already have unregistered the receiver, which
	 * throws IllegalArgumentException a second time. Then it unbinds, disconnects and removes both
	 * polling runnables.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			unregisterReceiver(mGattUpdateReceiver);
			mVideoView.stopPlayback();
		} catch (Exception e) {
			e.printStackTrace();
		}
		unbindService(mServiceConnection);
		if (null != mDeviceAddress && null != mBluetoothLeService) {
			mBluetoothLeService.disconnect(mDeviceAddress);
		}
        mHandler.removeCallbacks(queryVersionRunnable);
        mHandler.removeCallbacks(readVersionRunnable);
		queryVersionRunnable=null;
		readVersionRunnable=null;
		mBluetoothLeService = null;
	}
	/**
	 * Same teardown as onDestroy without unbinding; run by the exit button right after finish().
	 */
	private void exit() {
		try {

			if (null != mGattUpdateReceiver) {
				unregisterReceiver(mGattUpdateReceiver);
			}
			mVideoView.stopPlayback();
		} catch (IllegalArgumentException e) {

		}
		
		if (null != mDeviceAddress && null != mBluetoothLeService) {
			mBluetoothLeService.disconnect(mDeviceAddress);
		}
		
        mHandler.removeCallbacks(queryVersionRunnable);
        mHandler.removeCallbacks(readVersionRunnable);
		queryVersionRunnable=null;
		readVersionRunnable=null;
		mBluetoothLeService = null;

	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * These action strings must match the ones the service broadcasts, or the receiver never
	 * fires.
	 */
	private static IntentFilter makeGattUpdateIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED");// 无线连接成功
		intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");// 无线断开连接
		intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");// 无线发现服务
		intentFilter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");// 接收数据状态
		intentFilter.addAction("com.example.bluetooth.le.ACTION_DATA_NOTIFY"); // 读取通知信息
		return intentFilter;
	}

	/**
	 * Looks for the service matching oadservice and, inside it, the characteristic matching
	 * oadInquire. That characteristic becomes the write target, and the whole list goes to
	 * AppContext, where indices 0 and 1 later take the header and the blocks. It starts a query
	 * write of {0x00, 0x01} now and every second, enables notifications, and reads the
	 * characteristic every second starting after one second. Both runnables reschedule themselves
	 * until removed.
	 */
	private void displayGattServices(List<BluetoothGattService> gattServices,final String address) {
		if (gattServices == null) {
			return;
		}
		for (BluetoothGattService gattService : gattServices) {
			String uuid = gattService.getUuid().toString();
			if (uuid.equals(oadservice)) {// 服务接口
				List<BluetoothGattCharacteristic> gattCharacteristics = gattService
						.getCharacteristics();
				for (final BluetoothGattCharacteristic gattCharacteristic : gattCharacteristics) {
					if (gattCharacteristic.getUuid().toString().equals(oadInquire)) {// 服务硬件标识
						target_chara_write = gattCharacteristic;
						AppContext.gattCharacteristics = gattCharacteristics;

						//发送OAD版本查询指令，[0,1]
						queryVersionRunnable=new Runnable() {
							@Override
							public void run() {
								write(new byte[]{0x00, 0x01});
								mHandler.postDelayed(queryVersionRunnable,1000);
							}
						};

							mHandler.postDelayed(queryVersionRunnable,0);

					}
					if (gattCharacteristic.getUuid().toString().equals(oadInquire)) {
						display(target_chara_write);

						readVersionRunnable=new Runnable() {
							@Override
							public void run() {
								// The read loop stops rescheduling once the service is gone.
								if (mBluetoothLeService != null) {
									mBluetoothLeService.setOnDataAvailableListener(mOnDataAvailable);
									mBluetoothLeService.readCharacteristic(gattCharacteristic,address);
									mHandler.postDelayed(this,1000);
								}
							}
						};
						mHandler.postDelayed(readVersionRunnable,1000);
					}
				}
			}
		}
	}

	/**
	 * Two hex characters become one byte, high digit first: "0A1F" gives {0x0A, 0x1F}. An
	 * odd-length string makes charAt(i + 1) throw.
	 */
	public static byte[] hexStringToByteArray(String s) {
		int len = s.length();
		byte[] b = new byte[len / 2];
		for (int i = 0; i < len; i += 2) {
			b[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4) + Character.digit(
					s.charAt(i + 1), 16));
		}
		return b;
	}

	private void display(BluetoothGattCharacteristic characteristic) {
		int charaProp = characteristic.getProperties();
		// Notifications are turned on only when the characteristic has the notify property.
		if ((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
			mBluetoothLeService.setCharacteristicNotification(characteristic, true);
		}
	}
	/**
	 * Sends bytes on the query characteristic as a write without response, and only while a device
	 * address is set.
	 */
	public void write(byte[] bytes) {
		int charaProp = target_chara_write.getProperties();
		if ((charaProp | BluetoothGattCharacteristic.PROPERTY_WRITE) > 0 && mDeviceAddress != null) {
			target_chara_write.setValue(bytes);
			target_chara_write
					.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
			mBluetoothLeService.writeCharacteristic(target_chara_write,mDeviceAddress);
		}
	}

	/**
	 * Masks each byte to 0..255, pads it to two hex digits and uppercases the result: {0x0A,
	 * (byte) 0xF0} gives "0AF0". A null array throws IllegalArgumentException.
	 */
	public static final String byte2HexStr(byte[] b) {
		if (b == null) {
			throw new IllegalArgumentException("Argument b ( byte array ) is null! ");
		}
		String hs = "";
		String stmp = "";
		for (int n = 0; n < b.length; n++) {
			stmp = Integer.toHexString(b[n] & 0xff);
			hs = hs + ((stmp.length() == 1) ? "0" + stmp : stmp);
		}
		return (hs.toUpperCase() != null) ? hs.toUpperCase().trim() : hs.toUpperCase();
	}

	/**
	 * Left-pads with '0' up to size: ("7", 3) gives "007"; input already that long is returned
	 * unchanged.
	 */
	private String fill(String input, int size) {
		while (input.length() < size) {
			input = '0' + input; 
		}
		return input;
	}

	/**
	 * Copies the raw video into private storage in 1 KiB chunks. I/O errors are only printed, so
	 * the existence check afterwards is what fails loudly, with a RuntimeException.
	 */
	@NonNull
    private File copyVideoFile() {
        try {
            FileOutputStream fos = openFileOutput(VIDEO_NAME, MODE_PRIVATE);
            InputStream in = getResources().openRawResource(R.raw.login_video);
            byte[] buff = new byte[1024];
            int len = 0;
            while ((len = in.read(buff)) != -1) {
                fos.write(buff, 0, len);
            }
            fos.close();
            in.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        File videoFile = getFileStreamPath(VIDEO_NAME);
        if (!videoFile.exists()) {
            throw new RuntimeException("video file has problem, are you sure you have welcome_video.mp4 in res/raw folder?");
        }
        return videoFile;
    }

    /**
     * Fills the parent and restarts playback in a loop once the player is prepared.
     */
    private void playVideo(final File videoFile) {
        mVideoView.setVideoPath(videoFile.getPath());
        mVideoView.setLayoutParams(new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                mediaPlayer.setLooping(true);
                mediaPlayer.start();
            }
        });
    }

    /**
     * Fades the title from transparent to opaque over 4 s and back once more, 8 s in all, then
     * hides it.
     */
    private void playAnim() {
        ObjectAnimator anim = ObjectAnimator.ofFloat(appName, "alpha", 0f, 1f);
        anim.setDuration(4000);
        anim.setRepeatCount(1);
        anim.setRepeatMode(ValueAnimator.REVERSE);
        anim.start();
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                appName.setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * Extra keys read from DeviceListActivity's result in onActivityResult.
     */
    public static String EXTRAS_DEVICE_NAME = "DEVICE_NAME";
    public static String EXTRAS_DEVICE_ADDRESS = "DEVICE_ADDRESS";

    public static final String VIDEO_NAME = "login_video.mp4";

}
