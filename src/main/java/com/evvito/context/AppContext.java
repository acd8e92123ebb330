/*
 * Holds the state the screens share as static fields, which last for the whole process and reset
 * only when it restarts. onCreate runs before any activity and fills the server url and the
 * storage directory, then sets up the image loader. Most other fields are written and read by code
 * elsewhere; for example, iswritesucess is set by BluetoothLeService.writeCharacteristic.
 */
package com.evvito.context;

import android.app.Application;
import android.bluetooth.BluetoothGattCharacteristic;
import android.widget.SeekBar;

import com.evvito.R;
import com.evvito.U3dServer;
import com.evvito.bean.FirewareBean;
import com.evvito.utils.User;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;
import java.net.Socket;
import java.util.List;

/**
 * The application: the state the screens share while the app runs.
 */
public class AppContext extends Application {
    //服务器地址，由设置 server_url 给出
    public static String url;
    //本地文件目录，以分隔符结尾
    public static String dirpath;

    private static User user;
    private static FirewareBean firewareBean;

    //骑行数据
    public static int speed;
    public static int cadence;
    public static int heart;
    public static double power;
    public static int slope;
    public static long min;
    public static double mileage2d;

    //设备连接状态
    public static String qxType;
    public static boolean isConnectBlueDevice;
    public static boolean isConnectHeart;
    public static boolean isConnectMS;
    public static boolean isConnectMC;
    public static boolean isConnectPower;
    public static boolean isConnectDonggan;
    public static boolean isConnectPC;
    public static boolean isConnectLine;
    public static boolean isChangingObs;
    public static boolean isSelectDevice;
    /**
     * Set on every BluetoothLeService.writeCharacteristic call, to whether that write was started.
     */
    public static boolean iswritesucess;

    //固件升级
    public static String oaddata;
    public static String oadtype;
    public static List<BluetoothGattCharacteristic> gattCharacteristics;

    public static Socket socket;
    public static SeekBar horSeekBar;
    public static U3dServer u3dServer;
    public static String musictag = "0";
    public static boolean isLogin;

    @Override
    public void onCreate() {
        super.onCreate();
        url = getString(R.string.server_url);
        // getExternalFilesDir returns null when shared storage is unavailable; the app's internal
        // files directory is then used.
        File dir = getExternalFilesDir(null);
        if (dir == null) {
            dir = getFilesDir();
        }
        // For example, a directory /x/files becomes "/x/files/", so callers can append file names
        // directly.
        dirpath = dir.getAbsolutePath() + File.separator;
        // Must come before any ImageLoaderUtil call, because the library refuses displayImage
        // until it has a configuration.
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
    }

    /**
     * Returns null until setUser has been called.
     */
    public static User getUser_2() {
        return user;
    }

    public static void setUser(User user) {
        AppContext.user = user;
    }

    public static FirewareBean getFirewareBean() {
        return firewareBean;
    }

    public static void setFirewareBean(FirewareBean firewareBean) {
        AppContext.firewareBean = firewareBean;
    }
}
