/*
 * Runs as a foreground service that the main screen binds to. On creation it re-enables the
 * notification listener component, posts the foreground notification, reloads the MQTT settings,
 * and sets up the Bluetooth adapter and stored device address in BleController; onDestroy
 * disconnects BleController again. The static extractAmount pulls an amount out of notification
 * text, and showTip forwards text through MqttManager.
 */
package net.ye219.ReceivingAssistant;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import app.support.DevicePrefs;

public class MainService extends Service {
    public static final String TAG = String.format("---%s---", MainService.class.getSimpleName());
    /**
     * onBind returns this one binder to every client, and LocalBinder.getService hands out the
     * service object itself, so callers must run in this process.
     */
    public final LocalBinder binder = new LocalBinder();
    /**
     * Set by the binding activity after it connects; the interface declares no methods.
     */
    public ServiceCallback listener;

    public class LocalBinder extends Binder {
        MainService getService() {
            return MainService.this;
        }
    }

    public interface ServiceCallback {

    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG,"主服务 onCreate");
        DevicePrefs.ensureInitialized(this);

        //开启服务的监听器，监听通知栏
        ComponentName notifyService = new ComponentName(this, NotificationMonitorService.class);
        PackageManager packageManager = getPackageManager();
        // Disabling and then enabling the listener component toggles its state, and DONT_KILL_APP
        // keeps the app process alive across both calls.
        packageManager.setComponentEnabledSetting(notifyService, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        packageManager.setComponentEnabledSetting(notifyService, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        //开启前台运行，否则无法通知栏监听启动
        Notification.Builder builder = new Notification.Builder(this.getApplicationContext());
        Intent nfIntent = new Intent(this, MainActivity.class); //点击后显示的界面
        builder.setContentIntent(PendingIntent.getActivity(this, 0, nfIntent, 0)) // 设置PendingIntent
                .setContentTitle("收款语音播报") // 设置下拉列表里的标题
                .setSmallIcon(R.mipmap.ic_launch)
                .setContentText("请确保此应用在运行，否则将收不到收款信息")
                .setWhen(System.currentTimeMillis()); // 设置通知时间
        // From API 26 a notification needs a channel, so the channel is registered before
        // setChannelId names it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("channel_1", "前台服务", NotificationManager.IMPORTANCE_NONE);
            channel.enableLights(false);
            channel.setShowBadge(true);
            channel.setSound(null,null);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);
            builder.setChannelId("channel_1");
        }
        Notification notification= builder.build();
        notification.defaults = Notification.DEFAULT_SOUND;
        // startForeground rejects id 0; id 1 is used for every start.
        startForeground(1, notification); //显示为前台服务

        Log.d(TAG,"发送一条消息");
        MqttManager.reloadConfig(this);

        //初始化蓝牙
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        BleController.adapter = bluetoothManager.getAdapter();
        // If Bluetooth is off, the enable prompt is launched from the registered listener with
        // request code 1; the cast assumes that listener is a MainActivity, and nothing is asked
        // when none is registered.
        if(!BleController.adapter.isEnabled()){
            BleController.BleListener b = BleController.listener;
            if(b!=null){
                ((MainActivity)b).startActivityForResult( new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 1);
            }
        }
        BleController.connectService(this);
        String bleAddress = DevicePrefs.readPref(this,"bleAddress");
        BleController.setDeviceAddress(bleAddress);
    }

    /**
     * Returns the text between the first start and the first 元 after it, adding .00 when it has no
     * point. For example, content 收款12元 with start 收款 gives 12.00, and 收款8.5元 gives 8.5. Empty
     * content, or a missing start or 元 after it, gives .00.
     */
    public static String extractAmount(String content,String start){
        String amountStr = "";
        // The third test looks for 元 only after the first start, so the indexOf below is sure to
        // find one at or after i_start.
        if (TextUtils.isEmpty(content) || !content.contains(start) || !content.substring(content.indexOf(start)).contains("元")) {
            amountStr = "";
        } else {
            int i_start = content.indexOf(start);
            int i_end   = content.indexOf("元", i_start);
            int i_s_len = start.length();
            amountStr = content.substring(i_start + i_s_len, i_end);
        }
        if (!amountStr.contains(".")) {
            amountStr = amountStr + ".00";
        }
        return amountStr;
    }

    public final void showTip(String contents){ //使所有不必要的提示信息，写到这里
        // Nothing is published while MqttManager.client is null.
        if(MqttManager.client!=null){
            MqttManager.publish(this,contents,5000);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG,"绑定主服务");
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG,"主服务 onStartCommand");
        // START_STICKY asks the system to recreate the service after it is killed.
        return Service.START_STICKY;
    }

    @Override
    public void onDestroy() {
        Log.d(TAG,"主服务销毁");
        super.onDestroy();
        BleController.disconnectService(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.d(TAG,"解除绑定主服务");
        return super.onUnbind(intent);
    }
}
