package app.support;

import android.app.AlertDialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import net.ye219.ReceivingAssistant.R;

/**
 * UI Helper，用来显示和关闭 Loading 对话框
 */
public class DialogHelper {
    /**
     * One shared dialog. showLoading reuses it while it shows, so at most one loading dialog is
     * shown at a time.
     */
    public static AlertDialog dialog;   //提示框对象


    /**
     * 关闭进度条显示
     */
    public static void dismissDialog() {
        // The reference is cleared only when the dialog was showing; a hidden dialog, closed with
        // the back key, is replaced by the next showLoading.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
        }
    }

    /**
     * 显示Loading
     *
     * @param context 当前上下文
     * @param msg     自定义显示消息
     */
    public static void showLoading(Context context, String msg) {
        // A null or empty message falls back to the default text.
        if (TextUtils.isEmpty(msg)) {
            msg = "请稍候...";
        }
        if (dialog == null || !dialog.isShowing()) {
            dialog = new AlertDialog.Builder(context, 2131755238).create();
        }
        // A fresh view is inflated and set on every call, replacing the previous content.
        View view = LayoutInflater.from(context).inflate(2131427367, null);
        dialog.setView(view, 0, 0, 0, 0);
        dialog.setCanceledOnTouchOutside(false);
        ((TextView) view.findViewById(R.id.loaddingText)).setText(msg);
        dialog.show();
    }

}
