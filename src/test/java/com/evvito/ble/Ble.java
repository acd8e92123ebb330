package com.evvito.ble;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.evvito.BlueToothActivity;
import com.evvito.DeviceListActivity;
import com.evvito.R;
import com.evvito.context.AppContext;

import java.time.Duration;
import java.util.List;
import java.util.UUID;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import backend.Backend;

/** The host and the radio for the Bluetooth tests: Robolectric's shadows play the sensors and trainers. */
final class Ble {
    static final String BASE = "-0000-1000-8000-00805f9b34fb";
    static final int NOTIFY = BluetoothGattCharacteristic.PROPERTY_NOTIFY;

    private Ble() {
    }

    /** A fresh start: backend, permissions, a BLE adapter that is on, the app's shared state cleared. */
    static Backend start() {
        Backend backend = Backend.start(0);
        AppContext.url = backend.url();
        AppContext.setFirewareBean(null);
        AppContext.qxType = BlueToothActivity.qxType = null;
        AppContext.isConnectPower = BlueToothActivity.isConnectPower = false;
        AppContext.isConnectHeart = BlueToothActivity.isConnectHeart = false;
        AppContext.isConnectMS = BlueToothActivity.isConnectMS = false;
        AppContext.isConnectMC = BlueToothActivity.isConnectMC = false;
        AppContext.oaddata = AppContext.oadtype = null;
        AppContext.isSelectDevice = false;
        AppContext.speed = AppContext.heart = AppContext.slope = 0;
        AppContext.power = 0;
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(adapter()).setEnabled(true);
        return backend;
    }

    static BluetoothAdapter adapter() {
        return ((BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A device in range that advertises its name (and, when given, manufacturer data); a 31-byte record. */
    static BluetoothDevice advertise(String address, String name, int... manufacturer) {
        BluetoothDevice device = adapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        byte[] record = new byte[31];
        int i = 0;
        record[i++] = 2;
        record[i++] = 0x01;
        record[i++] = 0x06;
        record[i++] = (byte) (manufacturer.length + 1);
        record[i++] = (byte) 0xFF;
        for (int b : manufacturer) {
            record[i++] = (byte) b;
        }
        byte[] n = name == null ? new byte[0] : name.getBytes();
        record[i++] = (byte) (n.length + 1);
        record[i++] = 0x09;
        System.arraycopy(n, 0, record, i, n.length);
        shadowOf(adapter().getBluetoothLeScanner()).addScanResult(
                new ScanResult(device, ScanRecord.parseFromBytes(record), -60, 0L));
        return device;
    }

    /** Follows the caller's request to the device list and shows it; a device found during the scan is listed at once. */
    static DeviceListActivity open(Activity caller) {
        DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class,
                shadowOf(caller).getNextStartedActivity()).setup().get();
        idle();
        return list;
    }

    /** The list's row that shows the name (its name, address, serial, rssi and version texts, in that order). */
    static View row(DeviceListActivity list, String name) {
        ListView rows = (ListView) list.findViewById(R.id.listView1);
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            if (name.equals(((TextView) row.findViewById(R.id.tv_deviceName)).getText().toString())) {
                return row;
            }
        }
        throw new AssertionError(name + " is not listed");
    }

    /** Picks the device from the caller's list and hands the list's result back to the caller. */
    static void choose(Activity caller, String name) {
        DeviceListActivity list = open(caller);
        ListView rows = (ListView) list.findViewById(R.id.listView1);
        View row = row(list, name);
        rows.performItemClick(row, rows.indexOfChild(row), 0);
        shadowOf(caller).receiveResult(list.getIntent(), shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        idle();
    }

    static BluetoothGattCharacteristic characteristic(String uuid, int properties) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(UUID.fromString(uuid), properties, 0);
        if ((properties & NOTIFY) != 0) {
            c.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902" + BASE),
                    BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        return c;
    }

    static BluetoothGattService service(String uuid, BluetoothGattCharacteristic... characteristics) {
        BluetoothGattService s = new BluetoothGattService(UUID.fromString(uuid), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (BluetoothGattCharacteristic c : characteristics) {
            s.addCharacteristic(c);
        }
        return s;
    }

    /** The device accepts the app's latest connection attempt and offers its services. */
    static BluetoothGatt accept(BluetoothDevice device, BluetoothGattService... services) {
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        BluetoothGatt gatt = gatts.get(gatts.size() - 1);
        for (BluetoothGattService s : services) {
            shadowOf(gatt).addDiscoverableService(s);
        }
        shadowOf(gatt).notifyConnection(device.getAddress());
        idle();
        return gatt;
    }

    /** The device sends a notification. */
    static void send(BluetoothGatt gatt, BluetoothGattCharacteristic c, int... bytes) {
        byte[] value = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            value[i] = (byte) bytes[i];
        }
        c.setValue(value);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, c);
        idle();
    }

    /** Runs the main looper until the condition holds (work on other threads, such as the firmware burn, takes seconds). */
    static void waitFor(int seconds, java.util.function.BooleanSupplier condition) {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met within " + seconds + " s");
            }
            idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Lets the given time pass on the main looper. */
    static void pass(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }
}
