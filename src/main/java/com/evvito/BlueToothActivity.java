package com.evvito;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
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
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.evvito.bluetooth.BluetoothLeService;
import com.evvito.context.AppContext;
import com.evvito.utils.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jxl.Sheet;
import jxl.Workbook;

/**
 * Several members are static (mBluetoothLeService, mHandler, target_chara_write, qxType and the
 * isConnect flags), so they outlive an instance and are reused or replaced by the next instance's
 * onCreate; the public flags are copied into AppContext by hand wherever they change.
 */
public class BlueToothActivity extends Activity {
    private static final String TAG = BlueToothActivity.class.getSimpleName();

    /**
     * Main-thread handler created in onCreate; every trainer write loop and read poll is posted
     * here, and onDestroy removes runnablewrite and runnableX3Resistance from it.
     */
    private static Handler mHandler;
    /**
     * Last broadcast state, set to connected or disconnected by mGattUpdateReceiver; only
     * updateConnectionState reads it, and only the disconnected value triggers any work.
     */
    private String status = "disconnected";
    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected and onDestroy;
     * onActivityResult, write and the disconnect dialogs call it directly, so they rely on the
     * binding having completed first.
     */
    private static BluetoothLeService mBluetoothLeService;
    private String mDeviceName;
    /**
     * Address of the device most recently returned by the picker; onActivityResult fills it before
     * connecting.
     */
    private String mDeviceAddress;
    private String deviceAddress;
    private Bundle b;
    /**
     * Per-row addresses: null means the row is free and a click opens the picker, non-null means a
     * click offers to disconnect. ZQAddress is set for every device picked through the trainer row
     * and is also the address write() sends to.
     */
    private String ZQAddress, suduAddress, xinLvAddress, powerAddress, tapinAddress, dongganAddress;
    /**
     * Extra keys onActivityResult reads from the picker's result intent.
     */
    public static String EXTRAS_DEVICE_NAME = "DEVICE_NAME";
    public static String EXTRAS_DEVICE_ADDRESS = "DEVICE_ADDRESS";
    public static String EXTRAS_DEVICE_RSSI = "RSSI";
    public static String EXTRAS_DEVICE_TYPE = "DEVICE_TYPE";
    /**
     * Connection flags for the cadence, speed, heart, power and spin bike rows. displayData sets
     * them on the first parsed frame and the disconnect paths clear them. Parsers check
     * isConnectMS so that a speed sensor's value is not overwritten by speeds derived from other
     * devices.
     */
    public static boolean isConnectMC = false;
    public static boolean isConnectMS = false;
    public static boolean isConnectHeart = false;
    public static boolean isConnectPower = false;
    public static boolean isConnectDonggan = false;
    private RelativeLayout relative_qixingtai, relative_speed, relative_heart, relative_power, relative_candence,
            relative_other;
    /**
     * Row labels whose top compound drawable shows the row icon; textUpdateConnectionState swaps
     * that icon between the plain and the selected version.
     */
    private TextView ab_textqixingtai, ab_textspeed, ab_textxinlv, ab_textpower, ab_texttapin, ab_textdonggan;

    /**
     * Status text per row, paired at every call site as: id1 trainer, id2 power, id3 cadence, id4
     * speed, id5 heart, id6 spin bike.
     */
    private TextView ab_textid1, ab_textid2, ab_textid3,
            ab_textid4, ab_textid5, ab_textid6;
    /**
     * Preferences file oadversion; the OAD branch of displayData stores the first version byte
     * halved, keyed by device name.
     */
    private SharedPreferences sharedPreferences;
    private SharedPreferences.Editor editor;
    private ImageView backview;
    private TextView contxt;
    /**
     * sendOBS is the resistance level computed by runnableX3Resistance, between 0 and 36 after
     * clamping and rounding, and copied into byteArrx3[2] before each write.
     */
    private float sendOBS, speed;
    /**
     * Resistance table filled by readExcel; runnableX3Resistance looks up keys of the form
     * speed,level and parses each value as a double.
     */
    private HashMap<String, String> map;
    private String Reconnectname;
    /**
     * runnablewrite is replaced each time displayGattServices sets up a trainer, so the field
     * references only the latest write loop.
     */
    private Runnable runnableX3Resistance, runnablewrite, runnablerestart, runnableGetOADVersion;
    private AlertDialog.Builder dialogBuilder;

    private boolean mWheelStopped, mCrankStopped, mWheelPowerStopped;
    private long mLastWheelPowerReading, mLastWheelReading;
    private int mLastCrankReading, mLastWheelTime, mLastCrankTime, mLastPowerTime;
    private double mCircumference;
    public double time;
    /**
     * State for the cumulative-power frames: lastPower and lastEvent hold the previous frame's
     * cumulative power and event counter, currentPower and currentEvent the current frame's. All
     * three trainer parsers share these, so after a switch of trainer the previous device's last
     * values are still in place.
     */
    private int lastPower = 0, currentPower = 0, lastSpeed = 0, currentEvent = 0, lastEvent = 0;
    /**
     * Counts consecutive zero power readings; a zero is published only once more than three arrive
     * in a row, so single zeros between non-zero frames are ignored.
     */
    private int powerTagCount;

    static byte writeByteValue = 0;
    /**
     * The characteristic write() sends every command to. displayGattServices assigns it when it
     * finds a trainer's writable characteristic or the OAD characteristic; it is static, so the
     * latest assignment is used by every caller.
     */
    private static BluetoothGattCharacteristic target_chara = null;
    private static BluetoothGattCharacteristic target_chara_write = null;
    /**
     * X3 resistance frame. Byte 2 carries the resistance from runnableX3Resistance, and bytes 6
     * to 9 carry the derived ID. displayData derives the ID only while those four bytes are all
     * zero, so every disconnect path recreates the array.
     */
    byte[] byteArrx3 = new byte[]{0x05, (byte) 0xF0, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x31};
    byte[] byteArrx7 = new byte[1];

    enum InputType {
        NONE, LOGIN, SIGN_UP
    }

    /**
     * Raw hex of the previous frame from the cadence sensor parsed in the count-and-time branch;
     * an identical next frame means no new pedal event and publishes cadence 0.
     */
    private String lastCycplusStr;
    private InputType inputType = InputType.NONE;
    /**
     * UUIDs of the service and characteristic that displayGattServices looks for. onActivityResult
     * overwrites them on each connect and the OAD branch of displayData switches them later, so
     * they hold the UUIDs of whichever device was set up last.
     */
    protected static String device_service = "DEVICE_SERVICE";
    protected static String device_characteristic = "DEVICE_CHARACTERISTIC";
    /**
     * Name of the background video in app-private storage; onCreate copies it from
     * R.raw.login_video only when getFileStreamPath shows it missing.
     */
    public static final String VIDEO_NAME = "login_video.mp4";
    private VideoView mVideoView;
    private TextView appName;
    /**
     * Trainer type code: 01 and 02 are set by the trainer parsers (01 may also come from byte 5 of
     * the first X3 frame), and null means no trainer. runnableX3Resistance reschedules itself only
     * while this is non-null, and setmBluetoothDeviceStatus treats null as no trainer.
     */
    public static String qxType = null;
    /**
     * Frames seen from the count-and-time cadence sensor; while it is 0 the next frame only seeds
     * lastCycplusStr.
     */
    private int cycplusCount = 0;
    /**
     * Slope last written to a slope-controlled trainer. The write loops compare AppContext.slope
     * with it each second and write only on a change; starting at -1 makes the first tick write
     * unless the slope is exactly -1.
     */
    private float lastSlope = -1;
    private int readSpeed = 0;
    /**
     * Delay in ms between OAD version requests; 0 until the OAD characteristic is found, where it
     * becomes 1000.
     */
    private int getOADVersionTime = 0;
    /**
     * Consecutive zero speeds from trainer frames; as with powerTagCount, a zero speed is
     * published only from the fourth zero in a row.
     */
    private int speedTagCount = 0;
    /**
     * Address to connect time in ms, read by runnableCheckTimeout. onActivityResult stores the
     * current time; the first data packet replaces it with 9999999990000, far ahead, so now minus
     * that value stays negative and the 15 s timeout can no longer fire for that address.
     * Disconnects and timeouts remove the entry.
     */
    private HashMap<String, Long> connectTimeAndHasGetDataByAddress = new HashMap<String, Long>();
    private int speedLowTagCount = 0, cadenceLowTagCount = 0, powerLowTagCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bluetooth);
        // Created before any runnable below is posted, since they all post through it.
        mHandler = new Handler();
        map = new HashMap<>();
        // Address-to-advertised-name map; every parser, the timeout sweep and the disconnect
        // handler route on this name, and the receiver ignores addresses that are not in it.
        addressTypeHashMap = new HashMap<String, String>();
        File mVideoFile = getFileStreamPath(VIDEO_NAME);
        sharedPreferences = getSharedPreferences("oadversion", Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();
        mVideoView = (VideoView) findViewById(R.id.videoView);
        appName = (TextView) findViewById(R.id.app_Name);
        // The video is copied only on first run; copyVideoFile throws if the file still does not
        // exist afterwards.
        if (!mVideoFile.exists()) {
            mVideoFile = copyVideoFile();
        }
        playVideo(mVideoFile);
        playAnim();

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        backview = (ImageView) this.findViewById(R.id.ab_back);
        backview.setOnClickListener(new OnClickListener() {//左上箭头布局的监听器
            @Override
            public void onClick(View v) {
                // moveTaskToBack keeps the activity alive instead of finishing it, so the service
                // binding, the receiver and the loops keep running; onBackPressed does the same.
                moveTaskToBack(true);
            }
        });
        relative_qixingtai = (RelativeLayout) this.findViewById(R.id.ab_relativelayout_smarteven);//智能骑行台
        relative_speed = (RelativeLayout) this.findViewById(R.id.ab_relativelayout_speed);//速度传感器
        relative_power = (RelativeLayout) this.findViewById(R.id.ab_relativelayout_power);//功率表
        relative_heart = (RelativeLayout) this.findViewById(R.id.ab_relativelayout_heart);//心率
        relative_candence = (RelativeLayout) this.findViewById(R.id.ab_relativelayout_cadence);//踏频
        relative_other = (RelativeLayout) this.findViewById(R.id.ab_relativelayout_other);//其他
        // relativeClick also looks up the ab_text row labels that the timeout sweep and
        // textUpdateConnectionState use, so it must run before either can fire.
        relativeClick();//设置各设备的点击连接

        ab_textid1 = (TextView) this.findViewById(R.id.ab_textid1);
        ab_textid2 = (TextView) this.findViewById(R.id.ab_textid2);
        ab_textid3 = (TextView) this.findViewById(R.id.ab_textid3);
        ab_textid4 = (TextView) this.findViewById(R.id.ab_textid4);
        ab_textid5 = (TextView) this.findViewById(R.id.ab_textid5);
        ab_textid6 = (TextView) this.findViewById(R.id.ab_textid6);
        // Each call loads the font from assets again.
        changeTypeFace(ab_textid1);
        changeTypeFace(ab_textid2);
        changeTypeFace(ab_textid3);
        changeTypeFace(ab_textid4);
        changeTypeFace(ab_textid5);
        changeTypeFace(ab_textid6);
        Intent gattServiceIntent = new Intent(BlueToothActivity.this, BluetoothLeService.class);
        // Binding is asynchronous: mBluetoothLeService stays null until onServiceConnected runs,
        // and onActivityResult relies on it being set by the time a device is picked.
        bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);

        // Builds runnableX3Resistance without posting it; displayData posts it once the X3 ID has
        // been derived.
        managex3PowerRunnable();
        // Default OAD request: writes 0x00 and reposts itself after getOADVersionTime, which is 0
        // here. It is never posted directly; onActivityResult sets the field to null for every
        // device type from 1 to 6, and displayGattServices builds a fresh loop when it needs OAD
        // polling.
        runnableGetOADVersion = new Runnable() {
            @Override
            public void run() {
                System.out.println("写-获取固件信息:" + device_service);
                write(new byte[]{0x00});
                mHandler.postDelayed(runnableGetOADVersion, getOADVersionTime);
            }
        };
        // Timeout sweep, run every second on handleUpdateZQText. For each address still waiting
        // for data after more than 15000 ms it shows a toast, disconnects, removes the address
        // from both maps and resets that row. The name tests run in order: ZQ prefix, T prefix,
        // the two power meter names, the cadence names, the speed names, the heart prefixes, then
        // the spin bike name, and the first match decides which row is reset.
        runnableCheckTimeout = new Runnable() {
            @Override
            public void run() {
                if (!connectTimeAndHasGetDataByAddress.isEmpty()) {
                    // An explicit Iterator is used so entries can be dropped with iter.remove()
                    // inside the loop; removing through the map itself would make the next
                    // iter.next() throw ConcurrentModificationException.
                    Iterator iter = connectTimeAndHasGetDataByAddress.entrySet().iterator();
                    while (iter.hasNext()) {
                        Map.Entry entry = (Map.Entry) iter.next();
                        String address = (String) entry.getKey();
                        Log.d("MAC地址：", "address: " + address);
                        Long timeGet = (Long) entry.getValue();
                        Log.d("Time--->", "timeGet: " + timeGet);
                        Long timeSystem = System.currentTimeMillis();
                        Log.d("Time--->", "timeSystem: " + timeSystem);
                        // Example: connected at 1000 ms and checked at 16001 ms gives 15001 >
                        // 15000, so the device times out. After the first data packet the stored
                        // value is 9999999990000 and the difference is negative.
                        if (timeSystem - timeGet > 1000 * 15) {
                            String deviceName = addressTypeHashMap.get(address);
                            Log.d("设备类型地址deviceName--->", "deviceName: " + deviceName);
                            Utils.showToast(BlueToothActivity.this, "该设备" + deviceName + "连接超时，请重新点击进行连接");
                            //x3骑行台
                            if (deviceName.substring(0, 2).equals("ZQ")) {
                                // Trainer timeout clears ZQAddress, which also stops write() from
                                // sending, and clears qxType so runnableX3Resistance stops
                                // rescheduling.
                                mBluetoothLeService.disconnect(address);
                                addressTypeHashMap.remove(address);
                                iter.remove();
                                ZQAddress = null;
                                qxType = null;
                                AppContext.qxType = qxType;
                                textUpdateConnectionState(ab_textid1, R.string.click, "", R.mipmap.image_zhineng,
                                        relative_qixingtai, R.drawable.selector_bluetooth_imagebg, ab_textqixingtai);
                            }
                            //t3 or t7骑行台
                            else if (deviceName.substring(0, 1).equals("T")) {
                                // This test looks at the first character only, so any name
                                // starting with T that the ZQ test did not catch is reset as a
                                // trainer here.
                                mBluetoothLeService.disconnect(address);
                                addressTypeHashMap.remove(address);
                                iter.remove();
                                ZQAddress = null;
                                qxType = null;
                                AppContext.qxType = qxType;
                                textUpdateConnectionState(ab_textid1, R.string.click, "", R.mipmap.image_zhineng,
                                        relative_qixingtai, R.drawable.selector_bluetooth_imagebg, ab_textqixingtai);
                            }
                            //功率表
                            else if (deviceName != null && deviceName.length() == 4 && deviceName.substring(0, 4)
                                    .equals("PICA")) {
                                // Power meter timeouts clear powerAddress and both power flags;
                                // unlike the disconnect dialog, they leave qxType alone.
                                mBluetoothLeService.disconnect(address);
                                addressTypeHashMap.remove(address);
                                iter.remove();
                                powerAddress = null;
                                isConnectPower = false;
                                AppContext.isConnectPower = false;
                                textUpdateConnectionState(ab_textid2, R.string.click, "", R.mipmap.image_power,
                                        relative_power, R.drawable.selector_bluetooth_imagebg, ab_textpower);
                            } else if (deviceName != null && deviceName.length() == 13 && deviceName.contains
                                    ("THINK 0")) {
                                // Second power meter name, matched only at exactly 13 characters.
                                mBluetoothLeService.disconnect(address);
                                addressTypeHashMap.remove(address);
                                iter.remove();
                                powerAddress = null;
                                isConnectPower = false;
                                AppContext.isConnectPower = false;
                                textUpdateConnectionState(ab_textid2, R.string.click, "", R.mipmap.image_power,
                                        relative_power, R.drawable.selector_bluetooth_imagebg, ab_textpower);
                            }
                            //踏频
                            else if (deviceName.equals("MTT_C")) {
                                // Cadence rows: two names share the cadence row, and both clear
                                // tapinAddress and isConnectMC.
                                mBluetoothLeService.disconnect(address);
                                addressTypeHashMap.remove(address);
                                iter.remove();
                                tapinAddress = null;
                                isConnectMC = false;
                                AppContext.isConnectMC = false;
                                textUpdateConnectionState(ab_textid3, R.string.click, "", R.mipmap.image_tapin,
                                        relative_candence, R.drawable.selector_bluetooth_imagebg, ab_texttapin);
                            } else if (deviceName.contains("Cycplus C3")) {
                                mBluetoothLeService.disconnect(address);
                                addressTypeHashMap.remove(address);
                                iter.remove();
                                tapinAddress = null;
                                isConnectMC = false;
                                AppContext.isConnectMC = false;
                                textUpdateConnectionState(ab_textid3, R.string.click, "", R.mipmap.image_tapin,
                                        relative_candence, R.drawable.selector_bluetooth_imagebg, ab_texttapin);
                            }
                            //速度传感器
                            else if (deviceName.equals("MTT_S")) {
                                // Speed rows: three names share the speed row, and all clear
                                // suduAddress and isConnectMS.
                                mBluetoothLeService.disconnect(address);
                                addressTypeHashMap.remove(address);
                                iter.remove();
                                suduAddress = null;
                                isConnectMS = false;
                                AppContext.isConnectMS = false;
                                textUpdateConnectionState(ab_textid4, R.string.click, "", R.mipmap.image_qixingtai,
                                        relative_speed, R.drawable.selector_bluetooth_imagebg, ab_textspeed);
                            } else if (deviceName.contains("Cycplus S3")) {
                                mBluetoothLeService.disconnect(address);
                                addressTypeHashMap.remove(address);
                                iter.remove();
                                suduAddress = null;
                                isConnectMS = false;
                                AppContext.isConnectMS = false;
                                textUpdateConnectionState(ab_textid4, R.string.click, "", R.mipmap.image_qixingtai,
                                        relative_speed, R.drawable.selector_bluetooth_imagebg, ab_textspeed);
                            } else if (deviceName.contains("BK6 S-")) {
                                mBluetoothLeService.disconnect(address);
                                addressTypeHashMap.remove(address);
                                iter.remove();
                                suduAddress = null;
                                isConnectMS = false;
                                AppContext.isConnectMS = false;
                                textUpdateConnectionState(ab_textid4, R.string.click, "", R.mipmap.image_qixingtai,
                                        relative_speed, R.drawable.selector_bluetooth_imagebg, ab_textspeed);
                            }
                            //心率
                            else if (deviceName.substring(0, 3).equals("HRM")) {
                                // The heart rate prefixes HRM and HW both reset row 5.
                                mBluetoothLeService.disconnect(address);
                                addressTypeHashMap.remove(address);
                                iter.remove();
                                xinLvAddress = null;
                                isConnectHeart = false;
                                AppContext.isConnectHeart = false;
                                textUpdateConnectionState(ab_textid5, R.string.click, "", R.mipmap.image_heart,
                                        relative_heart, R.drawable.selector_bluetooth_imagebg, ab_textxinlv);
                            } else if (deviceName.substring(0, 2).equals("HW")) {
                                mBluetoothLeService.disconnect(address);
                                addressTypeHashMap.remove(address);
                                iter.remove();
                                xinLvAddress = null;
                                isConnectHeart = false;
                                AppContext.isConnectHeart = false;
                                textUpdateConnectionState(ab_textid5, R.string.click, "", R.mipmap.image_heart,
                                        relative_heart, R.drawable.selector_bluetooth_imagebg, ab_textxinlv);
                            }
                            //动感自行车
                            else if (deviceName.equals("动感单车")) {
                                // Spin bike row, matched by its exact name.
                                mBluetoothLeService.disconnect(address);
                                addressTypeHashMap.remove(address);
                                iter.remove();
                                dongganAddress = null;
                                isConnectDonggan = false;
                                AppContext.isConnectDonggan = false;
                                textUpdateConnectionState(ab_textid6, R.string.click, "", R.mipmap.image_others,
                                        relative_other, R.drawable.selector_bluetooth_imagebg, ab_textdonggan);
                            }
                        }

                    }
                } else {
                    Log.i(TAG, "connectTimeAndHasGetDataByAddress(为空): " + connectTimeAndHasGetDataByAddress);
                }
                // Reschedules itself whether or not the map was empty; onDestroy removes it.
                handleUpdateZQText.postDelayed(runnableCheckTimeout, 1000);
            }
        };
        handleUpdateZQText.post(runnableCheckTimeout);
        // Registered once here and unregistered in onDestroy, so data keeps being handled while
        // the activity is in the background.
        registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
    }

    private Runnable runnableCheckTimeout;
    /**
     * 处理展示界面
     */
    @SuppressLint("HandlerLeak")
    Handler handleUpdateZQText = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // handleUpdateZQText is created with the activity on the main thread, so it runs on
            // the main looper. It carries the timeout sweep, and message 1 resets the trainer row
            // to its clickable state.
            switch (msg.what) {
                case 1:
                    textUpdateConnectionState(ab_textid1, R.string.click, "", R.mipmap.image_zhineng, relative_qixingtai, R.drawable.selector_bluetooth_imagebg, ab_textqixingtai);
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Receives the local binder. If initialize() fails the activity finishes. A service disconnect
     * clears the reference, so the null checks in the read polls and in updateConnectionState stop
     * further use.
     */
    public final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName,
                                       IBinder service) {
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) service)
                    .getService();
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

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Unregistering the receiver and stopping the video share one try, so a failure there is
        // logged and the rest of the teardown still runs. The service reference is cleared, the
        // trainer write loops and the timeout sweep are removed, and the global device flag is
        // reset before unbinding.
        super.onDestroy();
        try {
            unregisterReceiver(mGattUpdateReceiver);
            mVideoView.stopPlayback();
        } catch (Exception e) {
            e.printStackTrace();
            System.out.println("销毁时的异常" + e);
        }

        mBluetoothLeService = null;
        mHandler.removeCallbacks(runnablewrite);
        mHandler.removeCallbacks(runnableX3Resistance);
        handleUpdateZQText.removeCallbacks(runnableCheckTimeout);
        AppContext.isConnectBlueDevice = false;
        unbindService(mServiceConnection);
    }

    @Override
    public void onBackPressed() {
        // Same as the back arrow: the task moves to the background, so onDestroy is not reached
        // and devices stay connected.
        moveTaskToBack(true);
    }

    /**
     * x3阻力表
     */
    private void managex3PowerRunnable() {
        // runnableX3Resistance reposts itself every 2 seconds only while qxType is non-null, so it
        // stops on its own once qxType is cleared. Only type 01 computes and sends anything; other
        // types just keep the loop alive.
        runnableX3Resistance = new Runnable() {
            @Override
            public void run() {
                // Reset on every tick, so types other than 01 leave it at 0.
                sendOBS = 0;
                if (qxType != null) {
                    if (qxType.equals("00")) {

                    } else if (qxType.equals("02")) {

                    } else if (qxType.equals("01")) {// X3骑行台阻力控制
                        // The workbook is read from assets again on every 2 s tick; map.put
                        // overwrites existing keys, so the table is refreshed rather than grown.
                        readExcel("x3powerrecode.xls", "01");
                        // Both branches apply the same formula; the PC or 3D branch only adds a
                        // log line.
                        if (AppContext.isConnectPC || AppContext.isConnectLine) {// 是否由pc或者3D连接控制阻力
                            // Quadratic in speed plus twice the slope, clamped to 0..36 and
                            // rounded. Example: speed 20, slope 3 gives 8 - 4 + 6 = 10; speed 50,
                            // slope 5 gives 50 - 10 + 10 = 50, clamped to 36; speed 5, slope 0
                            // gives 0.5 - 1 = -0.5, clamped to 0.
                            double rawOBS = Math.pow(AppContext.speed, 2) * 0.02 - AppContext.speed * 0.2 + AppContext.slope * 2;
                            if (rawOBS > 36) {
                                rawOBS = 36;
                            } else if (rawOBS < 0) {
                                rawOBS = 0;
                            }
                            sendOBS = (float) Math.round(rawOBS);// 坡度力矩转换
                            System.out.println("由pc或者3D线路控制阻力" + sendOBS);

                        } else {
                            double rawOBS = Math.pow(AppContext.speed, 2) * 0.02 - AppContext.speed * 0.2 + AppContext.slope * 2;
                            if (rawOBS > 36) {
                                rawOBS = 36;
                            } else if (rawOBS < 0) {
                                rawOBS = 0;
                            }
                            sendOBS = (float) Math.round(rawOBS);
                        }

                        // Power is estimated from the table only while no power meter is
                        // connected; a meter's own readings are left alone.
                        if (!isConnectPower) {
                            if (sendOBS == 0 && AppContext.speed == 0) {
                                AppContext.power = 0;
                            } else {
                                System.out.println("sendOBS：" + sendOBS);
                                try {
                                    if (map.size() != 0) {
                                        // Key is speed,level. For table type 01 readExcel builds
                                        // keys as column-1,row-1, so speed picks the column and
                                        // level the row: speed 20 and level 10 read the cell at
                                        // column 21, row 11. A missing key makes map.get return
                                        // null and Double.parseDouble(null) throw
                                        // NullPointerException, which is caught, so
                                        // AppContext.power stays unchanged.
                                        double zhili = Double.parseDouble(map.get(AppContext.speed + "," + (int) sendOBS));// 阻力对应的功率   Speed:阻力
                                        // Table value times speed over 3.6: a value of 18 at speed
                                        // 20 gives 18 * 20 / 3.6 = 100.
                                        AppContext.power = zhili * AppContext.speed / 3.6;// 功率
                                    }
                                } catch (NullPointerException e) {

                                    e.printStackTrace();
                                }
                            }
                        }
                        // The level, at most 36, fits in one byte.
                        byteArrx3[2] = (byte) (sendOBS);
                        // write needs ZQAddress set and target_chara_write assigned by
                        // displayGattServices.
                        write(byteArrx3);// 发送阻力大小
                    }
                    mHandler.postDelayed(runnableX3Resistance, 2000);// 真实阻力发送间隔
                }

            }
        };
    }

    /**
     * Wires the six rows. A free row starts DeviceListActivity with a type code (1 speed, 2
     * cadence, 3 trainer, 4 heart, 5 power, 6 spin bike), oad 0 and request code 0;
     * onActivityResult switches on the type that comes back in the result. An occupied row asks
     * for confirmation, then disconnects and clears that row's state.
     */
    private void relativeClick() {
        ab_textspeed = (TextView) this.findViewById(R.id.ab_textspeed);//速度传感器
        relative_speed.setOnClickListener(new OnClickListener() {


            @Override
            public void onClick(View arg0) {
                if (suduAddress == null) {//如果速度地址为空

                    Intent serverIntent = new Intent(BlueToothActivity.this, DeviceListActivity.class);
                    serverIntent.putExtra("type", 1);
                    serverIntent.putExtra("oad", 0);

                    startActivityForResult(serverIntent, 0);//启动活动

                } else {
                    dialogBuilder = new AlertDialog.Builder(BlueToothActivity.this);//一个警告对话框
                    dialogBuilder.setMessage(getString(R.string.Disconnect));//对话框信息为判断断开
                    dialogBuilder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Removing the address from addressTypeHashMap makes the receiver
                            // ignore later broadcasts for it, stops the read polls from
                            // rescheduling, and keeps updateConnectionState from reconnecting when
                            // the disconnect broadcast arrives. Removing it from
                            // connectTimeAndHasGetDataByAddress takes it out of the timeout sweep.
                            mBluetoothLeService.disconnect(suduAddress);//断开连接
                            addressTypeHashMap.remove(suduAddress);//移除地址
                            connectTimeAndHasGetDataByAddress.remove(suduAddress);
                            suduAddress = null;
                            isConnectMS = false;
                            AppContext.isConnectMS = false;
                            textUpdateConnectionState(ab_textid4, R.string.click, "", R.mipmap.image_qixingtai, relative_speed, R.drawable.selector_bluetooth_imagebg, ab_textspeed);//更新界面
                        }
                    });
                    dialogBuilder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    dialogBuilder.show();

                }
            }
        });
        ab_texttapin = (TextView) this.findViewById(R.id.ab_texttapin);
        relative_candence.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Cadence row, type code 2; onActivityResult may still route a speed sensor's name
                // to the speed row.
                if (tapinAddress == null) {
                    Intent serverIntent = new Intent(BlueToothActivity.this,
                            DeviceListActivity.class);
                    serverIntent.putExtra("type", 2);
                    serverIntent.putExtra("oad", 0);
                    startActivityForResult(serverIntent, 0);

                } else {
                    dialogBuilder = new AlertDialog.Builder(
                            BlueToothActivity.this);
                    dialogBuilder.setMessage(getString(R.string.Disconnect));
                    dialogBuilder.setPositiveButton(getString(R.string.yes),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    mBluetoothLeService.disconnect(tapinAddress);
                                    addressTypeHashMap.remove(tapinAddress);
                                    connectTimeAndHasGetDataByAddress.remove(tapinAddress);
                                    tapinAddress = null;
                                    isConnectMC = false;
                                    AppContext.isConnectMC = false;
                                    textUpdateConnectionState(ab_textid3,
                                            R.string.click, "", R.mipmap.image_tapin, relative_candence,
                                            R.drawable.selector_bluetooth_imagebg, ab_texttapin);
                                }
                            });
                    dialogBuilder.setNegativeButton(
                            getString(R.string.cancel),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    dialog.dismiss();
                                }
                            });
                    dialogBuilder.show();

                }
            }
        });
        ab_textqixingtai = (TextView) this.findViewById(R.id.ab_textqixingtai);
        relative_qixingtai.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Trainer row, type code 3.
                if (ZQAddress == null) {
                    Intent serverIntent = new Intent(BlueToothActivity.this,
                            DeviceListActivity.class);
                    serverIntent.putExtra("type", 3);
                    serverIntent.putExtra("oad", 0);
                    startActivityForResult(serverIntent, 0);

                } else {
                    dialogBuilder = new AlertDialog.Builder(
                            BlueToothActivity.this);
                    dialogBuilder.setMessage(getString(R.string.Disconnect));
                    dialogBuilder.setPositiveButton(getString(R.string.yes),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    // Same removals as the speed row; a trainer also needs its
                                    // loops stopped and its frame and type state reset, below.
                                    mBluetoothLeService.disconnect(ZQAddress);
                                    addressTypeHashMap.remove(ZQAddress);
                                    connectTimeAndHasGetDataByAddress.remove(ZQAddress);
                                    ZQAddress = null;
                                    // Stops the trainer loops. lastSlope = -1 makes the next
                                    // connection resend the slope unless it is exactly -1, and a
                                    // fresh byteArrx3 makes the next BD frame derive the ID again.
                                    mHandler.removeCallbacks(runnablerestart);
                                    mHandler.removeCallbacks(runnableX3Resistance);
                                    lastSlope = -1;
                                    mHandler.removeCallbacks(runnableGetOADVersion);
                                    byteArrx3 = new byte[]{0x05, (byte) 0xF0,
                                            0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
                                            0x00, 0x00, 0x31};
                                    qxType = null;
                                    AppContext.qxType = qxType;
                                    textUpdateConnectionState(ab_textid1,
                                            R.string.click, "", R.mipmap.image_zhineng, relative_qixingtai,
                                            R.drawable.selector_bluetooth_imagebg, ab_textqixingtai);
                                }
                            });
                    dialogBuilder.setNegativeButton(
                            getString(R.string.cancel),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    dialog.dismiss();
                                }
                            });
                    dialogBuilder.show();

                }
            }
        });
        ab_textxinlv = (TextView) this.findViewById(R.id.ab_textxinlv);
        relative_heart.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Heart row, type code 4.
                if (xinLvAddress == null) {
                    Intent serverIntent = new Intent(BlueToothActivity.this,
                            DeviceListActivity.class);
                    serverIntent.putExtra("type", 4);
                    serverIntent.putExtra("oad", 0);
                    startActivityForResult(serverIntent, 0);

                } else {
                    dialogBuilder = new AlertDialog.Builder(
                            BlueToothActivity.this);
                    dialogBuilder.setMessage(getString(R.string.Disconnect));
                    dialogBuilder.setPositiveButton(getString(R.string.yes),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    mBluetoothLeService
                                            .disconnect(xinLvAddress);
                                    addressTypeHashMap.remove(xinLvAddress);
                                    connectTimeAndHasGetDataByAddress.remove(xinLvAddress);
                                    xinLvAddress = null;
                                    isConnectHeart = false;
                                    AppContext.isConnectHeart = false;
                                    textUpdateConnectionState(ab_textid5,
                                            R.string.click, "", R.mipmap.image_heart, relative_heart,
                                            R.drawable.selector_bluetooth_imagebg, ab_textxinlv);
                                }
                            });
                    dialogBuilder.setNegativeButton(
                            getString(R.string.cancel),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    dialog.dismiss();
                                }
                            });
                    dialogBuilder.show();

                }
            }
        });
        ab_textpower = (TextView) this.findViewById(R.id.ab_textgonglv);
        relative_power.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Power row, type code 5.
                if (powerAddress == null) {
                    Intent serverIntent = new Intent(BlueToothActivity.this,
                            DeviceListActivity.class);
                    serverIntent.putExtra("type", 5);
                    serverIntent.putExtra("oad", 0);
                    startActivityForResult(serverIntent, 0);

                } else {
                    dialogBuilder = new AlertDialog.Builder(
                            BlueToothActivity.this);
                    dialogBuilder.setMessage(getString(R.string.Disconnect));
                    dialogBuilder.setPositiveButton(getString(R.string.yes),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    mBluetoothLeService
                                            .disconnect(powerAddress);
                                    addressTypeHashMap.remove(powerAddress);
                                    connectTimeAndHasGetDataByAddress.remove(powerAddress);
                                    powerAddress = null;
                                    isConnectPower = false;
                                    AppContext.isConnectPower = false;
                                    // Disconnecting the power meter also clears qxType, which
                                    // stops runnableX3Resistance and lets
                                    // setmBluetoothDeviceStatus zero speed and power when no speed
                                    // sensor is connected.
                                    qxType = null;
                                    AppContext.qxType = qxType;
                                    textUpdateConnectionState(ab_textid2,
                                            R.string.click, "", R.mipmap.image_power, relative_power,
                                            R.drawable.selector_bluetooth_imagebg, ab_textpower);
                                }
                            });
                    dialogBuilder.setNegativeButton(
                            getString(R.string.cancel),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    dialog.dismiss();
                                }
                            });
                    dialogBuilder.show();

                }
            }
        });
        ab_textdonggan = (TextView) this.findViewById(R.id.ab_textothers);
        relative_other.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Spin bike row, type code 6.
                if (dongganAddress == null) {
                    Intent serverIntent = new Intent(BlueToothActivity.this,
                            DeviceListActivity.class);
                    serverIntent.putExtra("type", 6);
                    serverIntent.putExtra("oad", 0);
                    startActivityForResult(serverIntent, 0);

                } else {
                    dialogBuilder = new AlertDialog.Builder(
                            BlueToothActivity.this);
                    dialogBuilder.setMessage(getString(R.string.Disconnect));
                    dialogBuilder.setPositiveButton(getString(R.string.yes),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    mBluetoothLeService
                                            .disconnect(dongganAddress);
                                    addressTypeHashMap
                                            .remove(dongganAddress);
                                    connectTimeAndHasGetDataByAddress.remove(dongganAddress);
                                    dongganAddress = null;
                                    isConnectDonggan = false;
                                    AppContext.isConnectDonggan = false;
                                    textUpdateConnectionState(ab_textid6,
                                            R.string.click, "", R.mipmap.image_others,
                                            relative_other, R.drawable.selector_bluetooth_imagebg, ab_textdonggan);
                                }
                            });
                    dialogBuilder.setNegativeButton(
                            getString(R.string.cancel),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    dialog.dismiss();
                                }
                            });
                    dialogBuilder.show();

                }
            }
        });

    }

    private void changeTypeFace(TextView text) {
        // A new Typeface is created from the asset on every call.
        Typeface mtypeface = Typeface.createFromAsset(getAssets(), "OCRAStd.otf");
        text.setTypeface(mtypeface);
    }

    /**
     * Copies R.raw.login_video into private storage in 1 KB chunks. Open and read failures are
     * only logged; the existence check afterwards turns a missing file into a RuntimeException, so
     * onCreate does not go on without the file.
     */
    @NonNull
    private File copyVideoFile() {
        FileOutputStream fos = null;
        try {
            fos = openFileOutput(VIDEO_NAME, Context.MODE_PRIVATE);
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
            System.out.println("首页时可能的异常1" + e);
        } catch (IOException e) {
            e.printStackTrace();
            System.out.println("可能的异常2" + e);
        }
        File mVideoFile = getFileStreamPath(VIDEO_NAME);
        if (!mVideoFile.exists()) {
            throw new RuntimeException("video file has problem, are you sure you have welcome_video.mp4 in res/raw folder?");
        }
        return mVideoFile;
    }

    private void playVideo(File mVideoFile) {
        mVideoView.setVideoPath(mVideoFile.getPath());
        // These layout params assume the VideoView sits in a RelativeLayout and make the video
        // fill it.
        mVideoView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                // Looping is set once the player is prepared, so the video restarts until
                // onDestroy stops playback.
                mediaPlayer.setLooping(true);
                mediaPlayer.start();
            }
        });
    }

    private void playAnim() {
        // Fades the title from transparent to opaque over 4 s, then one reversed repeat fades it
        // out over another 4 s; when the 8 s run ends, the title is hidden.
        ObjectAnimator mAnim = ObjectAnimator.ofFloat(appName, "alpha", 0.0f, 1.0f);
        mAnim.setDuration(4000);
        mAnim.setRepeatCount(1);
        mAnim.setRepeatMode(ObjectAnimator.REVERSE);
        mAnim.start();

        // The listener is added right after start, and the animation ends seconds later, so
        // onAnimationEnd still fires.
        mAnim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                appName.setVisibility(View.INVISIBLE);
            }
        });
    }

    /**
     * Created in onCreate; keyed by device address, with the advertised name as the value.
     */
    HashMap<String, String> addressTypeHashMap;

    /**
     * 读取某个Excel的某页的数据
     */
    public void readExcel(String path, String qytype) {
        // Reads the first sheet of an asset workbook into map. For type 01 the keys come from
        // indices, column-1,row-1, so the cell at column 3, row 5 gets key 2,4. Other types use
        // the header texts, row header first: a cell under column header 10 in the row headed 20
        // gets key 20,10. Any exception is logged, and map keeps whatever was already loaded.
        try {
            // 创建输入流
            InputStream is = getAssets().open(path);
            // 获取Excel文件对象
            Workbook rwb = Workbook.getWorkbook(is);
            rwb.getNumberOfSheets();
            // 获取第一个表单对象
            Sheet rs = rwb.getSheet(0);

            // 获取有效的行数，包括标题
            int rows = rs.getRows();

            // 获取列数
            int cols = rs.getColumns();
            // Both loops start at 1, so the header row and the header column are never stored as
            // data.
            for (int i = 1; i < cols; i++) {
                for (int j = 1; j < rows; j++) {
                    if (qytype.toString().equals("01")) {
                        map.put((i - 1) + "," + (j - 1), "" + rs.getCell(i, j).getContents());
                    } else {
                        map.put(rs.getCell(0, j).getContents() + "," + rs.getCell(i, 0).getContents(),
                                "" + rs.getCell(i, j).getContents());
                    }
                }
            }
            rwb.close();
            is.close();

        } catch (Exception e) {

            e.printStackTrace();
            System.out.println(e);
            System.out.println("可能的异常3" + e);
        }

    }


    // 连接返回
    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                 Intent mintent) {
        // Only RESULT_OK results are handled, whatever the request code. The name is stored before
        // the type switch so that the receiver and the parsers can route this address as soon as
        // broadcasts arrive.
        switch (resultCode) {
            case Activity.RESULT_OK:
                Bundle b = mintent.getExtras();
                mDeviceAddress = b.getString(EXTRAS_DEVICE_ADDRESS);
                Log.i(TAG, "mDeviceAddress: " + mDeviceAddress);
                String mDeviceName = b.getString(EXTRAS_DEVICE_NAME);
                Log.d(TAG, "mDeviceName--->" + mDeviceName);
                int device_type = b.getInt(EXTRAS_DEVICE_TYPE);
                Log.i(TAG, "device_type2: " + device_type);
                addressTypeHashMap.put(mDeviceAddress, mDeviceName);
                switch (device_type) {
                    case 0:
                        break;
                    // Speed row picked: a name that matches the cadence marker is moved to the
                    // cadence row instead, so the row follows the name, not the row that was
                    // clicked. Case 2 does the matching check for speed names.
                    case 1:
                        if (mDeviceName.contains("Cycplus C")) {
                            ab_textid3.setText(mBluetoothLeService.getString(R.string.isconnect) + mDeviceAddress);
                            runnableGetOADVersion = null;
                            tapinAddress = mDeviceAddress;
                            if (mDeviceName.equals("MTT_C")) {
                                // The fff0/fff1 pair is used for the exact fixed name; other names
                                // get 0x1816 and 0x2A5B, the standard Bluetooth Cycling Speed and
                                // Cadence service and its measurement characteristic, whose frames
                                // the CSC parsers in displayData read.
                                device_service = "0000fff0-0000-1000-8000-00805f9b34fb";
                                device_characteristic = "0000fff1-0000-1000-8000-00805f9b34fb";
                            } else {
                                device_service = "00001816-0000-1000-8000-00805f9b34fb";
                                device_characteristic = "00002a5b-0000-1000-8000-00805f9b34fb";
                            }

                        } else {
                            ab_textid4.setText(mBluetoothLeService.getString(R.string.isconnect) + mDeviceAddress);
                            runnableGetOADVersion = null;// 无需判断固件
                            suduAddress = mDeviceAddress;
                            if (mDeviceName.equals("MTT_S")) {
                                device_service = "0000fff0-0000-1000-8000-00805f9b34fb";
                                device_characteristic = "0000fff1-0000-1000-8000-00805f9b34fb";
                            } else {
                                device_service = "00001816-0000-1000-8000-00805f9b34fb";
                                device_characteristic = "00002a5b-0000-1000-8000-00805f9b34fb";
                            }
                        }

                        break;
                    case 2:
                        if (!mDeviceName.contains("Cycplus S")) {
                            ab_textid3.setText(mBluetoothLeService.getString(R.string.isconnect) + mDeviceAddress);
                            runnableGetOADVersion = null;// 无需判断固件
                            tapinAddress = mDeviceAddress;
                            if (mDeviceName.equals("MTT_C")) {
                                device_service = "0000fff0-0000-1000-8000-00805f9b34fb";
                                device_characteristic = "0000fff1-0000-1000-8000-00805f9b34fb";
                            } else {
                                device_service = "00001816-0000-1000-8000-00805f9b34fb";
                                device_characteristic = "00002a5b-0000-1000-8000-00805f9b34fb";
                            }

                        } else {
                            ab_textid4.setText(mBluetoothLeService.getString(R.string.isconnect) + mDeviceAddress);
                            runnableGetOADVersion = null;// 无需判断固件
                            suduAddress = mDeviceAddress;
                            if (mDeviceName.equals("MTT_S")) {
                                device_service = "0000fff0-0000-1000-8000-00805f9b34fb";
                                device_characteristic = "0000fff1-0000-1000-8000-00805f9b34fb";
                            } else {
                                device_service = "00001816-0000-1000-8000-00805f9b34fb";
                                device_characteristic = "00002a5b-0000-1000-8000-00805f9b34fb";
                            }
                        }
                        break;
                    case 3:
                        // Any trainer picked here sets ZQAddress, so write() uses this address for
                        // every trainer type; this label shows the name instead of the address.
                        Reconnectname = mDeviceName;
                        runnableGetOADVersion = null;// 无需判断固件
                        ZQAddress = mDeviceAddress;
                        Log.d("mDeviceAddress地址：", mDeviceAddress);
                        ab_textid1.setText(mBluetoothLeService.getString(R.string.isconnect) + mDeviceName);
                        // Both branches pick fff0/fff4, so every trainer starts with that pair,
                        // and the OAD branch of displayData returns to it once the version has
                        // been read.
                        if (mDeviceName != null && mDeviceName.length() > 2 && mDeviceName.substring(0, 1).equals("T") && !mDeviceName.contains("Think_")) {
                            device_service = "0000fff0-0000-1000-8000-00805f9b34fb";
                            device_characteristic = "0000fff4-0000-1000-8000-00805f9b34fb";
                        } else {
                            device_service = "0000fff0-0000-1000-8000-00805f9b34fb";
                            device_characteristic = "0000fff4-0000-1000-8000-00805f9b34fb";
                        }
                        break;
                    case 4:
                        ab_textid5.setText(mBluetoothLeService.getString(R.string.isconnect) + mDeviceName);
                        runnableGetOADVersion = null;// 无需判断固件
                        // Standard Heart Rate service 0x180D and Heart Rate Measurement
                        // characteristic 0x2A37.
                        device_service = "0000180d-0000-1000-8000-00805f9b34fb";
                        device_characteristic = "00002a37-0000-1000-8000-00805f9b34fb";
                        xinLvAddress = mDeviceAddress;
                        break;
                    case 5:
                        ab_textid2.setText(mBluetoothLeService.getString(R.string.isconnect) + mDeviceName);
                        runnableGetOADVersion = null;// 无需判断固件
                        // Standard Cycling Power service 0x1818 and Cycling Power Measurement
                        // characteristic 0x2A63.
                        device_service = "00001818-0000-1000-8000-00805f9b34fb";
                        device_characteristic = "00002a63-0000-1000-8000-00805f9b34fb";
                        powerAddress = mDeviceAddress;
                        break;
                    case 6:
                        ab_textid6.setText(mBluetoothLeService.getString(R.string.isconnect) + mDeviceAddress);
                        runnableGetOADVersion = null;// 无需判断固件
                        dongganAddress = mDeviceAddress;
                        device_service = "0000fff0-0000-1000-8000-00805f9b34fb";//动感单车服务
                        device_characteristic = "0000fff1-0000-1000-8000-00805f9b34fb";//动感单车服务特征
                        break;

                    default:
                        break;

                }
                // The connection completes asynchronously; the UUIDs set above are what
                // displayGattServices compares against when the discovery broadcast for this
                // address arrives.
                mBluetoothLeService.connect(mDeviceAddress);
                Log.i(TAG, "device_service: " + device_service + ",device_characteristic:" + device_characteristic);
                // Starts the 15 s timeout window for this address.
                connectTimeAndHasGetDataByAddress.put(mDeviceAddress, System.currentTimeMillis());
                break;
            default:
                break;
        }
    }

    /**
     * Crank state for the CSC cadence parser: crankRotations is the current count, circle and
     * circleTime the previous count and event time, endTime the moment of the last computed
     * cadence.
     */
    int crankRotations, nowCrankRotations;
    private int circle;
    /**
     * Wheel state for the CSC speed parser, paired the same way: previous count, previous event
     * time, and the time of the last computed speed.
     */
    private int wheelCircle;
    private double circleTime, wheelCircleTime;
    private long endTime, endSpeedTime;
    boolean hasPower, hasWheel, hasCrank;
    long wheelRotations, wheelRotationsPower;

    // 显示服务特征
    private void displayGattServices(
            List<BluetoothGattService> gattServices, final String address) {
        // Walks only the service whose UUID equals device_service. Each characteristic first gets
        // trainer-specific setup chosen by device name; then, if it equals device_characteristic,
        // it gets notifications and a 1 s read poll. A null list returns at once.
        if (gattServices == null)
            return;
        String uuid = null;
        for (final BluetoothGattService gattService : gattServices) {

            uuid = gattService.getUuid().toString();
            System.out.println("uuid:" + uuid + ",device_service=" + device_service);
            // UUID.toString() yields lowercase hex, matching the lowercase constants it is
            // compared with.
            if (uuid.equals(device_service)) {
                List<BluetoothGattCharacteristic> gattCharacteristics =
                        gattService.getCharacteristics();

                for (final BluetoothGattCharacteristic gattCharacteristic :
                        gattCharacteristics) {
                    uuid = gattCharacteristic.getUuid().toString();
                    Log.d(TAG, "displayGattServices:+uuid " + uuid + " address " + addressTypeHashMap.get(address) + "p:" + gattCharacteristic.getProperties());

                    Log.i(TAG, "address: " + addressTypeHashMap.get(address));
                    // getProperties() is compared for equality, so a characteristic with any
                    // other bit set, such as notify, does not match.
                    if (gattCharacteristic.getUuid().toString().equals("0000fff1-0000-1000-8000-00805f9b34fb") && gattCharacteristic.getProperties() == (BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE) && addressTypeHashMap.get(address).substring(0, 2).equals("ZQ")) {
                        System.out.println("displayGattServices---x3骑行台写数据");
                        // Only for ZQ names is the UUID and property test combined with the name
                        // check; the matching characteristic becomes the write target.
                        target_chara_write = gattCharacteristic;
                        // ZQ trainers get a single F1 frame one second after discovery. It differs
                        // from the initial byteArrx3 only in byte 1.
                        runnablewrite = new Runnable() {
                            @Override
                            public void run() {
                                write(new byte[]{0x05, (byte) 0xF1, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x31});
                            }
                        };
                        mHandler.postDelayed(runnablewrite, 1000);//X3数据传输
                    } else if (addressTypeHashMap.get(address).endsWith("3") && addressTypeHashMap.get(address).substring(0, 1).equals("T") && !addressTypeHashMap.get(address).contains("_")) {
                        System.out.println("displayGattServices---T3骑行台写数据");
                        if (gattCharacteristic.getUuid().toString().equals("0000fff1-0000-1000-8000-00805f9b34fb") && gattCharacteristic.getProperties() == (BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE)) {
                            // Only the local qxType is set here; AppContext.qxType follows when
                            // displayData parses the first data frame.
                            qxType = "01";
                            target_chara_write = gattCharacteristic;
                            Log.i(TAG, "target_chara_write: " + target_chara_write);
                            // Slope loop, every second: when AppContext.slope differs from
                            // lastSlope it builds an 8-byte frame with the encoded slope at bytes
                            // 5 (low) and 6 (high), writes it, records lastSlope and starts a
                            // thread that writes the same frame five more times, one second apart.
                            runnablewrite = new Runnable() {
                                @Override
                                public void run() {

                                    if (lastSlope != AppContext.slope) {
                                        byte[] slopedata = new byte[]{0x33, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, 0x00, 0x00, (byte) 0xFF};
                                        // The slope is capped at 100 in AppContext itself; there
                                        // is no lower limit.
                                        if (AppContext.slope > 100) {
                                            AppContext.slope = 100;
                                        }
                                        // Encoded as (200 + 0.7 * slope) / 0.01, truncated: slope
                                        // 0 gives 20000, slope -100 gives 13000.
                                        int slope = (int) (((200 + 0.7 * AppContext.slope) / 0.01));
                                        // Integer.toHexString(20000) is 4e20, which becomes bytes
                                        // 0x4E and 0x20; data[1] goes to byte 5 and data[0] to
                                        // byte 6, so the frame carries the value low byte first.
                                        // Values from 0x1000 to 0xFFFF give the four hex digits
                                        // this indexing needs.
                                        byte data[] = hexStringToByteArray(Integer.toHexString(slope));
                                        slopedata[5] = data[1];
                                        slopedata[6] = data[0];
                                        Log.d(TAG, "run: T3,slope:" + slope + ",T3:byteArr:" + byte2HexStr(data));
                                        write(slopedata);
                                        lastSlope = AppContext.slope;

                                        // 坡度变化后再重复发送几次
                                        new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                // The loop runs for i = 4, 3, 2, 1, 0, which makes
                                                // five writes, each after a one-second sleep.
                                                int i = 4;
                                                while (i > -1) {
                                                    try {
                                                        Thread.sleep(1000);
                                                        write(slopedata);
                                                        i--;
                                                        Log.d(TAG, "run: T3,slope:" + slope + ",T3:byteArr:" + byte2HexStr(data) + ",i" + i);
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            }
                                        }).start();
                                    }
                                    mHandler.postDelayed(runnablewrite, 1000);//T3坡度发送写数据
                                }
                            };
                            mHandler.postDelayed(runnablewrite, 1000);
                        } else if (gattCharacteristic.getUuid().toString().equals("f000ffc1-0451-4000-b000-000000000000")) {
                            target_chara_write = gattCharacteristic;
                            Log.i(TAG, "target_chara_write: " + target_chara_write);
                            getOADVersionTime = 1000;
                            // A loop left from an earlier discovery is reused rather than
                            // replaced.
                            if (runnableGetOADVersion == null) {
                                runnableGetOADVersion = new Runnable() {
                                    @Override
                                    public void run() {
                                        System.out.println("写-获取固件信息T3:" + device_service);
                                        write(new byte[]{0x00, 0x01});
                                        mHandler.postDelayed(runnableGetOADVersion, getOADVersionTime);//获取OAD版本信息//T3
                                    }
                                };
                            }
                            mHandler.postDelayed(runnableGetOADVersion, 0);//获取OAD版本信息
                        }
                        // Notifications are enabled on each characteristic reaching this point
                        // that has the notify property.
                        display(gattCharacteristic);
                        // Read poll every 2 s that goes on only while an OAD loop exists and the
                        // address is still known; once displayData sets runnableGetOADVersion to
                        // null after reading the version, the poll stops on its next run.
                        mHandler.postDelayed(new Runnable() {


                            @Override
                            public void run() {


                                if (mBluetoothLeService != null && addressTypeHashMap.containsKey(address)) {
                                    mBluetoothLeService.setOnDataAvailableListener(mOnDataAvailable);
                                    mBluetoothLeService.readCharacteristic(gattCharacteristic, address);
                                    if (runnableGetOADVersion != null) {
                                        mHandler.postDelayed(this, 2000);
                                    }
                                }
                            }
                        }, 2000);
                    } else if (addressTypeHashMap.get(address).endsWith("X7") && addressTypeHashMap.get(address).substring(0, 1).equals("T")) {
                        System.out.println("displayGattServices---T7骑行台写数据");
                        if (gattCharacteristic.getUuid().toString().equals("0000fff1-0000-1000-8000-00805f9b34fb") && gattCharacteristic.getProperties() == (BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE)) {
                            qxType = "02";
                            target_chara_write = gattCharacteristic;
                            runnablewrite = new Runnable() {
                                @Override
                                public void run() {

                                    if (lastSlope != AppContext.slope) {
                                        byte[] slopedata = new byte[]{0x33, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, 0x00, 0x00, (byte) 0xFF};
                                        if (AppContext.slope > 100) {
                                            AppContext.slope = 100;
                                        }
                                        int slope = (int) (((200 + 0.7 * AppContext.slope) / 0.01));
                                        System.out.println("T7:slope" + slope);
                                        System.out.println("T7:AppContext.slope" + AppContext.slope);
                                        byte data[] = hexStringToByteArray(Integer.toHexString(slope));
                                        System.out.println("T7:Integer.toHexString(slope)" + data);
                                        slopedata[5] = data[1];
                                        slopedata[6] = data[0];
                                        System.out.println("T7:byteArr[5]" + slopedata[5] + " byteArr[6]" + slopedata[6]);
                                        System.out.println("T7:byteArr" + slopedata.toString());
                                        write(slopedata);
                                        lastSlope = AppContext.slope;
                                    }
                                    mHandler.postDelayed(runnablewrite, 1000);//T7坡度发送写数据
                                }
                            };
                            mHandler.postDelayed(runnablewrite, 1000);
                        }
                    } else if (addressTypeHashMap.get(address).contains("Think_") || addressTypeHashMap.get(address).contains("Think-")) {
                        System.out.println("displayGattServices---新的T7骑行台写数据");
                        // These properties must match exactly.
                        if (gattCharacteristic.getUuid().toString().equals("0000fff1-0000-1000-8000-00805f9b34fb") && gattCharacteristic.getProperties() == (BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) {
                            qxType = "02";
                            target_chara_write = gattCharacteristic;
                            Log.i(TAG, "target_chara_write: " + target_chara_write);
                            runnablewrite = new Runnable() {
                                @Override
                                public void run() {

                                    if (lastSlope != AppContext.slope) {
                                        byte[] slopedata = new byte[]{0x33, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, 0x00, 0x00, (byte) 0xFF};
                                        if (AppContext.slope > 100) {
                                            AppContext.slope = 100;
                                        }
                                        int slope = (int) ((200 + 0.7 * AppContext.slope) / 0.01);
                                        System.out.println("新T7:slope" + slope);
                                        System.out.println("新T7:AppContext.slope" + AppContext.slope);
                                        byte data[] = hexStringToByteArray(Integer.toHexString(slope));
                                        System.out.println("新T7:Integer.toHexString(slope)" + data.toString());
                                        slopedata[5] = data[1];
                                        slopedata[6] = data[0];
                                        System.out.println("新T7:byteArr[5]" + slopedata[5] + " byteArr[6]" + slopedata[6]);
                                        System.out.println("新T7:byteArr" + slopedata.toString());
                                        write(slopedata);
                                        lastSlope = AppContext.slope;
                                        Log.i(TAG, "lastSlope: " + lastSlope);
                                    }
                                    mHandler.postDelayed(runnablewrite, 1000);//新T7坡度发送写数据
                                }
                            };
                            mHandler.postDelayed(runnablewrite, 1000);
                        }
                    }
                    Log.i(TAG, "gattCharacteristic.getUuid()1: " + gattCharacteristic.getUuid());
                    Log.i(TAG, "device_characteristic1: " + device_characteristic);
                    Log.i(TAG, "address3: " + address);
                    // Generic path for every device: the characteristic chosen in onActivityResult
                    // gets notifications and a read poll every second, which stops once the
                    // address leaves addressTypeHashMap or the service reference is null.
                    if (gattCharacteristic.getUuid().toString().equals(device_characteristic)) {
                        System.out.println("device_characteristic2:" + device_characteristic);
                        display(gattCharacteristic);
                        mHandler.postDelayed(new Runnable() {


                            @Override
                            public void run() {
                                if (mBluetoothLeService != null && addressTypeHashMap.containsKey(address)) {
                                    System.out.println("gattCharacteristic:" + gattCharacteristic.getUuid() + ",address:" + address + ",service:" + device_service);
                                    mBluetoothLeService.setOnDataAvailableListener(mOnDataAvailable);
                                    mBluetoothLeService.readCharacteristic(gattCharacteristic, address);
                                    mHandler.postDelayed(this, 1000);
                                }
                            }
                        }, 1000);
                    }
                }// END FOR 遍历所有的Characteristic

            }
        }
    }

    public double acc_speed, angular_speed, rotate_speed, twist_force;

    /**
     * 解析数据并进行对应的展示
     */
    public void displayData(byte[] data, String address, int measuredPower) {
        // Marks a device as delivering data; setmBluetoothDeviceStatus, called from every
        // textUpdateConnectionState, may clear it again when no trainer or sensor flag is set.
        AppContext.isConnectBlueDevice = true;
        // Byte offsets for the CSC parsers: 1 skips the flags byte 0.
        int m = 1;
        int n = 1;
        // str is the packet as uppercase hex, two characters per byte, so substring(a, b) covers
        // byte a/2 up to byte b/2.
        if (data != null) {
            String str = byte2HexStr(data);
            System.out.println(addressTypeHashMap.get(address) + "返回的str的值：" + str);
            // The BD prefix is tested before the device name, so a frame starting with 0xBD from
            // any device takes the X3 path.
            if (str.length() >= 2 && str.substring(0, 2).equals("BD")) { // x3
                textUpdateConnectionState(ab_textid1, R.string.connect,
                        addressTypeHashMap.get(address), R.mipmap.image_zhineng_sel, relative_qixingtai,
                        R.drawable.selector_bluetooth_connectbg, ab_textqixingtai);
                mHandler.removeCallbacks(runnablerestart);
                AppContext.isConnectBlueDevice = true;
                // All four ID bytes still zero means the ID has not been derived since byteArrx3
                // was last created. The first BD frame fills them, takes qxType from frame byte 5
                // and starts runnableX3Resistance. Later BD frames take the speed branch instead.
                if (byteArrx3[6] == 0x00 && byteArrx3[7] == 0x00 && byteArrx3[8] == 0x00 && byteArrx3[9] == 0x00) {
                    // 设备ID生成算法
                    String newHex = getDeviceID(str);
                    // Each two-digit piece of the eight-digit ID becomes one byte; parsing with
                    // radix 16 and then casting to byte keeps values above 0x7F as negative bytes
                    // with the same bits.
                    byteArrx3[6] = (byte) Integer.parseInt(newHex.substring(0, 2), 16);
                    byteArrx3[7] = (byte) Integer.parseInt(newHex.substring(2, 4), 16);
                    byteArrx3[8] = (byte) Integer.parseInt(newHex.substring(4, 6), 16);
                    byteArrx3[9] = (byte) Integer.parseInt(newHex.substring(6, 8), 16);
                    // Hex characters 10 and 11 are frame byte 5.
                    qxType = str.substring(10, 12);
                    AppContext.qxType = qxType;
                    System.out.println("启动runnableX3Resistance");
                    System.out.println("骑行台类型------" + qxType);
                    // First post of the resistance loop; later BD frames go to the speed branch
                    // and do not post it again.
                    mHandler.postDelayed(runnableX3Resistance, 1000);// X3阻力设备启动写命令

                } else {
                    // x3速度
                    System.out.println("骑行台类型------" + qxType);
                    // Bytes 1 to 4 as a big-endian tick count, each tick 256 / 10,000,000 s.
                    // Example: 10000 ticks give 0.256 s; 157 / 0.256 = 613.3, times 3600 /
                    // 1,000,000 = 2.2, rounded to 2. Speeds of 1 or less become 0, and nothing is
                    // set while a speed sensor is connected.
                    long tempSpeed = Long.parseLong(str.substring(2, 10), 16);
                    this.time = ((1.0 / ((10 * Math.pow(10, 6)) / 256.0))) * tempSpeed;
                    if (time > 0 && !isConnectMS) {
                        AppContext.speed = (int) Math.round((157.0 / time) * 3600 / 1000 / 1000);
                        if (AppContext.speed > 1) {

                        } else {
                            AppContext.speed = 0;
                        }
                    }
                    // When a resistance change is pending and the frame's last hex digit is 1, the
                    // flag is cleared and DragActivity.handler2 gets message 0.
                    if (AppContext.isChangingObs && str.substring(str.length() - 1, str.length()).equals("1")) {
                        AppContext.isChangingObs = false;
                        DragActivity.handler2.sendEmptyMessage(0);
                    }
                }
            } else if (addressTypeHashMap.get(address).endsWith("3") && addressTypeHashMap.get(address).substring(0, 1).equals("T") && !addressTypeHashMap.get(address).contains("_")) {
                //t3骑行台
                textUpdateConnectionState(ab_textid1, R.string.connect,
                        addressTypeHashMap.get(address), R.mipmap.image_zhineng_sel, relative_qixingtai,
                        R.drawable.selector_bluetooth_connectbg, ab_textqixingtai);
                // Names starting with T, ending with 3 and without an underscore. While the OAD
                // UUIDs are active, a frame of exactly 16 hex characters carries the version: byte
                // 5 equal to 0x41 gives type A, anything else B, and byte 0 halved is saved under
                // the device name. The UUIDs then go back to fff0/fff4, the OAD loop is stopped
                // and cleared, and service setup runs again for the normal characteristic.
                if (device_service.equals("f000ffc0-0451-4000-b000-000000000000") && device_characteristic.equals("f000ffc1-0451-4000-b000-000000000000")) {
                    if (str.equals("00") || str.length() != 16) {

                    } else {
                        Log.d(TAG, "displayGattServices: " + str + "获取到OAD数据");
                        AppContext.oaddata = str;
                        int oadtype = Integer.parseInt(AppContext.oaddata.substring(10, 12), 16);
                        AppContext.oadtype = oadtype == 0x41 ? "A" : "B";
                        // Example: byte 0 of 0x0A is 10, stored as the string 5.
                        int imgver = Integer.parseInt(AppContext.oaddata.substring(0, 2), 16);
                        editor.putString(addressTypeHashMap.get(address), "" + imgver / 2);
                        editor.apply();
                        device_service = "0000fff0-0000-1000-8000-00805f9b34fb";
                        device_characteristic = "0000fff4-0000-1000-8000-00805f9b34fb";
                        mHandler.removeCallbacks(runnableGetOADVersion);
                        runnableGetOADVersion = null;
                        displayGattServices(
                                mBluetoothLeService.getSupportedGattServices(),
                                address);
                    }

                } else {
                    mHandler.removeCallbacks(runnablerestart);
                    // Each normal frame sets type 01 again and clears the restart loop.
                    qxType = "01";
                    AppContext.qxType = qxType;
                    // 0x10 frames carry speed at bytes 4 (low) and 5 (high), converted as value *
                    // 0.001 * 3.6 and truncated: 8000 gives 28.8, so 28.
                    if (str.substring(0, 2).equals("10")) {

                        if (checkT7Str(str)) {
                            int speedms = Integer.parseInt(str.substring(8, 10), 16) + Integer.parseInt(str.substring(10, 12), 16) * 256;
                            int speedresult = (int) (speedms * 0.001 * 3.6);
                            // A non-zero speed is published at once and resets the counter; zeros
                            // publish only from the fourth in a row.
                            if (speedresult == 0) {
                                speedTagCount++;
                            } else {
                                speedTagCount = 0;
                                AppContext.speed = speedresult;
                            }
                            if (speedTagCount > 3) {
                                AppContext.speed = speedresult;
                            }
                        } else {
                            Log.d(TAG, "displayData: 校验不通过");
                        }
                    }
                    // 0x19 frames: byte 1 is an event counter and bytes 3 (low) and 4 (high) a
                    // cumulative power value. Instant power is the change in cumulative power
                    // divided by the change in events.
                    if (str.substring(0, 2).equals("19") && checkT7Str(str)) {
                        currentEvent = Integer.parseInt(str.substring(2, 4), 16);
                        Log.i(TAG, "currentEvent: " + currentEvent);
                        // A repeated event count means no new event and the frame is skipped,
                        // which also keeps the division away from 0.
                        int eventcount = currentEvent - lastEvent;
                        if (eventcount != 0) {
                            currentPower = Integer.parseInt(str.substring(6, 8),
                                    16) + Integer.parseInt(str.substring(8, 10), 16) * 256;

                            // Example: previous event 5 with cumulative 1000, now event 7 with
                            // cumulative 1400, gives 400 / 2 = 200.
                            int instantpower = (currentPower - lastPower) / eventcount;
                            System.out.println("T7上一次功率" + lastPower);
                            System.out.println("T3的功率原始值是" + str + ",currentPower" + currentPower + ",lastPower" + lastPower + ",T3瞬时功率" + instantpower + ",slope" + AppContext.slope + ",AppContext.power" + AppContext.power);
                            lastPower = currentPower;
                            lastEvent = currentEvent;
                            Log.i(TAG, "instantpower: " + instantpower);
                            // Negative results are dropped, though lastPower and lastEvent have
                            // already moved to this frame's values.
                            if (instantpower >= 0) {
                                if (instantpower == 0) {
                                    powerTagCount++;
                                } else {
                                    powerTagCount = 0;
                                    AppContext.power = instantpower;
                                }
                                if (powerTagCount > 3) {
                                    AppContext.power = instantpower;
                                }
                            }
                        }
                    }
                } //end else
            } //end elseif t3骑行台
            else if (!addressTypeHashMap.get(address).contains("Think_") && addressTypeHashMap.get(address).endsWith("X7") && addressTypeHashMap.get(address).substring(0, 1).equals("T")) {
                //t7骑行台
                if (device_service.equals("0000fff0-0000-1000-8000-00805f9b34fb") && device_characteristic.equals("0000fff4-0000-1000-8000-00805f9b34fb")) {
                    // X7 names without the underscore marker are parsed only while the UUIDs are
                    // fff0/fff4; speed and power layouts match the branch above, and each frame
                    // must first be exactly 20 hex characters long.
                    textUpdateConnectionState(ab_textid1, R.string.connect,
                            addressTypeHashMap.get(address), R.mipmap.image_zhineng_sel, relative_qixingtai,
                            R.drawable.selector_bluetooth_connectbg, ab_textqixingtai);
                    mHandler.removeCallbacks(runnablerestart);
                    qxType = "02";
                    AppContext.qxType = qxType;

                    if (str.length() == 20) {
                        if (str.substring(0, 2).equals("10")) {
                            if (checkT7Str(str)) {
                                int speedms = Integer.parseInt(str.substring(8, 10), 16) + Integer.parseInt(str.substring(10, 12), 16) * 256;
                                int speedresult = (int) (speedms * 0.001 * 3.6);
                                // readSpeed keeps the last decoded speed, including zeros that are
                                // not yet published.
                                readSpeed = speedresult;
                                if (speedresult == 0) {
                                    speedTagCount++;
                                } else {
                                    speedTagCount = 0;
                                    AppContext.speed = speedresult;
                                }
                                if (speedTagCount > 3) {
                                    AppContext.speed = speedresult;
                                }
                                System.out.println("T7的速度是" + speedresult);
                                System.out.println("T7的速度原始值是" + str);
                            } else {
                                Log.d(TAG, "displayData: 校验不通过");
                            }
                        }
                        if (str.substring(0, 2).equals("19")) {
                            if (checkT7Str(str)) {
                                currentEvent = Integer.parseInt(str.substring(2, 4), 16);
                                int eventcount = currentEvent - lastEvent;
                                if (eventcount != 0) {
                                    currentPower = Integer.parseInt(str.substring(6, 8),
                                            16) + Integer.parseInt(str.substring(8, 10), 16) * 256;
                                    int instantpower = (currentPower - lastPower) / eventcount;
                                    lastPower = currentPower;
                                    lastEvent = currentEvent;
                                    System.out.println("T7的功率原始值是" + str);
                                    System.out.println("T7瞬时功率" + AppContext.power);
                                    if (instantpower >= 0) {
                                        if (instantpower == 0) {
                                            powerTagCount++;
                                        } else {
                                            powerTagCount = 0;
                                            AppContext.power = instantpower;
                                        }
                                        if (powerTagCount > 3) {
                                            AppContext.power = instantpower;
                                        }
                                    }
                                }
                            } else {
                                Log.d(TAG, "displayData: 校验不通过");
                            }
                        }
                    }
                }
            } else if (addressTypeHashMap.get(address).contains("Think_")) {
                //二代骑行台Think_
                Log.d(TAG, "addressTypeHashMap.get(address)1: " + addressTypeHashMap.get(address));
                // Underscore-marker trainers: same frame layouts and checks as the X7 branch,
                // without the UUID condition.
                textUpdateConnectionState(ab_textid1, R.string.connect,
                        addressTypeHashMap.get(address), R.mipmap.image_zhineng_sel, relative_qixingtai,
                        R.drawable.selector_bluetooth_connectbg, ab_textqixingtai);
                mHandler.removeCallbacks(runnablerestart);
                qxType = "02";
                AppContext.qxType = qxType;

                // Frames of any other length are ignored.
                if (str.length() == 20) {
                    if (str.substring(0, 2).equals("10")) {
                        if (checkT7Str(str)) {
                            int speedms = Integer.parseInt(str.substring(8, 10), 16) + Integer.parseInt(str.substring(10, 12), 16) * 256;
                            int speedresult = (int) (speedms * 0.001 * 3.6);
                            readSpeed = speedresult;
                            if (speedresult == 0) {
                                speedTagCount++;
                            } else {
                                speedTagCount = 0;
                                AppContext.speed = speedresult;
                            }
                            if (speedTagCount > 3) {
                                AppContext.speed = speedresult;
                            }
                            System.out.println("新二代T7的速度是" + speedresult);
                            System.out.println("新二代T7的速度原始值是" + str);
                        } else {
                            Log.d(TAG, "displayData: 校验不通过");
                        }
                    }
                    if (str.substring(0, 2).equals("19")) {
                        if (checkT7Str(str)) {
                            currentEvent = Integer.parseInt(str.substring(2, 4), 16);
                            int eventcount = currentEvent - lastEvent;
                            if (eventcount != 0) {
                                currentPower = Integer.parseInt(str.substring(6, 8),
                                        16) + Integer.parseInt(str.substring(8, 10), 16) * 256;
                                int instantpower = (currentPower - lastPower) / eventcount;
                                Log.i(TAG, "currentEvent(二代1): " + currentPower + "," + lastPower + "," + instantpower + "," + eventcount);
                                lastPower = currentPower;
                                lastEvent = currentEvent;
                                Log.i(TAG, "currentEvent(二代): " + currentPower + "," + lastPower + "," + instantpower);
                                System.out.println("新二代T7的功率原始值是" + str);
                                System.out.println("新二代T7瞬时功率" + AppContext.power);
                                if (instantpower >= 0) {
                                    if (instantpower == 0) {
                                        powerTagCount++;
                                    } else {
                                        powerTagCount = 0;
                                        AppContext.power = instantpower;
                                    }
                                    if (powerTagCount > 3) {
                                        AppContext.power = instantpower;
                                    }
                                }
                            }
                        }
                    } else {
                        Log.d(TAG, "displayData: 校验不通过");
                    }
                } //end else
            } else if (addressTypeHashMap.get(address).contains("Think-")) {
                //三代骑行台Think-
                Log.d(TAG, "addressTypeHashMap.get(address)1: " + addressTypeHashMap.get(address));
                // Hyphen-marker trainers decode speed like the branches above, but their power
                // frames carry instantaneous power directly instead of a cumulative value.
                textUpdateConnectionState(ab_textid1, R.string.connect,
                        addressTypeHashMap.get(address), R.mipmap.image_zhineng_sel, relative_qixingtai,
                        R.drawable.selector_bluetooth_connectbg, ab_textqixingtai);
                mHandler.removeCallbacks(runnablerestart);
                qxType = "02";
                AppContext.qxType = qxType;

                if (str.length() == 20) {
                    if (str.substring(0, 2).equals("10")) {
                        if (checkT7Str(str)) {
                            int speedms = Integer.parseInt(str.substring(8, 10), 16) + Integer.parseInt(str.substring(10, 12), 16) * 256;
                            int speedresult = (int) (speedms * 0.001 * 3.6);
                            readSpeed = speedresult;
                            if (speedresult == 0) {
                                speedTagCount++;
                            } else {
                                speedTagCount = 0;
                                AppContext.speed = speedresult;
                            }
                            if (speedTagCount > 3) {
                                AppContext.speed = speedresult;
                            }
                            System.out.println("新三代T7的速度是" + speedresult);
                            System.out.println("新三代T7的速度原始值是" + str);
                        } else {
                            Log.d(TAG, "displayData: 校验不通过");
                        }
                    }
                    if (str.substring(0, 2).equals("19") && checkT7Str(str)) {
                        // 瞬时功率：低字节在前，高字节在后
                        String lowPosition = str.substring(10, 12);
                        String highPosition = str.substring(12, 14);
                        // Bytes 5 and 6 are swapped into big-endian text before parsing: C8 then
                        // 00 becomes 00C8, which is 200.
                        String finalPositon = highPosition + lowPosition;
                        Log.i(TAG, "finalPositon: " + finalPositon);
                        int instantPower = Integer.parseInt(finalPositon, 16);
                        System.out.println("新三代T7的功率原始值是" + str);
                        Log.i(TAG, "instantPower: " + instantPower);
                        // A parse of at most four hex digits cannot be negative, so only the zero
                        // counter filters here.
                        if (instantPower >= 0) {
                            if (instantPower == 0) {
                                powerTagCount++;
                            } else {
                                powerTagCount = 0;
                                AppContext.power = instantPower;
                            }
                            if (powerTagCount > 3) {
                                AppContext.power = instantPower;
                            }
                        }
                    }
                } else {
                    Log.d(TAG, "displayData: 校验不通过");
                }
            } else if (addressTypeHashMap.get(address) != null && addressTypeHashMap.get(address).length() > 3
                    && addressTypeHashMap.get(address).substring(0, 3)
                    .equals("HRM")) { // 心率
                // HRM prefix: the whole frame is read as one hex number, so a two-byte frame 00 48
                // gives 0x0048, which is 72. The label shows the address, and each frame also sets
                // qxType to null.
                textUpdateConnectionState(ab_textid5, R.string.connect, address,
                        R.mipmap.image_heart_sel, relative_heart, R.drawable.selector_bluetooth_connectbg, ab_textxinlv);
                isConnectHeart = true;
                AppContext.isConnectHeart = true;
                int rate = Integer.parseInt(str, 16);
                System.out.println("rate:" + rate);
                AppContext.heart = rate;
                qxType = null;
                AppContext.qxType = qxType;
            } else if (addressTypeHashMap.get(address) != null && addressTypeHashMap.get(address).length() > 2
                    && addressTypeHashMap.get(address).substring(0, 2)
                    .equals("HW")) { // 心率
                // Same handling for the HW prefix.
                textUpdateConnectionState(ab_textid5, R.string.connect, address,
                        R.mipmap.image_heart_sel, relative_heart, R.drawable.selector_bluetooth_connectbg, ab_textxinlv);
                isConnectHeart = true;
                AppContext.isConnectHeart = true;
                int rate = Integer.parseInt(str, 16);
                System.out.println("rate:" + rate);
                AppContext.heart = rate;
                qxType = null;
                AppContext.qxType = qxType;
            } else if (addressTypeHashMap.get(address) != null && addressTypeHashMap.get(address).length() == 4
                    && addressTypeHashMap.get(address).substring(0, 4)
                    .equals("PICA")) { // 功率
                textUpdateConnectionState(ab_textid2, R.string.connect, address,
                        R.mipmap.image_power_sel, relative_power, R.drawable.selector_bluetooth_connectbg, ab_textpower);
                isConnectPower = true;
                AppContext.isConnectPower = true;
                // Reads a two-byte frame little-endian: byte 0 is the low part and byte 1, moved
                // up by the shift pair, the high part. Example: frame 2C 01 parses as 0x2C01;
                // power >> 8 gives 44 and (0x2C01 << 24) >> 16 gives 256, so power is 300.
                int power = Integer.parseInt(str, 16);
                int powerl = power >> 8;
                int powerh = (power << (8 * 3)) >> (8 * 2);
                power = powerh + powerl;
                System.out.println("power:" + power);
                AppContext.power = power;
            } else if (addressTypeHashMap.get(address) != null && addressTypeHashMap.get(address).length() == 13
                    && addressTypeHashMap.get(address).substring(0, 7).equals("THINK 0")) { // 功率
                // 13-character power meter name: power comes from the measuredPower int extra, not
                // from the byte payload.
                textUpdateConnectionState(ab_textid2, R.string.connect, address,
                        R.mipmap.image_power_sel, relative_power, R.drawable.selector_bluetooth_connectbg, ab_textpower);
                isConnectPower = true;
                AppContext.isConnectPower = true;
                Log.i(TAG, "isConnectMS: " + isConnectMS);
                Log.i(TAG, "isConnectPower: " + isConnectPower);
                Log.i(TAG, "AppContext.power: " + AppContext.power);
                if (isConnectPower && !isConnectMS) {
                    // measuredPower comes from the EXTRA_DATA2 int extra, or 0 if absent. The
                    // division is integer division, so 257 gives 25.
                    AppContext.speed = Math.round(measuredPower / 10);
                    Log.i(TAG, "displayData: "+AppContext.speed);
                }
                // Only AppContext.qxType is set to 03; the local qxType is left as it is.
                AppContext.qxType = "03";
                AppContext.power = (double) measuredPower;

            } else {
                // Remaining names: speed, cadence and spin bike devices, tested by exact name or
                // by a marker.
                Log.i(TAG, "addressTypeHashMap.get(address)111: " + addressTypeHashMap.get(address));
                if (addressTypeHashMap.get(address).equals("MTT_S")) {
                    // Fixed-name speed sensor: the whole frame is one hex number scaled by
                    // 0.02066. Example: 03E8, which is 1000, gives 20.66, rounded to 21.
                    int speeds = Integer.parseInt(str, 16);
                    textUpdateConnectionState(ab_textid4, R.string.connect, address, R.mipmap.image_qixingtai_sel, relative_speed, R.drawable.selector_bluetooth_connectbg, ab_textspeed);
                    isConnectMS = true;
                    AppContext.isConnectMS = true;
                    float speed = speeds * 0.02066f;
                    AppContext.speed = Math.round(speed);
                    qxType = null;
                    AppContext.qxType = qxType;
                }//速度传感器
                // CSC-style speed frames: bit 0 of the flags byte marks wheel data, a 32-bit
                // little-endian revolution count at bytes 1 to 4 and a 16-bit event time at bytes
                // 5 and 6, in 1/1024 s units as in the standard CSC Measurement format.
                if (addressTypeHashMap.get(address).contains("Cycplus S3") || addressTypeHashMap.get(address).contains("Cycplus S1") || addressTypeHashMap.get(address).contains("BK6 S-")) {

                    // This log reads hex characters 10 to 13, so frames that reach here need at
                    // least 7 bytes.
                    Log.i(TAG, "subString: " + str.substring(10, 14));
                    textUpdateConnectionState(ab_textid4, R.string.connect, address, R.mipmap.image_qixingtai_sel, relative_speed, R.drawable.selector_bluetooth_connectbg, ab_textspeed);
                    isConnectMS = true;
                    AppContext.isConnectMS = true;

                    hasWheel = (data[0] & 0x01) != 0;//标志位第0位表示是否带有车轮数据
                    Log.i(TAG, "hasWheel: " + hasWheel);
                    if (hasWheel) {
                        wheelRotations = readU32(data, m);
                        Log.i(TAG, "wheelRotations: " + wheelRotations);
                        int timeSpeed = readU16(data, 5);
                        Log.i(TAG,"time: "+timeSpeed);

                        // Milliseconds since the last computed speed; with integer division, speed
                        // is zeroed only from 3000 ms on.
                        long speedTime = System.currentTimeMillis() - endSpeedTime;
                        Log.i(TAG, "speedTime: "+speedTime);

                        if (speedTime / 1000 > 2) {//超过2秒不发数据，重置0
                            AppContext.speed = 0;
                        }
                        // The first frame only seeds wheelCircle and wheelCircleTime, since
                        // wheelCircleTime is still 0; later frames compute a speed only when the
                        // event time has changed.
                        if (wheelCircleTime > 0 && wheelCircleTime != timeSpeed) {
                            int diffWheel = (int) (wheelRotations - wheelCircle);
                            double diffWheelTime;
                            if (diffWheel < 0) {
                                wheelRotations = (-1 - wheelCircle) + wheelRotations;
                            }
                            // A smaller event time means the 16-bit counter wrapped: previous
                            // 65000 and now 500 give (65535 - 65000) + 500 = 1035.
                            diffWheelTime = timeSpeed - wheelCircleTime;
                            if (diffWheelTime < 0) {
                                diffWheelTime = (65535 - wheelCircleTime) + timeSpeed;
                            }
                            // Revolutions per second times 3600 times 0.002096. Example: 2
                            // revolutions over 1024 ticks is 2 per second, 7200 per hour, times
                            // 0.002096 = 15.09, stored as 15.
                            double speed = ((diffWheel / (diffWheelTime / 1024)) * 3600) * 0.002096;//速度（Km/h）
                            AppContext.speed = (int) speed;
                            endSpeedTime = System.currentTimeMillis();
                        }
                        wheelCircle = (int) wheelRotations;
                        wheelCircleTime = timeSpeed;
                        m = m + 6;
                        Log.i(TAG, "m: "+m);
                        qxType = null;
                        AppContext.qxType = qxType;
                    }

                } else if (!addressTypeHashMap.get(address).contains("Cycplus S3") &&
                        (addressTypeHashMap.get(address).equals("MTT_C") || addressTypeHashMap.get(address).equals("Cycplus C2"))) {
                    // Two exact cadence names: one sends counts and times, the other a single
                    // number.
                    textUpdateConnectionState(ab_textid3, R.string.connect, address, R.mipmap.image_tapin_sel, relative_candence, R.drawable.selector_bluetooth_connectbg, ab_texttapin);


                    if (addressTypeHashMap.get(address).equals("Cycplus C2")) {
                        // Count from bytes 1 (low) and 2 (high); time from byte 3 (low) and the
                        // last byte (high) in 1/1024 s, divided as integers before the float
                        // conversion, so time is in whole seconds: 61440 becomes 60, and 90 counts
                        // over 60 s give 90.
                        int cadenceCount = Integer.parseInt(str.substring(2, 4), 16)
                                + Integer.parseInt(str.substring(4, 6), 16) * 256;
                        System.out.println("str.substring(6,8)" + str.substring(6, 8));
                        float time = (Integer.parseInt(str.substring(6, 8), 16) + Integer.parseInt(str.substring(str.length() - 2), 16) * 256) / 1024;//时间
                        float cadences = cadenceCount / time * 60;
                        // 数据未变化时踏频置0
                        if (cycplusCount == 0) {
                            // The first frame seeds lastCycplusStr, so it compares equal below and
                            // publishes 0.
                            lastCycplusStr = str;
                        }
                        // An unchanged frame means no new data, so cadence drops to 0 rather than
                        // holding the last value.
                        if (!lastCycplusStr.equals(str)) {
                            lastCycplusStr = str;
                            AppContext.cadence = Math.round(cadences);
                        } else {
                            AppContext.cadence = 0;
                        }
                        // Cadence is capped at 150.
                        if (AppContext.cadence > 150) {
                            AppContext.cadence = 150;
                        }
                        System.out.println("Cycplus C2踏频" + AppContext.cadence);
                        cycplusCount++;
                    } else {
                        int cadences = Integer.parseInt(str, 16);
                        // Example: 5A, which is 90, times 0.166 = 14.94, rounded to 15.
                        float cadence = cadences * 0.166f;
                        AppContext.cadence = Math.round(cadence);
                    }
                    isConnectMC = true;
                    AppContext.isConnectMC = true;
                    // Speed follows cadence as cadence * 0.4, so 90 gives 36, whether or not a
                    // speed sensor is connected.
                    AppContext.speed = (int) Math.round(AppContext.cadence * 0.4);//踏频转成速度
                    Log.i(TAG, "AppContext.speed(MTT): "+AppContext.speed);
                } else if (addressTypeHashMap.get(address).contains("Cycplus C3") || addressTypeHashMap.get(address).contains("BK6 C-")) {

                    // CSC-style cadence: bit 1 of the flags marks crank data, read as a 16-bit
                    // count at bytes 1 and 2 and a 16-bit event time at bytes 3 and 4, which is
                    // where they sit when no wheel fields come first.
                    hasCrank = (data[0] & 0x02) != 0;
                    if (hasCrank) {
                        crankRotations = readU16(data, n);  // 脚踏次数
                        int timeCandence = readU16(data, 3);
                        Log.i(TAG, "timeCandence: "+timeCandence);
                        long time = System.currentTimeMillis() - endTime;
                        Log.i(TAG, "time:"+time);
                        Log.i(TAG, "endtime:"+endTime);
                        // Zeroed after 3000 ms without a computed cadence, as in the speed parser.
                        if (time / 1000 > 2) {//超过2秒踏频置0
                            AppContext.cadence = 0;
                        }
                        // The first frame only seeds circle and circleTime; later frames compute a
                        // cadence only when the event time has changed.
                        if (circleTime > 0 && circleTime != timeCandence) {
                            int diffCrank = crankRotations - circle; // 脚踏次数差
                            // Count wrap: previous 65530 and now 4 give (65535 - 65530) + 4 = 9.
                            if (diffCrank < 0) {
                                diffCrank = (65535 - circle) + crankRotations;
                            }
                            double diffCrankTime = timeCandence - circleTime;
                            if (diffCrankTime < 0) {
                                diffCrankTime = (65535 - circleTime) + timeCandence;
                            }
                            // Revolutions per minute: 2 revolutions over 1024 ticks, one second,
                            // give 120. Results above 10000 are set to 0.
                            double cadence = (diffCrank / (diffCrankTime / 1024)) * 60;
                            Log.i(TAG, "cadence: "+cadence);
                            if (cadence > 10000) {
                                cadence = 0;
                            }
                            AppContext.cadence = (int) cadence;
                            endTime = System.currentTimeMillis();
                        }
                        circle = crankRotations;
                        circleTime = timeCandence;
                    }
                    textUpdateConnectionState(ab_textid3, R.string.connect, address, R.mipmap.image_tapin_sel, relative_candence, R.drawable.selector_bluetooth_connectbg, ab_texttapin);
                    isConnectMC = true;
                    AppContext.isConnectMC = true;
                    // Speed is derived from cadence only when no speed sensor is connected.
                    if (AppContext.isConnectMC && !AppContext.isConnectMS) {
                        AppContext.speed = (int) Math.round(AppContext.cadence * 0.4);
                        Log.i(TAG, "AppContext.speed: "+AppContext.speed);
                    }

                } else if (addressTypeHashMap.get(address).equals("动感单车")) {
                    // Spin bike: same single-number cadence scaling as the fixed-name cadence
                    // sensor, and speed follows cadence * 0.4 regardless of a speed sensor.
                    int cadences = Integer.parseInt(str, 16);
                    textUpdateConnectionState(ab_textid6, R.string.connect, address,
                            R.mipmap.image_others_sel, relative_other, R.drawable.selector_bluetooth_connectbg,
                            ab_textdonggan);
                    isConnectDonggan = true;
                    AppContext.isConnectDonggan = true;
                    float cadence = cadences * 0.166f;
                    //取整
                    AppContext.cadence = Math.round(cadence);

                    AppContext.speed = (int) Math.round(AppContext.cadence * 0.4);//踏频转成速度

                }
            }
        }
    }

    /**
     * Updates one row: the label becomes the string resource followed by the address or name, then
     * the background and the top icon change. setCompoundDrawables draws nothing without bounds,
     * so they are set from the drawable's minimum size first. Every call ends in
     * setmBluetoothDeviceStatus, so any row update can reset the global speed, power and connected
     * flag.
     */
    private void textUpdateConnectionState(TextView textviewaddress, int connectIssconnect, String address, int drawableId, RelativeLayout relative, int BGDrawableId, TextView textqixintai) {

        textviewaddress.setText(getString(connectIssconnect) + address);

        Drawable drawable = getResources().getDrawable(drawableId);

        relative.setBackgroundResource(BGDrawableId);
        drawable.setBounds(0, 0, drawable.getMinimumWidth(),
                drawable.getMinimumHeight());
        textqixintai.setCompoundDrawables(null, drawable, null, null);
        setmBluetoothDeviceStatus();
    }

    /**
     * Runs on the disconnect broadcast. Unknown addresses and a missing service are ignored.
     * Otherwise the row that matches the name is reset, trainer resets also clear the X3 frame,
     * qxType and power, and the device is connected again.
     */
    private void updateConnectionState(String status, String address) {
        if (status.equals("disconnected")) {
            System.out.println(address + "尝试重新连接");
            System.out.println("断开的设备类型是" + addressTypeHashMap.get(address));
            if (addressTypeHashMap.get(address) == null || mBluetoothLeService == null) {

            } else {
                // Exact names are tested before prefixes, and the T prefix before ZQ; the prefix
                // tests use substring, so names shorter than a prefix are not expected here.
                if (addressTypeHashMap.get(address).equals("动感单车") || addressTypeHashMap.get(address).equals("Cycplus")) {
                    textUpdateConnectionState(ab_textid6, R.string.isconnect, addressTypeHashMap.get(address), R.mipmap.image_others,
                            relative_other, R.drawable.selector_bluetooth_imagebg, ab_textdonggan);
                } else if (addressTypeHashMap.get(address).substring(0, 3).equals("HRM")) {
                    textUpdateConnectionState(ab_textid5, R.string.isconnect, addressTypeHashMap.get(address), R.mipmap.image_heart,
                            relative_heart, R.drawable.selector_bluetooth_imagebg, ab_textxinlv);
                } else if (addressTypeHashMap.get(address).substring(0, 2).equals("HW")) {
                    textUpdateConnectionState(ab_textid5, R.string.isconnect, addressTypeHashMap.get(address), R.mipmap.image_heart,
                            relative_heart, R.drawable.selector_bluetooth_imagebg, ab_textxinlv);
                } else if (addressTypeHashMap.get(address).equals("MTT_S")) {
                    textUpdateConnectionState(ab_textid4, R.string.isconnect, addressTypeHashMap.get(address), R.mipmap.image_qixingtai,
                            relative_speed, R.drawable.selector_bluetooth_imagebg, ab_textspeed);
                } else if (addressTypeHashMap.get(address).contains("Cycplus S3")) {
                    textUpdateConnectionState(ab_textid4, R.string.isconnect, addressTypeHashMap.get(address), R.mipmap.image_qixingtai,
                            relative_speed, R.drawable.selector_bluetooth_imagebg, ab_textspeed);
                    // Cadence is zeroed only when no cadence sensor is still connected.
                    if (!AppContext.isConnectMC) {
                        AppContext.cadence = 0;
                    }
                } else if (addressTypeHashMap.get(address).equals("MTT_C")) {
                    textUpdateConnectionState(ab_textid3, R.string.isconnect, addressTypeHashMap.get(address),
                            R.mipmap.image_tapin, relative_candence, R.drawable.selector_bluetooth_imagebg, ab_texttapin);
                } else if (addressTypeHashMap.get(address).startsWith("Cycplus C3")) {
                    textUpdateConnectionState(ab_textid3, R.string.isconnect, addressTypeHashMap.get(address),
                            R.mipmap.image_tapin, relative_candence, R.drawable.selector_bluetooth_imagebg, ab_texttapin);
                    if (!AppContext.isConnectMC) {
                        AppContext.cadence = 0;
                    }
                } else if (addressTypeHashMap.get(address).length() == 4 && addressTypeHashMap.get(address).substring(0, 4)
                        .equals("PICA")) {
                    textUpdateConnectionState(ab_textid2, R.string.isconnect, addressTypeHashMap.get(address),
                            R.mipmap.image_power, relative_power, R.drawable.selector_bluetooth_imagebg, ab_textpower);
                } else if (addressTypeHashMap.get(address).length() == 13 && addressTypeHashMap.get(address).substring(0, 7)
                        .equals("THINK 0")) {
                    textUpdateConnectionState(ab_textid2, R.string.isconnect, addressTypeHashMap.get(address),
                            R.mipmap.image_power, relative_power, R.drawable.selector_bluetooth_imagebg, ab_textpower);
                    if (!AppContext.isConnectMC) {
                        AppContext.cadence = 0;
                    }
                } else if (addressTypeHashMap.get(address).substring(0, 1).equals("T")) {
                    // Trainer row: byteArrx3 goes back to its initial frame, so the next BD frame
                    // derives the ID again.
                    byteArrx3 = new byte[]{0x05, (byte) 0xF0, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x31};
                    // Trainer rows keep the isconnect label, the same text shown while connecting,
                    // because a reconnect follows.
                    textUpdateConnectionState(ab_textid1, R.string.isconnect,
                            addressTypeHashMap.get(address), R.mipmap.image_zhineng, relative_qixingtai, R.drawable.selector_bluetooth_imagebg, ab_textqixingtai);
                    qxType = null;
                    AppContext.qxType = qxType;
                    AppContext.power = 0;
                    if (!AppContext.isConnectMC) {
                        AppContext.cadence = 0;
                    }
                } else if (addressTypeHashMap.get(address).substring(0, 2).equals("ZQ")) {
                    byteArrx3 = new byte[]{0x05, (byte) 0xF0, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x31};
                    textUpdateConnectionState(ab_textid1, R.string.isconnect,
                            addressTypeHashMap.get(address), R.mipmap.image_zhineng, relative_qixingtai, R.drawable.selector_bluetooth_imagebg, ab_textqixingtai);
                    System.out.println("ZQAddress地址" + ZQAddress);
                    qxType = null;
                    // ZQ trainers also zero speed unless a speed sensor supplies it.
                    if (!AppContext.isConnectMS) {
                        AppContext.speed = 0;
                    }
                    AppContext.power = 0;
                    AppContext.qxType = qxType;
                }
                // The address is still mapped only for drops the app did not start; user and
                // timeout disconnects remove it first, so those devices are not reconnected.
                if (mBluetoothLeService != null && addressTypeHashMap.containsKey(address)) {
                    mBluetoothLeService.connect(address);
                }

            }

        }
    }

    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {


        @Override
        public void onReceive(Context context, Intent intent) {
            // Actions arrive as plain strings from BluetoothLeService, each carrying the device
            // address in the address extra.
            String action = intent.getAction();
            Log.d(TAG, "displayGattServices状态: " + action);
            // Connected only records the status; discovery and data broadcasts do the setup.
            if ("com.example.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {
                status = "connected";
                System.out.println("BroadcastReceiver:device connected");
            } else if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
                status = "disconnected";
                updateConnectionState(status, intent.getStringExtra("address"));
                System.out.println("BroadcastReceiver:" + intent.getStringExtra("address") + "断开连接");

            } else if ("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED"
                    .equals(action)) {
                try {
                    // Discovery for an address not in addressTypeHashMap is ignored; exceptions
                    // during setup are caught and logged so the receiver keeps working.
                    if (addressTypeHashMap.get(intent.getStringExtra("address")) != null) {

                        displayGattServices(mBluetoothLeService.getSupportedGattServices(), intent.getStringExtra("address"));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    System.out.println("可能的异常4" + e);
                }


            } else if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {
                Log.i(TAG, "onReceive: com.example.bluetooth.le.ACTION_DATA_AVAILABLE");
                status = "connected";
                Log.i(TAG, "address2:" + addressTypeHashMap.get(intent.getStringExtra("address")));
                if (addressTypeHashMap.get(intent.getStringExtra("address")) != null) {
                    // Marks the address as having delivered data by storing a far-future time,
                    // which takes it out of the timeout sweep.
                    connectTimeAndHasGetDataByAddress.put(intent.getStringExtra("address"), 9999999990000l);
                    // EXTRA_DATA is the raw packet; EXTRA_DATA2 is an int, 0 when absent, used
                    // only by the 13-character power meter branch.
                    displayData(intent.getByteArrayExtra(
                            "com.example.bluetooth.le.EXTRA_DATA"), intent.getStringExtra("address"), intent.getIntExtra("com.example.bluetooth.le.EXTRA_DATA2", 0));

                }
            }

        }


    };

    /**
     * ble数据监听
     */
    private static BluetoothLeService.OnDataAvailableListener mOnDataAvailable = new BluetoothLeService.OnDataAvailableListener() {

        // Passed to the service before each poll read; all three callbacks are empty, so data is
        // handled only through the broadcasts.
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {


        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic) {
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
        }

    };


    /**
     * 得到连接状态显示
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        // Filter for the four BluetoothLeService actions that mGattUpdateReceiver handles.
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED");//连接
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");//断开
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");//发现服务
        intentFilter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");//可读取的数据
        return intentFilter;
    }

    /**
     * Turns hex text into bytes, two characters per byte: 4e20 gives 0x4E, 0x20. The length must
     * be even, since each pair reads the character after an even index.
     */
    public static byte[] hexStringToByteArray(String s) {
        int len = s.length();
        byte[] b = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            // 两位一组，表示一个字节
            b[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4) + Character
                    .digit(s.charAt(i + 1), 16));
        }
        return b;
    }

    private void display(BluetoothGattCharacteristic characteristic) {
        // Notifications are enabled only when the characteristic reports the notify property;
        // otherwise the read polls are the only source of data.
        int charaProp = characteristic.getProperties();
        if ((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {// notify
            mBluetoothLeService.setCharacteristicNotification(characteristic,
                    true);
        }
    }

    /**
     * Sends bytes to target_chara_write as write-without-response, addressed to ZQAddress. It
     * needs target_chara_write assigned by displayGattServices and does nothing while ZQAddress is
     * null.
     */
    public void write(byte[] bytes) {
        int charaProp = target_chara_write.getProperties();
        if ((charaProp | BluetoothGattCharacteristic.PROPERTY_WRITE) > 0 && ZQAddress != null) {
            target_chara_write.setValue(bytes);
            target_chara_write
                    .setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
            mBluetoothLeService.writeCharacteristic(target_chara_write, ZQAddress);

        }
    }

    /**
     * 校验T7：前8个字节之和等于最后两个字节（低位在前）
     */
    private boolean checkT7Str(String str) {
        boolean iscorrect = false;
        Log.d(TAG, "checkT7Str: " + str.length());
        // Any length other than 20 hex characters, 10 bytes, fails. Example: 10 01 00 00 40 1F 00
        // 00 sums to 0x70, so the last two bytes must be 70 00.
        if (str.length() == 20) {
            String[] hexstr = new String[]{str.substring(0, 2), str.substring(2, 4),
                    str.substring(4, 6), str.substring(6, 8),
                    str.substring(8, 10), str.substring(10, 12),
                    str.substring(12, 14), str.substring(14, 16),
                    str.substring(16, 18), str.substring(18, 20)};
            int result = Integer.parseInt(hexstr[0], 16) + Integer.parseInt(hexstr[1], 16) +
                    Integer.parseInt(hexstr[2], 16) + Integer.parseInt(hexstr[3], 16) +
                    Integer.parseInt(hexstr[4], 16) + Integer.parseInt(hexstr[5], 16) +
                    Integer.parseInt(hexstr[6], 16) + Integer.parseInt(hexstr[7], 16);
            int checkresult = Integer.parseInt(hexstr[8], 16) +
                    Integer.parseInt(hexstr[9], 16) * 256;
            if (result == checkresult) {
                iscorrect = true;
            }
        }
        return iscorrect;
    }

    /**
     * Each byte is masked to 0..255 and written as two hex digits, uppercased: {0x0A, 0xBD} gives
     * 0ABD. A null array throws IllegalArgumentException.
     */
    public static final String byte2HexStr(byte[] b) {
        String stmp = "";
        StringBuilder sb = new StringBuilder("");
        if (b == null) {
            throw new IllegalArgumentException("Argument b ( byte array ) is null! ");
        }

        for (int n = 0; n < b.length; n++) {
            stmp = Integer.toHexString(b[n] & 0xFF);
            sb.append((stmp.length() == 1) ? "0" + stmp : stmp);
        }
        return sb.toString().toUpperCase() != null ? sb.toString().toUpperCase().trim() : sb.toString().toUpperCase();
    }

    /**
     * Derives the four ID bytes for the X3 frame from a BD notification. i is frame bytes 1 and 2
     * and j is bytes 3 and 4, each read big-endian from the hex text. The result is eight
     * lowercase hex digits, which displayData splits into byteArrx3[6] to byteArrx3[9].
     */
    private String getDeviceID(String checkCode) {
        String newHex = "";
        // Example: i = 1 and j = 1 give 2 * 2016 = 4032, >> 2 = 1008, / 5 = 201, << 2 = 804, * 20
        // >> 2 = 4020, then + 13 << 2 = 16132 because addition binds before the shift, and - 14 =
        // 16118, hex 3ef6, padded to 00003ef6.
        long i = Long.parseLong(checkCode.substring(2, 6), 16);
        long j = Long.parseLong(checkCode.substring(6, 10), 16);
        String hex = Long
                .toHexString((((((((i + j) * 2016) >> 2) / 5) << 2) * 20
                        >> 2) + 13 << 2) - 14);
        // With i and j at most 0xFFFF the result stays at or below 1,056,948,518, so it never
        // needs more than eight hex digits and fill only pads.
        newHex = fill(hex, 8);
        return newHex;
    }

    private String fill(String input, int size) {
        // Left-pads with zeros up to size; longer input comes back unchanged.
        while (input.length() < size)
            input = "0" + input;
        return input;
    }

    /**
     * Clears AppContext.isConnectBlueDevice when there is no trainer type and none of the heart,
     * cadence, speed or power flags is set, and zeroes speed and power whenever there is no
     * trainer type and no speed sensor. displayData reaches it through textUpdateConnectionState
     * before parsing, so the reset comes before the new value is written.
     */
    private void setmBluetoothDeviceStatus() {
        System.out.println("--qxType--" + qxType + "--isConnectHeart--" + isConnectHeart + "--isConnectMC--" + isConnectMC + "--isConnectMS--" + isConnectMS + "--isConnectPower--" + isConnectPower);
        if (qxType == null && !isConnectHeart && !isConnectMC && !isConnectMS && !isConnectPower) {
            AppContext.isConnectBlueDevice = false;
        }
        if (qxType == null && !isConnectMS) {
            AppContext.speed = 0;
            AppContext.power = 0;
            if (AppContext.power == 0) {

            }
        }

    }


    /**
     * read uint 32 Little Endian bytes
     */
    private int readU32(byte[] bytes, int offset) {
        // Little-endian: bytes 10 27 00 00 give 10000. Each shifted byte is masked to undo the
        // sign extension of the byte-to-int conversion.
        return (((bytes[offset + 3] << 24) & 0xff000000)
                + ((bytes[offset + 2] << 16) & 0x00ff0000)
                + ((bytes[offset + 1] << 8) & 0x0000ff00)
                + ((bytes[offset + 0]) & 0x000000ff));
    }

    /**
     * read uint 16 Little Endian bytes
     */
    private int readU16(byte[] bytes, int offset) {
        // Little-endian 16-bit: C8 00 gives 200, and 00 04 gives 1024.
        return ((bytes[offset + 1] << 8) & 0xff00)
                + ((bytes[offset + 0]) & 0x00ff);
    }

    /**
     * Returns the difference modulo a 16 bit wrapping
     */
    private int do16BitDiff(int a, int b) {
        // Difference of two 16-bit counters across a wrap: a = 5 and b = 65530 give 65536 + 5 -
        // 65530 = 11.
        if (a >= b) {
            return a - b;
        } else {
            return 65536 + a - b;
        }
    }

    public byte[] subByte(byte[] b, int off, int length) {
        // Copies length bytes starting at off; System.arraycopy throws IndexOutOfBoundsException
        // when the range runs past b.
        byte[] b1 = new byte[length];
        System.arraycopy(b, off, b1, 0, length);
        return b1;
    }

    public static int bytes4ToInt(byte[] src) {
        int value;

        // Only src[0] and src[1] are used, placed in the top 16 bits: {0x01, 0x02} gives
        // 0x01020000.
        value = (src[0] & 0xFF) << 24 | (src[1] & 0xFF) << 16;
        return value;


    }
}
