package app.support;

import android.app.AlertDialog;
import android.view.View;

import net.ye219.ReceivingAssistant.DialogHelper;

/**
 * 确认对话框按钮监听，先执行回调，再关闭对话框
 */
public final class ClickListenerWrapper implements View.OnClickListener {

    public final DialogHelper.ConfirmCallback owner;
    public final int mode;


    public ClickListenerWrapper(DialogHelper.ConfirmCallback owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final void onClick(View v) {
        // The callback always runs before the dialog closes. Mode 0 dismisses and clears
        // DialogHelper.confirmDialog directly, and only if it is showing. Other modes call
        // DialogHelper.dismissProgress().
        switch (mode) {
            case 0:
                {
                    owner.onConfirm();
                    AlertDialog dialog = DialogHelper.confirmDialog;
                    if (dialog != null && dialog.isShowing()) {
                        DialogHelper.confirmDialog.dismiss();
                        DialogHelper.confirmDialog = null;
                    }
                    break;
                }
            default:
                owner.onConfirm();
                DialogHelper.dismissProgress();
                break;
        }
    }

}
