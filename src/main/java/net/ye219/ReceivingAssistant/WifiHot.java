/*
 * Screen for entering a hotspot name and password: it keeps both input boxes in public fields and
 * hands the start button to a StartClickListener built with this activity. Progress and results
 * come back through postStatus, which queues a Message on a main-looper handler that shows a
 * spinner or an alert chosen by what and arg1.
 */
package net.ye219.ReceivingAssistant;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import app.support.DevicePrefs;
import app.support.DialogHelper;
import app.support.DialogButtonListener;
import app.support.StartClickListener;

public class WifiHot extends AppCompatActivity {
    public static final String TAG = String.format("---%s---", WifiHot.class.getSimpleName());
    public EditText ssidInput;
    public EditText passwordInput;

    /**
     * numberButton 0 shows no buttons, 1 adds the confirm button, and 2 or more also adds cancel;
     * both buttons use the fixed HOTSPOT_NOTE and HOTSPOT_CLOSE listeners.
     */
    public static void showAlert(Context thisContext, String title, String msg, int numberButton, Boolean isError) {//弹出通知，按numberButton显示'确定'、'取消'按钮
        androidx.appcompat.app.AlertDialog.Builder dialog = new androidx.appcompat.app.AlertDialog.Builder(thisContext);
        if (isError) {//显示错误图标
            dialog.setIcon(R.drawable.icon_caution);
        }
        dialog.setTitle(title);//设置对话框标题
        dialog.setMessage(msg);//设置对话框文本信息内容
        if (numberButton > 0) {
            DialogButtonListener listener = DialogButtonListener.HOTSPOT_NOTE;//创建监听
            dialog.setPositiveButton("确定", listener);
        }
        if (numberButton > 1) {
            DialogButtonListener listener2 = DialogButtonListener.HOTSPOT_CLOSE;//创建监听
            dialog.setNegativeButton("取消", listener2);
        }
        dialog.show();//生成对话框
    }

    /**
     * Runs on the main looper, so postStatus may be called from any thread; for what 3, arg1
     * values other than 0 and 1 show nothing.
     */
    public Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1: {//热点名/密码不完整
                    showAlert(WifiHot.this, "注意", "请先输入热点名称和密码", 1, true);
                    break;
                }
                case 2: {//热点设置等待
                    if (msg.arg1 == 1) {//等待对话框
                        DialogHelper.showLoading(WifiHot.this, "正在下发设备");
                    } else {//取消等待对话框
                        DialogHelper.dismissDialog();
                    }
                    break;
                }
                case 3: {//热点设置结果
                    if (msg.arg1 == 0) {
                        showAlert(WifiHot.this, "提示",
                                "热点设置成功" + "\n" + "在无Wifi的环境下开机" + "\n" + "设备将自动连接到热点",
                                1, false);
                    } else if (msg.arg1 == 1) {
                        showAlert(WifiHot.this, "注意", "热点设置失败\r\n请重试", 1, true);
                    }
                }
            }
        }
    };

    /**
     * For example postStatus(2, 1) shows the sending spinner and postStatus(2, 0) hides it.
     */
    public final void postStatus(int id, int status) {
        Message msg = new Message();
        msg.what = id;
        msg.arg1 = status;
        handler.sendMessage(msg);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wifi_hot);
        ssidInput = findViewById(R.id.wifi_ssid);//wifi名称输入框
        passwordInput = findViewById(R.id.wifi_password);//wifi密码输入框
        Button btnStart = findViewById(R.id.hot_start);//启动按钮
        btnStart.setOnClickListener(new StartClickListener(this));
    }

    @Override
    public void onStart() {
        String sn = DevicePrefs.readPref(this, "app_usr");//获取设备信息
        // The length check keeps substring(8) below from throwing; a 12-character value such as
        // ABCDEFGH1234 shows 1234, and a value of exactly 8 characters shows an empty name.
        if (!sn.isEmpty() && sn.length() >= 8) {
            setTitle("设备：" + sn.substring(8));//设置标题
        } else {
            setTitle("设备：未绑定");
        }
        super.onStart();
    }
}
