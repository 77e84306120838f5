// Stand-in for the BLE glucose sensor (a device), played through Robolectric's Bluetooth shadows: found by
// a scan, it offers one notify characteristic and notifies each reading text that its caller sends.
package com.example.glucoguardapp

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanResult
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.UUID

class GlucoseSensor(name: String?, address: String) {
    private val adapter = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager::class.java).adapter
    val device: BluetoothDevice = adapter.getRemoteDevice(address)
    private val readings = BluetoothGattCharacteristic(UUID.randomUUID(), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0)
        .apply { addDescriptor(BluetoothGattDescriptor(BleManager.CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE)) }

    init {
        shadowOf(adapter).setEnabled(true)
        shadowOf(device).setName(name)
        shadowOf(device).setGattConnectionInterceptor { gatt ->
            shadowOf(gatt).addDiscoverableService(BluetoothGattService(UUID.randomUUID(), 0).apply { addCharacteristic(readings) })
            shadowOf(gatt).allowCharacteristicNotification(readings)
            shadowOf(gatt).notifyConnection(address)
        }
        shadowOf(adapter.bluetoothLeScanner).addScanResult(ScanResult(device, null, -60, 0L))
    }

    // Notifies each connection whose last write to the sensor enabled notifications.
    fun send(reading: String) {
        for (gatt in shadowOf(device).bluetoothGatts) {
            if (!shadowOf(gatt).latestWrittenBytes.contentEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) continue
            shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, readings, reading.toByteArray())
        }
    }
}
