/*
 * Relays one connection's GATT events to the BluetoothLeService that created it. Connection
 * changes and successful service discovery become broadcasts tagged with the device address. Read,
 * write and descriptor completions clear the service's shared busy flag before any listener runs.
 * Reaching the connected state starts discovery, so SERVICES_DISCOVERED comes after CONNECTED.
 */
package com.evvito.bluetooth;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothProfile;

/**
 * 每个连接的GATT回调：连接状态、发现服务和数据都交给BluetoothLeService发广播。
 */
public class MyGattCallback extends BluetoothGattCallback {
    // 创建本回调的服务
    private final BluetoothLeService service = BluetoothLeService.getInstance();

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        String address = gatt.getDevice().getAddress();
        // The status argument is not checked, and the connecting and disconnecting states send
        // nothing. A disconnected handle stays in the service's map until connect or disconnect is
        // called for that address.
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            service.broadcastUpdate(BluetoothLeService.ACTION_GATT_CONNECTED, address);
            // 连接后自动发现服务
            gatt.discoverServices();
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            service.broadcastUpdate(BluetoothLeService.ACTION_GATT_DISCONNECTED, address);
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        // On failure nothing is broadcast, and mServicesGatt keeps the previous connection.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            service.mServicesGatt = gatt;
            service.broadcastUpdate(BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED, gatt.getDevice().getAddress());
        }
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // The flag is cleared even when the read failed, so waitIdle does not wait out its full
        // timeout.
        service.mBusy = false;
        if (status == BluetoothGatt.GATT_SUCCESS) {
            service.broadcastUpdate(BluetoothLeService.ACTION_DATA_AVAILABLE, gatt.getDevice().getAddress(), characteristic);
        }
        if (service.mOnDataAvailableListener != null) {
            service.mOnDataAvailableListener.onCharacteristicRead(gatt, characteristic, status);
        }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        // Writes are not broadcast, and the listener does not receive the status.
        service.mBusy = false;
        if (service.mOnDataAvailableListener != null) {
            service.mOnDataAvailableListener.onCharacteristicWrite(gatt, characteristic);
        }
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        // Notifications were not requested by a read or write, so the busy flag is left alone.
        service.broadcastUpdate(BluetoothLeService.ACTION_DATA_AVAILABLE, gatt.getDevice().getAddress(), characteristic);
        if (service.mOnDataAvailableListener != null) {
            service.mOnDataAvailableListener.onCharacteristicChanged(gatt, characteristic);
        }
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        // Ends a CCCD write started by setCharacteristicNotification; the status is not checked.
        service.mBusy = false;
    }
}
