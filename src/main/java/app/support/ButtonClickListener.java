/*
 * Click handler shared by three MainActivity buttons, picked by mode. Mode 0 runs a device test
 * over MQTT, mode 1 opens device scanning or explains that a device is already bound, and any
 * other mode opens OtherActivity. Each mode debounces with its own timestamp on the activity,
 * ignoring a click that comes 500 ms or less after the previous one. In mode 0 the blocking
 * publish-and-wait is handed to MainBackgroundTask on a new thread, while the activity receives
 * status messages.
 */
package app.support;

import android.content.Intent;
import android.util.Log;
import android.view.View;

import net.ye219.ReceivingAssistant.DeviceScan;
import net.ye219.ReceivingAssistant.MainActivity;
import net.ye219.ReceivingAssistant.MainService;
import net.ye219.ReceivingAssistant.MqttManager;
import net.ye219.ReceivingAssistant.OtherActivity;
import net.ye219.ReceivingAssistant.WifiHot;

/**
 * 按钮监听类，用来监听开始测试，扫描设备等按钮，500 毫秒内的重复点击被忽略
 */
public final class ButtonClickListener implements View.OnClickListener {

    public final MainActivity activity;
    public final int mode;

    public ButtonClickListener(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        switch (mode) {
            case 0:
                {
                    long currentTimeMillis = System.currentTimeMillis();
                    // The timestamp is stored even when the click is ignored, so each tap is
                    // compared with the tap just before it: after a tap at 1000 ms, taps at 1400
                    // and 1800 ms are both ignored.
                    if (currentTimeMillis - activity.lastTimeA > 500L) {
                        String usr = DevicePrefs.readPref(activity, "app_usr");
                        // A stored app_usr of at least 8 characters counts as a bound device;
                        // shorter or empty values show the unbound alert instead.
                        if (!usr.isEmpty() && usr.length() >= 8) {
                            // Without an MQTT client only status (1, 0) is sent and no test runs.
                            if (MqttManager.client != null) {
                                // Status (2, 1) is posted before the worker starts;
                                // MainBackgroundTask posts (2, 0) and a result code once the
                                // publish returns.
                                activity.sendArgMessage(2, 1);
                                new Thread(new MainBackgroundTask(activity, 0)).start();
                            } else {
                                activity.sendArgMessage(1, 0);
                            }
                        } else {
                            WifiHot.showAlert(activity, "提示", "未绑定设备，无法测试",
                                    1, false);
                        }
                        // The service callback is only looked up and logged.
                        if (activity.serviceBound) {
                            MainService service = activity.service;
                            if (service != null) {
                                MainService.ServiceCallback callback = service.listener;
                                if (callback != null) {
                                    Log.d(MainActivity.TAG, "这是回调处理");
                                }
                            }
                        }
                    }
                    activity.lastTimeA = currentTimeMillis;
                    break;
                }
            case 1:
                {
                    long currentTimeMillis = System.currentTimeMillis();
                    if (currentTimeMillis - activity.lastTimeB > 500L) {
                        String usr = DevicePrefs.readPref(activity, "app_usr");
                        // Uses the same binding test as mode 0: a bound device blocks rescanning,
                        // and the alert tells the user to unbind first.
                        if (!usr.isEmpty() && usr.length() >= 8) {
                            WifiHot.showAlert(activity, "提示",
                                    "已绑定设备\r\n如需更换设备请先解除绑定\r\n注：解除绑定功能在其它设置里面",
                                    1, false);
                        } else {
                            activity.startActivity(new Intent(activity, DeviceScan.class));
                        }
                    }
                    activity.lastTimeB = currentTimeMillis;
                    break;
                }
            default:
                {
                    long currentTimeMillis = System.currentTimeMillis();
                    if (currentTimeMillis - activity.lastTimeC > 500L) {
                        activity.startActivity(new Intent(activity, OtherActivity.class));
                    }
                    activity.lastTimeC = currentTimeMillis;
                    break;
                }
        }
    }

}
