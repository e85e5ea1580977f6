/*
 * Dialog listener that, for steps above 1, starts a device scan thread with an upgrade string
 * built from the server address and latest version found by UpdateCheckTask; steps 0 and 1 do
 * nothing.
 */
package app.support;

import android.content.DialogInterface;
import android.util.Log;

import net.ye219.ReceivingAssistant.OtherActivity;

public final class UpdateClickListener implements DialogInterface.OnClickListener {
    
    public final OtherActivity activity;
    public final int step;
    
    public UpdateClickListener(OtherActivity activity, int step) {
        this.activity = activity;
        this.step = step;
    }
    
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        if (step > 1) {
            if (!OtherActivity.updateInfo.isEmpty()) {
                String s = OtherActivity.updateInfo + OtherActivity.latestVersion + "/";
                new Thread(new ScanDeviceRunnable(activity, s)).start();
            } else Log.i(OtherActivity.TAG, "更新服务器未设置");
        }
    }
}
