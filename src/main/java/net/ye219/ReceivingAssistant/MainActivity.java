/*
 * Runs the app's main screen: it shows the privacy dialog until the agreement preference is
 * stored, and otherwise starts the main flow at once. startMainFlow registers the activity as the
 * BLE listener, shows first-run permission prompts, checks Bluetooth support and binds
 * MainService, whose connection callbacks keep service and serviceBound current. Other code
 * reports service errors, loading state and device connection results by posting to handler
 * through sendArgMessage. onDestroy undoes the binding and the listener registration.
 */
package net.ye219.ReceivingAssistant;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import app.support.ButtonClickListener;
import app.support.EmptyCallback;
import app.support.DevicePrefs;
import app.support.DialogHelper;
import app.support.PermissionDialogListener;
import app.support.PrivacyDialogListener;
import app.support.ResultDialogListener;

import tasks.BackgroundTask;

//前台Activity功能：
//开启监听服务；报告子服务的异常；

public class MainActivity extends AppCompatActivity implements BleController.BleListener {
    public static final String TAG = String.format("---%s---", MainActivity.class.getSimpleName());
    /**
     * Filled in by serviceConnection once the bind in startMainFlow connects; stays null until
     * then.
     */
    public MainService service = null;
    public boolean serviceBound = false;
    public long lastTimeA = 0;
    public long lastTimeB = 0;
    public long lastTimeC = 0;
    /**
     * Set in onCreate only when the privacy agreement is not yet stored; startMainFlow shows its
     * permission and autostart prompts only while it is true.
     */
    public boolean firstRun = false; //仅在首次启动时执行

    @Override //主界面创建时执行
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState); //调用父类的onCreate方法
        setContentView(R.layout.activity_main); //引用xml布局文件

        // Comes before the readPref call in this method.
        DevicePrefs.ensureInitialized(this);
        ImageButton ImgA = findViewById(R.id.ButtonA);
        // All three buttons share ButtonClickListener and are told apart by the index 0, 1 or 2.
        ImgA.setOnClickListener(new ButtonClickListener(this, 0));
        ImageButton ImgB = findViewById(R.id.ButtonB);
        ImgB.setOnClickListener(new ButtonClickListener(this, 1));
        ImageButton ImgC = findViewById(R.id.ButtonC);
        ImgC.setOnClickListener(new ButtonClickListener(this, 2));

        // Any stored value other than the exact string agresent counts as not agreed; in that
        // branch startMainFlow is not called from here.
        if (!DevicePrefs.readPref(this,"privacyFlay").equals("agresent")) { //首次运行，显示“隐私政策”
            firstRun=true; //执行初始设置
            showPrivacyDialog(); //显示“隐私政策”界面
        }
        else{
            startMainFlow(); //执行初始设置，处理完成后进入“mainFlow”
        }
    }

    @Override //绑定右上角菜单
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.setting, menu);
        return true;
    }
    @Override //菜单项的点击事件
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        // Both the policy item and the update item are handled here; true is returned for every
        // item, so none reaches the superclass.
        if(id == R.id.action_main_policy){showPrivacyDialog();}
        else if(id == R.id.action_main_update){
            new BackgroundTask(MainActivity.this,1,true).execute();
        }
        return true;
    }

    @Override //主界面恢复时执行
    public void onResume() {
        super.onResume();
    }

    @Override //主界面暂停(隐藏)时执行
    public void onPause() {
        super.onPause();
    }

    @Override //主界面显示时执行
    public void onStart() {
        String usr = DevicePrefs.readPref(this,"app_usr");
        // The serial is shown only when it has at least 8 characters; for example, a 7-character
        // value still gives the unbound title.
        if(usr.isEmpty() || usr.length()<8){
            this.setTitle("乐财收款(设备未绑定)");
        }
        else{
            this.setTitle("乐财收款(SN:"+ usr +")");
        }
        super.onStart();
    }

    /**
     * Builds a message with the code in what and the detail in arg1 and posts it to handler, so it
     * is handled later on the main thread whatever thread calls this; handleMessage lists the
     * codes.
     */
    public final void sendArgMessage(int what,int arg){
        Message message = new Message();
        message.what = what;
        message.arg1 = arg;
        handler.sendMessage(message);
    }

    //子服务连接监视器，用于读取子服务返回的信息
    public final ServiceConnection serviceConnection = new ServiceConnection() {
        //获取绑定成功后传回的数据信息
        @Override //子服务连接成功时执行
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The cast to LocalBinder holds only because MainService runs in this process and
            // returns its own binder.
            serviceBound = true;
            service = ((MainService.LocalBinder) binder).getService();
            Log.d(TAG,"服务已绑定");
            service.listener = EmptyCallback.SERVICE;//设置子服务数据接收对象
        }
        @Override //子服务断开时执行
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
            Log.d(TAG,"服务已断开");
        }
    };

    public final void showPrivacyDialog(){
        final AlertDialog dialog = new AlertDialog.Builder(this).create();
        // show() comes first so the AlertDialog builds its own layout before setContentView swaps
        // the window content for privacy_dialog; in the reverse order the built-in layout would
        // replace it.
        dialog.show();
        // The dialog is passed to both listeners below, the only controls in it that act on it.
        dialog.setCancelable(false); //设置对话框不可消除
        Window window = dialog.getWindow();
        if(window !=null){
            window.setContentView(R.layout.privacy_dialog);
            window.setGravity(Gravity.CENTER);
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            // This assignment replaces every existing window flag with FLAG_DIM_BEHIND alone, and
            // dimAmount 0.5 darkens the screen behind the dialog by half.
            lp.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            lp.dimAmount = 0.5f;
            window.setAttributes(lp);

            TextView mesg = window.findViewById(R.id.privacy_mesg);
            TextView arg1 = window.findViewById(R.id.priarg1);
            TextView arg2 = window.findViewById(R.id.priarg2);
            // Index 0 and 1 let the shared listener tell the two controls apart.
            arg1.setOnClickListener(new PrivacyDialogListener(this,dialog,0));
            arg2.setOnClickListener(new PrivacyDialogListener(this,dialog,1));
            // This plain text is replaced by the spanned copy at the end of the block.
            mesg.setText("        欢迎使用乐财收款APP！我们非常重视您的个人信息和隐私保护。为了更好地保障您的个人权益，在您使用我们的产品前，请务必审慎阅读《用户协议》和《隐私政策》内的所有条款。您点击【同意并继续】的行为即表示您已阅读完毕并同意以上协议的全部内容。\n        如您同意以上协议内容，请点击【同意并继续】，开始使用我们的产品和服务！\n");
            SpannableStringBuilder builder= new SpannableStringBuilder();
            builder.append("        欢迎使用乐财收款APP！我们非常重视您的个人信息和隐私保护。为了更好地保障您的个人权益，在您使用我们的产品前，请务必审慎阅读《用户协议》和《隐私政策》内的所有条款。您点击【同意并继续】的行为即表示您已阅读完毕并同意以上协议的全部内容。\n        如您同意以上协议内容，请点击【同意并继续】，开始使用我们的产品和服务！\n");
            //创建可点击的字符串类
            ClickableSpan clickableSpan1 = new ClickableSpan() {
                @Override  //点击事件
                public void onClick(@NonNull View widget) {
                    Intent intent = new Intent(MainActivity.this,UserProtocol.class);
                    startActivity(intent);
                }
                @Override
                public void updateDrawState(@NonNull TextPaint ds) { //修改样式
                    super.updateDrawState(ds);
                    ds.setColor(Color.BLUE);  //设置文本颜色
                    ds.setUnderlineText(false); //设置下划线,false为不显示下划线
                }
            };
            // The span offsets are fixed character positions in the appended text, end exclusive,
            // so editing the text before or inside them moves the links.
            builder.setSpan(clickableSpan1,70,76, 0);
            ClickableSpan clickableSpan2 = new ClickableSpan() {
                @Override
                public void onClick(@NonNull View widget) {
                    Intent intent = new Intent(MainActivity.this,PrivacyPolicy.class);
                    startActivity(intent);
                }
                @Override
                public void updateDrawState(@NonNull TextPaint ds) { //修改样式
                    super.updateDrawState(ds);
                    ds.setColor(Color.BLUE);  //设置文本颜色
                    ds.setUnderlineText(false); //设置下划线,false为不显示下划线
                }
            };
            builder.setSpan(clickableSpan2,77,83, 0);
            // Without LinkMovementMethod the TextView ignores taps on the ClickableSpans.
            mesg.setMovementMethod(LinkMovementMethod.getInstance()); //使点击事件生效
            mesg.setText(builder,TextView. BufferType. SPANNABLE);
        }
    }

    //主线程消息本类内专用，不需要声明广播接收者
    @SuppressLint("HandlerLeak")
    public Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            // Message codes: 1 reports a service failure. 2 toggles the loading dialog by arg1,
            // where 1 shows it and any other value dismisses it. 3 reports the connection result
            // by arg1, where 0 means success, 1 means failure and any other value shows nothing.
            // Unknown codes are ignored.
            switch(msg.what){
                case 1:{ //后台服务异常
                    WifiHot.showAlert(MainActivity.this,"注意","后台服务异常\r\n请重启App再试",1, true);
                    break;
                }
                case 2:{ //网络等待菊花
                    if(msg.arg1 == 1){
                        DialogHelper.showLoading(MainActivity.this,"正在等待设备响应");
                    }
                    else{
                        DialogHelper.dismissDialog();
                    }
                    break;
                }
                case 3:{ //弹出设备连接结果对话窗
                    if(msg.arg1 == 0){
                        WifiHot.showAlert(MainActivity.this,"提示","设备连接成功",1, false);
                    }
                    else if(msg.arg1 == 1){
                        WifiHot.showAlert(MainActivity.this,"注意","设备连接失败\r\n请确认设备处于WiFi模式",1, true);
                    }
                    break;
                }
            }
        }
    };

    public final void startMainFlow(){
        Log.i(TAG,"开始主进程");
        // Registered first so MainService.onCreate, which runs after the bind below, can reach
        // this activity through BleController.listener.
        BleController.listener = this;
        if(firstRun){
            // The runtime location prompt applies only from API 23, where checkSelfPermission
            // exists.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                String[] req = {Manifest.permission.ACCESS_FINE_LOCATION};
                String permission = req[0];
                // The prompt appears only when the app does not hold the permission yet.
                if(checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    AlertDialog.Builder builder  = new AlertDialog.Builder(MainActivity.this);
                    builder.setTitle("提示");
                    String mesg = "APP和设备使用蓝牙通讯，需要位置信息权限。请在弹出对话框中点击<允许>。否则蓝牙模式和配网功能无法使用。";
                    builder.setMessage(mesg);
                    builder.setCancelable(false);
                    builder.setPositiveButton("确定", new PermissionDialogListener(this,req));
                    builder.create().show();
                }
            }

            // The secure setting holds flattened component names joined by colons, and a match on
            // package name alone counts. For example, with the value a.b/.S:pkg/.M and package
            // pkg, the second entry matches and no dialog is shown.
            boolean enabled = false;//检测是否具有“通知栏消息”权限，缺少会导致无法收款播报
            String pkgName = this.getPackageName();
            final String flat = Settings.Secure.getString(this.getContentResolver(),
                    "enabled_notification_listeners");
            if (!TextUtils.isEmpty(flat)) {
                final String[] names = flat.split(":");
                for (String name : names) {
                    final ComponentName cn = ComponentName.unflattenFromString(name);
                    if (cn != null) {
                        if (TextUtils.equals(pkgName, cn.getPackageName())) {
                            enabled = true;
                            break;
                        }
                    }
                }
            }
            if(!enabled) {
                AlertDialog.Builder builder  = new AlertDialog.Builder(MainActivity.this);
                builder.setTitle("提示");
                String mesg = "APP需要通知栏消息权限，以获取微信和支付宝的收款金额信息，用于向设备发送收款提示。请在接下来弹出的设置页面中打开<乐财收款>的权限开关，否则设备无法播报收款信息。";
                builder.setMessage(mesg);
                builder.setCancelable(false);
                // The codes 0 here and 1 in the autostart prompt tell ResultDialogListener which
                // prompt was confirmed.
                builder.setPositiveButton("确定", new ResultDialogListener(this,0));
                builder.create().show();
            }
        }
        // These two checks run on every start; when either fails the activity finishes and returns
        // before binding, so MainService is not started from here.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(this, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        final BluetoothManager bluetoothManager =(BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager.getAdapter() == null) {
            Toast.makeText(this, R.string.error_bluetooth_not_supported, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        // Several first-run dialogs may open one after another; each is non-cancelable and waits
        // for its own button.
        if(firstRun){
            AlertDialog.Builder builder  = new AlertDialog.Builder(MainActivity.this);
            builder.setTitle("提示");
            String mesg = "为保证设备能正常工作，APP需驻留后台和开机自启动，请在打开的界面中打开<允许自启动>功能。";
            builder.setMessage(mesg);
            builder.setCancelable(false);
            builder.setPositiveButton("确定", new ResultDialogListener(this,1));
            builder.create().show();
        }

        //绑定子服务
        Log.d(TAG,"绑定主服务");
        Intent gattServiceIntent = new Intent(this, MainService.class);
        // BIND_AUTO_CREATE creates MainService if it is not running, and serviceConnection then
        // receives its binder.
        bindService(gattServiceIntent, serviceConnection, BIND_AUTO_CREATE);//绑定前台界面到子服务
    }

    @Override
    public void onDestroy() { //退出主界面时执行
        Log.i(TAG,"退出MainActivity");
        // unbindService throws IllegalArgumentException for a connection that is not bound, so the
        // flag guards the call.
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
        }
        // Cleared only if it still points here, so a listener set by another instance is kept.
        if (BleController.listener == this) BleController.listener = null;
        super.onDestroy();
    }

}
