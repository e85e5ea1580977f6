/*
 * Runnable started on a new thread for MainActivity, with two jobs chosen by mode. Mode 0
 * publishes the test command over MQTT, waits up to 5 seconds for a reply, and reports the outcome
 * through the activity's status messages. Other modes wait one second, ask the system to kill the
 * app's background processes, and then exit the VM.
 */
package app.support;

import android.app.ActivityManager;
import android.content.Context;
import android.util.Log;

import net.ye219.ReceivingAssistant.MainActivity;
import net.ye219.ReceivingAssistant.MqttManager;

/**
 * 后台任务，用来发送测试命令并更新界面，或延时后结束应用进程
 */
public final class MainBackgroundTask implements Runnable {

    public final MainActivity activity;
    public final int mode;

    public MainBackgroundTask(MainActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                {
                    String result = MqttManager.publishAndWait(activity, "test=test", 5000);
                    // Status (2, 0) is posted whatever the reply is; (3, 0) follows when the reply
                    // contains RxOK, otherwise (3, 1).
                    activity.sendArgMessage(2, 0);
                    Log.i(MainActivity.TAG, "result = " + result);
                    if (result.contains("RxOK")) {
                        activity.sendArgMessage(3, 0);
                    } else {
                        activity.sendArgMessage(3, 1);
                    }
                    break;
                }
            default:
                {
                    try {
                        Thread.sleep(1000L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    ((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).killBackgroundProcesses(activity.getPackageName());
                    System.exit(0);
                    break;
                }
        }
    }

}
