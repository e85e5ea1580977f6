/*
 * Click handler for two start buttons, chosen by constructor. For DeviceScan it checks the Android
 * version and copies the Wi-Fi name and password into DeviceScan's static fields. When both fields
 * are filled and no scan thread is running, it starts a new ScanThread. For WifiHot it builds a
 * wifihot command from the SSID and password inputs, posts status (2, 1), and hands the command to
 * ScanDeviceRunnable on a new thread. If either WifiHot field is empty, it posts (1, 0) instead.
 */
package app.support;

import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import net.ye219.ReceivingAssistant.DeviceScan;
import net.ye219.ReceivingAssistant.WifiHot;

/**
 * 按钮监听类，用来开启设备扫描，或把热点名称和密码发送给设备
 */
public final class StartClickListener implements View.OnClickListener {

    public final Object owner;
    public final int mode;

    public StartClickListener(DeviceScan owner) {
        mode = 0;
        this.owner = owner;
    }

    public StartClickListener(WifiHot owner) {
        mode = 1;
        this.owner = owner;
    }

    @Override
    public final void onClick(View v) {
        switch (mode) {
            case 0:
                {
                    DeviceScan activity = (DeviceScan) owner;
                    // Scanning needs API 21 or later; older systems only get a toast.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        // While a scan thread is running, clicks do nothing, not even copying the
                        // fields.
                        if (!activity.isThreadRunning) {
                            DeviceScan.wifiName = activity.wifiNameTxt.getText().toString();
                            DeviceScan.wifiPsd = activity.wifiPsdTxt.getText().toString();
                            Log.i(DeviceScan.TAG, "btnScan_Click-wifiName = " + DeviceScan.wifiName);
                            // Only the password length is logged, not the password.
                            Log.i(DeviceScan.TAG, "btnScan_Click-wifiPwd length = " + DeviceScan.wifiPsd.length());
                            if (DeviceScan.wifiName.isEmpty()) {
                                Toast.makeText(activity, "请输入正确的Wifi名称", Toast.LENGTH_LONG).show();
                            } else if (DeviceScan.wifiPsd.isEmpty()) {
                                Toast.makeText(activity,
                                        "请输入正确的Wifi密码，设备不支持无密码Wifi",
                                        Toast.LENGTH_LONG).show();
                            } else {
                                // ScanThread is an inner class, so it is created through this
                                // activity instance and stored on it.
                                activity.thread = activity.new ScanThread();
                                activity.thread.start();
                            }
                        }
                    } else {
                        Toast.makeText(activity,
                                "手机系统版本过低，无法使用此功能",
                                Toast.LENGTH_LONG).show();
                    }
                    break;
                }
            default:
                {
                    WifiHot activity = (WifiHot) owner;
                    if (!activity.ssidInput.getText().toString().isEmpty()
                            && !activity.passwordInput.getText().toString().isEmpty()) {
                        activity.postStatus(2, 1);
                        // The command has the form wifihot=ssid=password; for example, SSID Home
                        // and password 12345678 give wifihot=Home=12345678.
                        String cmd = "wifihot=" + activity.ssidInput.getText() + "=" + activity.passwordInput.getText();
                        new Thread(new ScanDeviceRunnable(activity, cmd)).start();
                    } else {
                        activity.postStatus(1, 0);
                    }
                    break;
                }
        }
    }

}
