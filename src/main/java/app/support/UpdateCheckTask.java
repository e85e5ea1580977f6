/*
 * Runs the update check or the unbind sequence off the UI thread and reports progress through
 * activity.postStatus. Mode 0 fetches the server address from a text page, then fetches the latest
 * version from that server, then asks the device for its firmware version over MQTT. It stores all
 * three in OtherActivity statics and posts a status code for the comparison result. Any other mode
 * disconnects BLE and MQTT and wipes stored settings while keeping consent; UpdateClickListener
 * later reads the updateInfo and latestVersion set here.
 */
package app.support;

import android.util.Log;

import java.util.Iterator;
import java.util.List;

import net.ye219.ReceivingAssistant.BleController;
import net.ye219.ReceivingAssistant.MainService;
import net.ye219.ReceivingAssistant.MqttManager;
import net.ye219.ReceivingAssistant.OtherActivity;

import org.eclipse.paho.android.service.MqttAndroidClient;

import org.eclipse.paho.client.mqttv3.MqttException;

public final class UpdateCheckTask implements Runnable {
    
    public final int mode;
    public final OtherActivity activity;
    
    public UpdateCheckTask(OtherActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }
    
    @Override
    public final void run() {
        String ipAddress;
        List<String> lines;
        String v;
        switch (mode) {
            case 0:
                // Statuses (1, 1) and (1, 0) bracket the network work.
                activity.postStatus(1, 1);
                lines = HttpTextFetcher.fetchLines("https://firmware.example/FirmwareUpdate/getip.php");
                ipAddress = "";
                if (lines != null) {
                    try {
                        if (lines.size() > 0) {
                            Iterator<String> iterator = lines.iterator();
                            
                            while (iterator.hasNext()) {
                                v = iterator.next();
                                if (v.contains("ipaddress=")) {
                                    // Takes the rest of the line after the 10-character key; when
                                    // several lines match, the last one wins, and with no match
                                    // the address stays "".
                                    ipAddress = v.substring(v.indexOf("ipaddress=") + 10);
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                
                OtherActivity.serverAddress = ipAddress;
                Log.d(OtherActivity.TAG, "ServerAddress = " + OtherActivity.serverAddress);
                OtherActivity.updateInfo = "upgrade=" + OtherActivity.serverAddress;
                lines = HttpTextFetcher.fetchLines("http://" + OtherActivity.serverAddress + "index.jsp");
                v = "";
                if (lines != null) {
                    try {
                        if (lines.size() > 0) {
                            Iterator<String> iterator = lines.iterator();
                            while (iterator.hasNext()) {
                                String line = iterator.next();
                                if (line.contains("version=")) {
                                    // Same scan as above, using the 8-character "version=" key.
                                    v = line.substring(line.indexOf("version=") + 8);
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                
                OtherActivity.latestVersion = v;
                // Blocks for up to 5000 ms waiting for the device's reply.
                v = MqttManager.publishAndWait(activity, "soft_version=", 5000);
                String version = "";
                if (v != null && !v.isEmpty()) {
                    try {
                        // Keeps the text between the 14-character "soft_version=v" prefix and the
                        // last "t", so "soft_version=v1.2.3t" gives "1.2.3"; a reply with no "t"
                        // throws and leaves version empty.
                        version = v.substring(v.indexOf("soft_version=v") + 14, v.lastIndexOf("t"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                
                OtherActivity.deviceVersion = version;
                activity.postStatus(1, 0);
                // Status (2, n): 1 means no latest version, 2 no device version, 3 unparsable, 5
                // update available and 4 any other outcome.
                if (OtherActivity.latestVersion.isEmpty()) {
                    activity.postStatus(2, 1);
                } else {
                    if (OtherActivity.deviceVersion.isEmpty()) {
                        activity.postStatus(2, 2);
                    } else {
                        int flag = 0;
                        
                        try {
                            String[] pts = OtherActivity.deviceVersion.split("\\.");
                            String[] nts = OtherActivity.latestVersion.split("\\.");
                            // Each version must have exactly three dot-separated parts, or flag
                            // becomes -1; a part that is not a number also reaches -1 through the
                            // catch.
                            if (pts.length != 3 || nts.length != 3) {
                                flag = -1;
                            } else {
                                int[] p = new int[3];
                                int[] n = new int[3];
                                
                                for (int idx = 0; idx < 3; idx++) {
                                    p[idx] = Integer.parseInt(pts[idx]);
                                    n[idx] = Integer.parseInt(nts[idx]);
                                }
                                
                                // Compares major, then minor, then patch, and sets flag to 1 only
                                // when the latest version is higher at the first part that
                                // differs: device 1.2.3 against latest 1.3.0 gives 1, while 1.3.0
                                // against 1.2.9 leaves 0.
                                if (n[0] <= p[0]) {
                                    if (n[0] >= p[0]) {
                                        if (n[1] <= p[1]) {
                                            if (n[1] >= p[1]) {
                                                if (n[2] > p[2]) {
                                                    flag = 1;
                                                }
                                            }
                                        } else {
                                            flag = 1;
                                        }
                                    }
                                } else {
                                    flag = 1;
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            flag = -1;
                        }
                        
                        if (flag == -1) {
                            activity.postStatus(2, 3);
                        } else if (flag == 1) {
                            activity.postStatus(2, 5);
                        } else {
                            activity.postStatus(2, 4);
                        }
                    }
                }
                break;
            default:
                MqttAndroidClient c;
                // Stops the BLE link only when the activity is bound and its service is not null.
                if (activity.bound) {
                    MainService service = activity.service;
                    if (service != null) {
                        BleController.disconnectService(service);
                    }
                }
                
                // Passing false keeps the current consent value while every other setting is
                // wiped.
                DevicePrefs.resetDeviceInfo(activity, false);
                c = MqttManager.client;
                if (c != null) {
                    if (c.isConnected()) {
                        try {
                            MqttManager.client.disconnect();
                            
                            // Waits up to about 100 ticks of 10 ms for
                            // MqttManager.disconnectResult to be filled, writing "timeout" itself;
                            // if the field already holds text the loop ends at once.
                            for (int t = 0; MqttManager.disconnectResult.isEmpty(); ) {
                                MqttManager.sleepMillis(10L);
                                if (++t > 100) {
                                    MqttManager.disconnectResult = "timeout";
                                }
                            }
                            
                            MqttManager.sleepMillis(100L);
                        } catch (MqttException e) {
                            e.printStackTrace();
                        }
                    }
                }
                
                // Runs whether or not the client was connected, and is followed by status (4, 2).
                MqttManager.disconnectClient();
                activity.postStatus(4, 2);
        }
    }
}
