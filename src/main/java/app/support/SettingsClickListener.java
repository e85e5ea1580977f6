/*
 * Handles clicks on OtherActivity's settings screen, with the action code fixed when each listener
 * is built. Depending on the code it opens a system settings page, another app's details page, a
 * confirmation dialog for unbinding, a background update check, the FAQ screen or the manual. Any
 * code above 6 falls through to the manual.
 */
package app.support;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import net.ye219.ReceivingAssistant.FaqActivity;
import net.ye219.ReceivingAssistant.Manual;
import net.ye219.ReceivingAssistant.OtherActivity;

public final class SettingsClickListener implements View.OnClickListener {
    
    public final int action;
    public final OtherActivity activity;
    
    public SettingsClickListener(OtherActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }
    
    @Override
    public final void onClick(View v) {
        Intent intent;
        switch (action) {
            case 0:
                // LOLLIPOP_MR1 is API level 22; older systems get a toast instead.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                    intent = new Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS);
                    activity.startActivity(intent);
                } else Toast.makeText(activity, "系统版本太低，无法使用此功能", Toast.LENGTH_LONG).show();
                break;
            case 1:
                SettingsJumper.open(activity);
                break;
            case 2:
                String packageName = "com.eg.android.AlipayGphone";
                String appName = "支付宝";
                // Opens the system app-details page for a hard-coded package only if that package
                // is installed; otherwise it shows the not-installed dialog with the app's display
                // name.
                if (activity.isPackageInstalled(activity, packageName)) {
                    intent = new Intent();
                    // NEW_TASK lets the settings page start as a task of its own.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri uri = Uri.fromParts("package", packageName, null);
                    intent.setData(uri);
                    activity.startActivity(intent);
                } else OtherActivity.showNotInstalledDialog(activity, appName);
                break;
            case 3:
                String wechatPackage = "com.tencent.mm";
                String wechatName = "微信";
                if (activity.isPackageInstalled(activity, wechatPackage)) {
                    // Same installed check for a second package, but here the settings page opens
                    // through the activity's own helper.
                    activity.openAppSettings(wechatPackage);
                } else {
                    OtherActivity.showNotInstalledDialog(activity, wechatName);
                }
                break;
            case 4:
                String s = DevicePrefs.readPref(activity, "app_usr");
                // A stored app_usr of 8 or more characters counts as a bound device; the isEmpty
                // test is already covered by the length test.
                if (!s.isEmpty() && s.length() >= 8) {
                    String s2 = "解除绑定后将无法播报收款信息，确定要这么做吗？";
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setIcon(2131165359);
                    builder.setTitle("注意");
                    builder.setMessage(s2);
                    // Only the positive button acts; the negative button uses CANCEL, whose
                    // onClick does nothing, and the dialog closes by itself.
                    ResultDialogListener listener = new ResultDialogListener(activity);
                    builder.setPositiveButton("确定", listener);
                    builder.setNegativeButton("取消", DialogButtonListener.CANCEL);
                    builder.show();
                } else {
                    activity.showDialog("提示", "未绑定设备，无需解除", 1, false);
                }
                break;
            case 5:
                // The three values are cleared first so the check starts from empty results, and
                // UpdateCheckTask can tell which fetches produced nothing.
                OtherActivity.serverAddress = OtherActivity.latestVersion = OtherActivity.deviceVersion = "";
                new Thread(new UpdateCheckTask(activity, 0)).start();
                break;
            case 6:
                intent = new Intent(activity, FaqActivity.class);
                activity.startActivity(intent);
                break;
            default:
                intent = new Intent(activity, Manual.class);
                activity.startActivity(intent);
        }
    }
}
