package app.support;

import net.ye219.ReceivingAssistant.DialogHelper;
import net.ye219.ReceivingAssistant.DeviceScan;
import net.ye219.ReceivingAssistant.DeviceScan.ScanThread;

/**
 * 确认回调，用来设置标志取消扫描线程，或关闭扫描页面
 */
public final class ConnectCancelListener implements DialogHelper.ConfirmCallback {

    public final Object owner;
    /**
     * The ScanThread constructor sets mode 0, which cancels the scan thread. The DeviceScan
     * constructor sets mode 1, which finishes the activity.
     */
    public final int mode;

    public ConnectCancelListener(DeviceScan owner) {
        mode = 1;
        this.owner = owner;
    }

    public ConnectCancelListener(ScanThread owner) {
        mode = 0;
        this.owner = owner;
    }

    @Override
    public final void onConfirm() {
        switch (mode) {
            case 0:
                ((ScanThread) owner).cancelled = true;
                break;
            default:
                ((DeviceScan) owner).finish();
                break;
        }
    }

}
