/*
 * Sets up and carries a single GATT link. initialize must run first to get the adapter, and
 * connect closes any earlier gatt before it opens a new one. Once connected, the callback starts
 * service discovery. Discovery finds the serial characteristic, stores it in serial and turns on
 * its notifications. writeCharacteristic works only while gatt and serial are both set. Incoming
 * notifications and successful writes go back out as broadcasts, so clients learn about link
 * events from intents rather than from direct calls. The shared state is gatt and serial: gatt is
 * replaced by connect and cleared by disconnect, and serial is cleared whenever the link drops.
 */
package net.ye219.ReceivingAssistant;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.util.UUID;

/**
 * GATT link to the speaker: one serial characteristic carries the commands written to it and the
 * replies it notifies. Each event is broadcast as a com.example.bluetooth.le.* action.
 */
public class BluetoothLeService extends Service {
    /**
     * Gives the log tag "---BluetoothLeService---".
     */
    public static final String TAG = String.format("---%s---", BluetoothLeService.class.getSimpleName());
    public static final UUID SERIAL_SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    public static final UUID SERIAL_CHARACTERISTIC = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    /**
     * 0x2902 is the standard Client Characteristic Configuration descriptor; writing it asks the
     * remote device to send notifications.
     */
    public static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * onBind returns this one binder, so every bound client reaches the same service instance.
     */
    public final LocalBinder binder = new LocalBinder();
    public BluetoothAdapter adapter;
    public BluetoothGatt gatt;
    /**
     * Null until discovery succeeds, and null again after a disconnect, so writes become no-ops
     * until the link is discovered again.
     */
    public BluetoothGattCharacteristic serial;

    public class LocalBinder extends Binder {
        /**
         * Package-private, so only classes in this package can get the service from the binder.
         */
        BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    public final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                broadcast("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
                // Discovery must follow every connect, because serial is only found and stored in
                // onServicesDiscovered.
                g.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // gatt itself stays open here; it is closed later by disconnect() or by the next
                // connect().
                serial = null;
                broadcast("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            BluetoothGattService service = g.getService(SERIAL_SERVICE);
            BluetoothGattCharacteristic c = service == null ? null : service.getCharacteristic(SERIAL_CHARACTERISTIC);
            // A failed discovery and a missing characteristic raise the same broadcast, and serial
            // is left unchanged.
            if (status != BluetoothGatt.GATT_SUCCESS || c == null) {
                broadcast("com.example.bluetooth.le.GATT_SERVICES_NO_DISCOVERED");
                return;
            }
            serial = c;
            // This only enables delivery on the phone side; the descriptor write below is what
            // makes the device actually send notifications.
            g.setCharacteristicNotification(c, true);
            BluetoothGattDescriptor descriptor = c.getDescriptor(CLIENT_CONFIG);
            // Without the descriptor, notifications are enabled only on the phone side, and
            // services-discovered is still broadcast.
            if (descriptor != null) {
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                g.writeDescriptor(descriptor);
            }
            // Sent right after the descriptor write is queued, not after it completes.
            broadcast("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
            Intent intent = new Intent("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");
            // Receivers get the raw bytes of each notification with no line framing, so one reply
            // may arrive across several broadcasts.
            intent.putExtra("com.example.bluetooth.le.EXTRA_DATA", c.getValue());
            sendBroadcast(intent);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            // Failed writes broadcast nothing, so a client waiting for WRITE_SUCCESSFUL gets no
            // event for them.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcast("com.example.bluetooth.le.WRITE_SUCCESSFUL");
            }
        }
    };

    public void broadcast(String action) {
        sendBroadcast(new Intent(action));
    }

    public boolean initialize() {
        BluetoothManager manager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        // A missing BluetoothManager leaves the adapter null, and initialize returns false.
        adapter = manager == null ? null : manager.getAdapter();
        return adapter != null;
    }

    /**
     * Drops any earlier link and links to the device at this address.
     */
    public boolean connect(String address) {
        // checkBluetoothAddress accepts only upper-case colon form such as "A4:C1:38:00:00:02", so
        // a lower-case address is rejected here.
        if (adapter == null || !BluetoothAdapter.checkBluetoothAddress(address)) {
            return false;
        }
        if (gatt != null) {
            // Closing the old client first stops its callbacks and frees it before the new one
            // replaces the gatt field.
            gatt.close();
        }
        Log.d(TAG, "connect " + address);
        // autoConnect false makes a direct connection attempt rather than waiting in the
        // background for the device.
        gatt = adapter.getRemoteDevice(address).connectGatt(this, false, gattCallback);
        return gatt != null;
    }

    public void disconnect() {
        if (gatt != null) {
            gatt.disconnect();
            // After close this gatt object cannot be reused; nulling the field makes later writes
            // no-ops and stops connect() from closing it twice.
            gatt.close();
            gatt = null;
        }
    }

    public void writeCharacteristic(byte[] data) {
        if (gatt != null && serial != null) {
            // The value is set on the shared characteristic and then queued; the outcome comes
            // later in onCharacteristicWrite, and the boolean result is not returned to the
            // caller.
            serial.setValue(data);
            gatt.writeCharacteristic(serial);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Once the clients unbind, the link is torn down so no GATT connection outlives them.
        disconnect();
        return super.onUnbind(intent);
    }
}
