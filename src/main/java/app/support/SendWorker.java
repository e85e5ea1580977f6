/*
 * Drains the shared MqttManager.pendingSends queue on a background thread. Mode 0 takes messages
 * from the head one at a time, echoes each over BLE when connected, publishes it to the MQTT set
 * topic, waits for a send result and then a reply, and stores the reply in that PendingSend. When
 * the queue is empty it clears MqttManager.sending and starts a mode 1 worker. Mode 1 sleeps one
 * second and, if nothing is sending and items are queued, sets sending and starts a new mode 0
 * worker; otherwise the chain stops.
 */
package app.support;

import android.content.Context;

import java.util.List;

import net.ye219.ReceivingAssistant.BleController;
import net.ye219.ReceivingAssistant.MqttManager;

import org.eclipse.paho.client.mqttv3.MqttException;

public final class SendWorker implements Runnable {
    
    public final int mode;
    public final Context context;
    
    public SendWorker(Context context, int mode) {
        this.mode = mode;
        this.context = context;
    }
    
    @Override
    public final void run() {
        switch (mode) {
            case 0:
                if (MqttManager.client == null) {
                    MqttManager.createClient(context);
                    // Short pause after creating the client, before it is first used below.
                    MqttManager.sleepMillis(20);
                }
                String s;
                PendingSend p;
                List<PendingSend> l = MqttManager.pendingSends;
                while (l.size() > 0) {
                    p = l.get(0);
                    s = p.message;
                    // The message is removed from the head before it is sent, so a timeout does
                    // not leave it queued.
                    l.remove(0);
                    if (BleController.connected) {
                        // Example: "val=12" is written as "SK618VAL+12" followed by CR LF; the
                        // fixed test message gets its own form.
                        if (s.equals("test=test")) BleController.writeData("test+test\r\n");
                        else BleController.writeData(s.replaceAll("val=", "SK618VAL+") + "\r\n");
                        
                    }
                    int timeout = p.timeout;
                    // The reply wait is counted in 10 ms ticks: 5000 ms gives 500 ticks, and
                    // anything under 10 ms still gets one tick.
                    if (timeout < 10) timeout = 1;
                    else timeout /= 10;
                    while (System.currentTimeMillis() - MqttManager.lastTime < 100);
                    String reply = "";
                    if (MqttManager.configured && MqttManager.isNetworkAvailable(context)) {
                        // Both fields are cleared first so that the waits below only see values
                        // set for this message.
                        MqttManager.sendResult = "";
                        MqttManager.receivedMessage = "";
                        if (MqttManager.client.isConnected()) {
                            try {
                                MqttManager.client.publish(MqttManager.topicSet, s.getBytes(), 0, false);
                            } catch (MqttException e) {
                                e.printStackTrace();
                            }
                        } else {
                            if (MqttManager.connectOptions != null) {
                                try {
                                    MqttManager.client.connect(MqttManager.connectOptions, null, MqttManager.actionListener);
                                } catch (MqttException e) {
                                    e.printStackTrace();
                                }
                            }
                            // When the client is offline, the message is parked in payload with
                            // pendingPublish set, and the same wait on sendResult follows.
                            MqttManager.payload = s;
                            MqttManager.pendingPublish = true;
                        }
                        int t = 0;
                        while (MqttManager.sendResult.isEmpty()) {
                            MqttManager.sleepMillis(10);
                            // Gives up after 500 ticks of 10 ms, about 5 seconds, by writing
                            // "timeout" itself.
                            if (++t > 500) MqttManager.sendResult = "timeout";
                        }
                        // Only a "sendOK" result waits for a reply; otherwise reply takes whatever
                        // receivedMessage holds, normally the "" set above.
                        if (MqttManager.sendResult.equals("sendOK")) {
                            t = 0;
                            while (MqttManager.receivedMessage.isEmpty()) {
                                MqttManager.sleepMillis(10);
                                if (++t > timeout) {
                                    MqttManager.receivedMessage = "timeout";
                                }
                            }
                        }
                        MqttManager.lastTime = System.currentTimeMillis();
                        reply = MqttManager.receivedMessage;
                    }
                    // Set for every item; it is "" when the MQTT step is skipped for lack of
                    // configuration or network.
                    p.result = reply;
                }
                while (System.currentTimeMillis() - MqttManager.lastTime < 100);
                MqttManager.lastTime = System.currentTimeMillis();
                // Cleared before the follow-up check is scheduled, so that mode 1 can start a new
                // drain.
                MqttManager.sending = false;
                new Thread(new SendWorker(context, 1)).start();
                break;
            default:
                MqttManager.sleepMillis(1000);
                if (!MqttManager.sending) {
                    if (MqttManager.pendingSends.size() > 0) {
                        MqttManager.sending = true;
                        new Thread(new SendWorker(context, 0)).start();
                    }
                }
                break;
        }
    }
}
