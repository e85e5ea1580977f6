/*
 * Runnable with three jobs, chosen by the constructor that built it. Mode 0 handles one BLE scan
 * result for DeviceScan. A named device whose name contains YYKJ-D and whose address is not in
 * DeviceScan.failedMacs becomes the target: its address is stored and the scan stopped. Modes 1
 * and 2 publish a command over MQTT and wait for the reply, posting status codes to OtherActivity
 * or WifiHot around the wait. StartClickListener runs mode 2 on a new thread.
 */
package app.support;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import java.util.ArrayList;

import net.ye219.ReceivingAssistant.BleController;
import net.ye219.ReceivingAssistant.DeviceScan;
import net.ye219.ReceivingAssistant.MqttManager;
import net.ye219.ReceivingAssistant.OtherActivity;
import net.ye219.ReceivingAssistant.WifiHot;

/**
 * 后台任务，用来处理扫描到的 BLE 设备，或向设备发送命令并更新界面状态
 */
public final class ScanDeviceRunnable implements Runnable {

    /**
     * Meaning depends on mode: scanning DeviceScan and device (0), OtherActivity and command (1),
     * WifiHot and command text (2).
     */
    public final Object first;
    public final Object second;
    public final int mode;

    public ScanDeviceRunnable(DeviceScan scan, BluetoothDevice device) {
        mode = 0;
        this.first = scan;
        this.second = device;
    }

    public ScanDeviceRunnable(OtherActivity activity, String cmd) {
        mode = 1;
        this.first = activity;
        this.second = cmd;
    }

    public ScanDeviceRunnable(WifiHot activity, String newWifi) {
        mode = 2;
        first = activity;
        second = newWifi;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                {
                    DeviceScan scan = (DeviceScan) first;
                    BluetoothDevice device = (BluetoothDevice) second;
                    String name = device.getName();
                    // Unnamed devices are skipped entirely, including the log line at the end.
                    if (name != null && !name.isEmpty()) {
                        if (device.getName().contains("YYKJ-D")) {
                            // 已在排除列表中的地址不再处理
                            boolean excluded = false;
                            ArrayList<String> list = DeviceScan.failedMacs;
                            // The loop runs over the whole list and only ever sets the flag to
                            // true, so a duplicate address in failedMacs gives the same result.
                            for (int i = 0; i < list.size(); i++) {
                                if (device.getAddress().equals(list.get(i))) {
                                    excluded = true;
                                }
                            }
                            if (!excluded) {
                                // The static address is set and the scan stopped; the scan's own copy
                                // is taken afterwards, and the worker thread links to it.
                                BleController.deviceAddress = device.getAddress();
                                BleController.stopScanIfRunning(scan.mLeScanCallback);
                                scan.deviceMac = BleController.deviceAddress;
                                Log.i(DeviceScan.TAG, "找到BLE蓝牙: " + scan.deviceMac);
                            }
                        }
                        // Every named device is logged, whether or not it matched.
                        Log.i(DeviceScan.TAG, "name = " + device.getName() + " | address = " + device.getAddress());
                    }
                    break;
                }
            case 1:
                {
                    OtherActivity activity = (OtherActivity) first;
                    String cmd = (String) second;
                    activity.postStatus(3, 1);
                    // Waits up to 30000 ms, longer than the 5000 ms of the other publishes; status
                    // (3, 1) before and (3, 2) after bracket the wait.
                    String result = MqttManager.publishAndWait(activity, cmd, 30000);
                    activity.postStatus(3, 2);
                    Log.i(OtherActivity.TAG, "更新结果：" + result);
                    // Success here means the reply contains Mqtt_Connected, not RxOK as in mode 2;
                    // (3, 3) reports success and (3, 4) failure.
                    if (result.contains("Mqtt_Connected")) {
                        activity.postStatus(3, 3);
                    } else {
                        activity.postStatus(3, 4);
                    }
                    break;
                }
            default:
                {
                    WifiHot activity = (WifiHot) first;
                    String newWifi = (String) second;
                    String result = MqttManager.publishAndWait(activity, newWifi, 5000);
                    // Status (2, 0) is posted whatever the reply is, then (3, 0) if it contains
                    // RxOK, otherwise (3, 1).
                    activity.postStatus(2, 0);
                    Log.i(WifiHot.TAG, "result = " + result);
                    if (result.contains("RxOK")) {
                        activity.postStatus(3, 0);
                    } else {
                        activity.postStatus(3, 1);
                    }
                    break;
                }
        }
    }

}
