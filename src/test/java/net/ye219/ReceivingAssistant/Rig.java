package net.ye219.ReceivingAssistant;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import app.support.DevicePrefs;

import org.junit.After;
import org.junit.Before;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.Broker;
import standin.FirmwareServer;
import standin.HostInstrumentation;
import standin.Speaker;

/** The phone, the broker, the firmware server and a speaker in range, for each job's test. */
public abstract class Rig {
    public static final String SPEAKER_ADDRESS = "A4:C1:38:00:00:01";
    public Application phone;
    public Broker broker;
    public FirmwareServer firmware;
    public Speaker speaker;

    /** A fresh start of the app on a phone: the app keeps its state in statics, as one process does. */
    public static Application freshPhone() {
        MqttManager.client = null;
        MqttManager.configured = false;
        MqttManager.sending = false;
        MqttManager.pendingSends.clear();
        MqttManager.disconnectResult = "";
        BleController.service = null;
        BleController.connected = false;
        BleController.scanning = false;
        BleController.receiverRegistered = false;
        BleController.ready = true;
        BleController.remaining = 0;
        BleController.bufferLength = 0;
        BleController.lines.clear();
        DialogHelper.confirmDialog = null;
        DialogHelper.progressDialog = null;
        app.support.DialogHelper.dialog = null;
        HostInstrumentation.reset();
        return Start.phone();
    }

    @Before
    public void setUpRig() throws Exception {
        phone = freshPhone();
        broker = Broker.start();
        firmware = FirmwareServer.start("1.0.4");
        speaker = new Speaker(SPEAKER_ADDRESS, "YK2026120001", "1.0.3", broker);
        speaker.networks.put("HomeWiFi", "12345678");
    }

    @After
    public void tearDownRig() throws InterruptedException {
        // The app's send worker finishes its wait before the next test starts.
        pump(() -> !MqttManager.sending, 35000);
        MqttManager.disconnectClient();
        speaker.stop();
        firmware.stop();
        broker.stop();
    }

    /** The settings as consent and a provisioned speaker leave them (topics crosswise). */
    public void bind() {
        DevicePrefs.ensureInitialized(phone);
        DevicePrefs.writePref(phone, "privacyFlay", "agresent");
        DevicePrefs.writePref(phone, "mqtt_host", Broker.HOST);
        DevicePrefs.writePref(phone, "mqtt_port", String.valueOf(broker.port()));
        DevicePrefs.writePref(phone, "app_id", speaker.sn + "-app");
        DevicePrefs.writePref(phone, "app_usr", speaker.sn);
        DevicePrefs.writePref(phone, "app_psw", speaker.password);
        DevicePrefs.writePref(phone, "topic_get", speaker.topicSet);
        DevicePrefs.writePref(phone, "topic_set", speaker.topicGet);
        DevicePrefs.writePref(phone, "bleAddress", speaker.address);
        speaker.goOnline();
    }

    /** Runs the main looper while the app's worker threads work, until the condition holds. */
    public static boolean pump(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(10);
        }
        return false;
    }

    /** The message of the last dialog shown, or "". */
    public static String lastDialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) {
            return "";
        }
        for (int id : new int[] {android.R.id.message, R.id.text_message, R.id.loaddingText}) {
            TextView message = dialog.findViewById(id);
            if (message != null && message.getVisibility() == View.VISIBLE) {
                return message.getText().toString();
            }
        }
        return "";
    }
}
