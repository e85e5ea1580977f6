/*
 * Holds one MQTT client and its settings in static fields for the whole app. reloadConfig reads
 * broker, account and topic settings from DevicePrefs, builds connectOptions and recreates client.
 * publish queues a PendingSend and starts a SendWorker thread, and publishAndWait polls the
 * returned token. The listeners report only through static fields for other code to poll: after a
 * successful connect, actionListener subscribes to topicGet and sends one deferred payload, while
 * mqttCallback records the latest message and delivery and loss markers.
 */
package net.ye219.ReceivingAssistant;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import app.support.DevicePrefs;
import app.support.PendingSend;
import app.support.SendWorker;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.paho.android.service.MqttAndroidClient;

public class MqttManager {

    /**
     * True only after reloadConfig found host, port and the five other settings all non-empty.
     */
    public static Boolean configured = false;
    public static final List<PendingSend> pendingSends = new ArrayList<>();
    /**
     * Set by publish when it starts a worker. It stays true until other code clears it, and until
     * then further publishes only queue.
     */
    public static Boolean sending = false;
    public static long lastTime = 0;

    public static String sendResult = "";
    public static String receivedMessage = "";
    public static String disconnectResult = "";

    public static String serverUri = "";
    public static String appId = "";
    public static String userName = "";
    public static String password = "";

    public static String topicGet = "";
    public static String topicSet = "";

    @SuppressLint("StaticFieldLeak")
    public static MqttAndroidClient client;
    public static MqttConnectOptions connectOptions;

    /**
     * A payload to send once the next connect succeeds.
     */
    public static boolean pendingPublish = false;
    public static String payload = "";

    /**
     * On success it subscribes to topicGet at QoS 0, then publishes a deferred payload once to
     * topicSet at QoS 0 without retain. The flag is cleared before publishing, so a publish that
     * throws is not repeated on a later success.
     */
    public static final IMqttActionListener actionListener = new IMqttActionListener() {
        @Override
        public void onSuccess(IMqttToken iMqttToken) {
            try {
                client.subscribe(topicGet, 0);
                if (pendingPublish) {
                    pendingPublish = false;
                    client.publish(topicSet, payload.getBytes(), 0, false);
                }
            } catch (MqttException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onFailure(IMqttToken iMqttToken, Throwable throwable) {
            throwable.printStackTrace();
        }
    };

    public static final MqttCallback mqttCallback = new MqttCallback() {
        @Override
        public void connectionLost(Throwable cause) {
            // Only a marker string is stored; the cause is dropped.
            disconnectResult = "diconnOK";
        }

        @Override
        public void messageArrived(String topic, MqttMessage message) {
            try {
                // Each message overwrites the last, so only the newest payload is kept, decoded
                // with the platform default charset; the topic is ignored.
                receivedMessage = new String(message.getPayload());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void deliveryComplete(IMqttDeliveryToken token) {
            sendResult = "sendOK";
        }
    };

    public static void disconnectClient() {
        try {
            if (client != null) {
                if (client.isConnected()) client.disconnect();
                client.close();
            }
        } catch (MqttException | IllegalArgumentException e) {
            // paho's service forgets a client once it is disconnected and then refuses its handle.
            e.printStackTrace();
        }
        // Runs even after an exception, so client is null when this returns.
        client = null;
    }

    public static void createClient(Context context) {
        try {
            // The old client is closed first, so an unconfigured or failed construction leaves
            // client null.
            disconnectClient();
            if (configured) {
                client = new MqttAndroidClient(context, serverUri, appId);
                client.setCallback(mqttCallback);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static boolean isNetworkAvailable(Context context) {
        // With no active network the result is null and the method returns false.
        ConnectivityManager manager = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
        if (null != networkInfo && networkInfo.isAvailable()) {
            return true;
        } else {
            return false;
        }
    }

    public static PendingSend publish(Context context, String payload, int timeout) {
        PendingSend token = new PendingSend(payload, timeout);
        if (configured && isNetworkAvailable(context)) {
            // Before queuing, a missing BLE link is pointed at the saved address, which connects
            // at once if the BLE service is bound.
            if (!BleController.connected) {
                String addr = DevicePrefs.readPref(context, "bleAddress");
                BleController.setDeviceAddress(addr);
            }
            pendingSends.add(token);
            // Only one SendWorker thread runs at a time; it drains pendingSends.
            if (!sending) {
                sending = true;
                new Thread(new SendWorker(context, 0)).start();
            }
        } else {
            // When unconfigured or offline, the token gets a non-null result at once, so
            // publishAndWait returns without waiting.
            token.result = "";
        }
        return token;
    }

    /**
     * Blocks the calling thread, checking token.result every 10 ms until it is non-null. timeout
     * only goes to PendingSend, so this loop has no limit of its own.
     */
    public static String publishAndWait(Context context, String payload, int timeout) {
        String rt = null;
        PendingSend token = publish(context, payload, timeout);
        while (rt == null) {
            sleepMillis(10);
            rt = token.result;
        }
        return token.result;
    }

    /**
     * Only userName, password and configured are reset here. If host or port is empty, serverUri,
     * appId and the topics keep their old values, but configured stays false.
     */
    public static void reloadConfig(Context context) {
        userName = "";
        password = "";

        configured = false;

        String ip = DevicePrefs.readPref(context, "mqtt_host");
        String port = DevicePrefs.readPref(context, "mqtt_port");

        if (!ip.isEmpty() && !port.isEmpty()) {
            serverUri = "tcp://" + ip + ":" + port;

            appId = DevicePrefs.readPref(context, "app_id");
            userName = DevicePrefs.readPref(context, "app_usr");
            password = DevicePrefs.readPref(context, "app_psw");
            topicGet = DevicePrefs.readPref(context, "topic_get");
            topicSet = DevicePrefs.readPref(context, "topic_set");

            if (!appId.isEmpty() && !userName.isEmpty() && !password.isEmpty() && !topicGet.isEmpty() && !topicSet.isEmpty()) {

                // Clean session, a 10-second connect timeout and a 120-second keep-alive.
                connectOptions = new MqttConnectOptions();
                connectOptions.setCleanSession(true);
                connectOptions.setConnectionTimeout(10);
                connectOptions.setKeepAliveInterval(120);
                connectOptions.setUserName(userName);
                connectOptions.setPassword(password.toCharArray());
                configured = true;
            }

        }
        // Runs whether or not the settings were complete, so the old client is closed and then
        // either replaced or left null.
        createClient(context);
    }

    /**
     * An interrupt ends the sleep early and is only printed.
     */
    public static void sleepMillis(long timeToSleepMillis) {
        try {
            //noinspection BusyWait
            Thread.sleep(timeToSleepMillis);
        } catch (InterruptedException ie) {
            ie.printStackTrace();
        }
    }
}
