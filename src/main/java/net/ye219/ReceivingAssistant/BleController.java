/*
 * Keeps one app-wide Bluetooth LE link in static state. connectService binds BluetoothLeService
 * and registers gattReceiver, and that receiver's broadcasts drive reconnection, outgoing writes
 * and incoming data. writeData splits outgoing text into chunks of at most 18 bytes.
 * writeNextChunk sends one chunk, and each WRITE_SUCCESSFUL broadcast triggers the next, so only
 * one chunk is in flight and ready blocks overlapping writes. Incoming bytes collect in buffer and
 * are cut into CRLF-terminated strings that are added to lines, and disconnectService undoes
 * connectService.
 */
package net.ye219.ReceivingAssistant;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;

import app.support.ScanResultsRunnable;

import java.util.ArrayList;

public class BleController {

    public static BluetoothAdapter adapter;
    public static BluetoothLeService service;
    /**
     * Set while an LE scan runs; gattReceiver skips its automatic reconnect while this is true.
     */
    public static boolean scanning;
    /**
     * Created when the class loads, so it posts to the looper of the thread that first uses the
     * class.
     */
    public static final Handler handler = new Handler();
    /**
     * Becomes true only on ACTION_GATT_SERVICES_DISCOVERED, not on ACTION_GATT_CONNECTED, so
     * writes wait until services are known.
     */
    public static boolean connected = false;

    /**
     * Kept here so that onServiceConnected and every automatic reconnect reuse the same address.
     */
    public static String deviceAddress;
    public static Boolean receiverRegistered = false;

    /**
     * Write state: pendingData holds the whole message, offset is the next byte to send and
     * remaining counts unsent bytes. ready is false from writeData until the last chunk is
     * acknowledged, and writeStatus is set to -1 when a write is refused or stalled and to 1 when
     * one completes.
     */
    public static byte[] pendingData;
    public static int remaining = 0;
    public static boolean ready = true;
    public static int writeStatus;
    public static int offset = 0;

    public static BleListener listener;

    public interface BleListener {
    }

    /**
     * Holds a partial incoming line; bufferLength counts its filled bytes.
     */
    public static final byte[] buffer = new byte[256];
    public static int bufferLength = 0;
    public static ArrayList<String> lines = new ArrayList<String>();

    // Sends the pending data in chunks of at most 18 bytes
    public static void writeNextChunk() {
        // Without a link or a bound service nothing is sent and writeStatus becomes -1, but ready
        // stays false and remaining is kept, so ACTION_GATT_SERVICES_DISCOVERED can resume the
        // same write.
        if (connected == true) {
            if (service != null) {
                // Exactly 18 remaining bytes take the else branch. For 40 bytes: the first call
                // sends 0–17 (offset 18, remaining 22), the next sends 18–35 (offset 36, remaining
                // 4), and the third sends 4 bytes and resets both to 0.
                if (remaining > 18) {
                    byte[] buff = new byte[18];
                    for (int i = 0; i < 18; i++) {
                        buff[i] = pendingData[offset + i];
                    }
                    offset += 18;
                    service.writeCharacteristic(buff);
                    remaining -= 18;
                } else {
                    byte[] buff = new byte[remaining];
                    for (int i = 0; i < remaining; i++) {
                        buff[i] = pendingData[offset + i];
                    }
                    service.writeCharacteristic(buff);
                    remaining = 0;
                    offset = 0;
                }
            } else {
                writeStatus = -1;
            }
        } else {
            writeStatus = -1;
        }
    }

    /**
     * Null and empty input both become the same fixed address string, so connect never receives
     * null. It connects at once only when the service is bound and no link is up. Otherwise
     * onServiceConnected or a later disconnect broadcast uses the stored value.
     */
    public static void setDeviceAddress(String devAddress) {
        deviceAddress = devAddress;
        if (devAddress == null)
            deviceAddress = "00:00:00:00:00:00";
        else if (devAddress.length() == 0)
            deviceAddress = "00:00:00:00:00:00";
        if (service != null) {
            if (!connected) {
                service.connect(deviceAddress);
            }
        }
    }

    /**
     * Below Lollipop this does nothing and leaves scanning unchanged. Starting posts a
     * ScanResultsRunnable for the same callback to run after 120000 ms (two minutes). Stopping
     * needs the same ScanCallback instance that started the scan.
     */
    public static void scanLeDevice(final boolean enable, final ScanCallback scanCallback) {
        final BluetoothLeScanner scanner;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            if (enable) {
                handler.postDelayed(new ScanResultsRunnable(scanCallback), 120000);
                scanning = true;
                scanner = adapter.getBluetoothLeScanner();
                scanner.startScan(scanCallback);
            } else {
                scanning = false;
                scanner = adapter.getBluetoothLeScanner();
                scanner.stopScan(scanCallback);
            }
        }
    }

    /**
     * On binding it takes the service from the LocalBinder, initializes it and connects to
     * deviceAddress, so an address set before binding still takes effect.
     */
    public static final ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            BleController.service = ((BluetoothLeService.LocalBinder) service).getService();
            BleController.service.initialize();
            BleController.service.connect(deviceAddress);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Clears service so that later calls treat it as unbound and connectService binds
            // again.
            BleController.service = null;
        }
    };

    public static final BroadcastReceiver gattReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Connection alone changes nothing; connected waits for service discovery.
            if ("com.example.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {
            } else if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
                connected = false;
                // Reconnects to the same address at once unless a scan is running.
                if (!BleController.scanning) BleController.service.connect(deviceAddress);
            } else if ("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                connected = true;
                // A write that was stalled while the link was down resumes here once services are
                // found again; one whose last chunk went out unacknowledged ends here.
                if (!ready) {
                    if (remaining > 0) {
                        writeNextChunk();
                    } else {
                        ready = true;
                    }
                }
            } else if ("com.example.bluetooth.le.GATT_SERVICES_NO_DISCOVERED".equals(action)) {
                // A failed discovery is answered with another connect to the same address.
                BleController.service.connect(deviceAddress);
            } else if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {
                byte[] data = intent.getByteArrayExtra("com.example.bluetooth.le.EXTRA_DATA");
                for (byte v : data) {
                    // While the buffer is full, its last two places take the newest bytes until
                    // they hold CRLF, so an over-long line loses its tail but still ends.
                    if (bufferLength < 256) buffer[bufferLength++] = v;
                    else if (buffer[254] != '\r' || buffer[255] != '\n') {
                        buffer[254] = buffer[255];
                        buffer[255] = v;
                    }
                }
                // Split the buffered bytes into CRLF-terminated lines
                boolean found;
                // Each pass finds the first CRLF, stores the bytes before it as a String in the
                // platform default charset, shifts the rest to the front and repeats. Example:
                // AB\r\nC (length 5) has CR at 2 and LF at 3, so newIndex is 4, lines gets AB, C
                // moves to index 0 and bufferLength becomes 1, which ends the loop.
                do {
                    found = false;
                    int newIndex = 0;
                    if (bufferLength >= 2) {
                        for (int i = 2; i < bufferLength; i++) {
                            if (buffer[i - 1] == '\r' && buffer[i] == '\n') {
                                newIndex = i + 1;
                                break;
                            }
                        }
                    }
                    if (newIndex != 0) {
                        found = true;
                        lines.add(new String(buffer, 0, newIndex - 2));
                        if (bufferLength > newIndex) {
                            for (int i = 0; i < bufferLength - newIndex; i++) {
                                buffer[i] = buffer[i + newIndex];
                            }
                        }
                        bufferLength -= newIndex;
                    }
                } while (found);
            } else if ("com.example.bluetooth.le.WRITE_SUCCESSFUL".equals(action)) {
                // Each acknowledgement sends the next chunk; the one after the last chunk sets
                // writeStatus to 1. Acknowledgements that arrive while ready is true are ignored.
                if (!ready) {
                    if (remaining > 0) {
                        writeNextChunk();
                    } else {
                        ready = true;
                        writeStatus = 1;
                    }
                }
            }
        }
    };

    /**
     * Refuses with writeStatus -1 while an earlier write is unfinished. Otherwise it encodes the
     * text in the platform default charset, resets the write state and sends the first chunk.
     */
    public static void writeData(String data) {
        if (ready == false) {
            writeStatus = -1;
        } else {
            pendingData = data.getBytes();
            remaining = pendingData.length;
            offset = 0;
            ready = false;
            writeNextChunk();
        }
    }

    /**
     * Both steps are guarded, so repeated calls bind and register at most once until
     * disconnectService runs.
     */
    public static void connectService(Context context) {
        if (service == null) {
            Intent gattServiceIntent = new Intent(context, BluetoothLeService.class);
            context.bindService(gattServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (receiverRegistered == false) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
            filter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
            filter.addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
            filter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");
            filter.addAction("com.example.bluetooth.le.WRITE_SUCCESSFUL");
            filter.addAction("com.example.bluetooth.le.GATT_SERVICES_NO_DISCOVERED");
            context.registerReceiver(gattReceiver, filter);
            receiverRegistered = true;
        }

    }

    /**
     * The GATT link is closed while service is still set, and only then is the receiver removed
     * and the service unbound. The flags stop a second call from unregistering or unbinding twice,
     * which Android rejects. service is cleared by hand because unbinding does not call
     * onServiceDisconnected.
     */
    public static void disconnectService(Context context) {
        if (connected == true) {
            service.disconnect();
            connected = false;
        }
        if (receiverRegistered == true) {
            context.unregisterReceiver(gattReceiver);
            receiverRegistered = false;
        }
        if (service != null) {
            context.unbindService(serviceConnection);
            service = null;
        }
    }

    public static void stopScanIfRunning(ScanCallback scanCallback) {
        if (scanning) {
            BleController.scanLeDevice(false, scanCallback);
        }
    }
}
