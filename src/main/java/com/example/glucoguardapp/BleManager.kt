/*
 * Finds BLE devices with a scan, opens a GATT connection to the one the caller picks, turns on
 * notifications for its first notifying characteristic and passes each value on as UTF-8 text. The
 * caller registers both callbacks, calls startScan, gives a found device to connectToDevice and
 * calls close at the end. gattCallback steps from connection to service discovery to the
 * descriptor write, after which notified values reach onDataReceived.
 */
package com.example.glucoguardapp

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.content.Context
import java.util.UUID

// Scans for BLE sensors, connects to one and hands on each value it notifies as text.
@SuppressLint("MissingPermission")
class BleManager(private val context: Context) {
    /**
     * Both start as no-ops, so events that arrive before a setter is called are dropped.
     */
    private var onDeviceFound: (BluetoothDevice) -> Unit = {}
    private var onDataReceived: (String) -> Unit = {}

    fun setOnDeviceFound(callback: (BluetoothDevice) -> Unit) {
        onDeviceFound = callback
    }

    fun setOnDataReceived(callback: (String) -> Unit) {
        onDataReceived = callback
    }

    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            // Called for each scan result, so the same device can arrive many times; removing
            // repeats is left to onDeviceFound.
            onDeviceFound(result.device)
        }
    }

    /**
     * Looked up again on each use; if any step is null, startScan and close skip the scanner.
     */
    private val scanner get() = context.getSystemService(BluetoothManager::class.java)?.adapter?.bluetoothLeScanner
    private var gatt: BluetoothGatt? = null

    fun startScan() {
        scanner?.startScan(scanCallback)
    }

    fun connectToDevice(device: BluetoothDevice) {
        // Closing any earlier connection first means only the newest gatt delivers readings.
        gatt?.close()
        gatt = device.connectGatt(context, false, gattCallback)
    }

    fun close() {
        scanner?.stopScan(scanCallback)
        gatt?.close()
    }

    private val gattCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            // Only a connect starts discovery; disconnects and other states are ignored.
            if (newState == BluetoothProfile.STATE_CONNECTED) gatt.discoverServices()
        }

        // Subscribes to the first characteristic that can notify.
        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            // Services and characteristics are searched in the order the gatt lists them; if none
            // can notify, nothing is subscribed.
            val characteristic = gatt.services.flatMap { it.characteristics }
                .firstOrNull { it.properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY != 0 } ?: return
            gatt.setCharacteristicNotification(characteristic, true)
            // Without this descriptor, only the local notification switch is set.
            val descriptor = characteristic.getDescriptor(CLIENT_CONFIG) ?: return
            descriptor.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
            gatt.writeDescriptor(descriptor)
        }

        @Deprecated("Replaced on API 33 by the form that carries the value")
        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
            // Older Android versions call this form; it reads the value off the characteristic and
            // reuses the newer form.
            onCharacteristicChanged(gatt, characteristic, characteristic.value)
        }

        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray) {
            onDataReceived(String(value, Charsets.UTF_8))
        }
    }

    companion object {
        /**
         * The descriptor that onServicesDiscovered writes ENABLE_NOTIFICATION_VALUE to;
         * GlucoseSensor attaches one with this UUID.
         */
        val CLIENT_CONFIG: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    }
}
