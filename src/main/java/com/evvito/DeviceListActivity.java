/*
 * Lets the user pick a nearby Bluetooth LE device, with a looping background video and a fading
 * title on screen while it works. onCreate starts a scan whose results reach addDevice on the UI
 * thread. addDevice filters each device by its advertised name and by bytes 8 to 10 of its
 * advertisement, and LeDeviceListAdapter shows the kept devices as rows. A posted timeout stops
 * the scan after SCAN_PERIOD and, if nothing was found, shows a dialog that closes the screen.
 * Picking a row returns name, address, RSSI and deviceType to the caller through setResult. The
 * "oad" intent extra switches each row between a connect button and a firmware version label that
 * is checked against the "oadversion" preferences.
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
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.evvito.bluetooth.MyGattCallback;
import com.evvito.context.AppContext;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Reads the int extras "type" and "oad" from its intent. Sets AppContext.isSelectDevice to true
 * when a device is picked, and to false on back or when the timeout dialog closes in "oad" mode.
 */
public class DeviceListActivity extends Activity {

    private static final String TAG = "DeviceListActivity";
    /**
     * Created in onCreate before the first scanLeDevice call. It carries only the scan timeout
     * runnable, which onDestroy removes.
     */
    private Handler mHandler;
    // 50秒后停止查找搜索.
    private static final long SCAN_PERIOD = 50000;


    private int dialogtag = 0;
    /**
     * Request code sent with ACTION_REQUEST_ENABLE and matched again in onActivityResult.
     */
    int REQUEST_ENABLE_BT = 1;

    /**
     * True from startScan until the timeout or a pick stops the scan, so the pick paths call
     * stopScan only on a running scan.
     */
    private boolean mScanning;
    /**
     * Taken from the "type" extra. Values 2 and 6 change the label given to the second
     * advertisement pattern, and 3 blocks picking while AppContext.qxType is set.
     */
    private int deviceType = 0;

    BluetoothGatt mBluetoothGatt = null;

    /**
     * The three lists below run parallel to the adapter's mLeDevices and seriallist, indexed by
     * list position. The adapter's constructor creates them, so they exist only once
     * mleDeviceListAdapter has been built.
     */
    private ArrayList<String> deviceNames; // 上层使用的name
    private ArrayList<Integer> rssis;
    private ArrayList<byte[]> scanRecords;
    private BluetoothLeScanner mBluetoothLeScanner;

    private AlertDialog.Builder dialog;
    private ProgressDialog searchdialog;
    private int time = 10;
    private Message message;

    private TextView appName;
    private TextView contxt;
    /**
     * Preferences file "oadversion", read as a map from device name to a stored version string.
     * values collects the names that getView writes back under the key "deviceNames".
     */
    private SharedPreferences sharedPreferences;
    private SharedPreferences.Editor editor;
    private Set<String> values;
    // 启动播放页面的宣传视频
    private VideoView mVideoView;
    private int oldPosition = -1;
    // 登录或注册输入类型
    enum InputType {
        NONE, LOGIN, SIGN_UP
    }
    private InputType inputType = InputType.NONE;
    public static final String VIDEO_NAME = "login_video.mp4";
    private MyGattCallback bleGattCallback = new MyGattCallback();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_list);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Resolves a path in the app's private files directory. Because the copy persists, the raw
        // resource is copied only when the file is not already there.
        File videoFile = getFileStreamPath(VIDEO_NAME);
        mVideoView = (VideoView) findViewById(R.id.videoView);
        appName = (TextView) findViewById(R.id.app_Name);

        // 把res/raw里的视频复制到应用私有目录下
        if (!videoFile.exists()) {
            videoFile = copyVideoFile();
        }

        sharedPreferences = getSharedPreferences("oadversion", MODE_PRIVATE);
        values = new HashSet<>();
        editor = sharedPreferences.edit();

        message = new Message();
        playVideo(videoFile);
        playAnim();

        Log.i(TAG, "qxType: " + AppContext.qxType);

        // 设备类型
        deviceType = getIntent().getIntExtra("type", 0);
        // Defaults to 0 when the caller sent no "type" extra.
        System.out.println("deviceType:" + deviceType);

        // 检查是否支持蓝牙BLE
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(this, "不支持BLE", Toast.LENGTH_SHORT).show();
            finish();
        }

        // 实例化BluetoothAdapter 获取BluetoothAdapter对象mBluetoothAdapter
        BluetoothManager bluetoothManager =
                (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        // Stored in the field declared further down. onActivityResult reuses it to fetch the
        // scanner after Bluetooth has been enabled.
        mBluetoothAdapter = bluetoothManager.getAdapter();

        // When Bluetooth is off or absent the scanner stays null, so scanLeDevice below neither
        // scans nor schedules the timeout; onActivityResult starts the scan once the user has
        // turned Bluetooth on.
        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
        } else {
            mBluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
        }

        // The adapter must exist before scanLeDevice, because scan results go through addDevice
        // into mleDeviceListAdapter and the parallel lists it creates.
        lv = (ListView) findViewById(R.id.listView1);
        mleDeviceListAdapter = new LeDeviceListAdapter();
        searchdialog  = new ProgressDialog(this);
        searchdialog.setCancelable(true);// 可以用“返回键”取消
        searchdialog.setCanceledOnTouchOutside(false);// 点击Dialog外侧无效
        searchdialog.setMessage(getString(R.string.searchequip) + ". . .");
        // The progress dialog stays up until addDevice lists the first device or the scan timeout
        // dismisses it.
        searchdialog.setMax(10);
        searchdialog.show();
        lv.setAdapter(mleDeviceListAdapter);
        mHandler = new Handler();
        scanLeDevice(true);

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes mLeDevices, and deviceNames and rssis hold the same device
                // at that same index.
                BluetoothDevice device = mleDeviceListAdapter.getDevice(position);
                if (device == null) {
                    Toast.makeText(DeviceListActivity.this, "正在初始化改设备，请等待2秒后点击连接", Toast.LENGTH_SHORT).show();
                } else {
                    // With type 3 and a device already recorded in AppContext.qxType, only a toast
                    // appears and the activity stays open.
                    if (deviceType == 3 && AppContext.qxType != null) {
                        Toast.makeText(DeviceListActivity.this, "请先断开已连接的骑行设备", Toast.LENGTH_SHORT).show();
                    }else {
                        final Intent intent = new Intent();
                        intent.putExtra(BlueToothActivity.EXTRAS_DEVICE_NAME,
                                deviceNames.get(position));
                        intent.putExtra(BlueToothActivity.EXTRAS_DEVICE_ADDRESS,
                                device.getAddress());
                        intent.putExtra(BlueToothActivity.EXTRAS_DEVICE_RSSI, rssis.get(position)
                                .toString());

                        Log.i(TAG, "deviceType: "+ deviceType);
                        intent.putExtra(BlueToothActivity.EXTRAS_DEVICE_TYPE, deviceType);
                        // Stops the scan before finishing so no further callbacks add rows to a
                        // closing list.
                        if (mScanning) {
                            mBluetoothLeScanner.stopScan(mScanCallback);
                            mScanning = false;
                        }
                        // The flag and the RESULT_OK intent together tell the caller which device
                        // was chosen.
                        AppContext.isSelectDevice = true;
                        setResult(Activity.RESULT_OK, intent);
                        finish();

                    }

                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only when the user accepts turning Bluetooth on is the scanner fetched and the scan
        // started, with its own fresh timeout.
        if (requestCode == REQUEST_ENABLE_BT && resultCode == Activity.RESULT_OK) {
            mBluetoothLeScanner = mBluetoothAdapter.getBluetoothLeScanner();
            scanLeDevice(true);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Clearing the flag marks that the screen was left without picking a device.
        AppContext.isSelectDevice = false;
        finish();
    }

    BluetoothAdapter mBluetoothAdapter;
    LeDeviceListAdapter mleDeviceListAdapter;
    ListView lv;


    /**
     * When enable is true, the timeout is posted first and then the scan starts. After SCAN_PERIOD
     * the timeout stops the scan and dismisses the progress dialog. If no device was listed it
     * also builds a non-cancelable dialog whose only button finishes the activity. When enable is
     * false the scan stops at once. Both branches do nothing while the scanner is null.
     */
    private void scanLeDevice(final boolean enable) {
        if (mBluetoothLeScanner != null) {
            if (enable) {

                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mScanning = false;
                        mBluetoothLeScanner.stopScan(mScanCallback);
                        searchdialog.dismiss();
                        if (mleDeviceListAdapter.getmLeDevices().size() == 0) {
                            dialog = new AlertDialog.Builder(
                                    DeviceListActivity.this);
                            dialog.setMessage(getString(R.string.settings));
                            dialog.setCancelable(false);
                            dialog.setPositiveButton(getString(R.string.yes),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            // In "oad" mode (extra equal to 1), leaving through
                                            // this dialog also clears the selection flag.
                                            if (getIntent().getIntExtra("oad", 0) == 1) {
                                                AppContext.isSelectDevice = false;
                                            }
                                            dialog.dismiss();
                                            finish();
                                        }
                                    });

                            // The dialog is shown only while this activity is on top of its task,
                            // so it does not appear over another screen.
                            if (isForeground(DeviceListActivity.this, "com.evvito.DeviceListActivity")) {
                                dialog.create().show();
                            }
                        }
                    }
                }, SCAN_PERIOD);
                mScanning = true;
                mBluetoothLeScanner.startScan(mScanCallback);
            } else {
                mScanning = false;
                mBluetoothLeScanner.stopScan(mScanCallback);
            }

        }

    }

    /**
     * 动态判断一个activity是不是在最上层
     * @param className  activity.getComponentName().getClassName()
     */
    private boolean isForeground(Context context, String className) {
        // Fetches the most recent task through getRunningTasks(1) and compares the class name of
        // its top activity with className. For example, a top activity of
        // "com.evvito.DeviceListActivity" checked against that same string gives true. With no
        // task info the result stays false.
        boolean result = false;
        if (context == null || TextUtils.isEmpty(className)) {
            result = false;
        }
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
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
     * onScanResult copies the RSSI, the raw advertisement bytes, the device and its name into
     * final locals. It then hops to the UI thread, because addDevice changes the adapter's lists
     * and notifyDataSetChanged must run on the main thread. onScanFailed only calls super.
     */
    private ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);

            final int rssi = result.getRssi();
            final byte[] scanRecord = result.getScanRecord().getBytes();
            final BluetoothDevice device = result.getDevice();
            final String deviceNameStr = device.getName();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.i(TAG, "deviceNameStr: " + deviceNameStr);
                    addDevice(scanRecord, device, rssi, deviceNameStr);
                    mleDeviceListAdapter.notifyDataSetChanged();
                }
            });
        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
        }
    };
    private String deviceRName;

    /**
     * Starts from the advertised name. It replaces that name with a fixed label when advertisement
     * bytes 8, 9 and 10 match one of two patterns, and lists the device only if the resulting name
     * is non-empty. Example: a device with no name whose bytes are 0x11, 0x12, 0x01 becomes
     * "MTT_S" and is listed, while a nameless device with other bytes is dropped. For the second
     * pattern, a deviceType other than 2 or 6 keeps the advertised name.
     */
    private void addDevice(byte[] scanRecord, BluetoothDevice device, int rssi, String deviceNameStr) {
        String deviceRName = "";
        deviceRName = device.getName();
        Log.i(TAG, "deviceRName: " + deviceRName);
        Log.i(TAG, "scanRecord: " + scanRecord[8] + ","+ scanRecord[9] + ","+ scanRecord[10]);
        if (scanRecord[8] == 0x11 && scanRecord[9] == 0X12 && scanRecord[10] == 0X01) {
            deviceRName = "MTT_S";
        } else if (scanRecord[8] == 0x11 && scanRecord[9] == 0X12 && scanRecord[10] == 0X02) {
            if (deviceType == 2) {
                deviceRName = "MTT_C" ;
            }
            if (deviceType == 6) {
                deviceRName = "动感单车";
            }

        }

        if (!TextUtils.isEmpty(deviceRName)) {   //不显示 deviceName 的设备

            // Takes characters 12 to 16 of the address. For "AA:BB:CC:DD:EE:FF" that gives
            // "EE:FF", which getView later shows as "EEFF".
            String serial = device.getAddress().substring(12, 17);
            mleDeviceListAdapter.addDevice(device, rssi, scanRecord, serial);
        }
        // Dismisses the progress dialog as soon as at least one device is in the list.
        if (mleDeviceListAdapter.getmLeDevices().size() > 0) {
            searchdialog.dismiss();
        }
    }

    /**
     * Owns mLeDevices and seriallist and appends to the activity's rssis, scanRecords and
     * deviceNames in the same call. This keeps index i pointing at the same device in all five
     * lists.
     */
    private class LeDeviceListAdapter extends BaseAdapter {
        private ArrayList<BluetoothDevice> mLeDevices;
        private LayoutInflater mInflator;
        private ArrayList<String> seriallist;

        public ArrayList<BluetoothDevice> getmLeDevices() {
            return mLeDevices;
        }

        public LeDeviceListAdapter() {
            super();
            rssis = new ArrayList<Integer>();
            scanRecords = new ArrayList<byte[]>();
            mLeDevices = new ArrayList<BluetoothDevice>();
            deviceNames = new ArrayList<String>();
            mInflator = DeviceListActivity.this.getLayoutInflater();
            seriallist = new ArrayList<>();
        }

        public void addDevice(BluetoothDevice device, int rssi, byte[] scanRecord, String serial) {
            // Duplicates are found with BluetoothDevice.equals, which compares addresses. Repeat
            // advertisements from a listed device therefore neither add a row nor update its RSSI.
            if (!mLeDevices.contains(device)) {
                mLeDevices.add(device);
                rssis.add(rssi);
                Log.i(TAG, "addDevice(设备名): " + device.getName());

                // Stores the raw advertised name, which may be null. getView later overwrites this
                // entry with the display label.
                deviceNames.add(device.getName());

                scanRecords.add(scanRecord);
                seriallist.add(serial);
            }
        }

        public BluetoothDevice getDevice(int position) {
            return mLeDevices.get(position);
        }

        public void clear() {
            mLeDevices.clear();
            rssis.clear();
            scanRecords.clear();
        }

        @Override
        public int getCount() {
            return mLeDevices.size();
        }

        @Override
        public Object getItem(int i) {
            return mLeDevices.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Uses the list position itself as the row id.
            return i;
        }

        /**
         * Runs the same pick flow as the list's item click, but starts from the row's connect
         * text, and its toast wording differs.
         */
        private void connectDevice(int i) {
            final BluetoothDevice device = mleDeviceListAdapter.getDevice(i);
            if (device == null) {
                Toast.makeText(DeviceListActivity.this, "正在初始化改设备，请等待2秒后点击连接", Toast.LENGTH_SHORT).show();
            } else {
                if (deviceType == 3 && AppContext.qxType != null) {
                    Toast.makeText(DeviceListActivity.this, "请先断开已连接的设备", Toast.LENGTH_SHORT).show();
                }else {
                    final Intent intent = new Intent();
                    intent.putExtra(BlueToothActivity.EXTRAS_DEVICE_NAME,
                            deviceNames.get(i));
                    intent.putExtra(BlueToothActivity.EXTRAS_DEVICE_ADDRESS,
                            device.getAddress());
                    intent.putExtra(BlueToothActivity.EXTRAS_DEVICE_RSSI, rssis.get(i)
                            .toString());

                    Log.i(TAG, "device_type: "+ deviceType);
                    intent.putExtra(BlueToothActivity.EXTRAS_DEVICE_TYPE, deviceType);
                    if (mScanning) {
                        mBluetoothLeScanner.stopScan(mScanCallback);
                        mScanning = false;
                    }
                    AppContext.isSelectDevice = true;
                    setResult(Activity.RESULT_OK, intent);
                    finish();

                }

            }
        }

        @Override
        public View getView(final int i, View view, ViewGroup viewGroup) {
            view = mInflator.inflate(R.layout.activity_device_list_item, null);

            TextView oadversion = (TextView) view.findViewById(R.id.adli_textview_oadversion);
            TextView devicelocation = (TextView) view.findViewById(R.id.tv_deviceAddr);
            TextView name = (TextView) view.findViewById(R.id.tv_deviceName);
            TextView tv_connect = (TextView) view.findViewById(R.id.adli_textview_click);
            TextView rssiTextView = (TextView) view.findViewById(R.id.tv_rssi);
            TextView serialnum = (TextView) view.findViewById(R.id.serial);

            tv_connect.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    connectDevice(i);
                }

            });

            // With "oad" equal to 0 (the normal pick mode), the version label is hidden and the
            // connect text is shown. The name stays in values only if the preferences hold a key
            // with that name.
            if (getIntent().getIntExtra("oad", 0) == 0) {
                oadversion.setVisibility(View.GONE);
                tv_connect.setVisibility(View.VISIBLE);

                values.add(deviceNames.get(i));
                if (sharedPreferences.getAll() != null) {    //如果有版本号，说明可以匹配到这个动感单车对象
                    if (!sharedPreferences.contains(deviceNames.get(i))) {   //如果里面没有这个对象的类名，就删除添加到集合里面的对象
                        values.remove(deviceNames.get(i));
                    }
                } else {
                    oadversion.setText("请先升级");

                }

            } else {
                values.add(deviceNames.get(i));
                if (sharedPreferences.getAll() != null) {    //如果有版本号，说明可以匹配到这个动感单车对象
                    if (sharedPreferences.contains(deviceNames.get(i))) {
                        //获取接口传过来的本机最新的版本
                        String version_no = AppContext.getFirewareBean().getVersion_no();
                        String deviceTp = deviceNames.get(i);
                        String oldversion = sharedPreferences.getString(deviceNames.get(i), "0");

                        if (Integer.parseInt(oldversion) >= Integer.parseInt(AppContext.getFirewareBean().getVersion_no())) {
                            oadversion.setText("当前已是最新版本");

                        } else {
                            oadversion.setText("请先升级");
                        }
                    } else {
                        oadversion.setText("检测版本");
                        values.remove(deviceNames.get(i));
                    }
                } else {
                    oadversion.setText("请先升级");
                }
                oadversion.setTextColor(getResources().getColor(R.color.white));
                oadversion.setTextSize(20);
                oadversion.setVisibility(View.VISIBLE);
                tv_connect.setVisibility(View.GONE);
            }
            // Writes the accumulated set back on every row bind. Because values lives on the
            // activity, it gathers names across all bound rows, and commit writes synchronously.
            editor.putStringSet("deviceNames", values);
            editor.commit();
            BluetoothDevice device = mLeDevices.get(i);
            name.setText(device.getName());
            String serial = seriallist.get(i);
            // Strips the colons from the serial slice so that "EE:FF" shows as "EEFF".
            if (serial.contains(":")) {
                serialnum.setText(serial.replace(":", ""));
            } else {
                serialnum.setText(serial);
            }

            devicelocation.setText(device.getAddress());
            byte[] scanRecord = scanRecords.get(i);
            String deviceRName = "";
            deviceRName = device.getName();
            Log.i(TAG, "scanRecord: " + scanRecord);

            // Repeats the byte test from the activity's addDevice so the row shows the same label
            // the filter used.
            if (scanRecord[8] == 0x11 && scanRecord[9] == 0X12 && scanRecord[10] == 0X01) {
                deviceRName = "MTT_S";
            } else if (scanRecord[8] == 0x11 && scanRecord[9] == 0X12 && scanRecord[10] == 0X02) {
                if (deviceType == 2) {
                    deviceRName = "MTT_C" ;
                }
                if (deviceType == 6) {
                    deviceRName = "动感单车";
                }
            }
            name.setText(deviceRName);
            // Storing the label back into deviceNames makes the name sent in the result intent
            // match what this row displays.
            deviceNames.set(i, deviceRName);
            rssiTextView.setText("" + rssis.get(i));
            return view;
        }
    }
    
    /**
     * Streams the raw video resource into the private file in 1024-byte chunks, printing any I/O
     * error. If the file still does not exist afterwards, it throws a RuntimeException so onCreate
     * fails instead of trying to play a missing file.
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
        } catch (IOException e) {
            e.printStackTrace();
        }
        File videoFile = getFileStreamPath(VIDEO_NAME);
        if (!videoFile.exists()) {
            throw new RuntimeException(
                    "video file has problem, are you sure you have welcome_video.mp4 in res/raw folder?");
        }
        return videoFile;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Stops the looping video that the prepared listener set up in playVideo.
        mVideoView.stopPlayback();
        // The scan and its timeout end with the list.
        scanLeDevice(false);
        // Drops the pending scan timeout so it cannot stop the scanner or build dialogs after the
        // activity is destroyed.
        mHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Makes the video view fill its parent. Once the player is prepared it loops, so the video
     * repeats until onDestroy stops playback.
     */
    private void playVideo(File videoFile) {
        mVideoView.setVideoPath(videoFile.getPath());

        mVideoView.setLayoutParams(new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.FILL_PARENT,
                RelativeLayout.LayoutParams.FILL_PARENT));
        mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                mediaPlayer.setLooping(true);
                mediaPlayer.start();
            }
        });


    }


    private void playAnim() {
        // Fades the title from alpha 0 to 1 over 4000 ms. One reverse repeat fades it back to 0,
        // so the effect lasts 8000 ms in all, and the end listener then hides the title. The
        // listener is added right after start, while the animation is still running, so it still
        // receives the end event.
        ObjectAnimator anim = ObjectAnimator.ofFloat(appName, "alpha", 0.f, 1.f);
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
    Button btn, btn_connect, btn_disconnect;
    BluetoothDevice terget_device = null;
    List<BluetoothGattService> list_service;
}
