// Stand-in for the receipt speaker, a device. Over Bluetooth LE (Robolectric's shadows) it shows up
// in scans as "YYKJ-D...", accepts the GATT link with its serial service and answers CRLF-ended
// lines in notifications; over MQTT it is a client of the broker that listens on its get topic
// and answers on its set topic. Its answers come from what it receives and its own state.
package standin;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import net.ye219.ReceivingAssistant.BluetoothLeService;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import static org.robolectric.Shadows.shadowOf;

public final class Speaker {
    public final String address;
    public final String sn;
    public final String name;
    public final String password;
    public final String topicGet;
    public final String topicSet;
    public final Broker broker;
    public volatile String version;
    /** Its model, named in its answer to FindDevice+. */
    public volatile String model = "SK618";
    /** The connection parameters it hands over for MqttParams+, in order. */
    public final Map<String, String> params = new LinkedHashMap<>();
    /** False while it has no configuration: it then answers FindDevice+ with "no config". */
    public volatile boolean ready = true;
    /** False: its GATT server offers no serial service. */
    public volatile boolean serialService = true;
    /** True: it answers nothing on MQTT. */
    public volatile boolean silent = false;
    /** The Wi-Fi networks in its range, name to password. */
    public final Map<String, String> networks = new HashMap<>();
    public volatile String wifi = "";
    public volatile String hotspot = "";
    /** Every line and message it received, in order. */
    public final List<String> received = new CopyOnWriteArrayList<>();
    /** The amounts (and tests) it announced. */
    public final List<String> announcements = new CopyOnWriteArrayList<>();
    /** Every BLE write as it arrived. */
    public final List<byte[]> writes = new CopyOnWriteArrayList<>();
    /** How many GATT links it has accepted. */
    public volatile int links;

    final Handler main = new Handler(Looper.getMainLooper());
    final ExecutorService worker = Executors.newSingleThreadExecutor();
    final ByteArrayOutputStream pending = new ByteArrayOutputStream();
    volatile BluetoothGatt gatt;
    volatile BluetoothGattCallback app;
    volatile boolean up;
    MqttClient mqtt;

    public Speaker(String address, String sn, String version, Broker broker) {
        this.address = address;
        this.sn = sn;
        this.name = "YYKJ-D" + sn.substring(sn.length() - 4);
        this.password = "pw" + Integer.toHexString(sn.hashCode());
        this.topicGet = "yykj/" + sn + "/get";
        this.topicSet = topicGet.replace("get", "set");
        this.version = version;
        this.broker = broker;
        params.put("mqtt_host", Broker.HOST);
        params.put("mqtt_port", String.valueOf(broker.port()));
        params.put("app_id", sn + "-app");
        params.put("app_usr", sn);
        params.put("app_psw", password);
        params.put("topic_get", topicGet);
    }

    /** Powers on in BLE range: it shows up in the phone's scans, running ones too, and takes GATT links. */
    public BluetoothDevice advertise(Context context) {
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
        ScanResult result = new ScanResult(device, null, -50, 0);
        ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());
        scanner.addScanResult(result);
        for (ScanCallback scan : scanner.getScanCallbacks()) {
            scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
        return device;
    }

    void accept(BluetoothGatt link) {
        ShadowBluetoothGatt shadow = Shadow.extract(link);
        BluetoothGattCallback callback = shadow.getGattCallback();
        BluetoothGattService service = new BluetoothGattService(
                serialService ? BluetoothLeService.SERIAL_SERVICE : UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb"),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic serial = new BluetoothGattCharacteristic(BluetoothLeService.SERIAL_CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        serial.addDescriptor(new BluetoothGattDescriptor(BluetoothLeService.CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(serial);
        shadow.addDiscoverableService(service);
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                callback.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                callback.onServicesDiscovered(g, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                if (!up) {
                    callback.onCharacteristicWrite(g, c, BluetoothGatt.GATT_FAILURE);
                    return;
                }
                byte[] bytes = c.getValue().clone();
                writes.add(bytes);
                callback.onCharacteristicWrite(g, c, status);
                main.post(() -> take(bytes));
            }
        });
        gatt = link;
        app = callback;
        links++;
        up = true;
        // A link takes its time to come up.
        main.postDelayed(() -> callback.onConnectionStateChange(link, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED), 100);
    }

    /** Drops the GATT link, as when it goes out of range: writes fail before the phone hears of it. */
    public void drop() {
        up = false;
        BluetoothGatt link = gatt;
        main.post(() -> app.onConnectionStateChange(link, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED));
    }

    void take(byte[] bytes) {
        pending.write(bytes, 0, bytes.length);
        String text = pending.toString(StandardCharsets.UTF_8);
        int end;
        while ((end = text.indexOf("\r\n")) >= 0) {
            String line = text.substring(0, end);
            text = text.substring(end + 2);
            received.add(line);
            String reply = answerLine(line);
            if (reply != null) {
                notifyLine(reply);
            }
        }
        pending.reset();
        pending.writeBytes(text.getBytes(StandardCharsets.UTF_8));
    }

    String answerLine(String line) {
        if (line.equals("FindDevice+")) {
            return ready ? model + "," + name + ",v" + version : "no config";
        } else if (line.equals("MqttParams+")) {
            StringBuilder answer = new StringBuilder();
            for (Map.Entry<String, String> param : params.entrySet()) {
                answer.append(answer.length() == 0 ? "" : "+").append(param.getKey()).append('=').append(param.getValue());
            }
            return answer.toString();
        } else if (line.startsWith("Wifi+")) {
            String[] given = line.substring(5).split("=", 2);
            if (given.length == 2 && given[1].equals(networks.get(given[0]))) {
                wifi = given[0];
                int host = 2 + (sn.hashCode() & 0x7f);
                return "IP:192.168.1." + host + ",MASK:255.255.255.0,GW:192.168.1.1";
            }
            return "WiFi connect failed";
        } else if (line.equals("Reboot+")) {
            worker.execute(this::goOnline);
            return "Reboot ok";
        } else if (line.startsWith("SK618VAL+")) {
            announcements.add(line.substring(9));
        } else if (line.equals("test+test")) {
            announcements.add("test");
        }
        return null;
    }

    /** Notifies a line in 20-byte pieces, as the speaker's BLE module sends them. */
    void notifyLine(String line) {
        // Android hands onCharacteristicChanged the characteristic object from the discovered
        // service; each piece here comes in a new object built for that piece.
        byte[] bytes = (line + "\r\n").getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < bytes.length; i += 20) {
            BluetoothGattCharacteristic piece = new BluetoothGattCharacteristic(BluetoothLeService.SERIAL_CHARACTERISTIC,
                    BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
            piece.setValue(Arrays.copyOfRange(bytes, i, Math.min(bytes.length, i + 20)));
            BluetoothGatt link = gatt;
            BluetoothGattCallback callback = app;
            main.post(() -> callback.onCharacteristicChanged(link, piece));
        }
    }

    /** Joins the broker as a provisioned speaker does after its reboot. */
    public synchronized void goOnline() {
        try {
            if (mqtt != null && mqtt.isConnected()) {
                return;
            }
            mqtt = new MqttClient("tcp://" + Broker.HOST + ":" + broker.port(), sn + "-device", new MemoryPersistence());
            mqtt.setCallback(new MqttCallback() {
                @Override
                public void connectionLost(Throwable cause) {
                }

                @Override
                public void messageArrived(String topic, MqttMessage message) {
                    String text = new String(message.getPayload(), StandardCharsets.UTF_8);
                    worker.execute(() -> answerMessage(text));
                }

                @Override
                public void deliveryComplete(IMqttDeliveryToken token) {
                }
            });
            mqtt.connect();
            mqtt.subscribe(topicGet, 0);
        } catch (MqttException e) {
            throw new IllegalStateException(e);
        }
    }

    void answerMessage(String text) {
        received.add(text);
        if (silent) {
            return;
        }
        String reply;
        if (text.equals("test=test")) {
            reply = "test=RxOK";
        } else if (text.startsWith("val=")) {
            announcements.add(text.substring(4));
            reply = "val=RxOK";
        } else if (text.equals("soft_version=")) {
            reply = "soft_version=v" + version + "t";
        } else if (text.startsWith("upgrade=")) {
            reply = upgrade(text.substring(8)) ? "Mqtt_Connected" : "upgrade failed";
        } else if (text.startsWith("wifihot=")) {
            String[] given = text.substring(8).split("=", 2);
            hotspot = given[0];
            reply = "wifihot=RxOK";
        } else {
            reply = "unknown command";
        }
        try {
            mqtt.publish(topicSet, reply.getBytes(StandardCharsets.UTF_8), 0, false);
        } catch (MqttException e) {
            e.printStackTrace();
        }
    }

    /** Fetches http://<server><version>/ and runs that version when the server has it. */
    boolean upgrade(String source) {
        try {
            HttpURLConnection image = (HttpURLConnection) new URL("http://" + source).openConnection();
            if (image.getResponseCode() != 200) {
                return false;
            }
            String path = source.substring(0, source.length() - 1);
            version = path.substring(path.lastIndexOf('/') + 1);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public void stop() {
        try {
            if (mqtt != null && mqtt.isConnected()) {
                mqtt.disconnect();
            }
        } catch (MqttException e) {
            e.printStackTrace();
        }
        worker.shutdownNow();
    }
}
