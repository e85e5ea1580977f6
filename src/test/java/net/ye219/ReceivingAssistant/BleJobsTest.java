/*
 * End-to-end tests of the BLE side, using the phone, speaker, broker, pump and dialog helpers
 * inherited from Rig. They cover DeviceScan provisioning: the command order, the stored prefs,
 * each failure message, field checks, skipping speakers that fail, and stopping the scan on pause.
 * They also check that dialogs belong to the right screen instance. BleController is tested for
 * chunked writes, line splitting and relinking. Many checks read static state on BleController,
 * MqttManager and DeviceScan, so each test leaves its effect in shared statics.
 */
package net.ye219.ReceivingAssistant;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.widget.EditText;

import app.support.DevicePrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import standin.Speaker;

@RunWith(RobolectricTestRunner.class)
public class BleJobsTest extends Rig {

    /**
     * Consent is written before the screen is built, and the screen is handed back only once it
     * has bound its service (mBound).
     */
    ActivityController<DeviceScan> scanScreen() throws InterruptedException {
        DevicePrefs.ensureInitialized(phone);
        DevicePrefs.writePref(phone, "privacyFlay", "agresent");
        ActivityController<DeviceScan> screen = Robolectric.buildActivity(DeviceScan.class).setup();
        assertTrue(pump(() -> screen.get().mBound, 5000));
        return screen;
    }

    DeviceScan openScan() throws InterruptedException {
        return scanScreen().get();
    }

    /**
     * Filling both fields before the click matters, because the empty-field checks run when
     * configure_wifi is clicked.
     */
    static void configure(DeviceScan scan, String name, String password) {
        ((EditText) scan.findViewById(R.id.wifi_name)).setText(name);
        ((EditText) scan.findViewById(R.id.wifi_password)).setText(password);
        scan.findViewById(R.id.configure_wifi).performClick();
    }

    /** Runs a provisioning to its end and returns the message it shows. */
    static String provision(DeviceScan scan, String name, String password) throws InterruptedException {
        // Waits first for the worker thread to start, within 2 s, then for it to end, within 30 s.
        // A further 50 ms of pumping lets the final dialog appear. Clicking OK closes that dialog
        // so the next run on the same screen starts from a clean state.
        configure(scan, name, password);
        assertTrue(pump(() -> scan.isThreadRunning, 2000));
        assertTrue(pump(() -> !scan.isThreadRunning, 30000));
        pump(() -> false, 50);
        String shown = lastDialogText();
        ShadowDialog.getLatestDialog().findViewById(R.id.button_ok).performClick();
        return shown;
    }

    @Test
    public void provisioningBindsTheSpeaker() throws Exception {
        speaker.advertise(phone);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class);
        DevicePrefs.ensureInitialized(phone);
        DevicePrefs.writePref(phone, "privacyFlay", "agresent");
        main.setup();
        // ButtonB starts DeviceScan. The scan screen is then built from that same intent, so it
        // sees whatever extras MainActivity put on it.
        main.get().findViewById(R.id.ButtonB).performClick();
        Intent started = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(DeviceScan.class.getName(), started.getComponent().getClassName());
        DeviceScan scan = Robolectric.buildActivity(DeviceScan.class, started).setup().get();
        assertTrue(pump(() -> scan.mBound, 5000));

        configure(scan, "HomeWiFi", "12345678");
        // A progress dialog comes first, then the success dialog. The speaker must have received
        // the four commands in the order asserted below.
        assertTrue(pump(() -> lastDialogText().equals("正在配网，请稍候！"), 2000));
        assertTrue(pump(() -> lastDialogText().equals("配网成功！"), 30000));
        assertEquals(Arrays.asList("FindDevice+", "MqttParams+", "Wifi+HomeWiFi=12345678", "Reboot+"), speaker.received.subList(0, 4));
        assertEquals("HomeWiFi", speaker.wifi);
        assertEquals(standin.Broker.HOST, DevicePrefs.readPref(phone, "mqtt_host"));
        assertEquals(String.valueOf(broker.port()), DevicePrefs.readPref(phone, "mqtt_port"));
        assertEquals(speaker.sn + "-app", DevicePrefs.readPref(phone, "app_id"));
        assertEquals(speaker.sn, DevicePrefs.readPref(phone, "app_usr"));
        assertEquals(speaker.password, DevicePrefs.readPref(phone, "app_psw"));
        // The keys cross over: the speaker's get topic is stored as the app's topic_set, and its
        // set topic as topic_get.
        assertEquals(speaker.topicGet, DevicePrefs.readPref(phone, "topic_set"));
        assertEquals(speaker.topicSet, DevicePrefs.readPref(phone, "topic_get"));
        assertEquals(speaker.address, DevicePrefs.readPref(phone, "bleAddress"));
        assertTrue(DevicePrefs.readPref(phone, "netInfo").contains("MASK"));
        assertTrue(DevicePrefs.readPref(phone, "deviceInfo").startsWith("SK618"));
        // After provisioning, the MQTT client connects using the stored parameters without any
        // further user action.
        assertTrue(pump(() -> MqttManager.client != null && MqttManager.client.isConnected(), 10000));

        // OK on the success dialog finishes the scan screen. Restarting MainActivity then shows a
        // title that carries the bound SN.
        ShadowDialog.getLatestDialog().findViewById(R.id.button_ok).performClick();
        assertTrue(scan.isFinishing());
        main.pause().stop().restart().start().resume();
        assertEquals("乐财收款(SN:" + speaker.sn + ")", main.get().getTitle().toString());
    }


    static Context owner(Dialog dialog) {
        // The dialog's context wraps the activity (for its theme), so getBaseContext gives the
        // activity that owns it.
        return ((ContextWrapper) dialog.getContext()).getBaseContext();
    }

    @Test
    public void aDialogClosedWithTheBackKeyIsNotShownAgainForAClosedScreen() throws Exception {
        speaker.advertise(phone);
        ActivityController<DeviceScan> first = scanScreen();
        configure(first.get(), "HomeWiFi", "wrong");
        assertTrue(pump(() -> lastDialogText().startsWith("连接WiFi失败"), 30000));
        ShadowDialog.getLatestDialog().cancel();
        first.pause().stop().destroy();
        DeviceScan second = openScan();
        configure(second, "HomeWiFi", "wrong");
        assertTrue(pump(() -> lastDialogText().startsWith("连接WiFi失败"), 30000));
        assertEquals(second, owner(ShadowDialog.getLatestDialog()));

        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        main.get().sendArgMessage(2, 1);
        assertTrue(pump(() -> lastDialogText().equals("正在等待设备响应"), 2000));
        ShadowDialog.getLatestDialog().cancel();
        main.pause().stop().destroy();
        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        next.sendArgMessage(2, 1);
        assertTrue(pump(() -> lastDialogText().equals("正在等待设备响应"), 2000));
        assertEquals(next, owner(ShadowDialog.getLatestDialog()));
    }

    @Test
    public void provisioningChecksItsFields() throws Exception {
        DeviceScan scan = openScan();
        configure(scan, "", "12345678");
        assertEquals("请输入正确的Wifi名称", ShadowToast.getTextOfLatestToast());
        configure(scan, "HomeWiFi", "");
        assertEquals("请输入正确的Wifi密码，设备不支持无密码Wifi", ShadowToast.getTextOfLatestToast());
        assertFalse(scan.isThreadRunning);
    }

    @Test
    public void eachFailingProvisioningStepShowsItsMessage() throws Exception {
        speaker.advertise(phone);
        DeviceScan scan = openScan();
        assertTrue(provision(scan, "HomeWiFi", "wrong").startsWith("连接WiFi失败"));
        speaker.params.remove("app_psw");
        assertEquals("连接参数不正确！", provision(scan, "HomeWiFi", "12345678"));
        speaker.model = "SK520";
        assertEquals("设备信息不正确！", provision(scan, "HomeWiFi", "12345678"));
        assertEquals("", DevicePrefs.readPref(phone, "app_usr"));
    }

    @Test
    public void aScanThatFindsNoSpeakerSaysSo() throws Exception {
        DeviceScan scan = openScan();
        configure(scan, "HomeWiFi", "12345678");
        // A one-element array lets the lambda store the callback it finds.
        ScanCallback[] running = new ScanCallback[1];
        assertTrue(pump(() -> (running[0] = scanning()) != null, 5000));
        running[0].onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR);
        assertTrue(pump(() -> lastDialogText().equals("没有找到设备！"), 5000));
    }

    /**
     * Gives the first scan callback registered on the shadow scanner, or null when none is
     * registered, so null means no scan is running.
     */
    ScanCallback scanning() {
        return shadowOf(phone.getSystemService(BluetoothManager.class).getAdapter().getBluetoothLeScanner())
                .getScanCallbacks().stream().findFirst().orElse(null);
    }

    @Test
    public void aSpeakerWithoutConfigurationIsSkipped() throws Exception {
        Speaker unready = new Speaker("A4:C1:38:00:00:02", "YK2026120002", "1.0.3", broker);
        unready.ready = false;
        unready.advertise(phone);
        DeviceScan scan = openScan();
        configure(scan, "HomeWiFi", "12345678");
        assertTrue(pump(() -> DeviceScan.failedMacs.contains(unready.address), 10000));
        assertTrue(pump(() -> scanning() != null, 5000));
        speaker.advertise(phone);
        assertTrue(pump(() -> lastDialogText().equals("配网成功！"), 30000));
        assertEquals(speaker.address, DevicePrefs.readPref(phone, "bleAddress"));
        assertEquals(1, unready.links);
    }

    @Test
    public void cancelAndLeavingStopTheScan() throws Exception {
        ActivityController<DeviceScan> screen = scanScreen();
        DeviceScan scan = screen.get();
        configure(scan, "HomeWiFi", "12345678");
        assertTrue(pump(() -> scanning() != null, 5000));
        screen.pause();
        assertFalse(BleController.scanning);
        assertEquals(null, scanning());
        screen.resume();
        ShadowDialog.getLatestDialog().findViewById(R.id.button_ok).performClick();
        assertTrue(scan.isFinishing());
        screen.pause().stop().destroy();
        assertTrue(pump(() -> !scan.isThreadRunning, 5000));
    }

    /**
     * Opening MainActivity is what starts the BLE link here; the helper returns only once
     * BleController reports connected.
     */
    void link() throws InterruptedException {
        bind();
        speaker.advertise(phone);
        Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(pump(() -> BleController.connected, 10000));
    }

    @Test
    public void writesGoOutIn18ByteChunksEachAfterTheLastIsAcknowledged() throws Exception {
        link();
        for (int length : new int[] {18, 19, 37}) {
            speaker.writes.clear();
            char[] text = new char[length - 2];
            Arrays.fill(text, 'a');
            String line = "SK618VAL+" + new String(text).substring(9);
            // writeStatus is reset to 0 so that waiting for 1 proves this write, and not an
            // earlier one, completed.
            BleController.writeStatus = 0;
            BleController.writeData(line + "\r\n");
            // Only the first chunk goes out at once; each later chunk waits for the write before
            // it to be acknowledged.
            assertEquals(1, speaker.writes.size());
            assertTrue(pump(() -> BleController.writeStatus == 1, 5000));
            int[] sizes = speaker.writes.stream().mapToInt(w -> w.length).toArray();
            int[] expected = length == 18 ? new int[] {18} : length == 19 ? new int[] {18, 1} : new int[] {18, 18, 1};
            assertArrayEquals(expected, sizes);
            assertTrue(pump(() -> speaker.received.contains(line), 2000));
        }
    }

    static void notify(String bytes) {
        // Sends bytes straight into BleController's receiver the same way the service's data
        // broadcast does, with a null context.
        Intent data = new Intent("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");
        data.putExtra("com.example.bluetooth.le.EXTRA_DATA", bytes.getBytes(StandardCharsets.UTF_8));
        BleController.gattReceiver.onReceive(null, data);
    }

    @Test
    public void notifiedBytesAreSplitIntoLines() {
        // "AB\r\nCD\r\nE" completes AB and CD and keeps E in the buffer. "F\r" completes nothing,
        // because a line needs \r\n. "\nG" then completes EF and leaves G, so bufferLength is 1.
        notify("AB\r\nCD\r\nE");
        assertEquals(Arrays.asList("AB", "CD"), BleController.lines);
        notify("F\r");
        assertEquals(2, BleController.lines.size());
        notify("\nG");
        assertEquals(Arrays.asList("AB", "CD", "EF"), BleController.lines);
        assertEquals(1, BleController.bufferLength);
        char[] overLong = new char[300];
        Arrays.fill(overLong, 'x');
        // The leftover G plus 300 x's ends up as one line of 254 characters, so the buffer keeps
        // at most 254 and drops the rest; the OK that follows is still parsed.
        notify(new String(overLong));
        notify("\r\n");
        notify("OK\r\n");
        assertEquals(254, BleController.lines.get(3).length());
        assertEquals("OK", BleController.lines.get(4));
    }

    @Test
    public void aDroppedLinkIsLinkedAgainExceptWhileScanning() throws Exception {
        link();
        speaker.drop();
        BleController.writeData("SK618VAL+v1.00\r\n");
        assertTrue(pump(() -> speaker.links == 2 && BleController.connected, 5000));
        BleController.writeData("SK618VAL+v2.00\r\n");
        assertTrue(pump(() -> speaker.announcements.contains("v2.00"), 5000));
        BleController.scanning = true;
        speaker.drop();
        pump(() -> false, 500);
        assertFalse(BleController.connected);
        assertEquals(2, speaker.links);
    }

    @Test
    public void aSpeakerWithoutTheSerialServiceIsLinkedAgain() throws Exception {
        // Without the serial service, discovery fails and the link is retried again and again (at
        // least 3 links). Once the service is back, a retry connects.
        speaker.serialService = false;
        bind();
        speaker.advertise(phone);
        Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(pump(() -> speaker.links >= 3, 5000));
        assertFalse(BleController.connected);
        speaker.serialService = true;
        assertTrue(pump(() -> BleController.connected, 5000));
    }
}
