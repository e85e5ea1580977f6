/*
 * Handles the two buttons of the privacy dialog on MainActivity. Both buttons record the choice in
 * the privacyFlay preference and cancel the dialog. Mode 0, the decline button, also finishes the
 * activity. If MainService is among the running services, mode 0 first starts MainBackgroundTask
 * in its exit mode, which ends the process a second later. Other modes store the accepted value
 * and continue to startMainFlow.
 */
package app.support;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.util.Log;
import android.view.View;

import java.util.Iterator;

import net.ye219.ReceivingAssistant.MainActivity;
import net.ye219.ReceivingAssistant.MainService;

/**
 * 隐私对话框提示监听，不同意时退出应用，同意时继续启动流程
 */
public final class PrivacyDialogListener implements View.OnClickListener {
    public final int mode;

    public final MainActivity activity;
    public final AlertDialog dialog;

    public PrivacyDialogListener(MainActivity activity, AlertDialog dialog, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        switch (mode) {
            case 0:
                {
                    DevicePrefs.writePref(activity, "privacyFlay", "disagree");
                    dialog.cancel();
                    // The loop stops at the first running service whose class name matches
                    // MainService.
                    Iterator<ActivityManager.RunningServiceInfo> iterator = ((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE))
                            .getRunningServices(Integer.MAX_VALUE).iterator();
                    boolean serviceRunning = false;
                    while (iterator.hasNext()) {
                        if (iterator.next().service.getClassName().equals(MainService.class.getName())) {
                            serviceRunning = true;
                            break;
                        }
                    }
                    if (serviceRunning) {
                        Log.d(MainActivity.TAG, "服务在运行");
                        new Thread(new MainBackgroundTask(activity, 1)).start();
                    } else {
                        Log.d(MainActivity.TAG, "服务未运行");
                    }
                    // The activity finishes whether or not the service was found; when no service
                    // is running, the process is not killed.
                    activity.finish();
                    break;
                }
            default:
                DevicePrefs.writePref(activity, "privacyFlay", "agresent");
                dialog.cancel();
                activity.startMainFlow();
                break;
        }
    }
}
