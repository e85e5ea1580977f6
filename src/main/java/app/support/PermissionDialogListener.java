/*
 * Dialog button handler that closes the dialog and then asks MainActivity to request the stored
 * permissions with request code 1, which the activity's permission-result callback receives.
 */
package app.support;

import android.content.DialogInterface;

import net.ye219.ReceivingAssistant.MainActivity;

/**
 * 提示类，关闭提示框后申请缺少的权限
 */
public final class PermissionDialogListener implements DialogInterface.OnClickListener {

    public final MainActivity activity;
    public final String[] permissions;

    public PermissionDialogListener(MainActivity activity, String[] permissions) {
        this.activity = activity;
        this.permissions = permissions;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        dialogInterface.dismiss();
        this.activity.requestPermissions(this.permissions, 1);
    }

}
