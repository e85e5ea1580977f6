/*
 * Settings screen that wires eight icon buttons to SettingsClickListener instances numbered 0 to
 * 7, stays bound to MainService while it lives, and reports version checks, device updates and
 * device unbinding through dialogs. Work outside the UI reports back by calling postStatus(id,
 * status), which queues a Message on a main-looper Handler; the handler picks a loading spinner, a
 * dismissal or a result dialog from what and arg1. Result dialogs from showDialog give their
 * confirm button an UpdateClickListener carrying the dialog type, so what confirm does depends on
 * which status produced the dialog.
 */
package net.ye219.ReceivingAssistant;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.widget.ImageButton;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import app.support.DevicePrefs;
import app.support.DialogHelper;
import app.support.DialogButtonListener;
import app.support.SettingsClickListener;
import app.support.UpdateClickListener;

public class OtherActivity extends AppCompatActivity {
    public final static String TAG = String.format("---%s---", OtherActivity.class.getSimpleName());

    /**
     * Static, so every instance shares them; the handler reads deviceVersion and latestVersion
     * when building the update prompt, so both must be filled before status 2 with arg1 5 is
     * posted.
     */
    public static String updateInfo = "";
    public static String latestVersion = "";
    public static String deviceVersion = "";
    public static String serverAddress = "";
    /**
     * Boolean intent extra; when true, onCreate clicks the sixth icon itself right after the
     * listeners are wired.
     */
    public static final String EXTRA_UPDATE = "update";//主菜单的“检查更新”

    public MainService service = null;//当主服务可以连接，获得本参数
    public boolean bound = false;//当主服务可以连接，为true

    public final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder) {//已连接到MainService服务
            bound = true;
            MainService.LocalBinder binder = (MainService.LocalBinder) iBinder;
            service = binder.getService();//获取MainService的实例
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {//MainService服务断开
            bound = false;
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_other);
        ImageButton btn1 = findViewById(R.id.settings_icon_1);
        btn1.setOnClickListener(new SettingsClickListener(this, 0));
        ImageButton btn2 = findViewById(R.id.settings_icon_2);
        btn2.setOnClickListener(new SettingsClickListener(this, 1));
        ImageButton btn3 = findViewById(R.id.settings_icon_3);
        btn3.setOnClickListener(new SettingsClickListener(this, 2));
        ImageButton btn4 = findViewById(R.id.settings_icon_4);
        btn4.setOnClickListener(new SettingsClickListener(this, 3));
        ImageButton btn5 = findViewById(R.id.settings_icon_5);
        btn5.setOnClickListener(new SettingsClickListener(this, 4));
        ImageButton btn6 = findViewById(R.id.settings_icon_6);
        btn6.setOnClickListener(new SettingsClickListener(this, 5));
        ImageButton btn7 = findViewById(R.id.settings_icon_7);
        btn7.setOnClickListener(new SettingsClickListener(this, 6));
        ImageButton btn8 = findViewById(R.id.settings_icon_8);
        btn8.setOnClickListener(new SettingsClickListener(this, 7));
        if (getIntent().getBooleanExtra(EXTRA_UPDATE, false)) {
            // performClick runs the listener attached just above, so this must stay after the
            // wiring.
            btn6.performClick();
        }

        Intent intent = new Intent(this, MainService.class);//连接主服务
        // Binding is asynchronous: service stays null and bound false until onServiceConnected
        // runs, so any use of service must check bound first.
        bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {
        // Pairs with the bindService call in onCreate; bound is cleared by hand because
        // onServiceDisconnected is not called on an explicit unbind.
        unbindService(connection);
        bound = false;
        super.onDestroy();
    }

    @Override
    public void onStart() {
        String sn = DevicePrefs.readPref(this, "app_usr");//获取设备信息
        // Only a stored value of at least eight characters counts as a bound device; a
        // seven-character value such as 1234567 shows the unbound title.
        if (!sn.isEmpty() && sn.length() >= 8) {
            setTitle("设备SN:" + sn);//设置标题
        } else {
            setTitle("设备：未绑定");
        }
        super.onStart();
    }

    public final boolean isPackageInstalled(Context context, String packageName) {//判断包名为packageName的应用是否安装
        if (context != null) {//避免空指针
            try {
                // getPackageInfo throws NameNotFoundException for a package that is not installed,
                // which becomes false; a null context also gives false.
                context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_GIDS);
                return true;
            } catch (PackageManager.NameNotFoundException ignored) {
            }
        }
        return false;
    }

    public static void showNotInstalledDialog(Context thisContext, String appName) {//显示应用未安装对话框，1个按钮
        AlertDialog.Builder dialog = new AlertDialog.Builder(thisContext);
        dialog.setTitle("温馨提示");//设置对话框标题
        String msg = appName + "未安装，请安装后再进行设置";
        dialog.setMessage(msg);//设置对话框文本信息内容
        DialogButtonListener listener = DialogButtonListener.DISMISS;//创建监听
        dialog.setPositiveButton("确定", listener);
        AlertDialog alertDialog = dialog.create();//生成对话框
        // Turning off both outside-touch and back cancellation leaves the confirm button as the
        // only way to close the dialog.
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setCancelable(false);
        alertDialog.show();
    }

    public final void openAppSettings(String packagename) {//根据包名打开应用信息界面
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The package: URI tells the app-details settings action which app to show;
        // FLAG_ACTIVITY_NEW_TASK opens it in its own task.
        intent.setData(Uri.fromParts("package", packagename, null));
        startActivity(intent);
    }

    /**
     * Bound to the main looper, so every dialog call runs on the UI thread whichever thread called
     * postStatus. what selects the operation (1 version-fetch spinner, 2 version-check result, 3
     * device update, 4 device unbinding) and arg1 the step; arg1 values not listed are ignored.
     */
    public Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1: {//获取版本信息的等待对话框
                    if (msg.arg1 == 1) {//等待对话框
                        DialogHelper.showLoading(OtherActivity.this, "正在获取版本信息");
                    } else {// 取消等待对话框
                        DialogHelper.dismissDialog();
                    }
                    break;
                }
                case 2: {//版本信息的获取结果
                    // Codes 1 to 3 are errors shown with the caution icon, 4 means the device is
                    // already current, and 5 offers an update with a cancel button by passing type
                    // 2.
                    switch (msg.arg1) {
                        case 1: {
                            showDialog("注意", "获取服务器消息失败！", 1, true);
                            break;
                        }
                        case 2: {
                            showDialog("注意", "获取设备消息失败！", 1, true);
                            break;
                        }
                        case 3: {
                            showDialog("注意", "版本信息不正确！", 1, true);
                            break;
                        }
                        case 4: {
                            showDialog("提示", "当前已是最新版本，无需更新！", 1, false);
                            break;
                        }
                        case 5: {//询问是否更新
                            String updateMsg = "设备版本是：" + deviceVersion + "\r\n" + "可以更新到：" + latestVersion + "\r\n" + "是否需要更新？";
                            showDialog("提示", updateMsg, 2, false);
                            break;
                        }
                    }
                    break;
                }
                case 3: {//设备软件更新
                    // arg1 1 shows the update spinner, 2 hides it, 3 and 4 report success or
                    // failure.
                    switch (msg.arg1) {
                        case 1: {
                            DialogHelper.showLoading(OtherActivity.this, "正在更新，请稍候...");
                            break;
                        }
                        case 2: {
                            DialogHelper.dismissDialog();
                            break;
                        }
                        case 3: {
                            showDialog("提示", "恭喜，更新顺利完成！", 1, false);
                            break;
                        }
                        case 4: {
                            showDialog("注意", "很遗憾，更新未能成功\r\n请检查原因后再试！", 1, true);
                        }
                    }
                    break;
                }
                case 4: {//解除设备绑定
                    switch (msg.arg1) {
                        case 0: {
                            DialogHelper.dismissDialog();
                            break;
                        }
                        case 1: {
                            DialogHelper.showLoading(OtherActivity.this, "正在解除设备绑定，请稍候");
                            break;
                        }
                        case 2: {
                            // The title is reset here as well as in onStart, so it reads unbound
                            // at once instead of after the activity restarts.
                            setTitle("设备：未绑定");
                            showDialog("提示", "解除设备绑定成功！", 1, false);
                            break;
                        }
                        case 3: {
                            showDialog("注意", "设备未响应" + "\n" + "解除设备绑定失败！", 1, true);
                            break;
                        }
                    }
                }
            }
        }
    };

    /**
     * type is handed to UpdateClickListener, so it also decides what the confirm button does; icon
     * is unboxed, so it must not be null.
     */
    public final void showDialog(String title, String msg, int type, Boolean icon) {//弹出通知，type大于1时增加'取消'按钮
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        if (icon) {//显示错误图标
            dialog.setIcon(R.drawable.icon_caution);
        }
        dialog.setTitle(title);//设置对话框标题
        dialog.setMessage(msg);//设置对话框文本信息内容
        UpdateClickListener listener = new UpdateClickListener(this, type);//创建'确定'监听
        dialog.setPositiveButton("确定", listener);
        if (type > 1) {
            DialogButtonListener listener2 = DialogButtonListener.CANCEL;
            dialog.setNegativeButton("取消", listener2);
        }
        dialog.show();//生成对话框
    }

    public final void postStatus(int id, int status) {
        // Packs id into what and status into arg1; for example postStatus(4, 2) sets the unbound
        // title and shows the unbind-success dialog.
        Message msg = new Message();
        msg.what = id;
        msg.arg1 = status;
        handler.sendMessage(msg);
    }
}
