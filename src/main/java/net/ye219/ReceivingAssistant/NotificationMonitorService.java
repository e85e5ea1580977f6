/*
 * Listens to every posted notification, reads its package name, title and text, and turns matching
 * incoming-payment notifications into tip strings passed to MainService.showTip. onCreate binds to
 * MainService, and the ServiceConnection fills the shared service and bound fields that
 * onNotificationPosted checks before doing any matching; onDestroy unbinds. Each tip is "val="
 * plus a one-letter tag, v or z, chosen by which package and keyword matched, followed by whatever
 * MainService.extractAmount returns for the title or text and keyword.
 */
package net.ye219.ReceivingAssistant;

import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;
import android.util.Log;

import app.support.DevicePrefs;

import java.util.Objects;

//系统监听服务
public class NotificationMonitorService extends NotificationListenerService {
    public static final String TAG = String.format("---%s---", NotificationMonitorService.class.getSimpleName());
    /**
     * Set only from the binder in onServiceConnected and left non-null after a disconnect, so
     * callers must check bound as well.
     */
    public MainService service = null;
    public boolean bound = false;

    public final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder iBinder) {//已连接到MainService服务
            bound = true;
            MainService.LocalBinder binder = (MainService.LocalBinder) iBinder;
            service = binder.getService();//获取MainService的实例
            Log.d(TAG, "服务已绑定");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {//MainService服务断开
            bound = false;
            Log.d(TAG, "服务已断开");
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {//监听服务启动
        Log.d(TAG, "onStartCommand");
        // START_STICKY asks the system to recreate the service after it is killed, without
        // redelivering the intent.
        return START_STICKY;
    }

    @Override
    public void onCreate() {//NotificationListenerService服务创建完成时，尝试连接MainService服务
        Log.d(TAG, "onCreate");
        super.onCreate();
        bindService(new Intent(this, MainService.class), connection, BIND_AUTO_CREATE);
    }

    @Override
    public void onDestroy() {//监听服务关闭，断开与MainService服务的连接
        Log.d(TAG, "onDestroy");
        super.onDestroy();
        unbindService(connection);
        bound = false;
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {//收到系统消息，只提取包名、标题和内容分析
        super.onNotificationPosted(sbn);
        Bundle extras = sbn.getNotification().extras;
        String pkg = sbn.getPackageName();
        // Objects.toString with a null default keeps a missing title or text as null rather than
        // the string "null", so the TextUtils.isEmpty checks below catch it.
        String strTitle = Objects.toString(extras.getCharSequence(Notification.EXTRA_TITLE), null);
        String strText = Objects.toString(extras.getCharSequence(Notification.EXTRA_TEXT), null);
        // Notifications from this app's own package are dropped before anything else.
        if (TextUtils.isEmpty(pkg) || pkg.equals("net.ye219.ReceivingAssistant")) {
            return;
        }
        if (null == service || !bound) {//尚未连接到MainService服务
            return;
        }
        // The service instance is the Context for this preference read, which is why the bound
        // check must come first.
        String str = DevicePrefs.readPref(service, "privacyFlay");
        if (str.equals("disagree")) {
            return;
        }
            Log.d(MainService.TAG, "包名：" + pkg);
            Log.d(MainService.TAG, "标题：" + strTitle);
            Log.d(MainService.TAG, "内容：" + strText);
        // The logging above runs even for empty fields; only notifications with a non-empty title
        // and text reach the matching.
        if (TextUtils.isEmpty(strTitle) || TextUtils.isEmpty(strText) || TextUtils.isEmpty(pkg)) {
            return;
        }
        // The package blocks are separate ifs, so a notification from a package listed both here
        // and in the marker check at the end can produce more than one tip.
        if (pkg.equals("com.tencent.mm")) {//微信收入
            if (strTitle.contains("微信支付")) {
                if (strText.contains("收款")) {
                    service.showTip("val=v" + MainService.extractAmount(strText, "收款"));
                }
            } else if (strTitle.contains("微信收款助手") ) {
                if ( strText.contains("微信支付收款")) {
                    service.showTip("val=v" + MainService.extractAmount(strText, "微信支付收款"));
                }
            }
        }
        if (pkg.equals("com.eg.android.AlipayGphone")) {//支付宝收入
            if (strTitle.contains("成功收款")) {
                // In this branch the amount is taken from the title, not the text.
                service.showTip("val=z" + MainService.extractAmount(strTitle, "收款"));
            } else if (strTitle.contains("收钱码") || strTitle.contains("收款通知")) {
                if (strText.contains("付款")) {
                    service.showTip("val=z" + MainService.extractAmount(strText, "付款"));
                }
            }
        }
        //QQ、TIM、微信中带有Esp8266标记的消息
        if (pkg.equals("com.tencent.mobileqq") || pkg.equals("com.tencent.tim") || pkg.equals("com.tencent.mm")) {
            if (strText.contains("Esp8266_zfb=")) {
                service.showTip("val=z" + MainService.extractAmount(strText, "付款"));
            }
            if (strText.contains("Esp8266_wx=")) {
                service.showTip("val=v" + MainService.extractAmount(strText, "付款"));
            }
        }
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {//消息被移除了
        super.onNotificationRemoved(sbn);
    }
}
