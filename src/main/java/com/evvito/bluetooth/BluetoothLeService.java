/*
 * Keeps one GATT connection per device address, made by connect and dropped by disconnect. Each
 * connection gets its own MyGattCallback, which reports back into this service; the service turns
 * those events into broadcasts and listener calls. Calls must come in order: the service is
 * created (setting the static instance that callbacks capture), then initialize fetches the
 * adapter, then connect runs. Reads, writes and descriptor writes all set one busy flag shared by
 * every device; the callback clears it, and waitIdle polls it.
 */
package com.evvito.bluetooth;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.evvito.context.AppContext;

import java.util.HashMap;
import java.util.List;
import java.util.UUID;

/**
 * 蓝牙BLE服务：同时连接多个设备（按MAC地址区分），把连接状态和收到的数据以广播发给界面。
 */
public class BluetoothLeService extends Service {
    private final static String TAG = BluetoothLeService.class.getSimpleName();

    /**
     * Every broadcast carries an "address" extra naming the device, so receivers can tell several
     * connected devices apart.
     */
    public final static String ACTION_GATT_CONNECTED = "com.example.bluetooth.le.ACTION_GATT_CONNECTED";
    public final static String ACTION_GATT_DISCONNECTED = "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED";
    public final static String ACTION_GATT_SERVICES_DISCOVERED = "com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED";
    public final static String ACTION_DATA_AVAILABLE = "com.example.bluetooth.le.ACTION_DATA_AVAILABLE";
    /**
     * EXTRA_DATA holds the characteristic's raw value bytes; EXTRA_DATA2 holds an int and is added
     * only for power measurements.
     */
    public final static String EXTRA_DATA = "com.example.bluetooth.le.EXTRA_DATA";
    public final static String EXTRA_DATA2 = "com.example.bluetooth.le.EXTRA_DATA2";

    /**
     * Writing this descriptor turns notifications on or off on the device side;
     * setCharacteristicNotification on its own only changes local delivery.
     */
    private final static UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private final static UUID UUID_CYCLING_POWER_MEASUREMENT = UUID.fromString("00002a63-0000-1000-8000-00805f9b34fb");
    private final static UUID UUID_OAD_IMAGE_IDENTIFY = UUID.fromString("f000ffc1-0451-4000-b000-000000000000");

    /**
     * Stays null until onCreate runs; each MyGattCallback reads it once, when it is constructed.
     */
    private static BluetoothLeService mThis = null;
    private BluetoothAdapter mBluetoothAdapter;
    // 每个设备地址一个连接
    private final HashMap<String, BluetoothGatt> mGattMap = new HashMap<String, BluetoothGatt>();
    // 最近一次发现服务的连接，getSupportedGattServices返回它的服务
    BluetoothGatt mServicesGatt = null;
    /**
     * One listener serves all connections; setting a new one replaces the old one, and null stops
     * the calls.
     */
    OnDataAvailableListener mOnDataAvailableListener = null;
    // 有未完成的读写时为true，由MyGattCallback的回调清除
    volatile boolean mBusy = false;

    public interface OnDataAvailableListener {
        void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status);

        void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);

        void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);
    }

    public class LocalBinder extends Binder {
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    private final IBinder mBinder = new LocalBinder();

    @Override
    public void onCreate() {
        super.onCreate();
        mThis = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public static BluetoothLeService getInstance() {
        return mThis;
    }

    /**
     * Must return true before connect can succeed, because connect refuses while the adapter is
     * null.
     */
    public boolean initialize() {
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
        return mBluetoothAdapter != null;
    }

    /**
     * 连接设备；同一地址再次连接（断线重连）时换一个新的连接。
     */
    public synchronized boolean connect(String address) {
        if (mBluetoothAdapter == null || address == null) {
            Log.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }
        // The old handle is closed first so its callback stops reporting and the map never holds
        // two connections for one address.
        BluetoothGatt gatt = mGattMap.remove(address);
        if (gatt != null) {
            gatt.close();
        }
        // getRemoteDevice throws IllegalArgumentException for a malformed MAC address, before
        // anything is stored.
        BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        // autoConnect is false, so this is a single direct attempt. Returning true only means the
        // attempt started; the outcome arrives in onConnectionStateChange.
        gatt = device.connectGatt(this, false, new MyGattCallback());
        mGattMap.put(address, gatt);
        Log.d(TAG, "Trying to create a new connection: " + address);
        return true;
    }

    /**
     * An address with no connection is ignored.
     */
    public synchronized void disconnect(String address) {
        BluetoothGatt gatt = mGattMap.remove(address);
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
        }
    }

    /**
     * Null until some connection finishes discovery. With several devices, it holds the services
     * of whichever device finished last.
     */
    public List<BluetoothGattService> getSupportedGattServices() {
        if (mServicesGatt == null) {
            return null;
        }
        return mServicesGatt.getServices();
    }

    public void setOnDataAvailableListener(OnDataAvailableListener l) {
        mOnDataAvailableListener = l;
    }

    /**
     * Returns false when the address has no connection or the stack refuses the read; in those
     * cases no callback will come to clear the flag.
     */
    public synchronized boolean readCharacteristic(BluetoothGattCharacteristic characteristic, String address) {
        BluetoothGatt gatt = mGattMap.get(address);
        if (gatt == null) {
            return false;
        }
        // The flag is set before the call so that a quick callback's clear is not overwritten
        // afterwards.
        mBusy = true;
        boolean ok = gatt.readCharacteristic(characteristic);
        if (!ok) {
            mBusy = false;
        }
        return ok;
    }

    /**
     * 写特征值；结果记在AppContext.iswritesucess（固件升级按它决定是否发下一块）。
     */
    public synchronized boolean writeCharacteristic(BluetoothGattCharacteristic characteristic, String address) {
        BluetoothGatt gatt = mGattMap.get(address);
        boolean ok = false;
        if (gatt != null) {
            mBusy = true;
            ok = gatt.writeCharacteristic(characteristic);
            if (!ok) {
                mBusy = false;
            }
        }
        // Records only whether the write was started, not the device's answer; it is false as well
        // when the address has no connection.
        AppContext.iswritesucess = ok;
        return ok;
    }

    /**
     * 打开或关闭通知：在拥有该特征的连接上设置，并写CCCD(0x2902)；没有CCCD的特征只设置本地。
     */
    public synchronized void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
        // Uses the first connection whose service list contains the characteristic's service; if
        // none does, nothing is set or written.
        for (BluetoothGatt gatt : mGattMap.values()) {
            if (gatt.getServices().contains(characteristic.getService())) {
                gatt.setCharacteristicNotification(characteristic, enabled);
                BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
                if (descriptor != null) {
                    descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                            : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                    mBusy = true;
                    if (!gatt.writeDescriptor(descriptor)) {
                        mBusy = false;
                    }
                }
                // Stops after the first match, so at most one connection is changed.
                return;
            }
        }
    }

    /**
     * 等待未完成的读写结束，最多timeout毫秒。
     */
    public boolean waitIdle(int timeout) {
        // The timeout counts loop passes of one-millisecond sleeps: waitIdle(100) while the flag
        // stays set returns false after about 100 passes. With a timeout of 0 or less, it returns
        // the current state at once.
        while (mBusy && timeout > 0) {
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            timeout--;
        }
        return !mBusy;
    }

    /**
     * Package-private so that MyGattCallback can call it.
     */
    void broadcastUpdate(String action, String address) {
        Intent intent = new Intent(action);
        intent.putExtra("address", address);
        sendBroadcast(intent);
    }

    void broadcastUpdate(String action, String address, BluetoothGattCharacteristic characteristic) {
        Intent intent = new Intent(action);
        intent.putExtra("address", address);
        intent.putExtra(EXTRA_DATA, characteristic.getValue());
        if (UUID_CYCLING_POWER_MEASUREMENT.equals(characteristic.getUuid())) {
            // 功率测量：第2、3字节为瞬时功率（sint16，低位在前）
            Integer power = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_SINT16, 2);
            // Example: value bytes 00 00 2C 01 give 0x012C = 300. A value shorter than 4 bytes
            // makes getIntValue return null, so EXTRA_DATA2 is left out.
            if (power != null) {
                intent.putExtra(EXTRA_DATA2, power.intValue());
            }
        }
        if (UUID_OAD_IMAGE_IDENTIFY.equals(characteristic.getUuid())) {
            // Receivers test isOADData to tell firmware-image replies apart from sensor data on
            // the same action.
            intent.putExtra("isOADData", 1);
        }
        sendBroadcast(intent);
    }
}
