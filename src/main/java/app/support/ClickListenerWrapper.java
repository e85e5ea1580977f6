package app.support;

import android.app.AlertDialog;
import android.view.View;

import net.ye219.ReceivingAssistant.ConfirmDialog;

/**
 * 确认对话框按钮监听，先执行回调，再关闭对话框
 */
public final class ClickListenerWrapper implements View.OnClickListener {

    public final ConfirmDialog.ConfirmCallback owner;
    public final int mode;


    public ClickListenerWrapper(ConfirmDialog.ConfirmCallback owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final void onClick(View v) {
        // The callback always runs before the dialog closes. Mode 0 dismisses and clears
        // ConfirmDialog.dialog directly, and only if it is showing. Other modes call
        // ConfirmDialog.closeDialog().
        switch (mode) {
            case 0:
                {
                    owner.onConfirm();
                    AlertDialog dialog = ConfirmDialog.dialog;
                    if (dialog != null && dialog.isShowing()) {
                        ConfirmDialog.dialog.dismiss();
                        ConfirmDialog.dialog = null;
                    }
                    break;
                }
            default:
                owner.onConfirm();
                ConfirmDialog.closeDialog();
                break;
        }
    }

}
