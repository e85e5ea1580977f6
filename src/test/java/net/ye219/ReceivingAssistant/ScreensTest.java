/*
 * Robolectric tests of the app's screens: the privacy dialog and its two links, what disagreeing
 * and agreeing do, the buttons and titles of MainActivity and OtherActivity, the settings icons,
 * and the web pages. Every test starts from Rig.freshPhone, so no client, dialog, flag or bound
 * service is carried over from an earlier test. A test that needs consent writes privacyFlay as
 * "agresent" before it builds MainActivity; without that, the activity opens the privacy dialog
 * instead. Work the app hands to its threads is waited for with Rig.pump, which keeps running the
 * main looper while it waits.
 */
package net.ye219.ReceivingAssistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.webkit.WebView;
import android.widget.TextView;

import app.support.DevicePrefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Before
    public void freshStart() {
        // Clears the app's statics and HostInstrumentation's maps; without this, a MainService
        // bound in an earlier test would still count as running.
        Rig.freshPhone();
    }

    /**
     * No consent is stored at this point, so setup() leaves the privacy dialog showing as the
     * latest dialog; the other helpers and tests read it from there.
     */
    static MainActivity firstRun() {
        Start.phone();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Finds the link text in the privacy message and checks that exactly one clickable span covers
     * exactly that text, then clicks it and checks which activity started; for "《用户协议》", six
     * characters found at index at, the span must run from at to at + 6.
     */
    static void clickSpan(Activity activity, String link, Class<?> opens) {
        TextView mesg = ShadowDialog.getLatestDialog().findViewById(R.id.privacy_mesg);
        Spanned text = (Spanned) mesg.getText();
        int at = text.toString().indexOf(link);
        ClickableSpan[] spans = text.getSpans(at, at + link.length(), ClickableSpan.class);
        assertEquals(1, spans.length);
        assertEquals(at, text.getSpanStart(spans[0]));
        assertEquals(at + link.length(), text.getSpanEnd(spans[0]));
        spans[0].onClick(mesg);
        assertEquals(opens.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void privacyLinksOpenTheAgreementPages() {
        MainActivity main = firstRun();
        // getNextStartedActivity removes the intent it returns, so the second link's check sees
        // only the second start.
        clickSpan(main, "《用户协议》", UserProtocol.class);
        clickSpan(main, "《隐私政策》", PrivacyPolicy.class);
    }

    @Test
    public void disagreeStoresItAndCloses() {
        MainActivity main = firstRun();
        // Going by the asserts, priarg1 is the choice that stores "disagree", finishes the
        // activity and never binds MainService.
        ShadowDialog.getLatestDialog().findViewById(R.id.priarg1).performClick();
        assertEquals("disagree", DevicePrefs.readPref(main, "privacyFlay"));
        assertTrue(main.isFinishing());
        assertFalse(main.serviceBound);
    }

    /**
     * Casts to AlertDialog, so it is meant only for the prompts built as alert dialogs; any other
     * kind of dialog would throw ClassCastException.
     */
    static void ok(Dialog dialog) {
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void agreeRunsTheMainFlowWithItsPrompts() throws Exception {
        MainActivity main = firstRun();
        Dialog privacy = ShadowDialog.getLatestDialog();
        privacy.findViewById(R.id.priarg2).performClick();
        assertEquals("agresent", DevicePrefs.readPref(main, "privacyFlay"));
        assertFalse(privacy.isShowing());
        // The three prompts are taken from the end of the shown list, so agreeing must show
        // location, notification access and auto start last and in that order; the privacy dialog
        // and anything earlier sit before them.
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        Dialog location = shown.get(shown.size() - 3);
        Dialog access = shown.get(shown.size() - 2);
        Dialog autoStart = shown.get(shown.size() - 1);
        ok(location);
        // A condition that is always false never ends the wait early; this just runs the looper
        // for about 50 ms so the work posted by the click gets done.
        Rig.pump(() -> false, 50);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        // Drops any starts queued so far, so the next read gets the intent opened by the access
        // prompt.
        shadowOf(main).clearNextStartedActivities();
        ok(access);
        Rig.pump(() -> false, 50);
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", shadowOf(main).getNextStartedActivity().getAction());
        ok(autoStart);
        Rig.pump(() -> false, 50);
        Intent settings = shadowOf(main).getNextStartedActivity();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", settings.getAction());
        assertEquals("package:net.ye219.ReceivingAssistant", settings.getDataString());
        // serviceBound only turns true after HostInstrumentation has handled the bind on the main
        // looper and the connection callback has run, so this waits up to five seconds for it.
        assertTrue(Rig.pump(() -> main.serviceBound, 5000));

        // Even after consent, the policy menu item opens the privacy dialog again.
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_main_policy));
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.privacy_mesg));
    }

    @Test
    public void laterStartsRunTheMainFlowAtOnce() throws Exception {
        Application phone = Start.phone();
        DevicePrefs.ensureInitialized(phone);
        DevicePrefs.writePref(phone, "privacyFlay", "agresent");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With consent already stored, building the activity shows no dialog at all.
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(Rig.pump(() -> main.serviceBound, 5000));
        // main.service is the bound MainService; its foreground notification gives the title and
        // the channel.
        Notification foreground = shadowOf(main.service).getLastForegroundNotification();
        assertEquals("收款语音播报", foreground.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("channel_1", foreground.getChannelId());
    }

    @Test
    public void mainServiceAsksToEnableBluetoothWhenOff() throws Exception {
        Application phone = Start.phone();
        // phone() has just switched the adapter on; switching it off here makes the service ask
        // for Bluetooth once it is bound.
        shadowOf(phone.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(false);
        DevicePrefs.ensureInitialized(phone);
        DevicePrefs.writePref(phone, "privacyFlay", "agresent");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(Rig.pump(() -> main.serviceBound, 5000));
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(main).getNextStartedActivity().getAction());
    }

    @Test
    public void buttonsRespectTheBindingAndTheHalfSecondRule() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // An eight-character serial such as "YK202612" counts as bound, so ButtonB only shows a
        // message starting with "已绑定设备".
        DevicePrefs.writePref(main, "app_usr", "YK202612");
        main.findViewById(R.id.ButtonB).performClick();
        assertTrue(Rig.pump(() -> Rig.lastDialogText().startsWith("已绑定设备"), 2000));
        DevicePrefs.writePref(main, "app_usr", "YK20261");
        // "YK20261" has seven characters and counts as unbound, but this click comes within half a
        // second of the last one, so it starts nothing.
        main.findViewById(R.id.ButtonB).performClick();
        assertNull(shadowOf(main).getNextStartedActivity());
        // Setting lastTimeB to 0 makes the last click look long ago, so the next click gets
        // through and opens DeviceScan.
        main.lastTimeB = 0;
        main.findViewById(R.id.ButtonB).performClick();
        assertEquals(DeviceScan.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.findViewById(R.id.ButtonC).performClick();
        assertEquals(OtherActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void titlesNeedEightCharactersOfSerialNumber() {
        // The serial must have eight characters: with seven, both titles read as unbound; with
        // eight, both show the SN.
        DevicePrefs.ensureInitialized(Start.phone());
        DevicePrefs.writePref(Start.phone(), "app_usr", "YK20261");
        assertEquals("乐财收款(设备未绑定)", Robolectric.buildActivity(MainActivity.class).setup().get().getTitle().toString());
        assertEquals("设备：未绑定", Robolectric.buildActivity(OtherActivity.class).setup().get().getTitle().toString());
        DevicePrefs.writePref(Start.phone(), "app_usr", "YK202612");
        assertEquals("乐财收款(SN:YK202612)", Robolectric.buildActivity(MainActivity.class).setup().get().getTitle().toString());
        assertEquals("设备SN:YK202612", Robolectric.buildActivity(OtherActivity.class).setup().get().getTitle().toString());
    }

    /**
     * Returns the activity started by the icon, or null when the icon only showed a dialog.
     */
    static Intent click(OtherActivity other, int icon) {
        other.findViewById(icon).performClick();
        return shadowOf(other).getNextStartedActivity();
    }

    @Test
    public void settingsIconsOpenTheirPages() {
        OtherActivity other = Robolectric.buildActivity(OtherActivity.class).setup().get();
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", click(other, R.id.settings_icon_1).getAction());
        assertEquals("package:net.ye219.ReceivingAssistant", click(other, R.id.settings_icon_2).getDataString());
        // Without Alipay installed, the icon starts nothing and shows a message instead; WeChat
        // works the same way.
        assertNull(click(other, R.id.settings_icon_3));
        assertEquals("支付宝未安装，请安装后再进行设置", Rig.lastDialogText());
        assertNull(click(other, R.id.settings_icon_4));
        assertEquals("微信未安装，请安装后再进行设置", Rig.lastDialogText());
        // Once the two packages are in the shadow package manager, icons 3 and 4 open the app
        // details settings of those packages.
        for (String pkg : new String[] {"com.eg.android.AlipayGphone", "com.tencent.mm"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = pkg;
            shadowOf(other.getPackageManager()).installPackage(info);
        }
        assertEquals("package:com.eg.android.AlipayGphone", click(other, R.id.settings_icon_3).getDataString());
        // Clears any intents still queued, so the WeChat check reads the intent from icon 4
        // itself.
        shadowOf(other).clearNextStartedActivities();
        Intent wechat = click(other, R.id.settings_icon_4);
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", wechat.getAction());
        assertEquals("package:com.tencent.mm", wechat.getDataString());
        assertEquals(FaqActivity.class.getName(), click(other, R.id.settings_icon_7).getComponent().getClassName());
        assertEquals(Manual.class.getName(), click(other, R.id.settings_icon_8).getComponent().getClassName());
    }

    /**
     * Builds one web activity and checks its title, its loaded URL and that JavaScript is off. It
     * also checks that the WebViewClient returns false for a link within the page (url + "#next"),
     * so the WebView loads that link itself and no activity starts. For PrivacyPolicy and
     * UserProtocol, it checks that the back menu item finishes the activity.
     */
    static WebView page(Class<? extends Activity> type, int view, String title, String url) {
        Activity activity = Robolectric.buildActivity(type).setup().get();
        assertEquals(title, activity.getTitle().toString());
        WebView web = activity.findViewById(view);
        ShadowWebView shadow = shadowOf(web);
        assertEquals(url, shadow.getLastLoadedUrl());
        assertFalse(web.getSettings().getJavaScriptEnabled());
        assertFalse(shadow.getWebViewClient().shouldOverrideUrlLoading(web, url + "#next"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        if (type == PrivacyPolicy.class || type == UserProtocol.class) {
            activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_back_btns));
            assertTrue(activity.isFinishing());
        }
        return web;
    }

    @Test
    public void webPagesLoadTheirPageWithoutJavaScript() {
        page(FaqActivity.class, R.id.web_faq, "常见问题", "https://faq.example/Esp8266/faq/faq.html");
        page(Manual.class, R.id.help_webview, "使用手册", "https://manual.example/Esp8266/manual/manual.html");
        page(PrivacyActivity.class, R.id.privacy_page, "隐私政策", "https://vendor-site.example/Esp8266/manual/app用户隐私政策.htm");
        page(PrivacyPolicy.class, R.id.btnWebView, "隐私政策", "https://vendor-site.example/Esp8266/manual/隐私政策.htm");
        page(UserProtocol.class, R.id.protocol_page, "用户协议", "https://vendor-site.example/Esp8266/manual/用户协议.htm");
    }
}
