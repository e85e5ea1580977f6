/*
 * Dialog button handler whose action depends on mode. Mode 0 dismisses the dialog and opens the
 * system notification-listener settings, and mode 1 dismisses it and hands off to SettingsJumper.
 * Mode 2, fixed by the OtherActivity constructor, starts UpdateCheckTask on a new thread. The
 * owner field holds MainActivity for modes 0 and 1 and OtherActivity for mode 2, and each branch
 * casts it to match.
 */
package app.support;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

import net.ye219.ReceivingAssistant.MainActivity;
import net.ye219.ReceivingAssistant.OtherActivity;

/**
 * 对话框回调类，用来转跳到设置页面，或启动后台任务
 */
public final class ResultDialogListener implements DialogInterface.OnClickListener {

    public final Object owner;
    public final int mode;

    /**
     * Pass only 0 or 1 here, because any other value reaches the default branch, which casts the
     * owner to OtherActivity.
     */
    public ResultDialogListener(MainActivity mainActivity, int mode) {
        this.mode = mode;
        this.owner = mainActivity;
    }

    public ResultDialogListener(OtherActivity otherActivity) {
        mode = 2;
        this.owner = otherActivity;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        switch (mode) {
            case 0:
                {
                    MainActivity activity = (MainActivity) owner;
                    dialogInterface.dismiss();
                    activity.startActivity(new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS));
                    break;
                }
            case 1:
                {
                    MainActivity activity = (MainActivity) owner;
                    dialogInterface.dismiss();
                    SettingsJumper.open(activity);
                    break;
                }
            default:
                {
                    OtherActivity activity = (OtherActivity) owner;
                    // Unlike modes 0 and 1, this does not dismiss the dialog. It starts UpdateCheckTask
                    // with argument 1 on a new thread.
                    new Thread(new UpdateCheckTask(activity, 1)).start();
                    break;
                }
        }
    }

}
