/*
 * Tests the MQTT-side flows using Rig's bound speaker, broker and firmware server. Payment
 * notifications must reach the speaker both as an MQTT message and as a BLE line, while other
 * notifications send nothing. The file also checks amount extraction and the device test button.
 * It covers unbinding, the firmware version check and update, and pushing hotspot settings. Most
 * tests call bind() first and then wait until the screen or service reports it is bound, because
 * every action depends on that binding.
 */
package net.ye219.ReceivingAssistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.text.SpannableString;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import app.support.DevicePrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MqttJobsTest extends Rig {

    /**
     * Hands back the activity only after its service binding is up, since ButtonA and the menu act
     * through it.
     */
    MainActivity openMain() throws InterruptedException {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(pump(() -> main.serviceBound, 5000));
        return main;
    }

    /**
     * Only the title and text extras matter to the monitor. The id is 1, the tag is null and all
     * times are 0.
     */
    static StatusBarNotification notification(String pkg, String title, String text) {
        Notification n = new Notification();
        n.extras.putString(Notification.EXTRA_TITLE, title);
        n.extras.putString(Notification.EXTRA_TEXT, text);
        return new StatusBarNotification(pkg, pkg, 1, null, 0, 0, 0, n, Process.myUserHandle(), 0);
    }

    @Test
    public void paymentNotificationsReachTheSpeakerOverMqttAndBle() throws Exception {
        bind();
        speaker.advertise(phone);
        NotificationMonitorService monitor = Robolectric.buildService(NotificationMonitorService.class).create().get();
        assertTrue(pump(() -> monitor.bound && BleController.connected, 10000));
        monitor.onNotificationPosted(notification("com.tencent.mm", "微信支付", "微信支付收款12.00元"));
        assertTrue(pump(() -> speaker.received.contains("val=v12.00") && speaker.received.contains("SK618VAL+v12.00"), 10000));
        monitor.onNotificationPosted(notification("com.eg.android.AlipayGphone", "成功收款8.5元", "点击查看"));
        assertTrue(pump(() -> speaker.received.contains("val=z8.5") && speaker.received.contains("SK618VAL+z8.5"), 10000));
        StatusBarNotification styled = notification("com.tencent.mm", "微信支付", "");
        styled.getNotification().extras.putCharSequence(Notification.EXTRA_TEXT, new SpannableString("微信支付收款3.00元"));
        monitor.onNotificationPosted(styled);
        assertTrue(pump(() -> speaker.received.contains("val=v3.00"), 10000));
        for (byte[] chunk : speaker.writes) {
            assertTrue(chunk.length <= 18);
        }
    }

    @Test
    public void notificationsThatAreNotPaymentsSendNothing() throws Exception {
        bind();
        NotificationMonitorService monitor = Robolectric.buildService(NotificationMonitorService.class).create().get();
        assertTrue(pump(() -> monitor.bound, 5000));
        monitor.onNotificationPosted(notification("net.ye219.ReceivingAssistant", "微信支付", "微信支付收款1.00元"));
        monitor.onNotificationPosted(notification("com.tencent.mm", "微信支付", ""));
        monitor.onNotificationPosted(notification("com.tencent.mm", "微信支付", "转账2.00元"));
        DevicePrefs.writePref(phone, "privacyFlay", "disagree");
        monitor.onNotificationPosted(notification("com.tencent.mm", "微信支付", "微信支付收款3.00元"));
        assertFalse(MqttManager.sending);
        assertTrue(MqttManager.pendingSends.isEmpty());
    }

    @Test
    public void amountIsTheTextBetweenStartAndYuan() {
        assertEquals("12.00", MainService.extractAmount("微信支付收款12元", "收款"));
        assertEquals("8.5", MainService.extractAmount("收款8.5元", "收款"));
        assertEquals("12.00", MainService.extractAmount("1元起付，收款12元", "收款"));
        assertEquals(".00", MainService.extractAmount("满10元收款", "收款"));
        assertEquals(".00", MainService.extractAmount("收款12", "收款"));
        assertEquals(".00", MainService.extractAmount("付款12元", "收款"));
        assertEquals(".00", MainService.extractAmount("", "收款"));
    }

    @Test
    public void deviceTestReportsTheSpeakersAnswer() throws Exception {
        bind();
        MainActivity main = openMain();
        main.findViewById(R.id.ButtonA).performClick();
        assertTrue(pump(() -> lastDialogText().equals("正在等待设备响应"), 2000));
        assertTrue(pump(() -> lastDialogText().equals("设备连接成功"), 10000));
        assertEquals("test=test", speaker.received.get(0));

        speaker.silent = true;
        main.lastTimeA = 0;
        main.findViewById(R.id.ButtonA).performClick();
        assertTrue(pump(() -> lastDialogText().startsWith("设备连接失败"), 10000));
    }

    @Test
    public void deviceTestWithoutClientOrBindingSaysSo() throws Exception {
        bind();
        DevicePrefs.writePref(phone, "mqtt_host", "");
        MainActivity main = openMain();
        main.findViewById(R.id.ButtonA).performClick();
        assertTrue(pump(() -> lastDialogText().startsWith("后台服务异常"), 2000));

        DevicePrefs.writePref(phone, "app_usr", "");
        main.lastTimeA = 0;
        int shown = ShadowDialog.getShownDialogs().size();
        main.findViewById(R.id.ButtonA).performClick();
        main.findViewById(R.id.ButtonA).performClick();
        assertTrue(pump(() -> lastDialogText().equals("未绑定设备，无法测试"), 2000));
        assertEquals(shown + 1, ShadowDialog.getShownDialogs().size());
    }

    /**
     * Settings actions need the bound service, so the helper waits for bound before handing the
     * screen back.
     */
    OtherActivity openSettings() throws InterruptedException {
        OtherActivity other = Robolectric.buildActivity(OtherActivity.class).setup().get();
        assertTrue(pump(() -> other.bound, 5000));
        return other;
    }

    static AlertDialog alert() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void unbindResetsTheDeviceAndKeepsConsent() throws Exception {
        bind();
        OtherActivity other = openSettings();
        assertEquals("设备SN:" + speaker.sn, other.getTitle().toString());
        other.findViewById(R.id.settings_icon_5).performClick();
        assertEquals("解除绑定后将无法播报收款信息，确定要这么做吗？", lastDialogText());
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(pump(() -> lastDialogText().equals("解除设备绑定成功！"), 5000));
        assertEquals("设备：未绑定", other.getTitle().toString());
        assertEquals("", DevicePrefs.readPref(other, "app_usr"));
        assertEquals("agresent", DevicePrefs.readPref(other, "privacyFlay"));
        assertEquals(null, MqttManager.client);

        other.findViewById(R.id.settings_icon_5).performClick();
        assertEquals("未绑定设备，无需解除", lastDialogText());
    }

    @Test
    public void firmwareUpdateAsksThenUpgradesTheSpeaker() throws Exception {
        bind();
        OtherActivity other = openSettings();
        other.findViewById(R.id.settings_icon_6).performClick();
        assertTrue(pump(() -> lastDialogText().equals("正在获取版本信息"), 2000));
        assertTrue(pump(() -> lastDialogText().endsWith("是否需要更新？"), 10000));
        assertEquals("设备版本是：1.0.3\r\n可以更新到：1.0.4\r\n是否需要更新？", lastDialogText());
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(pump(() -> lastDialogText().equals("恭喜，更新顺利完成！"), 10000));
        assertEquals("upgrade=" + firmware.address() + "/FirmwareUpdate/1.0.4/", speaker.received.get(1));
        assertEquals("1.0.4", speaker.version);
    }

    @Test
    public void firmwareUpdateFailsWhenTheServerLacksTheImage() throws Exception {
        bind();
        OtherActivity other = openSettings();
        other.findViewById(R.id.settings_icon_6).performClick();
        assertTrue(pump(() -> lastDialogText().endsWith("是否需要更新？"), 10000));
        firmware.latest = "1.0.5";
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(pump(() -> lastDialogText().startsWith("很遗憾，更新未能成功"), 10000));
        assertEquals("1.0.3", speaker.version);
    }

    @Test
    public void firmwareCheckComparesVersions() throws Exception {
        bind();
        OtherActivity other = openSettings();
        // Versions are compared part by part as numbers: 1.9.9 → 1.10.0 offers an update because
        // 10 > 9. An equal or older server version says the device is up to date. A wrong part
        // count or a non-numeric part is rejected as bad version info.
        String[][] cases = {
                {"1.0.3", "2.0.0", "是否需要更新？"}, {"1.0.3", "1.1.0", "是否需要更新？"},
                {"1.9.9", "1.10.0", "是否需要更新？"}, {"1.0.3", "1.0.3", "当前已是最新版本，无需更新！"},
                {"2.0.0", "1.9.9", "当前已是最新版本，无需更新！"}, {"1.1.0", "1.0.9", "当前已是最新版本，无需更新！"},
                {"1.0.3", "1.0", "版本信息不正确！"}, {"1.0.x", "1.0.4", "版本信息不正确！"},
        };
        for (String[] c : cases) {
            speaker.version = c[0];
            firmware.latest = c[1];
            other.findViewById(R.id.settings_icon_6).performClick();
            assertTrue(c[0] + " -> " + c[1], pump(() -> lastDialogText().endsWith(c[2]), 10000));
            // The dialog is dismissed so that the next case's check sees a new dialog.
            alert().dismiss();
        }
    }

    @Test
    public void firmwareCheckReportsServerAndDeviceFailures() throws Exception {
        bind();
        OtherActivity other = openSettings();
        speaker.silent = true;
        other.findViewById(R.id.settings_icon_6).performClick();
        assertTrue(pump(() -> lastDialogText().equals("获取设备消息失败！"), 10000));
        firmware.stop();
        other.findViewById(R.id.settings_icon_6).performClick();
        assertTrue(pump(() -> lastDialogText().equals("获取服务器消息失败！"), 10000));
    }

    @Test
    public void mainMenuUpdateReachesTheFirmwareCheck() throws Exception {
        bind();
        MainActivity main = openMain();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_main_update));
        Intent started = shadowOf(main).getNextStartedActivity();
        Robolectric.buildActivity(OtherActivity.class, started).setup();
        assertTrue(pump(() -> lastDialogText().endsWith("是否需要更新？"), 10000));
    }

    @Test
    public void hotspotGoesToTheSpeaker() throws Exception {
        bind();
        openMain();
        WifiHot hot = Robolectric.buildActivity(WifiHot.class).setup().get();
        assertEquals("设备：" + speaker.sn.substring(8), hot.getTitle().toString());
        hot.findViewById(R.id.hot_start).performClick();
        assertTrue(pump(() -> lastDialogText().equals("请先输入热点名称和密码"), 2000));
        ((EditText) hot.findViewById(R.id.wifi_ssid)).setText("ShopHotspot");
        ((EditText) hot.findViewById(R.id.wifi_password)).setText("88889999");
        hot.findViewById(R.id.hot_start).performClick();
        assertTrue(pump(() -> lastDialogText().equals("正在下发设备"), 2000));
        assertTrue(pump(() -> lastDialogText().startsWith("热点设置成功"), 10000));
        assertEquals("wifihot=ShopHotspot=88889999", speaker.received.get(0));
        assertEquals("ShopHotspot", speaker.hotspot);
    }
}
