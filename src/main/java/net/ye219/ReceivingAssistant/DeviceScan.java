/*
 * Provisions a Bluetooth LE device with Wi-Fi credentials. A background ScanThread scans and
 * connects through BleController, then sends the text commands FindDevice, MqttParams, Wifi and
 * Reboot, checking each reply. Each stage reports to the main-thread mHandler through postMessage;
 * on success the handler saves the MQTT parameters and device details to DevicePrefs and starts an
 * MQTT connection. The thread and the handler share state through the static wifiName, wifiPsd,
 * deviceInfo, mqttArgs and netInfo fields and the instance field deviceMac. BleController connect
 * and disconnect calls need the MainService bound in onCreate and released in onDestroy.
 */
package net.ye219.ReceivingAssistant;

import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.support.ClickListenerWrapper;
import app.support.ConnectCancelListener;
import app.support.EmptyCallback;
import app.support.DevicePrefs;
import app.support.ScanDeviceRunnable;
import app.support.ScanResultsRunnable;
import app.support.StartClickListener;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;

public class DeviceScan extends AppCompatActivity{
	public static final String TAG = String.format("---%s---","DeviceScan");

	public EditText wifiNameTxt;
	public EditText wifiPsdTxt;
	/**
	 * Set true when run starts; every return path of run sets it back to false.
	 */
	public boolean isThreadRunning = false;
	public ScanThread thread = null;
	/**
	 * Static, so it is shared by every instance; run clears it and then adds the MAC of each
	 * device that answers "no config".
	 */
	public static final ArrayList<String> failedMacs = new ArrayList<String>();
	
	/**
	 * Reset to null before each scan; the wait loop in run ends once it is non-null, and
	 * onScanFailed sets it to "" to end that wait.
	 */
	public String deviceMac = null;    
	public static String wifiName;
    public static String wifiPsd;
    public static String deviceInfo;
    public static String mqttArgs;
    public static String netInfo;
    
    /**
     * Stays null until onServiceConnected runs; the thread checks both mBound and this field
     * before handing it to BleController.
     */
    public MainService mainService = null;
    public boolean mBound = false;
    public final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {            
        	mBound = true;
        	MainService.LocalBinder binder = (MainService.LocalBinder) service;
        	mainService = binder.getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
        	mBound = false;
        }
    };
    
    /**
     * An interrupt only cuts the current sleep short and is printed, so the polling loops keep
     * going and stop through cancelled or their counters instead.
     */
    public static void SleepMs(int time_ms)
    {
        try {
			Thread.sleep(time_ms);				
		} 
        catch (InterruptedException e) 
        {
			e.printStackTrace();
		}
    }
    
//-------------------------------------------------------------------------
	public class ScanThread extends Thread {		
	    /**
	     * Set from onDestroy on another thread; every polling loop checks it, so a cancel takes
	     * effect within one poll interval.
	     */
	    public boolean cancelled = false;
	    /**
	     * Clears writeStatus and lines before writing, so a reply left over from an earlier
	     * command cannot count as this one's answer. The first loop polls every 100 ms; the
	     * counter breaks at 31, so about 3.1 s for the write to finish. The second loop runs only
	     * when writeStatus is 1 and polls every second, up to about 61 s. Returns true only if at
	     * least one reply line arrived.
	     */
	    public final boolean WriteCmd(String cmd)
	    {
	    	boolean ret = false;
	    	int sleepCnt = 0; 
	    	final int max_cnt = 30;
	    	BleController.writeStatus = 0;
            BleController.lines.clear();
	    	BleController.writeData(cmd);
	    	// 只记录命令名，不记录参数
	    	Log.i(TAG, "sendData:"+cmd.substring(0, cmd.indexOf('+') + 1));
	    	while(BleController.writeStatus == 0 && !cancelled)
	    	{	    		
	    		SleepMs(100);
	    		sleepCnt ++ ;
	    		if(sleepCnt > max_cnt)
	    		{
	    			break;
	    		}
	    	}	
	    	Log.i(TAG, "发送成功"); 	    	
	        // Any writeStatus other than 1, including 0 after a timeout, makes the command fail.
	        if(BleController.writeStatus == 1)
	        {
	        	sleepCnt = 0;     
	        	while(BleController.lines.size() == 0 && !cancelled)
	        	{	    		
	        		SleepMs(1000);
	        		sleepCnt ++ ;
	        		if(sleepCnt > 60)
	        		{
	        			break;
	        		}	          		
	        	}	 
	        	if(BleController.lines.size() != 0)
		        {	 
		        	ret = true;
		        }
	        }	        	        
	    	return ret;
	    }

	    /**
	     * Runs the whole provisioning sequence; each failure posts MSG_SCAN_RESULT with arg1 0 and
	     * stops the thread, and only the Reboot step can post arg1 1.
	     */
	    @Override
	    public void run() {	    	
	    	int sleepCnt = 0;  
	    	isThreadRunning = true;
	    	cancelled = false;
	    	failedMacs.clear();
	    	// arg1 1 makes the handler open the progress dialog.
	    	postMessage(DeviceScan.this, MSG_START_SCAN, 1, "");
	    	if(mBound)
	    	{
	    		if(mainService != null)
	    		{
	    			// Drops any earlier service link before scanning so the new device starts from
	    			// a fresh connection.
	    			BleController.disconnectService(mainService);
	    		}
	    	}
	    	boolean scanSuccess = false;	    	
	    	// Only a "no config" reply repeats this loop through continue; every other outcome
	    	// leaves it with break.
	    	while(true)
	    	{	    		
	    		{
	    			sleepCnt = 0;
	    			deviceMac = null;
	    			// Closes and clears a leftover GATT link so the new scan and connect do not
	    			// reuse the old device.
	    			if(BleController.connected)
	    			{
				    	if(BleController.service.gatt != null)
			    		{
			    			BleController.service.gatt.close();
			    			BleController.service.gatt = null;
			    		}
			    		BleController.connected = false;
	    			}		    		
		    		BleController.scanLeDevice(true, mLeScanCallback);
		    		while(deviceMac == null && !cancelled)
		    		{	    		
		    			SleepMs(100);
		    			sleepCnt ++ ;		          		
		    			if(sleepCnt > 1200)  //2分钟
		    			{
		    				break;
		    			}
			    	}
		    		
		    		// Stops scanning whatever ended the wait: a found device, the timeout, a
		    		// cancel or a scan failure.
		    		BleController.stopScanIfRunning(mLeScanCallback);	   
		    		
		    		// Covers the timeout, a cancel (deviceMac stays null) and onScanFailed
		    		// (deviceMac is ""), all reported as no device found.
		    		if(deviceMac == null || deviceMac.isEmpty())
		    		{
		    			postMessage(DeviceScan.this, MSG_SCAN_RESULT, 0, "没有找到设备！");		    			
		    			break;
		    		}		    		
		    					    		
		    		boolean connected = false;
		    		if(!BleController.connected)
		    		{
			    		if(mBound)
			        	{
			        		if(mainService != null)
			        		{			        			
			        			BleController.connectService(mainService);
			        		}
			        	}
			    		
			    		BleController.setDeviceAddress(deviceMac);
			    		sleepCnt = 0; 
			    		// Polls once a second; the counter breaks at 31, so the connection has
			    		// about 31 s to come up.
			    		while(!BleController.connected && !cancelled)
			    		{	    		
			    			SleepMs(1000);
			    			sleepCnt ++ ;
			    			if(sleepCnt > 30)
			    			{
			    				break;
			    			}
			    		}
			    		connected = BleController.connected;
		    		}
	    			else
	    			{
	    				connected = true;	    				    							   
	    			}
		    		
		    		if(!connected)
		    		{
		    			postMessage(DeviceScan.this, MSG_SCAN_RESULT, 0, 
		    					"蓝牙连接失败！\r\n请确认设备是否处于配网模式，长按【设置】键5秒可使设备进入配网模式");
		    			break;						
		    		}
		    		
		    		if(!WriteCmd("FindDevice+\r\n"))
		    		{
	    			    postMessage(DeviceScan.this, MSG_SCAN_RESULT, 0, "获取设备信息失败！");
						break;						
		    		}
		    		// The last reply line is taken as the answer; earlier lines are ignored.
		    		deviceInfo = BleController.lines.get(BleController.lines.size()-1);	
		            Log.d(TAG, "deviceInfo = "+deviceInfo); 
		            // A device that is not ready is recorded and the whole scan starts again.
		            if(deviceInfo.equals("no config"))
		            {
		            	if(deviceMac!=null)
		            	{
		            		failedMacs.add(deviceMac);
		            		Log.i(TAG, "此设备未就绪："+deviceMac);
		            	}
		            	continue;
		            }		            
		            if(!deviceInfo.contains("SK618"))		            		            	
		            {
		            	postMessage(DeviceScan.this, MSG_SCAN_RESULT, 0, "设备信息不正确！");
		            	break;
		            }
		            scanSuccess = true;
		            break;
	    		}		    	
	    	}
	    	
	    	if(!scanSuccess)
	    	{
	    		isThreadRunning = false;
	    		return;
	    	}
	    	
	    	if(!WriteCmd("MqttParams+\r\n"))
	    	{
	    		postMessage(DeviceScan.this, MSG_SCAN_RESULT, 0, "获取连接参数失败！");
	    		isThreadRunning = false;
    			return;						
	    	}
	    	mqttArgs = BleController.lines.get(BleController.lines.size()-1);
	    	// All six keys must appear somewhere in the line; other keys such as device_id are
	    	// optional.
	    	if(!mqttArgs.contains("mqtt_host") || !mqttArgs.contains("mqtt_port") || !mqttArgs.contains("app_id") ||
	    		!mqttArgs.contains("app_usr")|| !mqttArgs.contains("app_psw")|| !mqttArgs.contains("topic_get"))
	        {
	    		postMessage(DeviceScan.this, MSG_SCAN_RESULT, 0, "连接参数不正确！");
	    		isThreadRunning = false;
    			return;						
	        }
	            
	    	// Sends the credentials as "Wifi+<name>=<password>"; the reply must include IP, MASK
	    	// and GW or provisioning stops.
	    	if(!WriteCmd(("Wifi+" + wifiName + "=" + wifiPsd + "\r\n") ))			            
    		{
	    		postMessage(DeviceScan.this, MSG_SCAN_RESULT, 0, "蓝牙通讯失败！\r\n请重启设备再试一下");
	    		isThreadRunning = false;
    			return;						
    		}
    		netInfo = BleController.lines.get(BleController.lines.size()-1);
            if(!netInfo.contains("IP") || !netInfo.contains("MASK") || !netInfo.contains("GW"))		            
            {
            	postMessage(DeviceScan.this, MSG_SCAN_RESULT, 0, "连接WiFi失败！\r\n请确认Wifi名称/密码是否正确");
            	isThreadRunning = false;
    			return;						
            }
	            
	    	// Success needs both a reply and "Reboot ok" in its last line; a failed write or any
	    	// other reply falls through to the reboot error.
	    	if(WriteCmd("Reboot+\r\n"))			            
    		{
	    		if(BleController.lines.get(BleController.lines.size()-1).contains("Reboot ok"))
	    		{
	    			postMessage(DeviceScan.this, MSG_SCAN_RESULT, 1, "配网成功！");
	    			isThreadRunning = false;
	    			return;
	    		}
    		}
    		postMessage(DeviceScan.this, MSG_SCAN_RESULT, 0, "设备重启出错！");
    		isThreadRunning = false;
			return;		            
	    	    		    	
	    }
    }
//-------------------------------------------------------------------------    
	private static final int MSG_START_SCAN = 2;
	private static final int MSG_SCAN_RESULT = 3;	
	
	/**
	 * what selects the stage, arg1 carries the status (1 success or show, 0 failure or close) and
	 * obj the text, which lets the worker thread drive the UI safely through the main-looper
	 * handler.
	 */
	public static void postMessage(DeviceScan activity,int what, int status, String message)
    {
    	Message m = new Message();
    	m.what = what;
    	m.arg1 = status;
    	m.obj = message;
    	activity.mHandler.sendMessage(m);
    }

	/**
	 * Bound to the main looper, so every dialog and DevicePrefs call below runs on the UI thread
	 * whichever thread posted.
	 */
	public Handler mHandler = new Handler(Looper.getMainLooper())
	{
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			TextView tv;
			Button btn;			
			switch (msg.what)
			{
				case MSG_START_SCAN:					
					// arg1 0 closes the progress dialog. Any other value shows it, reusing the
					// shared dialog if it is showing.
					if(msg.arg1 == 0)
					{
						DialogHelper.dismissProgress();
					}
					else
					{
						// 显示配网进度对话框
						ConnectCancelListener listener = new ConnectCancelListener(DeviceScan.this);
						if(DialogHelper.progressDialog == null || !DialogHelper.progressDialog.isShowing())
						{
							DialogHelper.progressDialog = new AlertDialog.Builder(DeviceScan.this, 2131755281).create();
						}
						View view = LayoutInflater.from(DeviceScan.this).inflate(2131427441, null);
						DialogHelper.progressDialog.setView(view, 0, 0, 0, 0);
						DialogHelper.progressDialog.setCanceledOnTouchOutside(false);
						tv = view.findViewById(2131231161);
						tv.setText("正在配网，请稍候！");
						btn = view.findViewById(2131230829);
						btn.setText("取 消");
						btn.setOnClickListener(new ClickListenerWrapper(listener, 1));
						DialogHelper.progressDialog.show();
					}
					break;	
				case MSG_SCAN_RESULT:		
					// The progress dialog is closed for both outcomes; a failure only shows the
					// message and stops there.
					DialogHelper.dismissProgress();
					if(msg.arg1 == 0)
					{
						DialogHelper.showConfirmDialog(DeviceScan.this, (String)msg.obj, EmptyCallback.CONFIRM);
						break;
					}
					DialogHelper.showConfirmDialog(DeviceScan.this, (String)msg.obj, 
							new ConnectCancelListener(DeviceScan.this));
					List<String> l = new ArrayList<String>();
					
	                // Example: "mqtt_host=h+topic_get=t/get" splits into "mqtt_host=h" and
	                // "topic_get=t/get"; the topic entry also yields "topic_set=t/set", because
	                // every "get" in it, the value included, becomes "set".
	                String [] str = mqttArgs.split("\\+");//拆分字符为"+"
	                Log.i(TAG, "str.length = "+ str.length);
	                for(int i=0;i<str.length;i++){
	                	if(str[i] != null)
		                {
	                		// 只记录参数名，不记录参数值
	                		int sep = str[i].indexOf('=');
	                		Log.i(TAG, sep < 0 ? str[i] : str[i].substring(0, sep));	    				
	    	    			l.add(str[i]);
	    	    			if(str[i].contains("topic_get"))
	    	    			{
	    	    				str[i] = str[i].replace("get", "set");
	    	    				Log.i(TAG, str[i]);
	    	    				l.add(str[i]);
	    	    			}
		                }
	                }	    
	    			if(!l.isEmpty())
	    			{
	    				String [] arr;		   
	    				for(int i=0;i<l.size();i++) 
	    				{
	    					arr = l.get(i).split("=");
	    					// Entries without exactly one '=' are skipped, so a value containing
	    					// '=' is not stored.
	    					if(arr.length != 2) 
	    						continue;		    									
							switch(arr[0])
							{
								case "mqtt_host":
									DevicePrefs.writePref(DeviceScan.this, "mqtt_host", arr[1]);
									break;
								case "mqtt_port":
									DevicePrefs.writePref(DeviceScan.this, "mqtt_port", arr[1]);
									break;
								case "app_id":
									DevicePrefs.writePref(DeviceScan.this, "app_id", arr[1]);
									break;
								case "device_id":
									DevicePrefs.writePref(DeviceScan.this, "device_id", arr[1]);
									break;
								case "app_usr":
									DevicePrefs.writePref(DeviceScan.this, "app_usr", arr[1]);
									break;
								case "app_psw":
									DevicePrefs.writePref(DeviceScan.this, "app_psw", arr[1]);
									break;
								case "device_usr":
									DevicePrefs.writePref(DeviceScan.this, "device_usr", arr[1]);
									break;
								case "device_psw":
									DevicePrefs.writePref(DeviceScan.this, "device_psw", arr[1]);
									break;
									
								// The topic names are stored swapped: with the example above, pref
								// topic_set gets "t/get" and pref topic_get gets "t/set".
								case "topic_get":
									DevicePrefs.writePref(DeviceScan.this, "topic_set", arr[1]);
			    					break;
								case "topic_set":
									DevicePrefs.writePref(DeviceScan.this, "topic_get", arr[1]);
			    					break;
							}	    							
	    					
		    			}		    			
					}
	    			// deviceMac, netInfo and deviceInfo are the values the scan thread left behind
	    			// on the path that posted this success.
	    			DevicePrefs.writePref(DeviceScan.this, "bleAddress", deviceMac);
	    			DevicePrefs.writePref(DeviceScan.this, "netInfo", netInfo);
	    			DevicePrefs.writePref(DeviceScan.this, "deviceInfo", deviceInfo);
	    			
	    			// Reloads the saved settings first so the connection uses the values just
	    			// written; it connects only when connectOptions is non-null, and an
	    			// MqttException is printed.
	    			MqttManager.reloadConfig(DeviceScan.this);
	    			MqttConnectOptions conOpt = MqttManager.connectOptions;
	    			if(conOpt != null)
	    			{
	    				try 
	    				{
							MqttManager.client.connect(conOpt, null, MqttManager.actionListener);
						} 
	    				catch (MqttException e) 
	    				{
							e.printStackTrace();
						}	    				    				
	    			} 
	    			break;    							    			
			}
		}
	};

	
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wifi_configure);
        
        wifiNameTxt = findViewById(R.id.wifi_name);
    	wifiPsdTxt = findViewById(R.id.wifi_password);
        Button btn = findViewById(R.id.configure_wifi);  
        btn.setOnClickListener(new StartClickListener(this));	
        Intent serviceIntent = new Intent(this, MainService.class);
        // Binding is asynchronous; until onServiceConnected runs, mBound is false and the thread
        // skips its service calls.
        bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);				
    }

    @Override
    public void onResume() 
    {
	    super.onResume();
    }
    
    @Override
    public void onPause() 
    {
    	super.onPause();
    	// ScanCallback exists only from API 21, so older systems get a notice instead of a scan
    	// stop.
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
    		BleController.stopScanIfRunning(mLeScanCallback);
        } else  {
            Toast.makeText(this, "手机系统版本过低，无法使用此功能", Toast.LENGTH_LONG).show();
        }    	
    }
	 
    @Override
    public void onDestroy() 
    {
        //Cancel the thread
        if(thread!=null)
        {
            // The thread is not joined; it exits at its next poll once it sees cancelled.
            thread.cancelled=true;
            thread=null;
        }

        if(mBound)
        {
        	unbindService(serviceConnection);
    		mBound = false;
    	}
        super.onDestroy();
    }   
    
    /**
     * Scanning Callback
     */
    public ScanCallback mLeScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);
            final BluetoothDevice bluetoothDevice = result.getDevice();
            // The device is handed over on the UI thread.
            runOnUiThread(new ScanDeviceRunnable(DeviceScan.this, bluetoothDevice));
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            super.onBatchScanResults(results);
            runOnUiThread(new ScanResultsRunnable(results));
        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
            // A non-null value ends the wait loop in run at once, and because it is empty the scan
            // is reported as finding no device.
            deviceMac = "";
            Log.i(TAG, "扫描失败 onScanFailed, errorCode = " + errorCode);
        }
    };
}
